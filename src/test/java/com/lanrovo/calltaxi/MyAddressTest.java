/*
 * Checks MyAddressActivity from end to end: an address the geocoder cannot place is refused, one
 * it can place is saved, a new screen lists it from the app's database, and deleting it from the
 * row's menu empties both that list and the next screen's. Each screen is built by open from the
 * MapsActivity that loginMaps returned, and add fills and submits the add form.
 */
package com.lanrovo.calltaxi;

import static com.lanrovo.calltaxi.LoginActivityTest.dialogSaying;
import static com.lanrovo.calltaxi.LoginTest.dialog;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.lanrovo.calltaxi.activity.MapsActivity;
import com.lanrovo.calltaxi.activity.MyAddressActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 25: my addresses, geocoded when added, kept in the app's database. */
public class MyAddressTest extends AppTestBase {

	@Test
	public void anAddressIsGeocodedSavedListedAndDeleted() {
		dispatch.addPassenger("0922120101", RunningJobTest.PWD, "吳", "wu@example.com");
		MapsActivity maps = loginMaps("0922120101", RunningJobTest.PWD);
		MyAddressActivity mine = open(maps);
		add(mine, "公司", "台北市信義區無此路1號");
		// The address is refused with a dialog and nothing is saved, as the count of 1 below
		// shows.
		dialogSaying("錯誤:無法辨識的地址");
		add(mine, "公司", "台北市信義區信義路五段7號");
		dialogSaying("新增成功。");

		ListView list = open(maps).findViewById(R.id.lstMyAddress); // a new screen reads it back from the database
		assertEquals(1, list.getAdapter().getCount());
		// The row shows the title and the address, followed by two empty lines.
		assertEquals("公司\n台北市信義區信義路五段7號\n\n", RunningJobTest.text(list.getAdapter().getView(0, null, list)));
		// The row click with a null view opens the row's menu.
		list.performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 刪除
		assertEquals(0, list.getAdapter().getCount());
		// A third screen reads the database again and confirms the delete reached it.
		assertEquals(0, open(maps).<ListView>findViewById(R.id.lstMyAddress).getAdapter().getCount());
	}

	/** MyAddressActivity as the host starts it. */
	static MyAddressActivity open(MapsActivity maps) {
		// Built with an intent that has MapsActivity as its context, as when that screen starts
		// it.
		return Robolectric.buildActivity(MyAddressActivity.class, new Intent(maps, MyAddressActivity.class)).setup().get();
	}

	static void add(MyAddressActivity mine, String title, String address) {
		mine.findViewById(R.id.btnMyAddressAdd).performClick();
		// The add form is the latest AlertDialog right after the click.
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) form.findViewById(R.id.editMyAddressTitle)).setText(title);
		((EditText) form.findViewById(R.id.editMyAddressInput)).setText(address);
		form.findViewById(R.id.btnMyAddressAddEnter).performClick();
	}
}
