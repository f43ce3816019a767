/*
 * Drives the passenger app under Robolectric to call a taxi in four ways. For each, it checks what
 * the DispatchServer in the inherited dispatch field receives: the address, fleet, memo and
 * coordinates of the job. Every test begins with loginAs, which keeps the phone in a field and
 * plants the phone's GPS fix before logging in, so myJob and tidyUp can later pick out this
 * passenger's jobs. acceptAnswer waits for the app's answer dialog and checks its text against the
 * job held by the server. It then accepts the job and waits until Main's running-jobs list fills,
 * so the next step starts from a settled screen. tidyUp cancels the passenger's open jobs after
 * each test so their cars can be dispatched again.
 */
package com.lanrovo.calltaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrovo.obj.FleetInformation;


import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import dispatchserver.DispatchServer;

/** Jobs 7 and 8: call a taxi now (map centre, typed address, Main's quick call from history, a favourite address). */
public class CallTaxiTest extends AppTestBase {
	/**
	 * Set by loginAs; myJob and tidyUp match jobs on it, so a test must call loginAs before either
	 * of them.
	 */
	String phone;
	/**
	 * The Main screen that login returns; acceptAnswer reads its running-jobs list, and tidyUp
	 * skips it when a test failed before logging in.
	 */
	Main main;

