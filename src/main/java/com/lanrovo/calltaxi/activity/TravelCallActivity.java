/*
 * Collects a taxi call for a fixed travel plan and sends it as a dispatch message. onCreate calls
 * bindViews, which reads the launching intent's extras into fields and fills the form, and then
 * setupListeners, which wires the pickers, the reservation dialogs, and the payment, fleet and
 * confirm controls. On confirm, the address parts are joined into one string. The coordinates come
 * from the extras, from a point picked on the map, or from a geocoder running on a worker thread.
 * sendDispatchRequest then posts a caret-separated message to MapsActivity.uiHandler and closes
 * the screen. onActivityResult stores the map screen's address and point for that later step.
 */
package com.lanrovo.calltaxi.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.database.DatabaseHelper;
import com.lanrovo.calltaxi.adapter.ServiceListAdapter;
import com.lanrovo.calltaxi.service.NetworkService;
import com.lanrovo.calltaxi.util.AddrMemoWatcher;
import com.lanrovo.calltaxi.util.AddressGeocoder;
import com.lanrovo.calltaxi.util.ClickLogTask;
import com.lanrovo.calltaxi.util.ConfirmClickListener;
import com.lanrovo.calltaxi.util.FleetInfo;
import com.lanrovo.calltaxi.util.ItemHolder;
import com.lanrovo.calltaxi.util.MessageCodes;
import com.lanrovo.calltaxi.util.SelectableItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The fields are shared between bindViews, the listeners it installs and the worker threads.
 * context, handler, fleetSeparator and mapRequestCode are inherited from BaseActivity.
 */
public class TravelCallActivity extends BaseActivity {
	TextView travelCodeText = null, serviceText = null, noticeText = null,
			destText = null, carTypeText = null, carModelText = null,
			custAddrMemoText = null, feeText = null, memoText = null;
	Button countyButton = null, townButton = null, roadButton = null,
			psectionButton = null;
	EditText laneEdit = null, alleyEdit = null, roadNoEdit = null,
			addrMemoEdit = null;
	Button enterButton = null, cancelButton = null, serviceSetupButton = null,
			noticeSetupButton = null;
	LinearLayout serviceLayout = null, noticeLayout = null;
	TextView mapButton = null, reserveTimeText = null;
	CheckBox reserveCheck = null;
	LinearLayout reserveLayout = null;
	SQLiteDatabase database = null;
	Bundle extras = null;
	/**
	 * Minutes of the reservation window, taken from the ReservationMins extra. 0 leaves
	 * reservation optional. A positive value makes it mandatory and rejects any time within that
	 * many minutes of now. A negative value hides the reservation controls. It stays 0 when the
	 * extra is empty or not a number.
	 */
	int reservationMins = 0;
	int highlightColor = Color.RED;
	/**
	 * Offered service and special-notice names. A single empty entry hides the matching row, and
	 * empty entries are skipped when the choice dialogs are built.
	 */
	String[] shuttleServices = new String[0], shuttleSpecialNotices = new String[0];
	List<String> countyList = new ArrayList<String>(), townList = new ArrayList<String>(), roadList = new ArrayList<String>();
	List<String> paymentMethods = new ArrayList<String>();
	LinearLayout paymentLayout = null;
	Button paymentButton = null;
	List<String> fleetList = new ArrayList<String>();
	LinearLayout fleetLayout = null;
	Button fleetButton = null;
	/**
	 * allowInputAddress holds the upper-cased AllowInputAddress extra. "1" and "2" let the user
	 * edit the pickup address and use the map, and "1" also reloads the town list from the local
	 * database. Any other value dispatches to the Lat and Lon extras. county and town may hold
	 * several names joined by semicolons.
	 */
	String travelCode = "", allowInputAddress = "", county = "", town = "",
			custAddrMemo = "", dest = "", carType = "", car = "", fee = "",
			travelMemo = "", lon = "", lat = "";
	String defaultCarType = "";
	String defaultService = "";
	String defaultPaymentMethod = "";
	String defaultFleet = "";
	/**
	 * Point returned by the map screen. Once set, AddressLocateTask uses it instead of geocoding
	 * the typed address.
	 */
	LatLng pickedLatLng = null;

