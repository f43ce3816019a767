/*
 * Tests InformationActivity after a loginMaps login. The profile test changes the passenger on the
 * server after login, checks that the screen shows the server's current values, then saves an edit
 * and reads it back from the server. The password test is refused with a wrong old password,
 * succeeds with the right one, and then logs in with the new password.
 */
package com.lanrovo.calltaxi;

import static com.lanrovo.calltaxi.LoginActivityTest.dialogSaying;
import static com.lanrovo.calltaxi.LoginTest.text;
import static com.lanrovo.calltaxi.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.lanrovo.calltaxi.activity.InformationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import dispatchserver.DispatchServer.Passenger;

/** Job 19: personal data and password in InformationActivity. */
public class InformationActivityTest extends AppTestBase {

	@Test
	public void profileComesFromTheServerAndChangesAreSavedThere() {
		Passenger passenger = dispatch.addPassenger("0922100011", "abc123", "黃", "huang@example.com");
		loginMaps("0922100011", "abc123");
		// The change holds the dispatch monitor because server threads serve the app's requests at
		// the same time.
		synchronized (dispatch) {
			passenger.name = "黃大明"; // changed on the server since the login
			passenger.title = "先生";
		}
		InformationActivity info = Robolectric.buildActivity(InformationActivity.class).setup().get();
		// Waiting for the new name shows that the profile was fetched when the screen opened, not
		// kept from the login reply.
		waitFor("the server's profile", () -> text(info, R.id.editProfileName).equals("黃大明"));
		assertEquals("huang@example.com", text(info, R.id.editProfileEmail));
		// The title set on the server selects the rbProfileMan radio button.
		assertTrue(((RadioButton) info.findViewById(R.id.rbProfileMan)).isChecked());

		type(info, R.id.editProfileEmail, "ming@example.com");
		info.findViewById(R.id.btnProfileSave).performClick();
		dialogSaying("修改會員資料成功。");
		assertEquals("ming@example.com", dispatch.passenger("0922100011").email);
	}

	@Test
	public void passwordChangeTakesEffect() {
		dispatch.addPassenger("0922100012", "abc123", "吳", "wu@example.com");
		loginMaps("0922100012", "abc123");
		InformationActivity info = Robolectric.buildActivity(InformationActivity.class).setup().get();
		((ViewGroup) info.findViewById(R.id.tabs)).getChildAt(1).performClick(); // 密碼設定
		type(info, R.id.editPasswordOld, "abc999");
		type(info, R.id.editPasswordNew, "xyz789");
		type(info, R.id.editPasswordConfirm, "xyz789");
		info.findViewById(R.id.btnPasswordSave).performClick();
		// Dismissing the error leaves the form as typed, so only the old password is retyped.
		dialogSaying("原始密碼錯誤").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		type(info, R.id.editPasswordOld, "abc123");
		info.findViewById(R.id.btnPasswordSave).performClick();
		dialogSaying("修改密碼成功。");
		// A successful change clears the old-password field.
		assertEquals("", text(info, R.id.editPasswordOld));
		assertEquals("xyz789", dispatch.passenger("0922100012").password);
		// Logging in with the new password proves the server stored it.
		loginMaps("0922100012", "xyz789");
	}
}
