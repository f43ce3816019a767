/*
 * Collects the details of a taxi call (car, services, payment method, fleet, memo, notice and an
 * optional reservation time) and turns them into a caret-separated dispatch request. onCreate
 * binds the views and listeners, builds the car picture rows from NetworkService.mtpInfoList,
 * prunes the saved service choice for the chosen car, and then reads the pickup and destination
 * data from the launching intent, finishing when there is none. Fee ranges on the car pictures and
 * the fee fields of the order come from FareInfo, built from the selected car's row index and the
 * trip distance. The first enter button posts the order string to MapsActivity.uiHandler. The
 * second starts DesignationCarMapActivity with the same string and the address parts. A
 * reservation runs a date dialog and then a time dialog, both bounded by the minimum and maximum
 * booking minutes.
 */
package com.lanrovo.calltaxi.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.Wallet;
import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.adapter.ServiceListAdapter;
import com.lanrovo.calltaxi.util.ByteCollector;
import com.lanrovo.calltaxi.util.CarPicture;
import com.lanrovo.calltaxi.util.ClickLogTask;
import com.lanrovo.calltaxi.util.ConfirmClickListener;
import com.lanrovo.calltaxi.util.FareInfo;
import com.lanrovo.calltaxi.util.FleetInfo;
import com.lanrovo.calltaxi.util.ItemHolder;
import com.lanrovo.calltaxi.util.MessageCodes;
import com.lanrovo.calltaxi.util.SelectableItem;
import com.lanrovo.calltaxi.service.NetworkService;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the connection-failure listener because the wallet client built in bindViews is
 * auto-managed with this activity as its listener.
 */
public class NewCallTaxiActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener {
    TextView typeTitleText = null;
    TextView noticeText = null;
    TextView carFeeReadText = null;
    TextView carNoticeText = null;
    LinearLayout memoLayout = null;
    LinearLayout noticeLayout = null;
    EditText memoEdit = null;
    EditText noticeEdit = null;
    Button enterButton = null;
    Button enterButton2 = null;
    TextView pickupText = null;
    TextView destText = null;
    TextView serviceText = null;
    Button serviceSetupButton = null;
    /**
     * Payment names parsed in bindViews from NetworkService.paymentMethodList; the wallet entry
     * may be removed later, when the asynchronous readiness check answers no or fails.
     */
    List<String> paymentMethods = new ArrayList<>();
    LinearLayout paymentLayout = null;
    Button paymentButton = null;
    /**
     * Fleet labels offered in the fleet dialog. With more than one fleet, a label can carry a name
     * suffix after fleetSeparator. Duplicates are skipped when the list is built.
     */
    List<String> fleets = new ArrayList<>();
    LinearLayout fleetLayout = null;
    Button fleetButton = null;
    /**
     * Created only when the wallet entry is offered and its app is installed; enableAutoManage
     * ties its connection to this activity's lifecycle.
     */
    private GoogleApiClient apiClient = null;
    LinearLayout carPictureLayout = null;
    LinearLayout servicePictureLayout = null;
    CheckBox reserveCheckBox = null;

    /**
     * These four are restored from the SystemSetup preferences in bindViews; carType picks the car
     * picture that starts out selected.
     */
    String carType = "";
    String service = "";
    String paymentMethod = "";
    String defaultFleet = "";
    String pickupAddress = "";
    String destAddress = "";
    String addrMemo = "";
    String notice = "";
    /**
     * Trip distance from the intent; zero means no fee is estimated, shown on the pictures or sent
     * with the order.
     */
    int distance = 0;
    /**
     * -1 marks a coordinate missing from the intent; a LatLng is built only when both parts of a
     * pair differ from -1.
     */
    double startLat = -1;
    double startLng = -1;
    double endLat = -1;
    double endLng = -1;
    LatLng startLatLng = null;
    LatLng endLatLng = null;
    String taxiFee = "";
    /**
     * Kept for the life of the screen: buildOrderString lets their address parts override the
     * parsed ones, and the navigation button forwards them unchanged.
     */
    Bundle extras = null;


    /**
     * Rows of up to three car pictures, linked into one group; each item view's tag holds a
     * Boolean selected flag, and null counts as not selected.
     */
    List<CarPicture> carPictures = new ArrayList<>();
    /**
     * First field of the mtpInfoList row for the chosen car; it decides which services are offered
     * and which limit time applies.
     */
    public String selectedCar = "";
    /**
     * Deadline text from field 8 of the chosen car's row; it is compared as a string against the
     * current time formatted yyyy/MM/dd HH:mm:ss.
     */
    String limitTime = "";

    /**
     * Service picture rows whose selected item names enterButton2 adds to the service list, and
     * which setSelectedCar carries across a car change.
     */
    List<CarPicture> servicePictures = new ArrayList<>();
    /**
     * Booking-window phrases built in bindViews from the minute limits; they appear in the
     * reservation label and in the out-of-range notice of the time dialog.
     */
    String reserveBeforeText = "";
    String reserveAfterText = "";
    String reserveLabel = "";
    /**
     * Booking window in minutes from now, copied from NetworkService when the activity is
     * constructed.
     */
    int minBookMinutes = NetworkService.reserveMinMinutes;
    int maxBookMinutes = NetworkService.reserveMaxMinutes;
    /**
     * Chosen reservation time: the time dialog replaces it, and unticking the reservation box sets
     * it to null.
     */
    Calendar appointment = Calendar.getInstance();