	/**
	 * Splits the combined address back into address and memo, breaks the address into parts with
	 * NetworkService.parseAddress and builds the dispatch message. Example: "X路5號(gate)" gives the
	 * address "X路5號" and the memo "gate". With no "(" the memo is empty, and with more than one
	 * "(" the split has over two parts, so the memo is dropped.
	 */
	private void sendDispatchRequest(Context context, String address,
			LatLng latLng) {
		String[] arrayAddr = address.split("\\(");
		String addrMemo = "";
		String addr = arrayAddr[0];
		if (arrayAddr.length == 2) {
			addrMemo = arrayAddr[1].replaceAll("\\)", "");
		}
		// The parts are read by position: 0 county, 1 town, 2 street, 3 section, 4 lane, 5 alley,
		// 6 road number and 7 sub-alley.
		String[] arrayData = NetworkService.parseAddress(context, addr);
		// The order ID is the device code followed by a timestamp down to milliseconds, so
		// repeated calls from one device differ by their time.
		String shuttleTaxiDT = new SimpleDateFormat("yyMMddHHmmssSS")
				.format(new Date());
		String clientOrderID = NetworkService.imeiCode + shuttleTaxiDT;
		String county = arrayData[0];
		String town = arrayData[1];
		String street = arrayData[2];
		String pSection = arrayData[3];
		String lane = arrayData[4];
		String alley = arrayData[5];
		String subAlley = arrayData[7];
		String roadNo = arrayData[6];
		String latStr = String.valueOf(latLng.latitude);
		String lonStr = String.valueOf(latLng.longitude);
		String fleetString = "";
		// When several fleets exist, the fleet button may show a name, then fleetSeparator, then a
		// phone (see setupListeners). Only the part before the separator is sent.
		String fleetS = fleetButton.getText().toString();
		if (fleetS.indexOf(fleetSeparator) != -1) {
			fleetS = fleetS.substring(0, fleetS.indexOf(fleetSeparator));
		}
		fleetString = fleetS;

		// Empty when no reservation was chosen. Otherwise it holds the yyyy/MM/dd HH:mm text set
		// by the time dialog.
		String appointDT = reserveTimeText.getText().toString();

		String travelCodeStr = "";
		if (extras.containsKey("TravelCode")) {
			travelCodeStr = extras.getString("TravelCode");
		}

		String isReserveStr = "No";
		if (reserveCheck.isChecked()) {
			isReserveStr = "Yes";
		}
		String paymentMethodString = paymentButton.getText().toString();

		// Fields are written as key=value pairs joined by ^, opened by %Act= and closed by $ after
		// the optional fields below. NeedCars is fixed at 1 and InLineNo at 0.
		StringBuilder messageSB = new StringBuilder(
				"%Act=DispatchShuttle^ClientOrderID=").append(clientOrderID)
				.append("^PnrID=").append(NetworkService.pnrId)
				.append("^PnrPhone=").append(NetworkService.pnrPhone)
				.append("^County=").append(county).append("^Town=").append(town)
				.append("^Street=").append(street).append("^PSection=")
				.append(pSection).append("^Lane=").append(lane).append("^Alley=")
				.append(alley).append("^SubAlley=").append(subAlley)
				.append("^RoadNo=").append(roadNo).append("^Lon=")
				.append(lonStr).append("^Lat=").append(latStr)
				.append("^InLineNo=0").append("^IsReserve=")
				.append(isReserveStr).append("^AppointDT=")
				.append(appointDT).append("^TravelCode=").append(travelCodeStr)
				.append("^AddrMemo=").append(addrMemo).append("^NeedCars=1")
				.append("^Fleet=").append(fleetString).append("^PaymentMethod=")
				.append(paymentMethodString);

		messageSB.append("^chkpoint=").append("false");
		// TaxiService and SpecialNotice are only sent when something was chosen, and their values
		// keep the semicolon-joined form shown in the text views.
		String serviceS = serviceText.getText().toString().trim();
		if (!serviceS.equals("")) {
			messageSB.append("^TaxiService=").append(serviceS);
		}
		String noticeS = noticeText.getText().toString().trim();
		if (!noticeS.equals("")) {
			messageSB.append("^SpecialNotice=").append(noticeS);
		}
		messageSB.append("$");
		// The message is handed to the map screen's handler for sending. When that handler is
		// null, nothing is sent and this screen stays open.
		if (MapsActivity.uiHandler != null) {
			try {
				Message msg = new Message();
				msg.what = MessageCodes.SEND_MESSAGE;
				msg.obj = messageSB.toString();
				MapsActivity.uiHandler.sendMessage(msg);
				finish();
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Only road, section, lane, alley and number are toggled here. The county and town buttons are
	 * disabled separately in bindViews.
	 */
	private void setInputEnabled(boolean enable) {
		roadButton.setEnabled(enable);
		psectionButton.setEnabled(enable);
		laneEdit.setEnabled(enable);
		alleyEdit.setEnabled(enable);
		roadNoEdit.setEnabled(enable);
	}

	/**
	 * Second step of the reservation flow, called with the date text chosen in
	 * showReserveDateDialog. The picker starts at now plus the reservation lead plus one minute;
	 * for example, at 14:05 with no ReservationMins extra it shows 15:06. On confirm, the chosen
	 * time is checked and written to reserveTimeText. On any rejection or cancel, the checkbox is
	 * cleared.
	 */
	private void showReserveTimeDialog(final String date) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(R.layout.input_time, null);
		builder.setView(view);
		builder.setTitle("請輸入時間" + "(" + date + ")");
		final DatePicker datePicker = (DatePicker) view
				.findViewById(R.id.datePicker);
		final TimePicker timePicker = (TimePicker) view
				.findViewById(R.id.timePicker);
		datePicker.setVisibility(View.GONE);

		timePicker.setIs24HourView(true);
		// 60 minutes is the default lead. A ReservationMins value that is present but not positive
		// also falls back to 60.
		int reserveMin = 60;
		if (extras.containsKey("ReservationMins")) {
			reserveMin = Integer.parseInt(extras.getString("ReservationMins"));
			if (reserveMin <= 0) {
				reserveMin = 60;
			}
		}
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, reserveMin + 1);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		// API 23 replaced setCurrentHour and setCurrentMinute with setHour and setMinute, so both
		// paths are kept.
		if (Build.VERSION.SDK_INT >= 23) {
			timePicker.setHour(hour);
			timePicker.setMinute(minute);
		} else {
			timePicker.setCurrentHour(hour);
			timePicker.setCurrentMinute(minute);
		}
		builder.setPositiveButton(R.string.enter,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						try {
							SimpleDateFormat idpF = new SimpleDateFormat();
							idpF.applyPattern("yyyy/MM/dd HH:mm");
							String hour = "", minute = "";
							if (Build.VERSION.SDK_INT >= 23) {
								hour = String.valueOf(timePicker.getHour());
								minute = String.valueOf(timePicker.getMinute());
							} else {
								hour = String.valueOf(timePicker
										.getCurrentHour());
								minute = String.valueOf(timePicker
										.getCurrentMinute());
							}
							// Only the minute is padded, so 7 becomes 07. The hour and the date
							// parts stay unpadded because SimpleDateFormat parsing accepts single
							// digits.
							if (minute.length() == 1) {
								minute = "0" + minute;
							}
							String timeStr = date + " " + hour + ":" + minute;
							Date dateObj = idpF.parse(timeStr);
							Date now = new Date();
							boolean isLate = false;
							// The window check uses the absolute difference, so a time within
							// reservationMins of now is flagged whether it is before or after now.
							// Example: with reservationMins 30, a time 20 minutes ahead gives
							// 1,200,000 ms, which is not above 1,800,000 ms, so the time is
							// rejected.
							if (reservationMins > 0) {
								Calendar resCalendar = Calendar.getInstance();
								resCalendar.setTime(dateObj);
								Calendar nowCalendar = Calendar.getInstance();
								long intervalL = Math.abs(nowCalendar
										.getTimeInMillis()
										- resCalendar.getTimeInMillis());
								NetworkService.logError("Interval",
										String.valueOf(intervalL));
								if (intervalL <= reservationMins * 60 * 1000) {
									isLate = true;
								}
							}
							// Both reasons can be shown together, one per line, and the prompt
							// always ends with a full stop. Rejecting clears both the checkbox and
							// the time, so the form keeps no refused reservation.
							if (dateObj.before(now) || isLate) {
								String prompt = "";
								if (dateObj.before(now)) {
									prompt = prompt + "預約時間必須為未來時間";
								}
								if (isLate) {
									if (!prompt.equals("")) {
										prompt = prompt + "\n";
									}
									prompt = prompt + "限制前"
											+ String.valueOf(reservationMins)
											+ "分鐘預約";
								}
								if (!prompt.endsWith("。")) {
									prompt = prompt + "。";
								}
								showNotice(R.drawable.icon_notice,
										prompt);
								reserveCheck.setChecked(false);
								reserveTimeText.setText("");
								return;
							}
							NetworkService.logError("date", "isLate");
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(dateObj);
							SimpleDateFormat idpF2 = new SimpleDateFormat(
									"yyyy/MM/dd HH:mm");

							// The time is parsed and formatted again so the stored text is
							// zero-padded; for example, a chosen 9:07 is stored as 09:07.
							reserveTimeText.setText(idpF2.format(calendar
									.getTime()));
						} catch (Exception ex) {

						}
					}
				});
		// Cancelling leaves no reservation: the checkbox is cleared together with the time text.
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				reserveCheck.setChecked(false);
				reserveTimeText.setText("");
			}
		});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			// Consumes every key except delete and the digit keys
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode != KeyEvent.KEYCODE_DEL
						&& !(keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)) {
					return true;
				}
				return false;
			}
		});
		// The key listener also consumes the back key, and touches outside the dialog are ignored,
		// so the dialog can only be closed with its two buttons.
		AlertDialog ad = builder.show();
		ad.setCanceledOnTouchOutside(false);
	}

	/**
	 * Binds the views, copies the intent extras into fields, sets the form's initial state and
	 * finally calls setupListeners. The extras must be read first, because the visibility,
	 * address-mode and list decisions below depend on them.
	 */
	private void bindViews() {
		travelCodeText = (TextView) findViewById(R.id.txtTravelCode);
		destText = (TextView) findViewById(R.id.txtTravelDest);
		carTypeText = (TextView) findViewById(R.id.txtTravelCarType);
		carModelText = (TextView) findViewById(R.id.txtTravelCarModel);
		custAddrMemoText = (TextView) findViewById(R.id.txtTravelCustAddrMemo);
		feeText = (TextView) findViewById(R.id.txtTravelFee);
		serviceText = (TextView) findViewById(R.id.txtTravelService);
		noticeText = (TextView) findViewById(R.id.txtTravelNotice);
		memoText = (TextView) findViewById(R.id.txtTravelMemo);
		countyButton = (Button) findViewById(R.id.btnPickupCounty);
		townButton = (Button) findViewById(R.id.btnPickupTown);
		roadButton = (Button) findViewById(R.id.btnPickupRoad);
		psectionButton = (Button) findViewById(R.id.btnPickupPsection);
		laneEdit = (EditText) findViewById(R.id.editPickupLane);
		alleyEdit = (EditText) findViewById(R.id.editPickupAlley);
		roadNoEdit = (EditText) findViewById(R.id.editPickupRoadNo);
		addrMemoEdit = (EditText) findViewById(R.id.editPickupAddrMemo);
		serviceSetupButton = (Button) findViewById(R.id.btnTravelServiceSetup);
		noticeSetupButton = (Button) findViewById(R.id.btnTravelNoticeSetup);

		enterButton = (Button) findViewById(R.id.btnTravelEnter);
		cancelButton = (Button) findViewById(R.id.btnTravelCancel);
		reserveTimeText = (TextView) findViewById(R.id.txtTravelReserveTime);
		reserveCheck = (CheckBox) findViewById(R.id.chkTravelReserve);
		reserveLayout = (LinearLayout) findViewById(R.id.travelReserveLinearlayout);
		serviceLayout = (LinearLayout) findViewById(R.id.travelServiceLinearLayout);
		noticeLayout = (LinearLayout) findViewById(R.id.travelNoticeLinearLayout);
		mapButton = (TextView) findViewById(R.id.txtToolbarRight);
		// The sub-alley row is hidden and the placeholder row is made invisible so it still takes
		// its space. Focus moves from the alley field straight to the number field.
		alleyEdit.setNextFocusDownId(R.id.editPickupRoadNo);
		TextView subAlleyTagText = (TextView) findViewById(R.id.txtPickupSubAlley);
		EditText subAlleyEdit = (EditText) findViewById(R.id.editPickupSubAlley);
		subAlleyTagText.setVisibility(View.GONE);
		subAlleyEdit.setVisibility(View.GONE);
		alleyEdit.setNextFocusDownId(R.id.editPickupRoadNo);
		TextView empty2TagText = (TextView) findViewById(R.id.txtPickupEmpty2);
		EditText empty2Edit = (EditText) findViewById(R.id.editPickupEmpty2);
		empty2TagText.setVisibility(View.INVISIBLE);
		empty2Edit.setVisibility(View.INVISIBLE);
		Intent intent = getIntent();
		extras = intent.getExtras();
		// Every extra is optional, and a missing key leaves the field's empty default.
		if (extras != null) {
			if (extras.containsKey("TravelCode")) {
				travelCode = extras.getString("TravelCode");
			}
			if (extras.containsKey("AllowInputAddress")) {
				allowInputAddress = extras.getString("AllowInputAddress")
						.toUpperCase();
			}
			if (extras.containsKey("Lon")) {
				lon = extras.getString("Lon");
			}
			if (extras.containsKey("Lat")) {
				lat = extras.getString("Lat");
			}
			if (extras.containsKey("County")) {
				county = extras.getString("County");
			}
			if (extras.containsKey("Town")) {
				town = extras.getString("Town");
			}
			if (extras.containsKey("CustAddrMemo")) {
				custAddrMemo = extras.getString("CustAddrMemo");
			}
			if (extras.containsKey("Dest")) {
				dest = extras.getString("Dest");
			}
			if (extras.containsKey("CarType")) {
				carType = extras.getString("CarType");
			}
			if (extras.containsKey("Car")) {
				car = extras.getString("Car");
			}
			if (extras.containsKey("Fee")) {
				fee = extras.getString("Fee");
			}
			if (extras.containsKey("TravelMemo")) {
				travelMemo = extras.getString("TravelMemo");
			}
			if (extras.containsKey("ReservationMins")) {
				// A non-numeric value is ignored, and reservationMins stays 0.
				String reservationMinsString = extras
						.getString("ReservationMins");
				if (!reservationMinsString.equals("")) {
					try {
						reservationMins = Integer
								.parseInt(reservationMinsString);
					} catch (Exception ex) {

					}
				}
			}
			if (extras.containsKey("ShuttleService")) {
				shuttleServices = extras.getStringArray("ShuttleService");
				// A single empty entry means nothing is offered, so the row is hidden. The array
				// is still kept, and the choice dialogs skip empty names.
				if (shuttleServices.length == 1
						&& shuttleServices[0].equals("")) {
					serviceLayout.setVisibility(View.GONE);
				}
			}
			if (extras.containsKey("ShuttleSpecialNotice")) {
				shuttleSpecialNotices = extras
						.getStringArray("ShuttleSpecialNotice");
				if (shuttleSpecialNotices.length == 1
						&& shuttleSpecialNotices[0].equals("")) {
					noticeLayout.setVisibility(View.GONE);
				}
			}
			for (String key : extras.keySet()) {
				NetworkService.logError(key, extras.getString(key));
			}
		}
		countyList = new ArrayList<String>();
		townList = new ArrayList<String>();
		roadList = new ArrayList<String>();
		if (!travelCode.equals("")) {
			travelCodeText.setText(new StringBuilder("代碼:").append(travelCode)
					.toString());
			travelCodeText.setVisibility(View.VISIBLE);
		} else {
			travelCodeText.setVisibility(View.GONE);
		}
		// A positive window marks the reservation as required and highlights it; the enter
		// listener then refuses to dispatch without a valid time. A negative window removes the
		// reservation controls.
		if (reservationMins > 0) {
			reserveCheck.setText("預約用車(必選)");
			reserveCheck.setTextColor(highlightColor);
			reserveTimeText.setTextColor(highlightColor);
		} else if (reservationMins < 0) {
			reserveCheck.setVisibility(View.GONE);
			reserveLayout.setVisibility(View.GONE);
		}
		// In modes 1 and 2 the address fields are editable. Otherwise they stay read-only, and the
		// dispatch uses the passed coordinates.
		if (allowInputAddress.equals("1") || allowInputAddress.equals("2")) {
			setInputEnabled(true);
		} else {
			setInputEnabled(false);
			enterButton.setText("準備叫車");
		}
		enterButton.setText("確定叫車");
		if (!dest.equals("")) {
			destText.setText(dest);
		} else {
			destText.setVisibility(View.GONE);
		}
		if (!carType.equals("")) {
			carTypeText.setText(new StringBuilder("車型:").append(carType)
					.toString());
		} else {
			carTypeText.setVisibility(View.GONE);
		}
		if (!car.equals("")) {
			carModelText.setText(new StringBuilder("車種:").append(car).toString());
		} else {
			carModelText.setVisibility(View.GONE);
		}
		if (!fee.equals("")) {
			feeText.setText(new StringBuilder(fee).toString());
		} else {
			feeText.setVisibility(View.GONE);
		}

		if (!travelMemo.equals("")) {
			memoText.setText(travelMemo);
		}
		addrMemoEdit.addTextChangedListener(new AddrMemoWatcher(context, addrMemoEdit));
		custAddrMemoText.setText(custAddrMemo);
		// county may list several names separated by semicolons. The first is shown, and all of
		// them are kept in countyList for the check in onActivityResult. An empty county gives one
		// empty entry.
		String[] countys = county.split("\\;");
		countyButton.setText(countys[0]);
		for (String c : countys) {
			countyList.add(c);
		}
		if (!town.equals("")) {
			String[] towns = town.split("\\;");
			for (String t : towns) {
				townList.add(t);
			}
			if (townList.size() >= 1) {
				townButton.setText(townList.get(0));
			}
		}
		// County and town are never typed. Town becomes selectable below only when there are at
		// least two choices.
		countyButton.setEnabled(false);
		townButton.setEnabled(false);

		// Mode 1 replaces the town list from the extras with every town the local Town table holds
		// for the shown county, in ID order. Single quotes are doubled so a name containing one
		// stays inside the SQL string literal.
		if (allowInputAddress.equals("1")) {
			database = DatabaseHelper.openDatabase(context);
			String county = countyButton.getText().toString();
			String sql = new StringBuilder(
					"SELECT DISTINCT Town FROM Town WHERE County='")
					.append(countyButton.getText().toString().replace("'", "''"))
					.append("' ORDER BY ID").toString();
			townList = queryStrings(database, sql);
			NetworkService.logError("SQL", sql);
			for (String t : townList) {
				NetworkService.logError(county, t);
			}
		}
		if (townList.size() >= 2) {
			townButton.setEnabled(true);
		}
		// Preselect the previously chosen services that this shuttle offers
		String[] lastServices = NetworkService.lastTaxiService.split(";");
		// Example: a last choice of "A; B" with offered services [B, C] yields "B". Names are
		// trimmed before matching, and the trailing semicolon is removed afterwards.
		String serviceSC = "";
		for (String lastService : lastServices) {
			lastService = lastService.trim();
			if (!lastService.equals("")) {
				for (String shuttleService : shuttleServices) {
					if (shuttleService.equals(lastService)) {
						serviceSC += (lastService + ";");
						break;
					}
				}
			}
		}
		if (serviceSC.endsWith(";")) {
			serviceSC = serviceSC.substring(0, serviceSC.length() - 1);
		}
		serviceText.setText(serviceSC);
		// Preselect the previously chosen notices that this shuttle offers
		String[] lastNotices = NetworkService.lastSpecialNotice.split(";");
		String specialNoticeST = "";
		for (String lastNotice : lastNotices) {
			lastNotice = lastNotice.trim();
			if (!lastNotice.equals("")) {
				for (String shuttleSpecialNotice : shuttleSpecialNotices) {
					if (shuttleSpecialNotice.equals(lastNotice)) {
						specialNoticeST += (lastNotice + ";");
						break;
					}
				}
			}
		}
		if (specialNoticeST.endsWith(";")) {
			specialNoticeST = specialNoticeST.substring(0,
					specialNoticeST.length() - 1);
		}
		noticeText.setText(specialNoticeST);
		setupListeners();
	}

	/**
	 * Installs all click handlers, fills the payment, fleet and map controls, and then applies the
	 * saved defaults from the SystemSetup preferences. It reads fields set by bindViews, so it
	 * must run after them.
	 */
	private void setupListeners() {
		// Index 0 opens a free-text entry, index 1 is an empty string that clears the section, and
		// the rest are the numerals one to ten.
		final String[] sections = new String[] { "自行輸入", "", "一", "二", "三", "四",
				"五", "六", "七", "八", "九", "十" };
		final List<String> sectionList = new ArrayList<String>();
		for (String s : sections) {
			sectionList.add(s);
		}

		townButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						context, android.R.layout.simple_dropdown_item_1line,
						townList);
				builder.setTitle("區/鄉/鎮");
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								String value = adapter.getItem(which);
								townButton.setText(value);
								// Roads depend on the town, so choosing a town clears the road.
								roadButton.setText("");
							}
						});
				builder.setNegativeButton(R.string.Cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});
				builder.show();
			}
		});
		roadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The road list is queried on every tap for the current county and town, so it
				// follows the latest town choice. The manual-entry item is inserted at index 0,
				// which shifts every street down by one.
				database = DatabaseHelper.openDatabase(context);
				String sql = new StringBuilder(
						"SELECT DISTINCT Street FROM Address WHERE County='")
						.append(countyButton.getText().toString().replace("'", "''"))
						.append("' AND Town='")
						.append(townButton.getText().toString().replace("'", "''"))
						.append("' ORDER BY ID").toString();
				roadList = queryStrings(database, sql);
				roadList.add(0, "自行輸入");
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						context, android.R.layout.simple_dropdown_item_1line,
						roadList);
				builder.setAdapter(adapter,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								if (which == 0) {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											context);
									LayoutInflater adbInflater = LayoutInflater
											.from(context);
									View eulaLayout = adbInflater.inflate(
											R.layout.mapaddrmemo, null);
									builder.setView(eulaLayout);
									final EditText text = (EditText) eulaLayout
											.findViewById(R.id.editMemo);
									// sendDispatchRequest splits the address at "(", so
									// parentheses are removed from a typed road as they are
									// entered. Setting the text inside the watcher triggers it
									// again, but the second pass finds nothing to remove.
									text.addTextChangedListener(new TextWatcher() {
										// Strips parentheses from the input
										@Override
										public void onTextChanged(
												CharSequence arg0, int start,
												int before, int count) {
											String[] invalidSymbols = new String[] {
													"(", ")" };
											String inString = text.getText()
													.toString();
											boolean isSymbolValid = true;
											String symbols = "";
											for (String symbol : invalidSymbols) {
												if (inString.indexOf(symbol) != -1) {
													inString = inString
															.replace(symbol,
																	"");
													symbols += symbol + " ";
													isSymbolValid = false;
												}
											}
											if (!isSymbolValid) {
												text.setText(inString);
												text.setSelection(text
														.getText().length());
												Toast.makeText(
														context,
														new StringBuilder(
																"輸入內容不得包含有")
																.append(symbols)
																.append("符號。")
																.toString(),
														Toast.LENGTH_SHORT)
														.show();
											}
										}

										@Override
										public void beforeTextChanged(
												CharSequence arg0, int arg1,
												int arg2, int arg3) {
										}

										@Override
										public void afterTextChanged(Editable s) {
										}
									});
									text.setMaxLines(1);
									builder.setTitle("請輸入路名");
									text.setHint("路名結尾須為  路/街/大道");
									builder.setPositiveButton(
											R.string.Enter,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													dialog.dismiss();
													String roadStr = text
															.getText()
															.toString()
															.replaceAll("\\(",
																	"")
															.replaceAll("\\)",
																	"");
													// A typed road is accepted only when it ends with
													// one of the three road suffixes. Otherwise the road
													// is cleared, and a toast asks the user to retry.
													if (roadStr.endsWith("路")
															|| roadStr
																	.endsWith("街")
															|| roadStr
																	.endsWith("大道")) {
														roadButton
																.setText(text
																		.getText()
																		.toString());
													} else {
														roadButton.setText("");
														Toast.makeText(context,
																"路名輸入錯誤，請重新操作。",
																Toast.LENGTH_SHORT)
																.show();
													}
												}
											});
									builder.setNegativeButton(
											R.string.Cancel,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													dialog.dismiss();
												}
											});
									builder.show();
								} else {
									String value = adapter.getItem(which);
									roadButton.setText(value);
								}
							}
						});
				builder.setTitle("請選擇路名或自行輸入");
				builder.setNegativeButton(R.string.Cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});
				builder.show();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Validates the reservation when one is required, joins the address parts, and then
		// dispatches directly or through AddressLocateTask. An exception anywhere in the handler
		// ends it without dispatching, for example when the Lat or Lon extra is not a number.
		enterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// With a required reservation, an empty time counts as too late, so the prompt
					// shows only the window message. A past time, or one within reservationMins of
					// now, is rejected as in the time dialog.
					if (reservationMins > 0) {
						String reserveStr = reserveTimeText.getText()
								.toString();
						SimpleDateFormat idpF = new SimpleDateFormat();
						idpF.applyPattern("yyyy/MM/dd HH:mm");

						Date today = new Date();
						Date reservationDate = null;
						boolean isLate = false;
						if (!reserveStr.equals("")) {
							reservationDate = idpF.parse(reserveStr);
							if (reservationMins > 0) {
								Calendar resCalendar = Calendar.getInstance();
								resCalendar.setTime(reservationDate);
								Calendar nowCalendar = Calendar.getInstance();

								long intervalL = Math.abs(nowCalendar
										.getTimeInMillis()
										- resCalendar.getTimeInMillis());

								if (intervalL <= reservationMins * 60 * 1000) {
									isLate = true;
								}
							}
						} else {
							isLate = true;
						}
						if (reservationDate == null
								|| reservationDate.before(today) || isLate) {
							NetworkService.logError("date", "isBefore");
							AlertDialog.Builder builder = new AlertDialog.Builder(
									context);
							builder.setTitle("通知");
							String prompt = "";
							if (reservationDate != null
									&& reservationDate.before(today)) {
								prompt = prompt + "預約時間必須為未來時間";
							}
							if (isLate) {
								if (!prompt.equals("")) {
									prompt = prompt + "\n";
								}
								prompt = prompt + "限制前"
										+ String.valueOf(reservationMins)
										+ "分鐘預約";
							}
							if (!prompt.endsWith("。")) {
								prompt = prompt + "。";
							}
							builder.setMessage(prompt);
							builder.setPositiveButton(
									"確定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											reserveCheck.setChecked(false);
											reserveTimeText.setText("");
										}
									});
							builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

								// Consumes every key except delete and the digit keys
								@Override
								public boolean onKey(DialogInterface dialog,
										int keyCode, KeyEvent event) {
									if (keyCode != KeyEvent.KEYCODE_DEL
											&& !(keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)) {
										return true;
									}
									return false;
								}
							});
							AlertDialog ad = builder.show();
							ad.setCanceledOnTouchOutside(false);
							return;
						}

					}

					String enterText = enterButton.getText().toString();
					String county = countyButton.getText().toString().trim();
					String town = townButton.getText().toString().trim();
					String road = roadButton.getText().toString().trim();
					String pSection = psectionButton.getText().toString();

					String lane = laneEdit.getText().toString();
					String alley = alleyEdit.getText().toString();
					String roadNo = roadNoEdit.getText().toString();
					String addrMemo = addrMemoEdit.getText().toString();
					String address = "";
					// Example: road "X路", section "2", lane "5", no alley and number "12" append
					// "X路2段5巷12號" after county and town. A section already ending in 段 is not
					// suffixed again, and empty parts are left out.
					if (county.length() > 0) {
						address += county;
					}

					if (town.length() > 0) {
						address += town;
					}
					if (road.length() > 0) {
						address += road;
					}
					if (pSection.trim().length() > 0) {
						address += pSection.endsWith("段") ? pSection : pSection + "段";
					}
					if (lane.trim().length() > 0) {
						address += (lane + "巷");
					}
					if (alley.trim().length() > 0) {
						address += (alley + "弄");
					}
					if (roadNo.trim().length() > 0) {
						address += (roadNo + "號");
					}

					if (!allowInputAddress.equals("1")
							&& !allowInputAddress.equals("2")) {
						// Address input is not allowed: dispatch with the coordinates passed in
						if (extras != null && extras.containsKey("Lat")
								&& extras.containsKey("Lon")) {
							// This path uses neither the map point nor geocoding. The memo is
							// wrapped in parentheses so sendDispatchRequest can split it off
							// again.
							String latString = extras.getString("Lat");
							String lonString = extras.getString("Lon");
							double latDouble = Double.parseDouble(latString);
							double lonDouble = Double.parseDouble(lonString);
							LatLng latLng = new LatLng(latDouble, lonDouble);
							if (addrMemo.length() > 0) {
								address += ("(" + addrMemo + ")");
							}
							sendDispatchRequest(context, address, latLng);
						}
					} else {
						// In the editable modes, a town is required, and either a road or a lane
						// must be given.
						if (town.trim().equals("")) {
							Toast.makeText(context, "請輸入區/鄉/鎮。",
									Toast.LENGTH_SHORT).show();
							return;
						}

						if (road.trim().equals("") && lane.trim().equals("")) {
							Toast.makeText(context, "請輸入路名。", Toast.LENGTH_SHORT)
									.show();
							return;
						}
						// Geocoding runs on this worker thread, and the dispatch comes back to the
						// UI thread through handler.
						new AddressLocateTask(context, address, addrMemo).start();
					}

				} catch (Exception ex) {

				}
			}
		});
		serviceSetupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The items are rebuilt on every tap from the offered services. An item is checked
				// when its name already appears in the semicolon list shown in serviceText.
				final List<SelectableItem> itemList = new ArrayList<SelectableItem>();
				for (String service : shuttleServices) {
					if (service.equals("")) {
						continue;
					}
					boolean isEnable = false;
					String services = serviceText.getText().toString();
					for (String s : services.split(";")) {
						if (service.equals(s)) {
							isEnable = true;
							break;
						}
					}
					SelectableItem selectableItem = new SelectableItem(service);
					selectableItem.setChecked(isEnable);
					itemList.add(selectableItem);
				}
				// With no non-empty option, a toast is shown instead of the dialog.
				if (itemList.size() == 0) {
					Toast.makeText(context, "本欄位無選項可選。", Toast.LENGTH_SHORT).show();
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				LayoutInflater inflater = LayoutInflater.from(context);
				View serviceListLayout = inflater.inflate(
						R.layout.servicelistlayout, null);
				ListView listView = (ListView) serviceListLayout
						.findViewById(R.id.servicelist);
				builder.setView(serviceListLayout);
				builder.setTitle("請選擇服務類型");
				listView.setAdapter(new ServiceListAdapter(context, itemList));
				listView.setBackgroundColor(Color.WHITE);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// A tap toggles both the row's checkbox and its SelectableItem, because
						// the confirm handler reads only the items.
						ItemHolder holder = (ItemHolder) arg1.getTag();
						CheckBox thisCheckBox = holder.getCheckBox();
						SelectableItem selectableItem = (SelectableItem) thisCheckBox
								.getTag();
						boolean enable = !selectableItem.isChecked();
						thisCheckBox.setChecked(enable);
						selectableItem.setChecked(enable);
					}
				});
				builder.setPositiveButton(R.string.Enter,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								// Confirming rewrites serviceText as the checked names joined by
								// semicolons. Checking nothing leaves it empty, which drops
								// TaxiService from the message.
								String services = "";
								for (SelectableItem item : itemList) {
									String name = item.getName().trim();
									if (item.isChecked() && !name.equals("")) {
										services += item.getName() + ";";
									}
								}
								if (services.endsWith(";")) {
									services = services.substring(0,
											services.length() - 1);
								}
								serviceText.setText(services);
							}
						});
				builder.setNegativeButton(R.string.Cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});
				builder.show();
			}
		});
		// Same flow as the service dialog, applied to the special notices shown in noticeText.
		noticeSetupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final List<SelectableItem> itemList = new ArrayList<SelectableItem>();
				for (String notice : shuttleSpecialNotices) {
					if (notice.equals("")) {
						continue;
					}
					boolean isEnable = false;
					String notices = noticeText.getText().toString();
					for (String n : notices.split(";")) {
						if (notice.equals(n)) {
							isEnable = true;
							break;
						}
					}
					SelectableItem selectableItem = new SelectableItem(notice);
					selectableItem.setChecked(isEnable);
					itemList.add(selectableItem);
				}
				if (itemList.size() == 0) {
					Toast.makeText(context, "本欄位無選項可選。", Toast.LENGTH_SHORT).show();
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				LayoutInflater inflater = LayoutInflater.from(context);
				View serviceListLayout = inflater.inflate(
						R.layout.servicelistlayout, null);
				ListView listView = (ListView) serviceListLayout
						.findViewById(R.id.servicelist);
				builder.setView(serviceListLayout);
				builder.setTitle("請選擇特別交代事項");
				listView.setAdapter(new ServiceListAdapter(context, itemList));
				listView.setBackgroundColor(Color.WHITE);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						ItemHolder holder = (ItemHolder) arg1.getTag();
						CheckBox thisCheckBox = holder.getCheckBox();
						SelectableItem selectableItem = (SelectableItem) thisCheckBox
								.getTag();
						boolean enable = !selectableItem.isChecked();
						thisCheckBox.setChecked(enable);
						selectableItem.setChecked(enable);
					}
				});
				builder.setPositiveButton(R.string.Enter,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								String notices = "";
								for (SelectableItem item : itemList) {
									String name = item.getName().trim();
									if (item.isChecked() && !name.equals("")) {
										notices += item.getName() + ";";
									}
								}
								if (notices.endsWith(";")) {
									notices = notices.substring(0,
											notices.length() - 1);
								}
								noticeText.setText(notices);
							}
						});
				builder.setNegativeButton(R.string.Cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});
				builder.show();
			}
		});
		psectionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						context, android.R.layout.simple_dropdown_item_1line,
						sectionList);
				builder.setAdapter(adapter,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								if (which == 0) {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											context);
									LayoutInflater adbInflater = LayoutInflater
											.from(context);
									View eulaLayout = adbInflater.inflate(
											R.layout.mapaddrmemo, null);
									builder.setView(eulaLayout);
									final EditText text = (EditText) eulaLayout
											.findViewById(R.id.editMemo);
									text.addTextChangedListener(new TextWatcher() {
										// Strips parentheses from the input
										@Override
										public void onTextChanged(
												CharSequence arg0, int start,
												int before, int count) {
											String[] invalidSymbols = new String[] {
													"(", ")" };
											String inString = text.getText()
													.toString();
											boolean isSymbolValid = true;
											String symbols = "";
											for (String symbol : invalidSymbols) {
												if (inString.indexOf(symbol) != -1) {
													inString = inString
															.replace(symbol,
																	"");
													symbols += symbol + " ";
													isSymbolValid = false;
												}
											}
											if (!isSymbolValid) {
												text.setText(inString);
												text.setSelection(text
														.getText().length());
												Toast.makeText(
														context,
														new StringBuilder(
																"輸入內容不得包含有")
																.append(symbols)
																.append("符號。")
																.toString(),
														Toast.LENGTH_SHORT)
														.show();
											}
										}

										@Override
										public void beforeTextChanged(
												CharSequence arg0, int arg1,
												int arg2, int arg3) {
										}

										@Override
										public void afterTextChanged(Editable s) {
										}
									});
									text.setMaxLines(1);
									builder.setTitle("請輸入段");
									text.setHint("ex:一");
									builder.setPositiveButton(
											R.string.Enter,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													dialog.dismiss();
													// The typed section is kept as entered, and the 段
													// suffix is added when the address is assembled.
													String sectionStr = text
															.getText()
															.toString();
													psectionButton.setText(sectionStr);
												}
											});
									builder.setNegativeButton(
											R.string.Cancel,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													dialog.dismiss();
												}
											});
									builder.show();
								} else {
									psectionButton.setText(adapter.getItem(which));
								}
							}
						});
				builder.setTitle("段");
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});

				builder.show();
			}
		});
		// Checking the box starts the date dialog and then the time dialog. Unchecking clears the
		// time text.
		reserveCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (reserveCheck.isChecked()) {
					showReserveDateDialog();
				} else {
					reserveTimeText.setText("");
				}
			}
		});
		paymentLayout = (LinearLayout) findViewById(R.id.paymentmethodConditionLinearLayout);
		paymentButton = (Button) findViewById(R.id.btnConditionPaymentMethod);
		// paymentMethodList holds records separated by | with fields separated by a backtick. Only
		// the first field, the name, is used, and empty names are skipped. Example:
		// "Cash`x|Card`y" gives [Cash, Card].
		if (!NetworkService.paymentMethodList.equals("")) {
			String[] methods = NetworkService.paymentMethodList.split("\\|");
			for (String method : methods) {
				String[] fields = method.split("\\`");

				if (!fields[0].equals("")) {
					paymentMethods.add(fields[0]);
				}
			}
			// The first method is preselected. With no methods, the row is made invisible and the
			// button gets no click handler.
			if (paymentMethods.size() > 0) {
				paymentLayout.setVisibility(View.VISIBLE);
				String paymentMethod = paymentMethods.get(0);
				paymentButton.setText(paymentMethod);
				paymentButton.setText(paymentMethod);
				paymentButton
						.setOnClickListener(new android.view.View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								new ClickLogTask(arg0).start();
								showPaymentDialog();
							}
						});
			} else {
				paymentLayout.setVisibility(View.INVISIBLE);
			}
		} else {
			paymentLayout.setVisibility(View.INVISIBLE);
		}
		fleetLayout = (LinearLayout) findViewById(R.id.fleetConditionLinearLayout);
		fleetButton = (Button) findViewById(R.id.btnConditionFleet);
		// Entries are named after the fleet. When there is more than one fleet and the dispatch
		// phone contains a space, the part before the first space is appended after
		// fleetSeparator. Example: name N with phone "123 456" becomes N, then the separator, then
		// 123. A name that repeats is kept once.
		List<FleetInfo> stationInfos = NetworkService.fleetList;
		fleetList.clear();
		for (FleetInfo stationInfo : stationInfos) {
			String name = stationInfo.getName();
			if (stationInfos.size() > 1) {
				String dispatchPhone = stationInfo.getDispatchPhone();
				if (dispatchPhone.indexOf(" ") != -1) {
					dispatchPhone = dispatchPhone.substring(0,
							dispatchPhone.indexOf(" "));
					StringBuilder sb = new StringBuilder(name);
					sb.append(fleetSeparator).append(dispatchPhone);
					name = sb.toString();
				}
			}
			if (!fleetList.contains(name)) {
				fleetList.add(name);
			}
		}
		// The first fleet is preselected. With exactly one fleet the row is hidden, but that fleet
		// is still sent with the dispatch.
		if (fleetList.size() > 0) {
			fleetButton.setText(fleetList.get(0));
			fleetButton
					.setOnClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View v) {
							new ClickLogTask(v).start();
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(
									context,
									android.R.layout.simple_dropdown_item_1line,
									fleetList);
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle("請選擇");
							builder.setAdapter(adapter,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											// arg1 indexes fleetList directly, because the adapter
											// shows that same list.
											String fleet = fleetList.get(arg1);
											if (fleet.equals("")
													|| !fleetList
															.contains(fleet)) {
												if (fleetList.size() > 0) {
													fleetButton
															.setText(fleetList
																	.get(0));
												} else {
													fleetButton.setText("");
												}
											} else {
												fleetButton.setText(fleet);
											}
										}
									});

							builder.show();
						}
					});
			if (fleetList.size() == 1) {
				fleetLayout.setVisibility(View.INVISIBLE);
			}
		} else {
			fleetLayout.setVisibility(View.INVISIBLE);
		}
		try {
			Drawable spinnerDrawable = ContextCompat.getDrawable(context,
					R.drawable.btn_spinner);
			// The spinner arrow appears only when there is more than one choice to pick from.
			if (paymentMethods.size() > 1) {
				paymentButton.setCompoundDrawablesWithIntrinsicBounds(null,
						null, spinnerDrawable, null);
			} else {
				paymentButton.setCompoundDrawablesWithIntrinsicBounds(null,
						null, null, null);
			}
			if (fleetList.size() > 1) {
				fleetButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
						spinnerDrawable, null);
			} else {
				fleetButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
						null, null);
			}
		} catch (Exception ex) {

		}

		mapButton.setText("地圖\n定位");
		mapButton.setTextColor(Color.WHITE);
		// The map button is shown only in the editable address modes.
		if (allowInputAddress.equals("1") || allowInputAddress.equals("2")) {
			mapButton.setVisibility(View.VISIBLE);
		} else {
			mapButton.setVisibility(View.GONE);
		}

		mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Geocoding can block, so the lookup runs on a new thread, and UI work is posted
				// through handler. The progress dialog is posted first and its dismissal last.
				new Thread(new Runnable() {
					@Override
					public void run() {
						ProgressDialogRunnable progressDialogRunnable = new ProgressDialogRunnable(
								context, "請稍後", "正在進行定位。");
						handler.post(progressDialogRunnable);
						String county = countyButton.getText().toString()
								.trim();
						String town = townButton.getText().toString().trim();
						String road = roadButton.getText().toString().trim();
						String pSection = psectionButton.getText().toString();

						String lane = laneEdit.getText().toString();
						String alley = alleyEdit.getText().toString();
						String roadNo = roadNoEdit.getText().toString();
						String addrMemo = addrMemoEdit.getText().toString();
						String address = "";
						if (county.length() > 0) {
							address += county;
						}
						if (town.length() > 0) {
							address += town;
						}
						if (road.length() > 0) {
							address += road;
						}
						if (pSection.trim().length() > 0) {
							address += pSection.endsWith("段") ? pSection : pSection + "段";
						}
						if (lane.trim().length() > 0) {
							address += (lane + "巷");
						}
						if (alley.trim().length() > 0) {
							address += (alley + "弄");
						}
						if (roadNo.trim().length() > 0) {
							address += (roadNo + "號");
						}
						// The memo rides along in parentheses as part of the Addr passed to the
						// map screen.
						if (addrMemo.length() > 0) {
							address += ("(" + addrMemo + ")");
						}
						final String addr = address;
						LatLng latLng = null;
						// Without a road, fall back to the coordinates passed in
						if (road.trim().equals("")) {
							if (!lon.equals("") && !lat.equals("")) {
								double latDouble = Double.parseDouble(lat);
								double lonDouble = Double.parseDouble(lon);
								latLng = new LatLng(latDouble, lonDouble);
							}
						} else {
							// AddressGeocoder resolves the joined address, memo included. A null
							// result shows an address-check message instead of opening the map.
							latLng = new AddressGeocoder(context, address).getLatLng();
						}
						if (latLng != null) {
							final LatLng target = latLng;
							handler.post(new Runnable() {
								@Override
								public void run() {
									Intent intent = new Intent();
									intent.setClass(context, MapDragActivity.class);
									Bundle bundle = new Bundle();
									bundle.putString("Addr", addr);
									bundle.putString("Lat",
											String.valueOf(target.latitude));
									bundle.putString("Lon",
											String.valueOf(target.longitude));
									intent.putExtras(bundle);
									// The map screen's answer comes back in onActivityResult under
									// mapRequestCode.
									startActivityForResult(intent, mapRequestCode);
								}
							});
						} else {
							showMessage("請確認地址是否有誤。");
						}
						handler.post(dismissProgressRunnable);
					}
				}).start();
			}
		});
		// Saved defaults from SystemSetup override the first-item preselection made above.
		SharedPreferences sp = getSharedPreferences("SystemSetup",
				MODE_PRIVATE);
		defaultCarType = sp.getString("CarType", "");
		defaultService = sp.getString("Service", "");
		defaultPaymentMethod = sp.getString("PaymentMethod", "");
		defaultFleet = sp.getString("DefaultFleet", "");
		// Saved payment methods are a semicolon list, and only those currently offered are kept,
		// in saved order. If none of them is offered, the button text and tag both become empty.
		if (!defaultPaymentMethod.equals("")) {
			String methods = "";
			for (String method : defaultPaymentMethod.split(";")) {
				if (!method.equals("") && paymentMethods.contains(method)) {
					if (!methods.equals("")) {
						methods += (";");
					}
					methods += method;
				}
			}
			paymentButton.setText(methods);
			paymentButton.setTag(methods);
		}
		// The saved fleet is matched as a prefix, so it still matches an entry that had a
		// separator and phone appended. The first match wins.
		if (!defaultFleet.equals("")) {
			for (String fleet : fleetList) {
				if (fleet.startsWith(defaultFleet)) {
					fleetButton.setText(fleet);
					break;
				}
			}
		}
	}

	/**
	 * First step of the reservation flow. It picks a date and passes it to showReserveTimeDialog
	 * as year/month/day text without zero padding. A date is accepted when the end of that day,
	 * 23:59:59, is not before now, so today is allowed and any earlier day is refused.
	 */
	private void showReserveDateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(R.layout.input_time, null);
		builder.setView(view);
		builder.setTitle("請輸入日期");
		final DatePicker datePicker = (DatePicker) view
				.findViewById(R.id.datePicker);
		final TimePicker timePicker = (TimePicker) view
				.findViewById(R.id.timePicker);
		timePicker.setVisibility(View.GONE);
		Calendar calendar = Calendar.getInstance();
		datePicker.updateDate(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
		builder.setPositiveButton(R.string.enter,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						try {
							String year = String.valueOf(datePicker.getYear());
							// DatePicker months are zero-based, hence the +1.
							String month = String.valueOf(datePicker
									.getMonth() + 1);
							String day = String.valueOf(datePicker
									.getDayOfMonth());
							SimpleDateFormat idpF = new SimpleDateFormat();
							idpF.applyPattern("yyyy/MM/dd HH:mm:ss");
							String dateStr = year + "/" + month + "/" + day
									+ " " + "23:59:59";
							Date dateObj = idpF.parse(dateStr);
							Date now = new Date();
							if (dateObj.before(now)) {
								showNotice(R.drawable.icon_notice,
										"日期輸入有誤");
								reserveCheck.setChecked(false);
								reserveTimeText.setText("");
								return;
							}
							showReserveTimeDialog(year + "/" + month + "/" + day);
						} catch (Exception ex) {

						}
					}
				});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				reserveCheck.setChecked(false);
				reserveTimeText.setText("");
			}
		});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			// Consumes every key except delete and the digit keys
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode != KeyEvent.KEYCODE_DEL
						&& !(keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)) {
					return true;
				}
				return false;
			}
		});
		AlertDialog ad = builder.show();
		ad.setCanceledOnTouchOutside(false);
	}

	/**
	 * Multi-select dialog over paymentMethods. An item is checked when it appears in the button's
	 * current semicolon text. Confirming stores the selection in both the button text and its tag,
	 * and an empty selection falls back to the first method.
	 */
	private void showPaymentDialog() {
		final List<SelectableItem> itemList = new ArrayList<SelectableItem>();
		for (String paymentMethod : paymentMethods) {
			if (paymentMethod.equals("")) {
				continue;
			}
			boolean isEnable = false;
			String methods = paymentButton.getText().toString();
			for (String method : methods.split(";")) {
				if (paymentMethod.equals(method)) {
					isEnable = true;
					break;
				}
			}
			SelectableItem selectableItem = new SelectableItem(paymentMethod);
			selectableItem.setChecked(isEnable);
			itemList.add(selectableItem);
		}
		if (itemList.size() == 0) {
			Toast.makeText(context, "本欄位無選項可選。", Toast.LENGTH_SHORT).show();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View serviceListLayout = inflater.inflate(
				R.layout.servicelistlayout, null);
		ListView listView = (ListView) serviceListLayout
				.findViewById(R.id.servicelist);
		builder.setView(serviceListLayout);
		builder.setTitle("請選擇付款方式");
		listView.setAdapter(new ServiceListAdapter(context, itemList));
		listView.setBackgroundColor(Color.WHITE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				ItemHolder holder = (ItemHolder) arg1.getTag();
				CheckBox thisCheckBox = holder.getCheckBox();
				SelectableItem selectableItem = (SelectableItem) thisCheckBox
						.getTag();
				boolean enable = !selectableItem.isChecked();
				thisCheckBox.setChecked(enable);
				selectableItem.setChecked(enable);
			}
		});
		builder.setPositiveButton(R.string.Enter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						dialog.dismiss();
						String methods = "";
						for (SelectableItem item : itemList) {
							String name = item.getName().trim();
							if (item.isChecked() && !name.equals("")) {
								methods += item.getName() + ";";
							}
						}
						if (methods.endsWith(";")) {
							methods = methods.substring(0,
									methods.length() - 1);
						}
						if (methods.equals("")) {
							methods = itemList.get(0).getName();
						}

						// This payment method cannot be combined with others
						if (methods.indexOf("企業電子簽單") != -1) {
							// A selection that contains this name but is longer than it means
							// other methods were also checked, such as this name plus "Cash". A
							// message is shown and the dialog reopens, leaving the previous choice
							// on the button.
							if (methods.length() != "企業電子簽單".length()) {
								showMessageDialog("企業電子簽單 僅可單選", "",
										new ConfirmClickListener() {

											@Override
											public void onClick(View arg0) {
												super.onClick(arg0);
												showPaymentDialog();
											}
										});
								return;
							}
						}
						paymentButton.setText(methods);
						paymentButton.setTag(methods);
					}
				});
		builder.setNegativeButton(R.string.Cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Handles the map screen's result. The returned address parts replace the form fields when the
	 * county and town are among those this plan allows, and the returned point is kept in
	 * pickedLatLng.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		if (requestCode == mapRequestCode && resultCode == RESULT_OK) {

			Bundle extras = imageReturnedIntent.getExtras();
			if (extras != null) {
				String latStr = "";
				String lonStr = "";
				String address = "";
				String addrMemo = "";
				String[] addrArray = null;
				if (extras.containsKey("Lon")) {
					lonStr = extras.getString("Lon");
				}
				if (extras.containsKey("Lat")) {

					latStr = extras.getString("Lat");
				}
				if (extras.containsKey("Addr")) {
					address = extras.getString("Addr");
				}
				if (extras.containsKey("AddrArray")) {
					addrArray = extras.getStringArray("AddrArray");
				}
				if (extras.containsKey("AddrMemo")) {
					addrMemo = extras.getString("AddrMemo");
				}
				// AddrArray is read by position: 0 county, 1 town, 2 street, 3 section, 4 lane, 5
				// alley and 6 number.
				if (addrArray != null) {
					String county = addrArray[0];
					String town = addrArray[1];
					String street = addrArray[2];
					String pSection = addrArray[3];
					String lane = addrArray[4];
					String alley = addrArray[5];
					String roadNo = addrArray[6];
					// A place outside the plan's counties or towns is refused, and the prompt
					// names which of the two does not apply. The method returns before the point
					// is stored, so pickedLatLng keeps its earlier value.
					if (!countyList.contains(county)
							|| !townList.contains(town)) {
						String prompt = address + "\n";
						if (!countyList.contains(county)) {
							prompt += "縣/市";
						}
						if (!townList.contains(town)) {
							if (!prompt.equals("")) {
								prompt += ",";
							}
							prompt += "鄉鎮市區";
						}
						prompt += "不適用此方案";
						showMessage(prompt);
						return;
					}

					if (!pSection.equals("") && !pSection.endsWith("段")) {
						pSection += "段";
					}
					countyButton.setText(county);
					townButton.setText(town);
					roadButton.setText(street);
					psectionButton.setText(pSection);
					laneEdit.setText(lane);
					alleyEdit.setText(alley);
					roadNoEdit.setText(roadNo);

					// An empty returned memo leaves in place whatever the user typed.
					if (!addrMemo.equals("")) {
						addrMemoEdit.setText(addrMemo);
					}
				}
				// The point is stored even when no AddrArray came back.
				if (!latStr.equals("") && !lonStr.equals("")) {
					double lat = Double.parseDouble(latStr);
					double lon = Double.parseDouble(lonStr);

					pickedLatLng = new LatLng(lat, lon);
					NetworkService.logError("mapLatlng", latStr + "," + lonStr);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
	}

	/**
	 * initToolbar runs before bindViews, and bindViews then sets up every field and listener.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_travel_call);
		initToolbar();
		bindViews();
	}

	/**
	 * Worker thread started by the enter button in the editable modes. It finds the pickup point
	 * and then dispatches on the UI thread. The address and memo are captured when the task is
	 * built, so later edits do not change them.
	 */
	class AddressLocateTask extends Thread {
		String address = "";
		String addrMemo = "";
		Context context = null;

		public AddressLocateTask(Context context, String address, String addrMemo) {
			this.context = context;
			this.address = address;
			this.addrMemo = addrMemo;
			NetworkService.logError("Addr", address);
		}

		public void run() {
			ProgressDialogRunnable progressDialogRunnable = new ProgressDialogRunnable(
					context, "請稍後", "正在進行定位。");
			handler.post(progressDialogRunnable);
			// Prefer the position picked on the map over geocoding the address
			LatLng latLng = null;
			if (pickedLatLng != null) {
				latLng = pickedLatLng;
			} else {
				latLng = new AddressGeocoder(context, address).getLatLng();
			}
			// The dispatch and the failure notice run through handler because sendDispatchRequest
			// reads views and finishes the activity. The memo is wrapped in parentheses again so
			// sendDispatchRequest can split it off.
			final LatLng target = latLng;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (target != null) {
						sendDispatchRequest(context, addrMemo.length() > 0 ? address + "(" + addrMemo + ")" : address, target);
					} else {
						showNotice(R.drawable.icon_notice,
								"無法辨識的地址,請確認地址是否有誤。");
					}
				}
			});
			// This is posted after the dispatch runnable on the same handler, so the progress
			// dialog is dismissed once the result has been handled.
			handler.post(dismissProgressRunnable);
		}
	}

}
