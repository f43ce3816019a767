/*
 * Tests three payment paths after loginMaps: company pay, with employee registration, pay reasons,
 * a scanned code and a pay password; binding and removing a credit card through the TapPay form;
 * and Google Pay, first unavailable and then paying for a scanned code. Outside apps are simulated
 * with Robolectric: scan makes a scanner activity resolvable and answer hands a result to the
 * matching started-for-result intent. Static switches on TPDCard and TPDGooglePay decide whether
 * cards are accepted and whether Google Pay is available, and they are reset in finally blocks.
 * Each flow ends by reading the server's records or the app's record list.
 */
package com.lanrovo.calltaxi;

import static com.lanrovo.calltaxi.LoginActivityTest.dialogSaying;
import static com.lanrovo.calltaxi.LoginTest.clickOk;
import static com.lanrovo.calltaxi.LoginTest.dialog;
import static com.lanrovo.calltaxi.LoginTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrovo.calltaxi.activity.CompanyPayActivity;
import com.lanrovo.calltaxi.activity.CompanyPayReasonActivity;
import com.lanrovo.calltaxi.activity.DirectPayAllCardActivity;
import com.lanrovo.calltaxi.activity.DirectPayBindCardActivity;
import com.lanrovo.calltaxi.activity.GooglePaymentActivity;
import com.lanrovo.calltaxi.activity.HistoryPayActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import dispatchserver.DispatchServer.Passenger;
import dispatchserver.DispatchServer.PayRecord;
import tech.cherri.tpdirect.api.TPDCard;
import tech.cherri.tpdirect.api.TPDForm;
import tech.cherri.tpdirect.api.TPDGooglePay;

/** Jobs 28, 29 and 30: company pay, credit cards through TapPay, Google Pay. */
public class PaymentTest extends AppTestBase {

	@Test
	public void employeeRegistersPaysAScannedRideWithThePayPasswordAndSeesTheRecord() {
		dispatch.addPassenger("0922140001", "abc123", "周", "chou@example.com");
		loginMaps("0922140001", "abc123");
		CompanyPayActivity pay = Robolectric.buildActivity(CompanyPayActivity.class).setup().get();
		pay.findViewById(R.id.btnCompanyPayRegister).performClick();
		AlertDialog form = dialog("the register form");
		fill(form, R.id.editCompanyPayRegisterEmployeeID, "E0012");
		fill(form, R.id.editCompanyPayRegisterEmployeeName, "周杰");
		fill(form, R.id.editCompanyPayRegisterPws, "135790");
		fill(form, R.id.editCompanyPayRegisterPwsCheck, "135790");
		fill(form, R.id.editCompanyPayRegisterTaxID, "24536806");
		fill(form, R.id.editCompanyPayRegisterDepartmentName, "業務部");
		form.findViewById(R.id.btnCompanyPayRegisterEnter).performClick();
		// clickOk closes the success dialog, so later lookups find the next dialog.
		clickOk(dialogSaying("企業客戶註冊成功。"));
		// The screen shows the registered ID after its label and two spaces.
		assertEquals("員工編號  E0012", text(pay, R.id.txtCompanyPayEmployeeID));

		pay.findViewById(R.id.txtCompanyPayEditReason).performClick();
		CompanyPayReasonActivity reasons = next(pay, CompanyPayReasonActivity.class);
		reasons.findViewById(R.id.btnCompanyPayReasonAdd).performClick();
		AlertDialog add = dialog("the reason form");
		fill(add, R.id.editInputPayReason, "拜訪客戶");
		// OK on the form saves the reason, which the wait below then sees in the list.
		clickOk(add);
		ListView reasonList = reasons.findViewById(R.id.lstCompanyPayReason);
		waitFor("the reason listed", () -> reasonList.getAdapter() != null && reasonList.getAdapter().getCount() == 1);
		// Finishing the reasons screen leaves the pay screen for the scans.
		reasons.finish();

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		confirmScanned(pay, "%J0001;300;;0;;快樂衛星車隊;101$", "111111"); // the driver's code, framed
		// The wrong password is refused, and clickOk dismisses the message before the retry.
		clickOk(dialogSaying("付款密碼錯誤。"));
		// The same ride is sent without the % and $ framing, and the right password pays for it.
		confirmScanned(pay, "J0001;300;;0;;快樂衛星車隊;101", "135790");
		dialogSaying("付款成功。");

		pay.findViewById(R.id.btnCompanyPayHistory).performClick();
		HistoryPayActivity history = next(pay, HistoryPayActivity.class);
		ListView records = history.findViewById(R.id.history_pay_ListView);
		waitFor("the record", () -> records.getAdapter() != null);
		// A record row is a single TextView with one field per line.
		String row = ((TextView) records.getAdapter().getView(0, null, records)).getText().toString();
		assertTrue(row, row.contains("車隊:快樂衛星車隊\n隊編:101\n金額:300\n事由:拜訪客戶"));
	}