    /**
     * Order matters: bindViews must create the buttons, payment list and fleet list before they
     * are used; loadCarPictures sets selectedCar before loadServicePictures reads it; and
     * loadIntentData writes fee texts into car pictures that already exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_calltaxi);
        initToolbar();
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Both the custom toolbar title and the activity title are cleared, so the white toolbar
        // shows no text.
        toolbar.setBackgroundResource(R.color.white);
        TextView txtToolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        txtToolbarTitle.setText("");
        setTitle("");
        bindViews();
        loadCarPictures();
        loadServicePictures();
        loadIntentData();
        try {
            // The dropdown arrow is drawn only on a button that has more than one choice. A
            // failure while loading the drawable leaves both buttons as they are.
            Drawable d = ContextCompat.getDrawable(context, R.drawable.btn_spinner);
            if (paymentMethods.size() > 1) {
                paymentButton.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
            } else {
                paymentButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            if (fleets.size() > 1) {
                fleetButton.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
            } else {
                fleetButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A failed connection is not acted on here.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Builds %Act=DispatchTaxiFee followed by ^Key=value pairs. It returns an empty string when a
     * ticked reservation has already passed, and both enter buttons treat that as a reason to
     * stop. Memo and notice come from the caller; the other values come from fields, the service,
     * payment and car picture views, and NetworkService.
     */
    private String buildOrderString(String fleetId, String addrMemo, String notice) {
        String toAddrMemo = addrMemo;
        String subFleetId = "";
        String svc = serviceText.getText().toString();
        // Finds the selected car from the item tags; break leaves only the inner loop, so the
        // outer loop still visits the later rows.
        for (CarPicture p : carPictures) {
            for (int i = 0; i < 3; i++) {
                Object obj = p.itemViews.get(i).getTag();
                boolean sel = false;
                if (obj != null) {
                    sel = (boolean) obj;
                }
                if (sel) {
                    subFleetId = p.itemNames[i];
                    break;
                }
            }
        }
        // Fees stay zero unless there is a distance and a selected car. The int casts below drop
        // fractions, so an estimate of 215.7 is sent as 215.
        double taxiFee = 0, maxTaxiFee = 0, minTaxiFee = 0;
        if (distance > 0 && !subFleetId.equals("")) {
            FareInfo fi = findFeeInfo(subFleetId);
            taxiFee = fi.estimatedFee;
            maxTaxiFee = fi.maxFee;
            minTaxiFee = fi.minFee;
        }
        String Lat = "";
        String Lon = "";
        // Coordinates are cut to fixed text lengths: 25.0339639 (10 chars) becomes 25.033963, and
        // 121.5644722 (11 chars) becomes 121.564472. Without a start point both stay empty.
        if (startLatLng != null) {
            Lat = String.valueOf(startLatLng.latitude);
            Lon = String.valueOf(startLatLng.longitude);
            if (Lat.length() > 9) {
                Lat = Lat.substring(0, 9);
            }
            if (Lon.length() > 10) {
                Lon = Lon.substring(0, 10);
            }
        }
        // The parsed parts are read here by index: 0 county, 1 town, 2 road, 3 section, 4 lane, 5
        // alley, 6 number, 7 sub-alley.
        String[] addr = NetworkService.parseAddress(context, pickupAddress);
        // Device code followed by the time with two-digit year; SS writes milliseconds with at
        // least two digits, so 14:03:27 plus 5 ms ends the id in 14032705.
        String cliOrderId = NetworkService.imeiCode + new SimpleDateFormat("yyMMddHHmmssSS").format(new Date());
        String County = addr[0];
        String Town = addr[1];
        String Road = addr[2];
        String Psection = addr[3];
        String Lane = addr[4];
        String Alley = addr[5];
        String SubAlley = addr[7];
        String RoadNo = addr[6];
        // County plus town is stripped from the start of destAddress. This changes the field
        // itself, so later readers, such as the bundle of enterButton2, get the shortened text.
        String oldCT = County + Town;
        if (!oldCT.equals("")) {
            if (destAddress.startsWith(oldCT)) {
                destAddress = destAddress.substring(oldCT.length());
            }
        }
        // Street fields are only sent when the road name ends in 路, 街 or 道
        if (Road.endsWith("路") || Road.endsWith("街") || Road.endsWith("道")) {

        } else {
            // Without a recognised road suffix, the structured street fields are dropped. The
            // pickup address, minus its county and town prefix, is put in front of the memo
            // instead: remainder R with memo M gives "R M", and an empty memo gives just R.
            Road = "";
            Psection = "";
            Lane = "";
            Alley = "";
            SubAlley = "";
            RoadNo = "";
            String address = pickupAddress.startsWith(oldCT) ? pickupAddress.substring(oldCT.length()) : pickupAddress;
            if (!addrMemo.equals("")) {
                toAddrMemo = address + " " + addrMemo;
            } else {
                toAddrMemo = address;
            }
        }
        // Address parts passed explicitly in the intent win over both the parsed values and the
        // blanking above, and can even restore a blanked road.
        if (extras != null) {
            if (extras.containsKey("County")) {
                County = extras.getString("County");
            }
            if (extras.containsKey("Town")) {
                Town = extras.getString("Town");
            }
            if (extras.containsKey("Road")) {
                Road = extras.getString("Road");
            }
            if (extras.containsKey("Psection")) {
                Psection = extras.getString("Psection");
            }
            if (extras.containsKey("Lane")) {
                Lane = extras.getString("Lane");
            }
            if (extras.containsKey("Alley")) {
                Alley = extras.getString("Alley");
            }
            if (extras.containsKey("SubAlley")) {
                SubAlley = extras.getString("SubAlley");
            }
            if (extras.containsKey("RoadNo")) {
                RoadNo = extras.getString("RoadNo");
            }
        }
        // The button label may hold several methods joined by semicolons, and it is sent as is.
        String paymentMethod = paymentButton.getText().toString();
        String orderString = "%Act=DispatchTaxiFee" +
                "^ClientOrderID=" + cliOrderId +
                "^PnrID=" + NetworkService.pnrId +
                "^PnrPhone=" + NetworkService.pnrPhone +
                "^County=" + County +
                "^Town=" + Town +
                "^Street=" + Road +
                "^PSection=" + Psection +
                "^Lane=" + Lane +
                "^Alley=" + Alley +
                "^SubAlley=" + SubAlley +
                "^RoadNo=" + RoadNo +
                "^Lon=" + Lon +
                "^Lat=" + Lat +
                "^InLineNo=" + 0 +
                "^TaxiFeeTop=" + String.valueOf((int) maxTaxiFee) +
                "^TaxiFeeBottom=" + String.valueOf((int) minTaxiFee) +
                "^EstimatedTaxiFee=" + String.valueOf((int) taxiFee) +
                "^AddrMemo=" + toAddrMemo +
                "^SpecialNotice=" + notice +
                "^TransitDistance=" + String.valueOf(distance) +
                "^DestAddr=" + destAddress +
                "^TaxiService=" + svc +
                "^NeedCars=1" +
                "^PaymentMethod=" + paymentMethod +
                "^Fleet=" + fleetId;
        // The appointment was fixed when the time dialog closed and may have fallen behind the
        // clock since then, so it is checked again here.
        if (reserveCheckBox.isChecked()) {
            Calendar now = Calendar.getInstance();
            if (!appointment.after(now)) {
                showMessage("預約時間已過。");
                return "";
            }
            orderString += "^AppointDT=" + new SimpleDateFormat("yyyy/MM/dd HH:mm").format(appointment.getTime());
            orderString += "^IsReserve=Yes";
        } else {
            orderString += "^IsReserve=No";
        }
        // Sub-fleet, the MTP flag and the meter factor go out only with a selected car; the meter
        // factor is left out when the car's row yields none.
        if (!subFleetId.equals("")) {
            String meterFactor = findMeterFactor(subFleetId);
            orderString += "^SubFleet=" + subFleetId;
            orderString += "^MTP=1";
            if (!meterFactor.equals("")) {
                orderString += "^MeterFactor=" + meterFactor;
            }
        }
        return orderString;
    }

