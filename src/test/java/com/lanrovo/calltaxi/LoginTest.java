/*
 * Tests CallTaxi, the first login screen: a login with a chosen country and auto-save, a refused
 * login shown through SysMessage, and a server version that sends the user to the app store. The
 * helpers at the end are imported by other test classes. opened and dialog poll through waitFor
 * until the app's threads have started a screen or shown a dialog, and clickOk presses OK and then
 * runs the main looper so that the dismissal takes effect before the next step.
 */
package com.lanrovo.calltaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1 and 6: logging in from CallTaxi, the server's refusal, auto-save, the update prompt. */
public class LoginTest extends AppTestBase {

	@Test
	public void loginWithCountryOpensMainAndAutoSaveKeepsThePassword() {
		dispatch.addPassenger("0912100001", "abc123", "王小明", "ming@example.com");
		CallTaxi callTaxi = launch();
		callTaxi.findViewById(R.id.btnCountry).performClick();
		shadowOf(dialog("the country list")).clickOnItem(2); // 香港,852
		type(callTaxi, R.id.editRegisterID, "0912100001");
		type(callTaxi, R.id.editJoinPws, "abc123");
		callTaxi.findViewById(R.id.chkAutoSave).performClick();
		callTaxi.findViewById(R.id.btnLogin).performClick();
		// Main opens only after the server has accepted the login.
		opened(callTaxi, Main.class);
		assertEquals("852", dispatch.passenger("0912100001").country);
		// listFleet is static and is filled from the login reply.
		assertEquals(3, NetworkService.listFleet.size());

		// A second launch reads back the saved account, password and country, because auto-save
		// was ticked.
		CallTaxi again = launch();
		assertEquals("0912100001", text(again, R.id.editRegisterID));
		assertEquals("abc123", text(again, R.id.editJoinPws));
		// The country button shows the name of the country chosen at index 2.
		assertEquals("香港", text(again, R.id.btnCountry));
	}

	/** The server's Reason goes to SysMessage, which shows it until OK. */
	@Test
	public void wrongPasswordShowsTheServersReason() {
		dispatch.addPassenger("0912100002", "abc123", "李大同", "lee@example.com");
		CallTaxi callTaxi = launch();
		type(callTaxi, R.id.editRegisterID, "0912100002");
		type(callTaxi, R.id.editJoinPws, "abc999");
		callTaxi.findViewById(R.id.btnLogin).performClick();
		SysMessage message = opened(callTaxi, SysMessage.class);
		assertEquals("密碼錯誤，請重新輸入。", text(message, R.id.txtMessage));
		message.findViewById(R.id.btnOK).performClick();
		assertTrue(message.isFinishing());
	}

	@Test
	public void olderAppIsSentToTheMarket() {
		dispatch.addPassenger("0912100003", "abc123", "張三", "chang@example.com");
		String current = dispatch.version;
		// The server's version is changed so that login answers with the update screen; finally
		// puts it back for the tests that share the server.
		dispatch.version = "9.0";
		try {
			CallTaxi callTaxi = launch();
			type(callTaxi, R.id.editRegisterID, "0912100003");
			type(callTaxi, R.id.editJoinPws, "abc123");
			callTaxi.findViewById(R.id.btnLogin).performClick();
			AppUpdate update = opened(callTaxi, AppUpdate.class);
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app store on the device
			update.findViewById(R.id.btnUpdateEnter).performClick();
			// With activity checks on, nothing resolves the market intent, so the update screen
			// must stay open.
			assertFalse(update.isFinishing());
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
			update.findViewById(R.id.btnUpdateEnter).performClick();
			// With checks off the start goes through, and the intent it recorded is read back.
			Intent market = shadowOf(update).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, market.getAction());
			assertEquals("market://details?id=com.lanrovo.calltaxi", market.getDataString());
		} finally {
			dispatch.version = current;
		}
	}

	// ---- helpers the account tests share ----

	/** The screen that `from` starts, once the app's threads have got their answer. */
	static <T extends Activity> T opened(Activity from, Class<T> type) {
		// Polls until the activity has started another one, since the app's threads answer later;
		// next then takes it.
		waitFor(type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
		return next(from, type);
	}

	/** The dialog on screen (not a progress dialog). */
	static AlertDialog dialog(String what) {
		waitFor(what, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// ProgressDialog extends AlertDialog, so it has to be excluded explicitly.
			return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void clickOk(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs what the click posted, such as the dialog's dismissal.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
