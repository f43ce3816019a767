package com.lanrovo.calltaxi;

import static com.lanrovo.calltaxi.LoginTest.clickOk;
import static com.lanrovo.calltaxi.LoginTest.dialog;
import static com.lanrovo.calltaxi.LoginTest.opened;
import static com.lanrovo.calltaxi.LoginTest.text;
import static com.lanrovo.calltaxi.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;

import dispatchserver.DispatchServer.Passenger;

/** Jobs 2-5: register and activate by SMS, forgotten password, member data, change of password. */
public class AccountTest extends AppTestBase {

	@Test
	public void registerInPnrjoinThenActivate() {
		CallTaxi callTaxi = launch();
		callTaxi.findViewById(R.id.btnRegister).performClick();
		Pnrjoin join = next(callTaxi, Pnrjoin.class);
		type(join, R.id.editRegisterID, "0912100010");
		type(join, R.id.editJoinPws, "abc123");
		type(join, R.id.editJoinchkPws, "abc123");
		type(join, R.id.editJoinName, "陳");
		type(join, R.id.editJoinEmail, "chen@example.com");
		type(join, R.id.editJoinCompany, "藍天公司");
		join.findViewById(R.id.chkJoinRule).performClick();
		join.findViewById(R.id.btnJoinEnter).performClick();
		assertEquals("註冊成功，請按簡訊開通帳號。", text(opened(callTaxi, SysMessage.class), R.id.txtMessage));
		Passenger passenger = dispatch.passenger("0912100010");
		assertEquals("陳", passenger.name);
		// The form never sets a title, so 先生 is what the registration stores when none is chosen.
		assertEquals("先生", passenger.title);
		assertEquals("藍天公司", passenger.company);
		// A new account stays inactive until the activation SMS reaches the server.
		assertFalse(passenger.activated);

		// the activation SMS: the server's text, handed to the SMS app
		callTaxi.findViewById(R.id.btnOpenCode).performClick();
		// Confirming the dialog that shows the SMS text starts the SMS app intent checked below.
		clickOk(dialog("the SMS content"));
		Intent sms = shadowOf(callTaxi).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("0911510510", sms.getStringExtra("address"));
		assertEquals("開通帳號", sms.getStringExtra("sms_body"));

		// the phone network delivers it from the passenger's phone to the SMS machine; then the login opens Main
		dispatch.smsArrives("0912100010", sms.getStringExtra("address"), sms.getStringExtra("sms_body"));
		// login fails unless Main is started, which here needs the activation above to have
		// worked.
		login("0912100010", "abc123");
	}

	@Test
	public void forgottenPasswordShowsTheServersAnswer() {
		dispatch.addPassenger("0912100020", "abc123", "林", "lin@example.com");
		CallTaxi callTaxi = launch();
		type(callTaxi, R.id.editRegisterID, "0912100020");
		callTaxi.findViewById(R.id.btnSearchpws).performClick();
		AlertDialog search = dialog("the search-password dialog");
		// A zero height would mean the button exists but was never laid out, so a user could not
		// tap it.
		assertTrue("確定 is laid out on screen", search.getButton(AlertDialog.BUTTON_POSITIVE).getHeight() > 0);
		clickOk(search);
		assertEquals("查詢成功，密碼已送至您的信箱:\r\nlin@example.com。",
				text(opened(callTaxi, SysMessage.class), R.id.txtMessage));
	}

	@Test
	public void memberDataIsShownAndChangedOnTheServer() {
		Passenger passenger = dispatch.addPassenger("0912100030", "abc123", "黃", "huang@example.com");
		synchronized (dispatch) {
			passenger.title = "小姐";
			passenger.company = "藍天公司";
		}
		Main main = login("0912100030", "abc123");
		main.findViewById(R.id.btnEditPnrData).performClick();
		PnrInformation info = opened(main, PnrInformation.class);
		assertEquals("黃", text(info, R.id.editPnrName));
		assertEquals("小姐", text(info, R.id.btnPnrTitle));
		assertEquals("藍天公司", text(info, R.id.editPnrCompany));
		assertEquals("huang@example.com", text(info, R.id.editPnrEmail));

		type(info, R.id.editPnrCompany, "綠地公司");
		info.findViewById(R.id.btnPnrEnter).performClick();
		assertEquals("修改會員資料成功。", text(opened(main, SysMessage.class), R.id.txtMessage));
		// The change must reach the server's record, not just the form.
		assertEquals("綠地公司", dispatch.passenger("0912100030").company);
	}

	@Test
	public void changedPasswordReplacesTheOldOne() {
		dispatch.addPassenger("0912100040", "abc123", "吳", "wu@example.com");
		Main main = login("0912100040", "abc123");
		main.findViewById(R.id.btnEditPws).performClick();
		EditPassword edit = next(main, EditPassword.class);
		type(edit, R.id.editNewPws, "xyz789");
		type(edit, R.id.editOldPws, "xyz789");
		edit.findViewById(R.id.btnEditPwsEnter).performClick();
		assertEquals("修改密碼成功。", text(opened(main, SysMessage.class), R.id.txtMessage));
		assertEquals("xyz789", dispatch.passenger("0912100040").password);

		// A fresh launch with the old password must now be refused by the server.
		CallTaxi callTaxi = launch();
		type(callTaxi, R.id.editRegisterID, "0912100040");
		type(callTaxi, R.id.editJoinPws, "abc123");
		callTaxi.findViewById(R.id.btnLogin).performClick();
		assertEquals("密碼錯誤，請重新輸入。", text(opened(callTaxi, SysMessage.class), R.id.txtMessage));
	}
}
