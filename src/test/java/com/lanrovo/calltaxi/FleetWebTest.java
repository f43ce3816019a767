/*
 * Checks the fleet list screen and the advert link of Main. The fleet list is built from the
 * fleets the server returns at login, leaves out a fleet without a phone number, and dials a fleet
 * with an ACTION_CALL intent to a tel: URI. The advert test sets NetworkService's static image and
 * link as if loaded, and resets both in finally so later tests see no advert.
 */
package com.lanrovo.calltaxi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;

import dispatchserver.DispatchServer;

public class FleetWebTest extends AppTestBase {

	@Test
	public void fleetsFromTheLoginAreListedAndOneIsDialled() {
		dispatch.addPassenger("0912500101", "pw", "周杰", "jie@example.com");
		Main main = login("0912500101", "pw");
		main.findViewById(R.id.btnPhoneCall).performClick();
		Fleetintroduce fleets = next(main, Fleetintroduce.class);
		ListView list = fleets.findViewById(R.id.lstFleet);
		List<DispatchServer.Fleet> onServer = dispatch.fleets();
		// One row per fleet in server order, since row 1 below matches fleet 1 on the server.
		assertEquals(onServer.size(), list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(onServer.get(1).name, ((TextView) row.findViewById(R.id.txtFleetName)).getText().toString());
		row.findViewById(R.id.btnFleetCall).performClick();
		// getNextStartedActivity also removes the intent, so each call is checked once.
		Intent call = shadowOf(fleets).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + onServer.get(1).phone, call.getDataString());
	}

	@Test
	public void aFleetWithoutPhoneIsNotOfferedForDialling() {
		dispatch.addPassenger("0912500103", "pw", "林俊", "jun@example.com");
		List<DispatchServer.Fleet> onServer = dispatch.fleets();
		String phone = onServer.get(0).phone;
		synchronized (dispatch) {
			// The phone is blanked under the lock before login, so the login answer carries this
			// fleet without one; finally restores it for the tests after it.
			onServer.get(0).phone = "";
		}
		try {
			Main main = login("0912500103", "pw");
			main.findViewById(R.id.btnPhoneCall).performClick();
			ListView list = next(main, Fleetintroduce.class).findViewById(R.id.lstFleet);
			// The fleet without a phone is dropped, so row 0 now shows the server's fleet 1.
			assertEquals(onServer.size() - 1, list.getAdapter().getCount());
			View row = list.getAdapter().getView(0, null, list);
			assertEquals(onServer.get(1).name, ((TextView) row.findViewById(R.id.txtFleetName)).getText().toString());
		} finally {
			synchronized (dispatch) {
				onServer.get(0).phone = phone;
			}
		}
	}

	@Test
	public void theAdvertOpensItsPageInMyWeb() {
		dispatch.addPassenger("0912500102", "pw", "蔡依", "yi@example.com");
		NetworkService.srcdrawable = new BitmapDrawable(null, Bitmap.createBitmap(320, 50, Bitmap.Config.ARGB_8888)); // as the ad feed leaves it
		// The link the advert opens; the test checks that MyWeb's WebView loaded exactly this one.
		NetworkService.srcPatch = "http://www.callcab.example/ad.html";
		try {
			Main main = login("0912500102", "pw");
			main.findViewById(R.id.imgAD).performClick();
			MyWeb web = next(main, MyWeb.class);
			assertEquals("http://www.callcab.example/ad.html", shadowOf(web.webview).getLastLoadedUrl());
		} finally {
			NetworkService.srcdrawable = null;
			NetworkService.srcPatch = "";
		}
	}
}