	/** A company-pay record that lacks its addresses is completed from its row. */
	@Test
	public void companyRecordWithoutAddressesIsFilledInFromItsRow() {
		Passenger passenger = dispatch.addPassenger("0922140004", "abc123", "何", "ho@example.com");
		PayRecord paid = new PayRecord();
		paid.jobId = "J0004"; paid.fleet = "快樂衛星車隊"; paid.callNo = "102"; paid.amount = "250"; paid.payReason = "拜訪客戶";
		// The record is added without addresses while holding the dispatch monitor, since server
		// threads read the passenger too.
		synchronized (dispatch) {
			passenger.companyPays.add(paid);
		}
		loginMaps("0922140004", "abc123");
		Intent records = new Intent().putExtra("Act", "CompanyPay").putExtra("SubAct", "GetPayRecords"); // as CompanyPay opens it
		HistoryPayActivity history = Robolectric.buildActivity(HistoryPayActivity.class, records).setup().get();
		ListView list = history.findViewById(R.id.history_pay_ListView);
		waitFor("the record", () -> list.getAdapter() != null);
		list.performItemClick(null, 0, 0);
		AlertDialog form = dialog("the address form");
		// The reason field is disabled, so only the addresses can be changed.
		assertFalse(form.findViewById(R.id.editItemReason).isEnabled());
		fill(form, R.id.editPayItemCombineAddress, "台北市中正區忠孝西路一段49號");
		fill(form, R.id.editPayItemDestination, "台北市信義區市府路45號");
		form.findViewById(R.id.btnPayItemEnter).performClick();
		clickOk(dialogSaying("設定成功。"));
		// The list is loaded again after the save.
		waitFor("the record again", () -> list.getAdapter() != null);
		String row = ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
		assertTrue(row, row.endsWith("上車地點:台北市中正區忠孝西路一段49號\n目的地:台北市信義區市府路45號"));
		// paid is the server's own object, so its destination shows that the server stored the
		// edit.
		assertEquals("台北市信義區市府路45號", paid.destination);
	}

