/*
 * Runs HighwayCalActivity alone under Robolectric, with no login or server. The test adds one
 * highway stretch through the add dialog's three choice lists and checks the total distance and
 * fare the screen shows. pick opens a list behind a dialog button and taps the first entry whose
 * text starts with the given text.
 */
package com.lanrovo.calltaxi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HighwayCalTest {

	@Test
	public void fareFromTheHighwayTables() {
		// The static highway list is cleared so the activity starts with no stretches left by
		// another test.
		NetworkService.listHighway.clear();
		HighwayCalActivity activity = Robolectric.buildActivity(HighwayCalActivity.class).setup().get();
		activity.findViewById(R.id.btnHighwayAdd).performClick();
		AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		pick(add, R.id.btnSelectHighway, "國道1");
		// The tab after the name makes the prefix match only an entry named exactly 台北, not a
		// longer name that starts with it.
		pick(add, R.id.btnSelectStartPoint, "台北\t");
		pick(add, R.id.btnSelectEndPoint, "台中\t");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// 台北 23 km, 台中 178 km: 155 km at 1.2 a km
		assertEquals("155", ((TextView) activity.findViewById(R.id.txtHighwayTotalDistance)).getText().toString());
		// 155 km × 1.2 = 186.
		assertEquals("186", ((TextView) activity.findViewById(R.id.txtHighwayTotalMoney)).getText().toString());
	}

	/** Opens the choice list behind a button and taps the entry that starts with the text. */
	static void pick(AlertDialog dialog, int button, String text) {
		((Button) dialog.findViewById(button)).performClick();
		// No looper idling follows the pick; the test idles once, after the add dialog's positive
		// button.
		AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListAdapter items = list.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).toString().startsWith(text)) {
				shadowOf(list).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError(text + " is not offered");
	}
}
