/*
 * Sets every choice SystemSetupActivity offers and saves them. It then checks the values in the
 * SystemSetup preferences and that a fresh instance shows them chosen again. The passenger logs in
 * through loginMaps first, since the car types offered are the login's MTP car types. toggle ticks
 * rows of a checklist dialog and confirms it.
 */
package com.lanrovo.calltaxi;

import static com.lanrovo.calltaxi.LoginTest.dialog;
import static com.lanrovo.calltaxi.LoginTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RadioButton;

import com.lanrovo.calltaxi.activity.SystemSetupActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 20: the settings SystemSetupActivity offers are saved and read back. */
public class SystemSetupActivityTest extends AppTestBase {

	@Test
	public void choicesAreSavedAndReadBack() {
		dispatch.addPassenger("0922100021", "abc123", "周", "chou@example.com");
		loginMaps("0922100021", "abc123");
		SystemSetupActivity setup = Robolectric.buildActivity(SystemSetupActivity.class).setup().get();

		// car type: the second of the login's MTP car types, from its picture
		ViewGroup carTypes = (ViewGroup) ((ViewGroup) setup.findViewById(R.id.CarConditionCarPictureLinearLayout)).getChildAt(0);
		// Taps the second car picture; after reopening, the chosen picture is drawn at alpha 1.0
		// and the others at 0.4.
		carTypes.getChildAt(1).performClick();
		// services that car type offers, payment method and fleet from their dialogs
		setup.findViewById(R.id.btnCarConditionServiceSetup).performClick();
		toggle(dialog("the services"), 1); // 大型行李
		setup.findViewById(R.id.btnConditionPaymentMethod).performClick();
		toggle(dialog("the payment methods"), 0, 1); // 現金 off, 信用卡 on
		setup.findViewById(R.id.btnConditionFleet).performClick();
		// Picks the third row of the fleet dialog; the saved DefaultFleet checked below is that
		// row's fleet.
		shadowOf(dialog("the fleets")).clickOnItem(2);
		((RadioButton) setup.findViewById(R.id.rbSystemSetupOpen)).setChecked(true);
		setup.findViewById(R.id.btnCarConditionEnter).performClick();
		// Saving shows a confirmation dialog whose positive button closes the activity, hence the
		// isFinishing check.
		dialog("儲存成功").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(setup.isFinishing());

		// Mode 0 is MODE_PRIVATE; the test reads the same SystemSetup file that the activity
		// wrote.
		SharedPreferences saved = setup.getSharedPreferences("SystemSetup", 0);
		assertEquals("休旅車", saved.getString("CarType", ""));
		assertEquals("大型行李", saved.getString("Service", ""));
		assertEquals("信用卡", saved.getString("PaymentMethod", ""));
		assertEquals("北都優質車隊", saved.getString("DefaultFleet", ""));

		SystemSetupActivity again = Robolectric.buildActivity(SystemSetupActivity.class).setup().get();
		carTypes = (ViewGroup) ((ViewGroup) again.findViewById(R.id.CarConditionCarPictureLinearLayout)).getChildAt(0);
		assertEquals("the saved car type shown chosen", "0.4 1.0", carTypes.getChildAt(0).getAlpha() + " " + carTypes.getChildAt(1).getAlpha());
		assertEquals("大型行李", text(again, R.id.txtCarConditionService));
		assertEquals("信用卡", text(again, R.id.btnConditionPaymentMethod));
		assertTrue(text(again, R.id.btnConditionFleet).startsWith("北都優質車隊"));
		assertTrue(((RadioButton) again.findViewById(R.id.rbSystemSetupOpen)).isChecked());
		// With rbSystemSetupOpen saved as checked, the reopened screen sets FLAG_KEEP_SCREEN_ON on
		// its window.
		assertTrue((again.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	/** Taps rows of a checklist dialog, each turning its tick over, and confirms. */
	static void toggle(AlertDialog list, int... positions) {
		ListView rows = (ListView) list.findViewById(R.id.servicelist);
		// The shadow makes the ListView build its row views, so getChildAt returns the tapped row
		// instead of null.
		shadowOf(rows).populateItems();
		// Each position is passed as both the row position and its id.
		for (int position : positions) rows.performItemClick(rows.getChildAt(position), position, position);
		list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}
}