    /**
     * Looks for the first mtpInfoList line that starts with the id and passes its index, or -1
     * when no line matches, to FareInfo together with the trip distance. The match is by prefix,
     * so a line whose first field only begins with the id also matches if it comes first.
     */
    private FareInfo findFeeInfo(final String fleetId) {
        int idx = -1;
        int index = 0;
        for (String line : NetworkService.mtpInfoList) {
            if (line.startsWith(fleetId)) {
                idx = index;
                break;
            }
            index++;
        }
        return new FareInfo(idx, distance);
    }

    /**
     * Returns the first seven backquote-separated fields of the row whose first field equals the
     * id, rejoined with backquotes: A`1`2`3`4`5`6`svc gives A`1`2`3`4`5`6. Rows with fewer than
     * seven fields are skipped, and an empty string means no match.
     */
    private String findMeterFactor(final String subFleetId) {
        String meterFactor = "";
        for (String line : NetworkService.mtpInfoList) {
            String[] splitList = line.split("\\`");
            if (splitList.length > 6) {
                if (splitList[0].equals(subFleetId)) {
                    meterFactor = splitList[0] + "`" + splitList[1] + "`" + splitList[2] + "`" +
                            splitList[3] + "`" + splitList[4] + "`" + splitList[5] + "`" + splitList[6];
                    break;
                }
            }
        }
        return meterFactor;
    }