	@Test
	public void callAtTheMapCentreThenAgainFromHistory() {
		// The planted fix is where the map centres, so the reverse geocoded address that the next
		// lines wait for belongs to this point.
		loginAs("0912200001", 25.0341, 121.5643); // beside 台北101
		main.findViewById(R.id.btnMapInput).performClick();
		enterAtTheMapCentre(next(main, MapMode.class), "台北市信義區信義路五段7號");
		// The latest dialog is now the check dialog that AddressInput's enter button opened; its
		// btnCheckEnter sends the dispatch request.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnCheckEnter).performClick();
		DispatchServer.Job first = acceptAnswer();
		assertEquals("台北市信義區信義路五段7號", first.combineAddress());
		// Main geocoded the address and told the server how far it lies from the phone's point (about 23 m)
		assertTrue(ShadowLog.getLogsForTag("Send").stream().anyMatch(l -> l.msg.matches("%Act=DispatchDetail.*\\^Difference=2[23]\\.\\d+\\$")));

		main.mainHost.setCurrentTab(2); // the history: its 叫車 is Main's quick call
		ListView history = main.findViewById(R.id.lstHistoryJob);
		// The history tab fills asynchronously; a count of 1 is the job just accepted, since each
		// test logs in a passenger of its own.
		waitFor("the history", () -> history.getAdapter() != null && history.getAdapter().getCount() == 1);
		history.performItemClick(null, 0, 0);
		// Tapping the row opened a choice list, and clickOnItem(0) takes its first entry, the
		// quick call.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AddressInput again = next(main, AddressInput.class);
		// The quick call refills AddressInput from the earlier job, so the road button already
		// shows that job's road before enter is pressed.
		assertEquals("信義路", ((TextView) again.findViewById(R.id.btnRoad)).getText().toString());
		again.findViewById(R.id.btnAddressInputEnter).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnCheckEnter).performClick();
		// The second call must reach the server with the same combined address as the first one.
		assertEquals(first.combineAddress(), acceptAnswer().combineAddress());
	}

	@Test
	public void callFromATypedAddress() {
		// This fix only places the phone; the typed address decides the pickup, as the latitude
		// check at the end shows.
		loginAs("0912200002", 25.0478, 121.5170);
		main.findViewById(R.id.btnAddressInput).performClick();
		AddressInput input = next(main, AddressInput.class);
		pick(input.findViewById(R.id.btnCounty), "台北市");
		pick(input.findViewById(R.id.btnTown), "大安區");
		pick(input.findViewById(R.id.btnRoad), "忠孝東路");
		// pick matches by prefix, so the first entry that starts with the given text is chosen.
		pick(input.findViewById(R.id.btnPsection), "三段");
		((EditText) input.findViewById(R.id.editRoadNo)).setText("300");
		((EditText) input.findViewById(R.id.editAddrMemo)).setText("SOGO門口");
		input.findViewById(R.id.btnAddressInputEnter).performClick();
		// AddressInput resolves the typed address before it starts MapMode, so the test polls for
		// the started intent instead of reading it at once.
		waitFor("the map", () -> shadowOf(input).peekNextStartedActivity() != null);
		MapMode map = next(input, MapMode.class);
		// The map line joins the address parts and shows the memo in parentheses, while the job
		// keeps them apart, as combineAddress and addrMemo show below.
		assertEquals("台北市大安區忠孝東路三段300號(SOGO門口)", ((TextView) map.findViewById(R.id.txtMapAddress)).getText().toString());
		map.findViewById(R.id.btnMapEnter).performClick();
		AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
		// This check dialog lists FleetInformation objects, which pick reads through getName
		// rather than toString.
		pick(check.findViewById(R.id.btnFleet), "大安無線電車隊");
		check.findViewById(R.id.btnCheckEnter).performClick();
		DispatchServer.Job job = acceptAnswer();
		assertEquals("大安無線電車隊", job.fleet);
		assertEquals("台北市大安區忠孝東路三段300號", job.combineAddress());
		assertEquals("SOGO門口", job.addrMemo);
		// The pickup latitude comes from geocoding the typed address, not from the phone's fix at
		// 25.0478, and may differ by at most 1e-6.
		assertEquals(25.041568, job.lat, 1e-6);
	}

	/** Job 8: save the map centre as a favourite, see it listed, call from it, delete it. */
	@Test
	public void favouriteAddressSavedListedCalledAndDeleted() {
		loginAs("0912200004", 25.0478, 121.5170); // 台北車站
		main.findViewById(R.id.btnMyFavorite).performClick();
		MyFavorite none = next(main, MyFavorite.class);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE); // none yet: add one now
		// Reached from MyFavorite, AddressInput's enter opens a naming dialog instead of the
		// dispatch check dialog.
		AddressInput input = enterAtTheMapCentre(next(none, MapMode.class), "台北市中正區北平西路3號");
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) name.findViewById(R.id.editMemo)).setText("車站");
		// click also idles the main looper, so the save and the activity it starts are processed
		// before next looks for them.
		click(name, DialogInterface.BUTTON_POSITIVE);

		// The save hands control back to MyFavorite, which now lists the one saved entry.
		MyFavorite favourites = next(input, MyFavorite.class);
		ListView list = favourites.findViewById(R.id.lstLocalAddress);
		// The row is built straight from the adapter, so its texts can be read without laying the
		// list out.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("車站", ((TextView) row.findViewById(R.id.txtLocalTop)).getText().toString());
		assertEquals("台北市中正區北平西路3號", ((TextView) row.findViewById(R.id.txtLocalRow)).getText().toString());
		// Tapping the favourite opens AddressInput filled from it; its enter then goes straight to
		// the dispatch check dialog.
		list.performItemClick(row, 0, 0);
		next(favourites, AddressInput.class).findViewById(R.id.btnAddressInputEnter).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnCheckEnter).performClick();
		DispatchServer.Job job = acceptAnswer();
		assertEquals("台北市中正區北平西路3號", job.combineAddress());
		// The favourite kept the map centre, which was the phone's fix, so the job's latitude
		// equals it.
		assertEquals(25.0478, job.lat, 1e-6);

		main.findViewById(R.id.btnMyFavorite).performClick();
		MyFavorite again = next(main, MyFavorite.class);
		ListView listed = again.findViewById(R.id.lstLocalAddress);
		// Ticking the row's check box marks it for btnLocalDel; the same adapter then reports zero
		// rows.
		listed.getAdapter().getView(0, null, listed).findViewById(R.id.chkLocal).performClick();
		again.findViewById(R.id.btnLocalDel).performClick();
		assertEquals(0, listed.getAdapter().getCount());
		// With no favourites left, opening MyFavorite asks again whether to add one, the same
		// prompt the test began with.
		main.findViewById(R.id.btnMyFavorite).performClick();
		next(main, MyFavorite.class);
		assertEquals("您尚未新增常用地址，是否立即新增?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** A refused dispatch shows the server's Reason, and only after the interim Result=4 (which must not end the wait). */
	@Test
	public void refusedDispatchShowsItsReasonAfterTheInterimAnswer() {
		loginAs("0912200003", 25.0341, 121.5643);
		synchronized (dispatch) { // this passenger has blacklisted every car of 北都優質車隊
			for (DispatchServer.Car c : dispatch.cars()) {
				if (!c.fleet.equals("北都優質車隊")) continue;
				DispatchServer.BlackEntry b = new DispatchServer.BlackEntry();
				// Each entry copies the car's fleet, call number and vehicle id; its id only has
				// to differ from car to car.
				b.fleet = c.fleet; b.callNo = c.callNo; b.vehicleId = c.vehicleId; b.id = "x" + c.callNo;
				// dispatch.passenger(phone) is the passenger that loginAs registered, so only this
				// test's calls meet the blacklist.
				dispatch.passenger(phone).blackList.add(b);
			}
		}
		main.findViewById(R.id.btnMapInput).performClick();
		enterAtTheMapCentre(next(main, MapMode.class), "台北市信義區信義路五段7號");
		AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
		pick(check.findViewById(R.id.btnFleet), "北都優質車隊");
		// The delay holds back the server's final answer long enough to see the interim Result=4
		// while the progress dialog still shows; finally puts 500 back for the tests after it.
		dispatch.dispatchDelayMillis = 1500;
		try {
			check.findViewById(R.id.btnCheckEnter).performClick();
			// The Read log tag carries what the app received from the server.
			waitFor("the interim answer", () -> ShadowLog.getLogsForTag("Read").stream().anyMatch(l -> l.msg.contains("Act=Dispatch^Result=4")));
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
			// No activity has started yet, which shows the interim answer did not end the wait.
			assertNull(shadowOf(main).peekNextStartedActivity());
		} finally {
			dispatch.dispatchDelayMillis = 500;
		}
		// The final answer starts SysMessage as Main's next activity.
		waitFor("the reason", () -> shadowOf(main).peekNextStartedActivity() != null);
		SysMessage message = next(main, SysMessage.class);
		assertEquals("北都優質車隊目前附近無空車，請稍後再試。", ((TextView) message.findViewById(R.id.txtMessage)).getText().toString());
		// A refused dispatch leaves no job for this passenger on the server.
		assertNull(myJob());
	}

	/** Logs in a new passenger whose phone stands at the given place. */
	void loginAs(String phone, double lat, double lon) {
		this.phone = phone;
		// The password is "pw" plus the phone, the same value passed to login below.
		dispatch.addPassenger(phone, "pw" + phone, "林小姐", phone + "@example.com");
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lon);
		here.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The shadow makes this fix what the app's LocationManager reports as the last known GPS
		// location.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		main = login(phone, "pw" + phone);
	}

	/** MapMode shows the reverse geocoded centre; its button hands it to AddressInput, whose button goes on. */
	static AddressInput enterAtTheMapCentre(MapMode map, String address) {
		TextView shown = map.findViewById(R.id.txtMapAddress);
		// The reverse geocode answers asynchronously; waiting for the exact text ties the
		// following steps to the address of the fix.
		waitFor("the centre's address", () -> shown.getText().toString().equals(address));
		map.findViewById(R.id.btnMapEnter).performClick();
		AddressInput input = next(map, AddressInput.class);
		// The caller gets the AddressInput back so it can follow what that screen does next, the
		// check dialog or the naming dialog.
		input.findViewById(R.id.btnAddressInputEnter).performClick();
		return input;
	}

	/** Waits for the dispatch answer, checks it shows the job's fleet, car and minutes, and accepts it. */
	DispatchServer.Job acceptAnswer() {
		// The check dialog is still the latest here; the wait below needs a newer dialog titled
		// 訊息, so it cannot match the check dialog.
		AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
		waitFor("the dispatch answer", () -> ShadowAlertDialog.getLatestAlertDialog() != check
				&& "訊息".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		// The job is read from the server first, so the expected fleet, call number and vehicle id
		// are those of the car the server assigned.
		DispatchServer.Job job = myJob();
		AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
		String shown = shadowOf(answer).getMessage().toString();
		// The parentheses around the vehicle id are escaped because matches takes a regex; the
		// minutes may be any whole number.
		assertTrue(shown, shown.matches("叫車成功\n車隊:" + job.fleet + "\n車號:" + job.callNo + "\\(" + job.vehicleId
				+ "\\)\n時間:大約\\d+分鐘後抵達。"));
		answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// job.accepted is written by the server side, so it is read under the dispatch lock.
		waitFor("JobAccept", () -> { synchronized (dispatch) { return job.accepted; } });
		// then Main shows the running jobs: let that finish before the test goes on
		ListView running = main.findViewById(R.id.lstJobRunning);
		// Tab 1 is the running-jobs tab that Main switches to once the job is accepted.
		waitFor("the running jobs", () -> main.mainHost.getCurrentTab() == 1 && running.getAdapter() != null && running.getAdapter().getCount() > 0);
		return job;
	}

	/** The newest job of this test's passenger. */
	DispatchServer.Job myJob() {
		DispatchServer.Job mine = null;
		// Every job is scanned and the last match kept, so it returns the one added last to the
		// server's list, or null when there is none.
		for (DispatchServer.Job j : dispatch.jobs()) if (j.passenger.phone.equals(phone)) mine = j;
		return mine;
	}

	/** Opens the choice list behind a button and taps the entry whose text starts with the given one. */
	static void pick(View button, String text) {
		button.performClick();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = list.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			Object item = items.getItem(i);
			// FleetInformation entries are compared by name, all others by their toString text.
			String shown = item instanceof FleetInformation ? ((FleetInformation) item).getName() : item.toString();
			if (shown.startsWith(text)) {
				shadowOf(list).clickOnItem(i);
				// Idling runs what the choice posted to the main looper before the caller goes on.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached only when no entry starts with the text, so a missing choice fails the test with
		// its name.
		throw new AssertionError(text + " is not offered");
	}

	/**
	 * Presses one of a dialog's buttons and runs what that press posted to the main looper.
	 */
	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stops the running jobs' polling and frees the cars that this test's jobs hold, for the tests after it. */
	@After
	public void tidyUp() {
		if (main != null) main.mainHost.setCurrentTab(0);
		// Status and car are both changed under the dispatch lock, so the server never sees a
		// cancelled job that still holds its car.
		synchronized (dispatch) {
			for (DispatchServer.Job j : dispatch.jobs()) {
				// Only open jobs are touched; the passenger's finished jobs need no change.
				if (j.passenger.phone.equals(phone) && j.isOpen()) {
					j.status = DispatchServer.CANCELLED;
					j.car.job = null;
				}
			}
		}
	}
}
