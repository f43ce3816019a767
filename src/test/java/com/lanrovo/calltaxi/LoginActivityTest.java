package com.lanrovo.calltaxi;

import static com.lanrovo.calltaxi.LoginTest.dialog;
import static com.lanrovo.calltaxi.LoginTest.opened;
import static com.lanrovo.calltaxi.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import com.lanrovo.calltaxi.activity.LoginActivity;
import com.lanrovo.calltaxi.activity.MapsActivity;
import com.lanrovo.calltaxi.activity.OpenCodeActivity;
import com.lanrovo.calltaxi.activity.RegistrActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 17 and 18: the second app's login, forgotten password, registration and open code. */
public class LoginActivityTest extends AppTestBase {

	@Test
	public void loginOpensMapsAndAWrongPasswordShowsTheServersMessage() {
		dispatch.addPassenger("0922100001", "abc123", "王", "wang@example.com");
		LoginActivity login = launchLogin();
		type(login, R.id.editLoginAccount, "0922100001");
		type(login, R.id.editLoginPws, "abc999");
		login.findViewById(R.id.btnLoginEnter).performClick();
		dialogSaying("密碼錯誤，請重新輸入。");

		MapsActivity maps = loginMaps("0922100001", "abc123");
		assertTrue(maps.findViewById(R.id.map).isShown());
		assertEquals("0922100001", com.lanrovo.calltaxi.service.NetworkService.pnrPhone);
	}

	@Test
	public void forgottenPasswordGetsTheServersAnswer() {
		dispatch.addPassenger("0922100002", "abc123", "林", "lin@example.com");
		LoginActivity login = launchLogin();
		login.findViewById(R.id.txtLoginFindPws).performClick();
		AlertDialog find = dialog("the find-password dialog");
		((EditText) find.findViewById(R.id.editSearchPhone)).setText("0922100002");
		find.findViewById(R.id.btnFindPwsEnter).performClick();
		dialogSaying("密碼已寄至您的信箱。");
	}

	@Test
	public void registerThenOpenCodeThenLogin() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		LoginActivity login = launchLogin();
		login.findViewById(R.id.txtLoginRegistr).performClick();
		RegistrActivity registr = next(login, RegistrActivity.class);
		type(registr, R.id.editRegistrName, "陳");
		type(registr, R.id.editRegistrPhone, "0922100003");
		type(registr, R.id.editRegistrEmail, "chen@example.com");
		type(registr, R.id.editRegistrPws, "abc123");
		type(registr, R.id.editRegistrPwsCheck, "abc123");
		registr.findViewById(R.id.rbRegistrWoman).performClick();
		registr.findViewById(R.id.btnRegistrEnter).performClick();
		OpenCodeActivity openCode = opened(registr, OpenCodeActivity.class);
		assertEquals("小姐", dispatch.passenger("0922100003").title);

		type(openCode, R.id.editOpenCodeValue, dispatch.passenger("0922100003").openCode); // the code the SMS brings
		openCode.findViewById(R.id.btnOpenCodeEnter).performClick();
		AlertDialog done = dialogSaying("開通成功，您的帳戶已可使用。");
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(openCode.isFinishing());

		MapsActivity maps = loginMaps("0922100003", "abc123");
		assertTrue(maps.findViewById(R.id.map).isShown());
	}

	/**
	 * The dialog on screen that says this (a thread that an earlier test left running may still show its own dialog
	 * on the shared main looper, so the latest dialog is not always the one sought).
	 */
	static AlertDialog dialogSaying(String message) {
		AlertDialog[] found = new AlertDialog[1];
		waitFor("a dialog saying " + message, () -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
					found[0] = (AlertDialog) d;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}
}