	@Test
	public void cardIsBoundOnlyWhenTapPayAcceptsIt() {
		dispatch.addPassenger("0922140002", "abc123", "鄭", "cheng@example.com");
		loginMaps("0922140002", "abc123");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ActivityController<DirectPayAllCardActivity> cards = Robolectric.buildActivity(DirectPayAllCardActivity.class).setup();
		// With no card bound, the card list opens on this prompt.
		clickOk(dialogSaying("若要使用請由下方新增信用卡"));
		cards.get().findViewById(R.id.btnDirectPayBindCard).performClick();
		DirectPayBindCardActivity bind = next(cards.get(), DirectPayBindCardActivity.class);
		((TPDForm) bind.findViewById(R.id.tpdCardInputForm)).setTestCard("4242424242424242");
		bind.findViewById(R.id.payBTN).performClick();
		clickOk(dialogSaying("信用卡驗證失敗")); // under the progress dialog that it closes
		assertTrue(dispatch.passenger("0922140002").cards.isEmpty());

		// Acceptance is turned off again in finally, so a failed wait cannot leave later tests
		// accepting cards.
		TPDCard.setAccepting(true);
		try {
			((TPDForm) bind.findViewById(R.id.tpdCardInputForm)).setTestCard("4242424242424242");
			bind.findViewById(R.id.payBTN).performClick();
			dialogSaying("卡片末四碼  4242\n新增成功。");
		} finally {
			TPDCard.setAccepting(false);
		}
		// The success dialog is found again once acceptance is off and then closed, which finishes
		// the bind screen.
		clickOk(dialogSaying("卡片末四碼  4242\n新增成功。"));
		assertTrue(bind.isFinishing());
		// Pausing and resuming the card list makes it reload from the server.
		cards.pause().resume();
		ListView list = cards.get().findViewById(R.id.lstAllCard);
		waitFor("the card listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		// The only card is marked as the default.
		assertEquals("卡片末四碼  4242  (預設)", ((TextView) row.findViewById(R.id.txtCardLastFour)).getText().toString());
		row.findViewById(R.id.btnCardRemove).performClick();
		clickOk(dialogSaying("卡片末四碼  4242\n移除成功。"));
		// Removing the last card brings the empty prompt back.
		dialogSaying("若要使用請由下方新增信用卡");
	}

	@Test
	public void googlePaySaysWhenItIsNotReadyAndPaysByPrimeWhenItIs() {
		dispatch.addPassenger("0922140003", "abc123", "蔡", "tsai@example.com");
		loginMaps("0922140003", "abc123");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
		GooglePaymentActivity notReady = Robolectric.buildActivity(GooglePaymentActivity.class).setup().get();
		// Google Pay is unavailable until the switch below is set, so the screen says so and
		// disables the scan button.
		dialogSaying("Google Pay is not available on this device");
		assertFalse(notReady.findViewById(R.id.btnPayQRScan).isEnabled());

		TPDGooglePay.setGooglePayAvailable(true);
		try {
			GooglePaymentActivity pay = Robolectric.buildActivity(GooglePaymentActivity.class).setup().get();
			assertEquals("歡迎使用 Google Pay！", ShadowToast.getTextOfLatestToast());
			scan(pay, R.id.btnPayQRScan, "J0002;350;;0;;大安無線電車隊;201");
			answer(pay, TPDGooglePay.ACTION_PAYMENT, new Intent()); // the user confirms in Google Pay's sheet
			View buy = pay.findViewById(R.id.googlePaymentBuyBTN);
			waitFor("the pay button", () -> buy.getVisibility() == View.VISIBLE);
			buy.performClick();
			waitFor("the answer", () -> text(pay, R.id.txtQRCodeText).startsWith("付款成功。"));
			// The trailing digits of the pay code vary, so they are stripped before the
			// comparison.
			assertEquals("付款成功。\n金額:350元\n車隊:大安無線電車隊\n隊編:201(TDC-3301)\n付款代碼:", text(pay, R.id.txtQRCodeText).replaceAll("[0-9]+$", ""));
			pay.findViewById(R.id.btnPayHistorySearch).performClick(); // 付款紀錄
			ListView records = next(pay, HistoryPayActivity.class).findViewById(R.id.history_pay_ListView);
			waitFor("the record", () -> records.getAdapter() != null);
			String row = ((TextView) records.getAdapter().getView(0, null, records)).getText().toString();
			assertTrue(row, row.contains("車隊:大安無線電車隊\n隊編:201\n金額:350"));
		} finally {
			TPDGooglePay.setGooglePayAvailable(false);
		}
		// The server's first TapPay record for this passenger must be this ride.
		PayRecord paid = dispatch.passenger("0922140003").tapPays.get(0);
		assertEquals("大安無線電車隊 201 350", paid.fleet + " " + paid.callNo + " " + paid.amount);
	}

	/** Scans the code, takes the amount it carries and confirms with the pay password. */
	static void confirmScanned(CompanyPayActivity pay, String code, String password) {
		scan(pay, R.id.btnCompanyPayScan, code);
		AlertDialog amount = dialog("the amount");
		// Both codes used carry 300 in their second field, so the amount dialog shows 300.
		assertEquals("300", ((TextView) amount.findViewById(R.id.txtAndroidMoney)).getText().toString());
		amount.findViewById(R.id.btAndroidPayEnter).performClick();
		AlertDialog confirm = dialog("the pay password");
		fill(confirm, R.id.editCompanyPayConfirmPws, password);
		// The select button drops down the saved reasons.
		confirm.findViewById(R.id.btnCompanyPayReasonSelect).performClick();
		AutoCompleteTextView reason = confirm.findViewById(R.id.editCompanyPayReason);
		shadowOf(Looper.getMainLooper()).idle(); // the list drops down
		reason.setListSelection(0); // the saved reason
		reason.performCompletion();
		confirm.findViewById(R.id.btnConfirmEnter).performClick();
	}

	/** The user taps the scan button and the Barcode Scanner app (installed) hands back the code's text. */
	static void scan(Activity screen, int button, String code) {
		// The intent matches the one the app starts for scanning, so a ResolveInfo registered for
		// it makes the scanner look installed.
		Intent scanner = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.google.zxing.client.android";
		app.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		shadowOf(screen.getPackageManager()).addResolveInfoForIntent(scanner, app);
		screen.findViewById(button).performClick();
		// The scanner's reply carries the code's text and its format as extras.
		answer(screen, scanner.getAction(), new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
	}

	/** The activity the screen started for a result with this action answers OK with the data. */
	static void answer(Activity screen, String action, Intent data) {
		IntentForResult started;
		do { // the app's earlier screens were started for results too
			waitFor(action, () -> shadowOf(screen).peekNextStartedActivityForResult() != null);
			started = shadowOf(screen).getNextStartedActivityForResult();
		} while (!action.equals(started.intent.getAction()));
		// receiveResult delivers RESULT_OK and the data to the screen, as if the started activity
		// had finished.
		shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, data);
	}

	static void fill(AlertDialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}
}