    /**
     * Second step of a reservation. It takes a time on the yyyy/MM/dd date chosen in
     * showDateDialog and checks it against the booking window. A valid time is stored in
     * appointment and shown on the checkbox; an out-of-range or cancelled choice unticks the box.
     */
    private void showTimeDialog(final String dateString) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.input_time, null);
        dialog.setView(view);
        dialog.setTitle("請輸入時間(" + dateString + ")");
        final DatePicker datePicker = view.findViewById(R.id.datePicker);
        final TimePicker timePicker = view.findViewById(R.id.timePicker);
        datePicker.setVisibility(View.GONE);
        timePicker.setIs24HourView(true);
        Calendar now = Calendar.getInstance();
        // The preset is one minute past the earliest allowed time, so an untouched picker already
        // passes the check in the confirm handler.
        now.add(Calendar.MINUTE, minBookMinutes + 1);
        Calendar max = Calendar.getInstance();
        max.add(Calendar.MINUTE, maxBookMinutes);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);

        String dateNow = new SimpleDateFormat("yyyy/MM/dd").format(now.getTime());
        String dateMax = new SimpleDateFormat("yyyy/MM/dd").format(max.getTime());
        // When the window spans more than one calendar date and the last date was picked, the
        // preset moves to the latest allowed time. With a 30 to 1440 minute window at 10:00,
        // picking tomorrow presets 10:00 instead of 10:31.
        if (!dateNow.equals(dateMax)) {
            if (dateString.equals(dateMax)) {
                hour = max.get(Calendar.HOUR_OF_DAY);
                minute = max.get(Calendar.MINUTE);
            }
        }
        // setHour and setMinute exist from API 23; older versions use the current-hour and
        // current-minute setters.
        if (Build.VERSION.SDK_INT >= 23) {
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        } else {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }
        dialog.setPositiveButton(R.string.enter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat();
                    sdf.applyPattern("yyyy/MM/dd HH:mm");
                    String hourString = "";
                    String minuteString = "";
                    if (Build.VERSION.SDK_INT >= 23) {
                        hourString = String.valueOf(timePicker.getHour());
                        minuteString = String.valueOf(timePicker.getMinute());
                    } else {
                        hourString = String.valueOf(timePicker.getCurrentHour());
                        minuteString = String.valueOf(timePicker.getCurrentMinute());
                    }
                    // Minutes are padded to two digits, so 5 becomes 05. The hour stays unpadded,
                    // which the HH field still parses.
                    if (minuteString.length() == 1) {
                        minuteString = "0" + minuteString;
                    }
                    String dts = dateString + " " + hourString + ":" + minuteString;
                    Date date = sdf.parse(dts);
                    // The window is recomputed at confirmation, so a preset that was valid when
                    // the dialog opened can fail if the dialog stayed open a long time.
                    Calendar begin = Calendar.getInstance();
                    begin.add(Calendar.MINUTE, minBookMinutes);
                    Calendar end = Calendar.getInstance();
                    end.add(Calendar.MINUTE, maxBookMinutes);
                    Date d1 = begin.getTime();
                    Date d2 = end.getTime();
                    boolean before = date.before(d1);
                    boolean after = date.after(d2);
                    // Both bounds can be reported, on separate lines, and a full stop is added
                    // when the text lacks one.
                    if (before || after) {
                        String s = "";
                        if (before) {
                            s = "至少預約" + reserveBeforeText;
                        }
                        if (after) {
                            if (!s.equals("")) {
                                s += "\n";
                            }
                            s += "最多預約" + reserveAfterText;
                        }
                        if (!s.endsWith("。")) {
                            s += "。";
                        }
                        showNotice(R.drawable.icon_notice, s);
                        reserveCheckBox.setChecked(false);
                        reserveCheckBox.setText(reserveLabel);
                    } else {
                        // The label shows only month, day and time; the full Calendar is kept for
                        // AppointDT in buildOrderString.
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        String s = new SimpleDateFormat("MM/dd HH:mm").format(cal.getTime());
                        reserveCheckBox.setText("預約時間 : " + s);
                        appointment = cal;
                    }
                } catch (Exception e) {
                }
            }
        });
        //取消鍵，並返回
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling unticks the box; its change listener also clears appointment and
                // resets the label colour.
                reserveCheckBox.setChecked(false);
                reserveCheckBox.setText(reserveLabel);
            }
        });
        // Consume every key except delete and the digits
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    return false;
                } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                    return false;
                } else {
                    return true;
                }
            }
        });
        // Tapping outside does not dismiss, and the key listener swallows back, so the dialog
        // closes only through its buttons and the checkbox and appointment stay in step.
        AlertDialog t = dialog.show();
        t.setCanceledOnTouchOutside(false);
    }

    /**
     * Reads the trip from the launching intent; with no extras at all, the activity finishes.
     * Missing keys keep their defaults: empty strings, -1 coordinates and zero distance.
     */
    private void loadIntentData() {
        extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("PickupAddress")) {
                pickupAddress = extras.getString("PickupAddress");
            }
            if (extras.containsKey("DestAddress")) {
                destAddress = extras.getString("DestAddress");
            }
            if (extras.containsKey("AddrMemo")) {
                addrMemo = extras.getString("AddrMemo");
            }
            if (extras.containsKey("Notice")) {
                notice = extras.getString("Notice");
            }
            if (extras.containsKey("Start_Lat")) {
                startLat = extras.getDouble("Start_Lat");
            }
            if (extras.containsKey("Start_Lng")) {
                startLng = extras.getDouble("Start_Lng");
            }
            if (extras.containsKey("End_Lat")) {
                endLat = extras.getDouble("End_Lat");
            }
            if (extras.containsKey("End_Lng")) {
                endLng = extras.getDouble("End_Lng");
            }
            if (extras.containsKey("Distance")) {
                distance = extras.getInt("Distance");
            }
            // Only the presence of NaviPoint counts; its value is never read. It shows the toolbar
            // navigation button, which starts NaviViewActivity with the same extras and the
            // inherited requestCode.
            if (extras.containsKey("NaviPoint")) {
                ImageView imgToolbarRight = findViewById(R.id.imgToolbarRight);
                imgToolbarRight.setBackgroundResource(R.drawable.icon_navi);
                imgToolbarRight.setVisibility(View.VISIBLE);
                findViewById(R.id.txtToolbarRight).setVisibility(View.VISIBLE);
                imgToolbarRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent naviIntent = new Intent();
                        naviIntent.setClass(context, NaviViewActivity.class);
                        naviIntent.putExtras(extras);
                        startActivityForResult(naviIntent, requestCode);
                    }
                });
            }
            // Each pair becomes a LatLng only when both values were supplied, so a destination
            // without coordinates leaves endLatLng null and skips the fee hints.
            if (startLat != -1 && startLng != -1) {
                startLatLng = new LatLng(startLat, startLng);
            }
            if (endLat != -1 && endLng != -1) {
                endLatLng = new LatLng(endLat, endLng);
            }
            pickupText.setText(pickupAddress);
            destText.setText(destAddress);
            memoEdit.setText(addrMemo);
            noticeEdit.setText(notice);
            // The notice input is always shown; the separate notice text appears only when fees
            // can be estimated below.
            noticeLayout.setVisibility(View.VISIBLE);
            noticeText.setVisibility(View.GONE);
            // Fee hints need both a destination point and a positive distance. A range is shown
            // only when estimate, max and min are all positive: min 180 and max 220 give $180 ~
            // 220, equal bounds of 200 give $200, and otherwise the picture keeps its text.
            if (endLatLng != null) {
                if (distance > 0) {
                    carNoticeText.setVisibility(View.VISIBLE);
                    noticeText.setVisibility(View.VISIBLE);
                    for (CarPicture p : carPictures) {
                        for (int i = 0; i < 3; i++) {
                            String subFleetId = p.itemNames[i];
                            if (subFleetId.equals("")) {
                                continue;
                            }
                            NetworkService.logError("Fleet", subFleetId);
                            FareInfo fi = findFeeInfo(subFleetId);
                            String feeText = "";
                            double taxiFee = fi.estimatedFee;
                            double maxTaxiFee = fi.maxFee;
                            double minFee = fi.minFee;
                            if (taxiFee > 0 && maxTaxiFee > 0 && minFee > 0) {
                                feeText = "$" + String.valueOf((int) minFee) + " ~ " + String.valueOf((int) maxTaxiFee);
                                if (maxTaxiFee == minFee) {
                                    feeText = "$" + String.valueOf((int) maxTaxiFee);
                                }
                            }
                            if (!feeText.equals("")) {
                                p.setFeeText(i, feeText);
                            }
                        }
                    }
                }
            }
        } else {
            finish();
        }
    }

    /**
     * Binds the views and wires their listeners, fills the payment, fleet and reservation controls
     * from NetworkService settings, and then restores the saved choices from SystemSetup. The
     * wallet readiness check at the end may later change paymentMethods and the payment button
     * from its callback.
     */
    private void bindViews() {
        pickupText = findViewById(R.id.txtPickupAddress);
        destText = findViewById(R.id.txtDestAddress);
        serviceText = findViewById(R.id.txtCarConditionService);
        serviceSetupButton = findViewById(R.id.btnCarConditionServiceSetup);
        pickupText.setSingleLine(true);
        destText.setSingleLine(true);
        carFeeReadText = findViewById(R.id.txtCarConditionCarFeeRead);
        // The fare-info link is visible only when a fare URL is set; a failure to open the URL in
        // a viewer is ignored.
        if (NetworkService.fareUrl.equals("")) {
            carFeeReadText.setVisibility(View.GONE);
        } else {
            carFeeReadText.setVisibility(View.VISIBLE);
        }
        carFeeReadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(NetworkService.fareUrl));
                    startActivity(intent);
                } catch (Exception exception) {
                }
            }
        });
        typeTitleText = findViewById(R.id.txtCarConditionCarTypeTitle);
        noticeText = findViewById(R.id.txtCarConditionNotice);
        carNoticeText = findViewById(R.id.txtCarConditionCarNotice);
        memoLayout = findViewById(R.id.CarConditionMemoLinearLayout);
        noticeLayout = findViewById(R.id.CarConditionNoticeLinearLayout);
        memoEdit = findViewById(R.id.editCarConditionMemo);
        noticeEdit = findViewById(R.id.editCarConditionNotice);
        enterButton = findViewById(R.id.btnCarConditionEnter);
        enterButton2 = findViewById(R.id.btnCarConditionEnter2);
        reserveCheckBox = findViewById(R.id.chkCarConditionReserve);
        // Direct dispatch. The click is logged, the limit time is checked, the fleet id is cut
        // from the label before fleetSeparator, and the order is posted to MapsActivity.uiHandler
        // as DISPATCH_ORDER. The screen finishes only after sending, so without that handler the
        // click does nothing more.
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClickLogTask task = new ClickLogTask(view);
                task.start();
                if (isCallTimeExpired()) {
                    return;
                }
                String fleetId = fleetButton.getText().toString();
                if (fleetId.indexOf(fleetSeparator) != -1) {
                    fleetId = fleetId.substring(0, fleetId.indexOf(fleetSeparator));
                }
                String addrMemo = memoEdit.getText().toString();
                String notice = noticeEdit.getText().toString();
                String orderString = buildOrderString(fleetId, addrMemo, notice);
                if (orderString.equals("")) {
                    return;
                }
                if (MapsActivity.uiHandler != null) {
                    try {
                        Message msg = new Message();
                        msg.what = MessageCodes.DISPATCH_ORDER;
                        msg.obj = orderString;
                        MapsActivity.uiHandler.sendMessage(msg);
                        finish();
                    } catch (Exception exception) {
                    }
                }
            }
        });
        // The second enter button keeps its space in the layout but is hidden unless
        // selectDriverMode is 1.
        if (NetworkService.selectDriverMode == 1) {
            enterButton2.setVisibility(View.VISIBLE);
        } else {
            enterButton2.setVisibility(View.INVISIBLE);
        }
        // Builds the same order string plus a bundle with the raw pickup address, its parsed
        // parts, destination, memo, coordinates, fleet, sub-fleet, services, payment and meter
        // factor. The intent gets a target class only when selectDriverMode is 1.
        enterButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClickLogTask task = new ClickLogTask(view);
                task.start();

                if (isCallTimeExpired()) {
                    return;
                }
                String fleetId = fleetButton.getText().toString();
                if (fleetId.indexOf(fleetSeparator) != -1) {
                    fleetId = fleetId.substring(0, fleetId.indexOf(fleetSeparator));
                }
                // Starts from the service text and appends every selected service picture name
                // after a semicolon: text A plus selected B gives A;B.
                String service = serviceText.getText().toString();
                for (CarPicture p : servicePictures) {
                    for (int i = 0; i < 3; i++) {
                        Object obj = p.itemViews.get(i).getTag();
                        boolean sel = false;
                        if (obj != null) {
                            sel = (boolean) obj;
                        }
                        if (sel) {
                            if (!service.equals("")) {
                                service += ";";
                            }
                            service += p.itemNames[i];
                        }
                    }
                }
                // Same truncation and car lookup as in buildOrderString, repeated because the
                // bundle needs these values on their own.
                String Lat = "";
                String Lon = "";
                if (startLatLng != null) {
                    Lat = String.valueOf(startLatLng.latitude);
                    Lon = String.valueOf(startLatLng.longitude);
                    if (Lat.length() > 9) {
                        Lat = Lat.substring(0, 9);
                    }
                    if (Lon.length() > 10) {
                        Lon = Lon.substring(0, 10);
                    }
                }
                String subFleetId = "";
                for (CarPicture p : carPictures) {
                    for (int i = 0; i < 3; i++) {
                        Object obj = p.itemViews.get(i).getTag();
                        boolean sel = false;
                        if (obj != null) {
                            sel = (boolean) obj;
                        }
                        if (sel) {
                            subFleetId = p.itemNames[i];
                            break;
                        }
                    }
                }
                String[] addr = NetworkService.parseAddress(context, pickupAddress);
                String addrMemo = memoEdit.getText().toString();
                String notice = noticeEdit.getText().toString();
                String orderString = buildOrderString(fleetId, addrMemo, notice);
                if (orderString.equals("")) {
                    return;
                }
                // An empty meter factor is stored when no car is selected or its row is too short.
                String meterFactor = findMeterFactor(subFleetId);
                Bundle bundle = new Bundle();
                bundle.putString("Address", pickupAddress);
                bundle.putStringArray("AddrArray", addr);
                bundle.putString("DestAddr", destAddress);
                bundle.putString("AddrMemo", memoEdit.getText().toString());
                bundle.putString("Lat", Lat);
                bundle.putString("Lon", Lon);
                bundle.putString("Fleet", fleetId);
                bundle.putString("SubFleet", subFleetId);
                bundle.putString("Service", service);
                bundle.putString("PaymentMethod", paymentButton.getText().toString());
                bundle.putString("MeterFactor", meterFactor);
                bundle.putString("Send", orderString);
                Intent intent = new Intent();
                if (NetworkService.selectDriverMode == 1) {
                    intent.setClass(context, DesignationCarMapActivity.class);
                }
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        });
        // Reservation controls are set up only when enableReserve is 1. Each limit is spelled out
        // as days, hours and minutes, skipping zero parts: 90 gives 1小時30分後 and 10080 gives 7日內. A
        // zero limit leaves its phrase empty.
        if (NetworkService.enableReserve.equals("1")) {
            if (minBookMinutes > 0) {
                int min = (minBookMinutes) % 60;
                int hrs = (minBookMinutes / 60) % 24;
                int day = ((minBookMinutes / 60) / 24) % 365;
                if (day > 0) {
                    reserveBeforeText += String.valueOf(day) + "日";
                }
                if (hrs > 0) {
                    reserveBeforeText += String.valueOf(hrs) + "小時";
                }
                if (min > 0) {
                    reserveBeforeText += String.valueOf(min) + "分";
                }
                reserveBeforeText += "後";
            }
            if (maxBookMinutes > 0) {
                int min = (maxBookMinutes) % 60;
                int hrs = (maxBookMinutes / 60) % 24;
                int day = ((maxBookMinutes / 60) / 24) % 365;
                if (day > 0) {
                    reserveAfterText += String.valueOf(day) + "日";
                }
                if (hrs > 0) {
                    reserveAfterText += String.valueOf(hrs) + "小時";
                }
                if (min > 0) {
                    reserveAfterText += String.valueOf(min) + "分";
                }
                reserveAfterText += "內";
            }
            // Without a minimum phrase, the label shows only the upper bound.
            reserveLabel = "可預約用車 : ";
            if (!reserveBeforeText.equals("")) {
                reserveLabel += reserveBeforeText + " ～ " + reserveAfterText;
            } else {
                reserveLabel += reserveAfterText;
            }
            reserveCheckBox.setVisibility(View.VISIBLE);
            reserveCheckBox.setText(reserveLabel);
            // A click opens the date dialog only when it has just ticked the box. Unticking goes
            // through the change listener, which restores the label and clears appointment.
            reserveCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (reserveCheckBox.isChecked()) {
                        showDateDialog();
                    }
                }
            });
            reserveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        reserveCheckBox.setTextColor(Color.RED);
                    } else {
                        appointment = null;
                        reserveCheckBox.setText(reserveLabel);
                        reserveCheckBox.setTextColor(Color.BLACK);
                    }
                }
            });
        }
        // paymentMethodList is read as |-separated entries whose first backquote field is the
        // name, so A`x|B`y gives A and B; entries with an empty name are skipped. The first name
        // becomes the initial choice.
        paymentLayout = findViewById(R.id.paymentmethodConditionLinearLayout);
        paymentButton = findViewById(R.id.btnConditionPaymentMethod);
        if (!NetworkService.paymentMethodList.equals("")) {
            String[] cards = NetworkService.paymentMethodList.split("\\|");
            for (String card : cards) {
                String[] split = card.split("\\`");
                if (!split[0].equals("")) {
                    paymentMethods.add(split[0]);
                }
            }
            if (paymentMethods.size() > 0) {
                paymentLayout.setVisibility(View.VISIBLE);
                String firstPayment = paymentMethods.get(0);
                paymentButton.setText(firstPayment);
                paymentButton.setText(firstPayment);
                paymentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClickLogTask task = new ClickLogTask(v);
                        task.start();
                        showPaymentDialog();
                    }
                });
            } else {
                paymentLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            paymentLayout.setVisibility(View.INVISIBLE);
        }
        fleetLayout = findViewById(R.id.fleetConditionLinearLayout);
        fleetButton = findViewById(R.id.btnConditionFleet);
        // With several fleets, a name containing a space adds fleetSeparator plus its first word
        // to the id; a single fleet uses the bare id. The enter buttons cut the label back at
        // fleetSeparator.
        List<FleetInfo> taxiStations = NetworkService.fleetList;
        fleets.clear();
        for (FleetInfo fi : taxiStations) {
            String fleetId = fi.getFleetId();
            if (taxiStations.size() > 1) {
                String fleetName = fi.getFleetName();
                if (fleetName.indexOf(" ") != -1) {
                    fleetName = fleetName.substring(0, fleetName.indexOf(" "));
                    fleetId += fleetSeparator + fleetName;
                }
            }
            if (fleets.contains(fleetId) == false) {
                fleets.add(fleetId);
            }
        }
        if (fleets.size() > 0) {
            fleetButton.setText(fleets.get(0));
            fleetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClickLogTask task = new ClickLogTask(v);
                    task.start();
                    // The adapter shares the fleets list, so the dialog shows the labels built
                    // above.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, fleets);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("請選擇");
                    // An empty label falls back to the first fleet, or to an empty button when
                    // there are no fleets.
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String name = fleets.get(which);
                            if (name.equals("") || fleets.contains(name) == false) {
                                if (fleets.size() > 0) {
                                    fleetButton.setText(fleets.get(0));
                                } else {
                                    fleetButton.setText("");
                                }
                            } else {
                                fleetButton.setText(name);
                            }
                        }
                    });
                    builder.show();
                }
            });
            // A single fleet needs no choice, so its row is hidden while the button keeps the
            // value that the order reads.
            if (fleets.size() == 1) {
                fleetLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            fleetLayout.setVisibility(View.INVISIBLE);
        }
        // Offers the services in field 7 of the chosen car's row, split on commas, and pre-ticks
        // those already in the service text. Without a chosen car or listed services, a toast says
        // there is nothing to choose.
        serviceSetupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<SelectableItem> serviceItems = new ArrayList<>();
                if (!selectedCar.equals("")) {
                    for (String line : NetworkService.mtpInfoList) {
                        String[] splitList = line.split("\\`");
                        if (splitList[0].equals(selectedCar)) {
                            String[] service = (splitList.length > 7 ? splitList[7] : "").split("\\,");
                            for (String s : service) {
                                if (!s.equals("")) {
                                    boolean checked = false;
                                    String[] split = serviceText.getText().toString().split(";");
                                    for (String i : split) {
                                        if (s.equals(i)) {
                                            checked = true;
                                            break;
                                        }
                                    }
                                    SelectableItem item = new SelectableItem(s);
                                    item.setChecked(checked);
                                    serviceItems.add(item);
                                }
                            }
                        }
                    }
                }
                if (serviceItems.size() == 0) {
                    Toast toast = Toast.makeText(context, "本欄位無選項可選。", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                AlertDialog.Builder dialog2 = new AlertDialog.Builder(context);
                LayoutInflater factory = LayoutInflater.from(context);
                final View view = factory.inflate(R.layout.servicelistlayout, null);
                ListView paymentListView = view.findViewById(R.id.servicelist);
                dialog2.setView(view);
                dialog2.setTitle("請選擇服務類型");
                paymentListView.setAdapter(new ServiceListAdapter(context, serviceItems));
                paymentListView.setBackgroundColor(Color.WHITE);
                // A row click flips the SelectableItem stored in the checkbox tag and the checkbox
                // itself, so model and view agree.
                paymentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                            long arg3) {
                        ItemHolder holder = (ItemHolder) arg1.getTag();
                        CheckBox checkbox = holder.getCheckBox();
                        SelectableItem item = (SelectableItem) checkbox.getTag();
                        boolean check = !item.isChecked();
                        checkbox.setChecked(check);
                        item.setChecked(check);
                    }
                });
                // Confirmed items are joined with semicolons in list order and replace the
                // previous text; ticking nothing clears it.
                dialog2.setPositiveButton(R.string.Enter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String service = "";
                        for (SelectableItem item : serviceItems) {
                            String s = item.getName().trim();
                            if (item.isChecked() && !s.equals("")) {
                                service += item.getName() + ";";
                            }
                        }
                        if (service.endsWith(";")) {
                            service = service.substring(0, service.length() - 1);
                        }
                        serviceText.setText(service);
                    }
                });
                dialog2.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog2.show();
            }
        });
        // Saved preferences are applied after the controls exist, so they can be checked against
        // the offered choices.
        SharedPreferences sp = getSharedPreferences("SystemSetup", Context.MODE_PRIVATE);
        carType = sp.getString("CarType", "");
        service = sp.getString("Service", "");
        paymentMethod = sp.getString("PaymentMethod", "");
        defaultFleet = sp.getString("DefaultFleet", "");
        // Saved methods survive only if still offered: saved A;C with A and B offered gives A.
        // When none remain, the button label becomes empty.
        if (!paymentMethod.equals("")) {
            String pm = "";
            String[] methods = paymentMethod.split(";");
            for (String m : methods) {
                if (m.equals("")) {
                    continue;
                }
                if (paymentMethods.contains(m)) {
                    if (!pm.equals("")) {
                        pm += ";";
                    }
                    pm += m;
                }
            }
            paymentButton.setText(pm);
            paymentButton.setTag(pm);
        }
        // The saved service text is set unfiltered here; loadServicePictures, called next from
        // onCreate, keeps only the services the chosen car allows.
        serviceText.setText(service);
        // Matched by prefix, so a saved fleet id finds a label that carries a name suffix.
        if (!defaultFleet.equals("")) {
            for (String name : fleets) {
                if (name.startsWith(defaultFleet)) {
                    fleetButton.setText(name);
                    break;
                }
            }
        }
        // Without the wallet app, the entry is removed at once. Otherwise the readiness check
        // runs, and its callback removes the entry on a no or a failed check. If the button was
        // showing it, the first remaining method replaces it, or an empty label when none remain,
        // and only then is the user told.
        if (paymentMethods.contains("Android Pay")) {
            if (!isPackageInstalled(context, "com.google.android.apps.walletnfcrel")) {
                paymentMethods.remove("Android Pay");
            } else {
                apiClient = new GoogleApiClient.Builder(this)
                        .enableAutoManage(this, this)
                        .addApi(Wallet.API, new Wallet.WalletOptions.Builder()
                                .setEnvironment(3)
                                .setTheme(1)
                                .build())
                        .build();
                IsReadyToPayRequest.Builder request = IsReadyToPayRequest.newBuilder();
                request.addAllowedCardNetwork(5); // Visa cards
                request.addAllowedCardNetwork(4); // MasterCard cards
                IsReadyToPayRequest irtpr = request.build();
                Wallet.Payments.isReadyToPay(apiClient, irtpr).setResultCallback(new ResultCallback() {
                    @Override
                    public void onResult(Result pResult) {
                        handleReadyResult((BooleanResult) pResult);
                    }

                    public void handleReadyResult(BooleanResult pResult) {
                        if (pResult.getStatus().isSuccess()) {
                            if (pResult.getValue()) {
                            } else {
                                if (!paymentMethods.contains("Android Pay")) {
                                    return;
                                }
                                paymentMethods.remove("Android Pay");
                                if (!paymentButton.getText().toString().equals("Android Pay")) {
                                    return;
                                }
                                if (paymentMethods.size() > 0) {
                                    paymentButton.setText(paymentMethods.get(0));
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                                    dialog.setTitle("訊息");
                                    dialog.setMessage("無法使用 Android Pay，請先綁定信用卡！");
                                    dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    AlertDialog ad = dialog.show();
                                } else {
                                    paymentButton.setText("");
                                }
                            }
                        } else {
                            if (!paymentMethods.contains("Android Pay")) {
                                return;
                            }
                            paymentMethods.remove("Android Pay");
                            if (!paymentButton.getText().toString().equals("Android Pay")) {
                                return;
                            }
                            String msg = "錯誤訊息，isReadyToPay：" + pResult.getStatus();
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                            if (paymentMethods.size() > 0) {
                                paymentButton.setText(paymentMethods.get(0));
                            } else {
                                paymentButton.setText("");
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the car picture rows from field 0 of every mtpInfoList line, loading name.png from a
     * Car folder under the app's external files directory, which is created when missing. Missing,
     * empty or unreadable files are skipped, so picture positions need not match the row order in
     * mtpInfoList.
     */
    private void loadCarPictures() {
        carPictures.clear();
        carPictureLayout = findViewById(R.id.CarConditionCarPictureLinearLayout);
        List<String> carImages = NetworkService.mtpInfoList;
        List<String> imageFiles = new ArrayList<>();
        for (String info : carImages) {
            String[] split = info.split("\\`");
            String imgName = split[0];
            if (!imgName.equals("")) {
                imageFiles.add(imgName);
            }
        }
        File dir = context.getExternalFilesDir(null);
        if (!"/Car".equals("")) {
            dir = new File(dir.getAbsolutePath() + "/Car");
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        int pw =
                getResources().getDisplayMetrics().widthPixels;
        // Each picture is decoded to a square one third of the screen width, so a 1080 px screen
        // gives 360 px and three fit in a row.
        int dw = pw / 3;
        CarPicture carPicture = null;
        int idx = 0;
        for (String fileName : imageFiles) {
            if (fileName.equals("")) {
                continue;
            }
            if (!fileName.endsWith(".png")) {
                fileName += ".png";
            }
            File file = new File(dir.getAbsolutePath() + "/" + fileName);
            if (file.exists()) {
                try {
                    FileInputStream fis = new FileInputStream(file);
                    ByteCollector bc = new ByteCollector(0);
                    int l = 0;
                    byte[] b = new byte[1024];
                    // Reads in 1 KB chunks into the collector until read returns zero or -1.
                    while ((l = fis.read(b)) > 0) {
                        bc.write(b, 0, l);
                    }
                    fis.close();
                    b = bc.toByteArray();
                    if (b.length > 0) {
                        // A new row is created and added to the layout only when there is a
                        // picture to put in it, so no empty row appears.
                        if (carPicture == null) {

                            carPicture = new CarPicture(this);
                            carPicture.setSingleChoice(true);
                            carPictureLayout.addView(carPicture.getView());
                            carPictures.add(carPicture);
                        }
                        Bitmap srcBitmap = decodeBitmap(b, dw, dw);
                        carPicture.setItem(idx, fileName, srcBitmap);
                        idx++;
                        // Three pictures per row; start a new row after the third
                        if (idx == 3) {
                            carPicture = null;
                            idx = 0;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        // Rows are linked only after all of them exist, since each gets the complete list as its
        // group.
        for (CarPicture p : carPictures) {
            p.setGroup(carPictures);
        }
        // Tries the saved car type in each row; selectedCar holds that type until a row reports a
        // match. If none matches, the first item of the first row is selected and selectedCar
        // becomes the first name from mtpInfoList, without the .png added for loading.
        boolean firstSelected = false;
        for (CarPicture p : carPictures) {
            boolean sel = p.select(carType);
            if (firstSelected == false) {
                selectedCar = carType;
                firstSelected = sel;
            }
        }
        if (firstSelected == false) {
            if (carPictures.size() > 0) {
                carPictures.get(0).setSelected(0, true);
            }
            if (imageFiles.size() > 0) {
                selectedCar = imageFiles.get(0);
            }
        }
    }

    /**
     * Works out which services the chosen car allows and prunes the service text to them. For a
     * matching car it also enables both enter buttons, then disables them when the car's limit
     * time in field 8 has passed.
     */
    private void loadServicePictures() {
        servicePictures.clear();
        servicePictureLayout = findViewById(R.id.CarConditionServicePictureLinearLayout);
        servicePictureLayout.removeAllViews();
        String service = NetworkService.servicePictureList;
        List<String> serviceImageFiles = new ArrayList<>();
        boolean accepted = false;
        if (!selectedCar.equals("")) {
            for (String line : NetworkService.mtpInfoList) {
                String[] splitList = line.split("\\`");
                if (splitList[0].equals(selectedCar)) {
                    String[] service2 = (splitList.length > 7 ? splitList[7] : "").split("\\,");
                    accepted = true;
                    enterButton.setEnabled(true);
                    enterButton2.setEnabled(true);
                    if (splitList.length > 8) {
                        limitTime = splitList[8];
                        String fmt = "yyyy/MM/dd HH:mm:ss";
                        String format = new SimpleDateFormat(fmt).format(new Date());
                        // The string comparison works as a time comparison because both sides use
                        // the zero-padded yyyy/MM/dd HH:mm:ss layout, so 09:00:00 sorts before
                        // 10:00:00 on the same day.
                        if (format.compareTo(splitList[8]) > 0) {
                            enterButton.setEnabled(false);
                            enterButton2.setEnabled(false);
                        }
                    }
                    for (String s : service2) {
                        if (!s.equals("")) {
                            serviceImageFiles.add(s);
                        }
                    }
                    break;
                }
            }
        }
        // With no matching car row, allowed services fall back to servicePictureList, read as
        // |-separated file`tag entries in which both parts must be non-empty.
        if (accepted == false) {
            serviceImageFiles.clear();
            String[] services = service.split("\\|");
            for (String s : services) {
                if (!s.equals("")) {
                    String[] splitList = s.split("`");
                    if (splitList.length >= 2) {
                        String fileName = splitList[0];
                        String tag = splitList[1];
                        if (!fileName.equals("") && !tag.equals("")) {
                            serviceImageFiles.add(fileName);
                        }
                    }
                }
            }
        }
        // Keeps only allowed names in their old order: A;B;C with A and C allowed gives A;C.
        String newService = "";
        String oldService = serviceText.getText().toString();
        String[] split = oldService.split(";");
        for (String s : split) {
            if (serviceImageFiles.contains(s)) {
                if (!newService.equals("")) {
                    newService += ";";
                }
                newService += s;
            }
        }
        serviceText.setText(newService);
    }

    /**
     * Returns true when the chosen car's limit time has passed, after showing a dialog whose
     * confirm finishes the activity; an empty limit never expires. Both enter buttons call it
     * first, so no order is built after the deadline.
     */
    private boolean isCallTimeExpired() {
        boolean enable = true;
        if (!limitTime.equals("")) {
            try {
                String fmt = "yyyy/MM/dd HH:mm:ss";
                String format = new SimpleDateFormat(fmt).format(new Date());
                if (format.compareTo(limitTime) > 0) {
                    enable = false;
                }
            } catch (Exception ex) {
            }
        }
        if (!enable) {
            showDialog(R.drawable.icon_notice, "", "叫車時間已超過\n" + limitTime + "\n請重新操作。", new ConfirmClickListener() {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    finish();
                }
            });
            return true;
        }
        return false;
    }

    /**
     * First step of a reservation. The picked date, taken at noon, is accepted between the start
     * of the day of now plus the minimum and the end of the day of now plus the maximum; then
     * showTimeDialog asks for the time. At 22:00 with a 180-minute minimum, the first allowed day
     * is tomorrow.
     */
    private void showDateDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.input_time, null);
        dialog.setView(view);
        dialog.setTitle("請輸入日期");
        final DatePicker datePicker = view.findViewById(R.id.datePicker);
        final TimePicker timePicker = view.findViewById(R.id.timePicker);
        timePicker.setVisibility(View.GONE);
        Calendar now = Calendar.getInstance();
        datePicker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        dialog.setPositiveButton(R.string.enter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String year = String.valueOf(datePicker.getYear());
                String month = String.valueOf(datePicker.getMonth() + 1);
                String day = String.valueOf(datePicker.getDayOfMonth());
                SimpleDateFormat sdf = new SimpleDateFormat();
                sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
                // The month is converted from the picker's zero-based value and left unpadded, so
                // 0 becomes 1; the parse accepts single digits.
                String dts = year + "/" + month + "/" + day + " 12:00:00";
                try {
                    Date date = sdf.parse(dts);
                    Calendar begin = Calendar.getInstance();
                    begin.add(Calendar.MINUTE, minBookMinutes);
                    Calendar end = Calendar.getInstance();
                    end.add(Calendar.MINUTE, maxBookMinutes);
                    Date d1 = begin.getTime();
                    Date d2 = end.getTime();
                    // Formatting with literal times snaps both bounds to whole days before they
                    // are parsed back.
                    String dds1 = new SimpleDateFormat("yyyy/MM/dd 00:00:00").format(d1);
                    String dds2 = new SimpleDateFormat("yyyy/MM/dd 23:59:59").format(d2);
                    Date date1 = sdf.parse(dds1);
                    Date date2 = sdf.parse(dds2);
                    boolean before = date.before(date1);
                    boolean after = date.after(date2);
                    if (before || after) {
                        showNotice(R.drawable.icon_notice, "超出預約日期範圍");
                        reserveCheckBox.setChecked(false);
                        reserveCheckBox.setText(reserveLabel);
                    } else {
                        String dates = new SimpleDateFormat("yyyy/MM/dd").format(date);
                        showTimeDialog(dates);
                    }
                } catch (Exception ex) {
                }
            }
        });
        //取消鍵，并返回
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling the date also abandons the reservation, which resets the label and
                // clears appointment through the change listener.
                reserveCheckBox.setChecked(false);
                reserveCheckBox.setText(reserveLabel);
            }
        });
        // Consume every key except delete and the digits
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    return false;
                } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                    return false;
                } else {
                    return true;
                }
            }
        });

        AlertDialog t = dialog.show();
        t.setCanceledOnTouchOutside(false);
    }

    /**
     * Lists every offered payment method as a checkable item, pre-ticking those in the button's
     * semicolon-separated text. On confirm, the new selection is written to both the button text
     * and its tag.
     */
    private void showPaymentDialog() {
        final List<SelectableItem> paymentItems = new ArrayList<>();
        for (String item : paymentMethods) {
            if (item.equals("")) {
                continue;
            }
            boolean checked = false;
            String[] paymentCards = paymentButton.getText().toString().split(";");
            for (String s : paymentCards) {
                if (item.equals(s)) {
                    checked = true;
                    break;
                }
            }
            SelectableItem selectableItem = new SelectableItem(item);
            selectableItem.setChecked(checked);
            paymentItems.add(selectableItem);
        }
        if (paymentItems.size() == 0) {
            Toast toast = Toast.makeText(context, "本欄位無選項可選。", Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        AlertDialog.Builder dialog2 = new AlertDialog.Builder(context);
        LayoutInflater factory = LayoutInflater.from(context);
        final View view = factory.inflate(R.layout.servicelistlayout, null);
        ListView paymentListView = view.findViewById(R.id.servicelist);
        dialog2.setView(view);
        dialog2.setTitle("請選擇付款方式");
        paymentListView.setAdapter(new ServiceListAdapter(context, paymentItems));
        paymentListView.setBackgroundColor(Color.WHITE);
        paymentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                ItemHolder holder = (ItemHolder) arg1.getTag();
                CheckBox checkbox = holder.getCheckBox();
                SelectableItem item = (SelectableItem) checkbox.getTag();
                boolean check = !item.isChecked();
                checkbox.setChecked(check);
                item.setChecked(check);
            }
        });
        dialog2.setPositiveButton(R.string.Enter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String payment = "";
                for (SelectableItem item : paymentItems) {
                    String s = item.getName().trim();
                    if (item.isChecked() && !s.equals("")) {
                        payment += item.getName() + ";";
                    }
                }
                if (payment.endsWith(";")) {
                    payment = payment.substring(0, payment.length() - 1);
                }
                // Ticking nothing falls back to the first offered method, so this dialog never
                // leaves the button empty.
                if (payment.equals("")) {
                    payment = paymentItems.get(0).getName();
                }
                // 企業電子簽單 must be the only choice. Any longer text containing it, such as it plus
                // ;B, shows a message whose confirm reopens this dialog, and the button keeps its
                // old value.
                if (payment.indexOf("企業電子簽單") != -1) {
                    if (payment.length() != "企業電子簽單".length()) {
                        showMessageDialog("企業電子簽單 僅可單選", "", new ConfirmClickListener() {
                            @Override
                            public void onClick(View v) {
                                super.onClick(v);
                                showPaymentDialog();
                            }
                        });
                        return;
                    }
                }
                paymentButton.setText(payment);
                paymentButton.setTag(payment);
            }
        });
        dialog2.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog2.show();
    }

    /**
     * Takes the newly chosen car picture name. It records the names selected in the service
     * picture rows, recomputes the allowed services for that car, and then tries to select each
     * recorded name again in the current rows.
     */
    public void setSelectedCar(final String fileName) {
        selectedCar = fileName;
        final List<String> prevList = new ArrayList<>();
        for (CarPicture p : servicePictures) {
            List<String> currList = p.getSelectedNames();
            for (String s : currList) {
                if (s.equals("")) {
                    continue;
                }
                if (prevList.contains(s)) {
                    continue;
                }
                prevList.add(s);
            }
        }
        loadServicePictures();
        for (String s : prevList) {
            if (s.equals("")) {
                continue;
            }
            for (CarPicture p : servicePictures) {
                boolean sel = p.select(s);
            }
        }
    }
}
