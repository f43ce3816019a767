/*
 * Runs the passenger login screen: it fills the phone, password and country fields from saved
 * preferences, sends login, forgotten-password and activation requests to the server as
 * "%Act=...^Name=Value^...$" messages through RequestTask, and reads the replies in
 * handleResponse. A successful PnrLogin reply is unpacked into many static fields of
 * NetworkService (fleet list, fares, payment keys, employee data), pictures are downloaded, and
 * the map screen is started. Shared state lives in NetworkService statics and in the "Account",
 * "Fleet", "NewRegistr" and "FCM" SharedPreferences files. onCreate must run checkPackageVariant
 * before it sets the activation link's visibility, and the Firebase token it fetches
 * asynchronously is what login later sends.
 */
package com.lanrovo.calltaxi.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.lanrovo.adapter.FleetAdapter;
import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.database.DatabaseHelper;
import com.lanrovo.calltaxi.util.FleetInfo;
import com.lanrovo.calltaxi.util.ClickLogTask;
import com.lanrovo.calltaxi.util.ResponseDecoder;
import com.lanrovo.calltaxi.service.NetworkService;
import com.lanrovo.obj.FleetInformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Login screen whose server replies come back through the overridden handleResponse, which runs
 * the matching branch for PnrLogin, RequestPassword or GiveMeActivateSMSContent and otherwise
 * returns an empty Bundle.
 */
public class LoginActivity extends BaseActivity {
	
    /**
     * The method generates a window to display an alert dialogue that
     * Forget Password
     * CountryCode, PnrPhone, RequestPassword
     *
     */
    private void showFindPwsDialog(String phone) {
        // Only one forgot-password dialog is kept: an open one is dismissed and the field cleared
        // before a new one is built, so findPwsDialog refers to the dialog shown last.
        if (findPwsDialog != null) {
            findPwsDialog.dismiss();
            findPwsDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater mInflater = LayoutInflater.from(context);
        final View findPwsView = mInflater.inflate(R.layout.findpws_layout, null);
        builder.setView(findPwsView);

        LinearLayout findpwsCountyLinearLayout = findPwsView.findViewById(R.id.findpwsCountyLinearLayout);
        final EditText editSearchPhone = findPwsView.findViewById(R.id.editSearchPhone);
        final Button btnSearchCountryCode = findPwsView.findViewById(R.id.btnSearchCountryCode);
        Button btnFindPwsClose = findPwsView.findViewById(R.id.btnFindPwsClose);
        Button btnFindPwsEnter = findPwsView.findViewById(R.id.btnFindPwsEnter);
        TextView txtFindPwsResult = findPwsView.findViewById(R.id.txtFindPwsResult); //No function

        // Each countryCodes entry has the form "name,code"; the first entry is the default, with
        // the name shown on the button and the code kept in its tag, which the request reads
        // later.
        if (NetworkService.countryCodes.length > 0) {
            String[] data = NetworkService.countryCodes[0].split(",");
            String country = data[0];
            String countryCode = data[1];
            btnSearchCountryCode.setText(country);
            btnSearchCountryCode.setTag(countryCode);
        }
        // With a single country entry there is nothing to choose, so the country row of the dialog
        // is hidden.
        if (NetworkService.countryCodes.length == 1) {
            findpwsCountyLinearLayout.setVisibility(View.GONE);
        }

        // The country chosen on the login screen then overrides the default when its name matches
        // an entry; if countryButton shows the second entry's name, the dialog starts on that
        // entry and its code. Entries without a comma are skipped.
        String country = countryButton.getText().toString();
        for (String countryCodeData : NetworkService.countryCodes) {
            if (countryCodeData.indexOf(",") != -1) {
                String[] data = countryCodeData.split(",");
                String countryName = data[0];
                String countryCode = data[1];

                if (country.equals(countryName)) {
                    btnSearchCountryCode.setText(countryName);
                    btnSearchCountryCode.setTag(countryCode);
                    break;
                }
            }
        }

        // Opens the shared country picker bound to this dialog's button, so a choice changes only
        // the dialog's country, not the login screen's.
        btnSearchCountryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click handler here starts a ClickLogTask on the clicked view before doing
                // its own work.
                ClickLogTask clickTask = new ClickLogTask(v);
                clickTask.start();

                showCountryPicker(context, btnSearchCountryCode);
            }
        });

        btnFindPwsEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickLogTask clickTask = new ClickLogTask(v);
                clickTask.start();

                // The dialog closes before the input is checked, so an empty entry leaves the user
                // back at the login screen with only the toast.
                if (findPwsDialog != null) {
                    findPwsDialog.dismiss();
                    findPwsDialog = null;
                }

                String text = editSearchPhone.getText().toString();
                if (text.length() > 0) {
                    // Builds the RequestPassword message: Name=Value fields joined by "^", opened
                    // with "%Act=" and closed with "$". For phone 0912 and code 886 it reads
                    // %Act=RequestPassword^PnrPhone=0912^CountryCode=886$. The reply is handled in
                    // the RequestPassword branch of handleResponse.
                    String message = "%Act=RequestPassword^";
                    message += "PnrPhone=" + text + "^";
                    message += "CountryCode=" + btnSearchCountryCode.getTag().toString() + "$";

                    RequestTask requestTask = new RequestTask(context, message);
                    requestTask.start();
                } else {
                    // With an empty phone no request is sent; a short toast asks the user to try
                    // again.
                    Toast.makeText(context, "輸入有誤，請重新操作。", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Closing only dismisses the dialog and drops the reference; nothing is sent.
        btnFindPwsClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickLogTask clickTask = new ClickLogTask(v);
                clickTask.start();

                if (findPwsDialog != null) {
                    findPwsDialog.dismiss();
                    findPwsDialog = null;
                }
            }
        });

        // Prefills the phone typed on the login screen and puts the cursor after it; phone must
        // not be null because its length is read.
        editSearchPhone.setText(phone);
        editSearchPhone.setSelection(phone.length());

        // builder.show() creates and shows the dialog; keeping the result lets the buttons and the
        // next call dismiss it.
        findPwsDialog = builder.show();
    }

    /**
     * Login Function, send the login to Server
     * 
     */
    private void login() {
        // The inputs are copied into fields rather than locals because the success branch of
        // handleResponse reads phoneNumber and passwordText later to store them in NetworkService
        // and, with auto-login on, in preferences.
        phoneNumber = accountEdit.getText().toString();
        passwordText = passwordEdit.getText().toString();
		boolean ok = false;
		// Both fields only have to be non-empty; no other format check is made here.
		if (!phoneNumber.equals("") && !passwordText.equals(""))
		{
			ok = true;
		}
		if(ok)
		{
			// PnrLogin message: country code from the button's tag, phone, password, the FCM token
			// (empty until the Firebase callback in onCreate has stored one), the Android ID kept
			// in NetworkService.imeiCode, package name, platform name and app version, each as
			// Name=Value separated by "^" and ended by "$".
			String LOGIN_MESSAGE = "%Act=PnrLogin^";
			LOGIN_MESSAGE += "CountryCode="+ countryButton.getTag().toString() + "^";
			LOGIN_MESSAGE += "PnrPhone=" + phoneNumber + "^";
			LOGIN_MESSAGE += "PnrPwd=" + passwordText + "^";
			LOGIN_MESSAGE += "FCMRegistrationID=" + fcmToken + "^";
			LOGIN_MESSAGE += "IMEICode=" + NetworkService.imeiCode + "^";
			LOGIN_MESSAGE += "PackageName=" + context.getPackageName() + "^";
			LOGIN_MESSAGE += "PhoneOSType=" + NetworkService.platformName + "^";
			// VersionName stays empty if the package info cannot be found, so the Version field is
			// then sent blank.
			String VersionName = "";
			PackageManager packageManager = context.getPackageManager();
			try 
			{
			    PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			    VersionName = packInfo.versionName;
			} 
			catch (NameNotFoundException e) 
			{
			}
			LOGIN_MESSAGE += "Version=" + VersionName + "$";
			// RequestTask is given a title and text for a wait indicator; the reply is processed
			// by the PnrLogin branch of handleResponse.
			RequestTask aTask = new RequestTask(context, LOGIN_MESSAGE, "請稍候", "登入中，請稍候。");
			aTask.start();
		}
		else
		{
			// On empty input the cached credentials are reset to empty and an error message is
			// shown; nothing is sent.
			phoneNumber = "";
			passwordText = "";
			showMessage("錯誤:輸入格式有誤");
		}
    }
    /**
     * Exit function
     * 
     */
    private void exitApp()
    {
		// Stops NetworkService and then kills this app's process, which ends every activity in it,
		// not only this one. onDestroy calls it, so destroying the login screen ends the app.
		Intent service = new Intent(this, NetworkService.class);
		stopService(service);
		android.os.Process.killProcess(android.os.Process.myPid());
    }//exitApp

    private void checkPackageVariant()
    {
        // Feature flags by app package
        String packageName = getPackageName();
        // Three package-name lists decide two NetworkService flags: the first turns auto-call on
        // with activation by phone call, the second turns auto-call on with activation by SMS, the
        // third turns auto-call off and leaves activateBySms as it was.
        List<String> taxiList = new ArrayList<>();
        taxiList.add("com.lanrovo.calltaxi");
        taxiList.add("com.taxisld.calltaxi");
        taxiList.add("com.hstaxi.calltaxi");

        List<String> taxiOnecardList = new ArrayList<>();
        taxiOnecardList.add("com.taxicm.calltaxi");
        taxiOnecardList.add("com.taxidws.calltaxi");
        taxiOnecardList.add("com.taxiks.calltaxi");
        taxiOnecardList.add("com.taxias.calltaxi");
        taxiOnecardList.add("com.tainancht.calltaxi");
        taxiOnecardList.add("com.taxigl.calltaxi");
        taxiOnecardList.add("com.taxihh.calltaxi");
        taxiOnecardList.add("com.taxisfs.calltaxi");
        taxiOnecardList.add("com.taxitwu.calltaxi");

        List<String> taxiNoTicketList = new ArrayList<>();
        taxiNoTicketList.add("com.taxiba.calltaxi");
        taxiNoTicketList.add("com.taxich.calltaxi");
        taxiNoTicketList.add("com.tainantaxi.calltaxi");
        taxiNoTicketList.add("com.taxicc.calltaxi");
        taxiNoTicketList.add("com.taxifst.calltaxi");
        taxiNoTicketList.add("com.taxihpp.calltaxi");
        taxiNoTicketList.add("com.taxihu.calltaxi");
        taxiNoTicketList.add("com.taxisw.calltaxi");
        taxiNoTicketList.add("com.taxitl.calltaxi");

        // Only the first list containing the package is applied, and a package in none of the
        // lists changes neither flag. onCreate uses autoCallEnabled to show or hide the activation
        // link, so this must run before that point.
        if (taxiList.contains(packageName)) {
            NetworkService.autoCallEnabled = true;
            NetworkService.activateBySms = false;
        } else if (taxiOnecardList.contains(packageName)) {
            NetworkService.autoCallEnabled = true;
            NetworkService.activateBySms = true;
        } else if (taxiNoTicketList.contains(packageName)) {
            NetworkService.autoCallEnabled = false;
        }
    }

    /**
     * Parse the server reply; only the reply to comingAction is handled.
     */
    @Override
    public Bundle handleResponse(final String message, String comingAction, String regex, boolean canBreak) {
        // Return value
        Bundle result = new Bundle();
        // isBreak is put into the result only when the requested action was found and handled;
        // otherwise, or when an exception ends parsing, the returned Bundle is empty.
        Boolean isBreak = false;
        try {
            String[] ary = null;
            String[] seg = null;
            // These locals collect values across all packets of the message and are read only once
            // the matching Act has been seen; a field set by an earlier packet stays set if the
            // matching packet omits it.
            String act = "";
            String fleetList = "";
            String result1 = "";
            String reason = "";
            String smsTel = "";
            String smsContent = "";
            String pnrName = "";
            String pnrCompany = "";
            String pnrTitle = "";
            String pnrEmail = "";
            String paymentMethods = "";
            String picList = "";
            String picListLaunch = "";
            String fareUrl = "";
            String payDesc = "";
            String appId = "";
            String appKey = "";
            String appOSMerchantID = "";
            String androidMerchantPublicKey = "";

            String employeeId = "";
            String employeeName = "";
            String employeeStatus = "";
            String companyTaxIDNumber = "";
            String departmentName = "";

            String companyPayStatus = "";
            String showFleet = "";

            String googleMapKey = "";
            String enableReserve = "";
            String reserveMinMinute = "";
            String reserveMaxMinute = "";

            String enableSelectDriver = "";

            String taxiService = "";
            String specialNotice = "";
            String shuttleDestination = "";
            String taxiBasicFee = "";
            String taxiBasicDistance = "";
            String taxiUnitFee = "";
            String taxiUnitDistance = "";
            String taxiFeeTopFactor  = "";
            String taxiFeeBottomFactor  = "";
            String extraDispatchTimes  = "";
            String dispatch = "";
            String taxiFeeList  = "";
            String MTPInfoList = "";
            String Contract_URL = "";
            String ReadMe_URL = "";

            // The message may hold several packets; it is split on packetEnd and each piece has
            // packetStart removed. Both are treated as regular expressions by split and
            // replaceAll.
            ary = message.split(packetEnd);
            for (String msg : ary) {
                if (act.equals(comingAction)) {
                    break;
                }
                msg = msg.replaceAll(packetStart, "");

                // Each packet is decoded by ResponseDecoder.decode and logged through
                // NetworkService.logError before its fields are read.
                String explain = ResponseDecoder.decode(msg, null);
                NetworkService.logError("Read", explain);

                // A decoded packet without "^" has no fields and is passed over.
                if (explain.indexOf("^") != -1) {
                    seg = explain.split("\\^");
                    for (String letter : seg) {
                        int index = -1;
                        // Each field is split at its first "=", so a value may contain "=" itself:
                        // "Reason=a=b" gives name Reason and value a=b. A field with no "=" is
                        // ignored.
                        index = letter.indexOf("=");
                        if (index != -1) {
                            String[] tmp = new String[2];
                            tmp[0] = letter.substring(0, index);
                            tmp[1] = letter.substring(index + 1);

                            if (tmp.length >= 2) {
                                String itemName = tmp[0];
                                String itemValue = tmp[1];

                                // Known names are copied into locals, PnrID straight into
                                // NetworkService.pnrId even when this packet is not the matching
                                // one. Unknown names, Version, MustUpdate and SMSPhoneNo are
                                // dropped, and a repeated name keeps its last value.
                                if (itemName.equals("Act"))                         { act = itemValue; }
                                else if (itemName.equals("PnrID"))                  { NetworkService.pnrId = itemValue; }
                                else if (itemName.equals("PassengerName"))          { pnrName = itemValue; }
                                else if (itemName.equals("PassengerTitle"))         { pnrTitle = itemValue; }
                                else if (itemName.equals("PnrCompany"))             { pnrCompany = itemValue; }
                                else if (itemName.equals("Email"))                  { pnrEmail = itemValue; }
                                else if (itemName.equals("Result"))                 { result1 = itemValue; } //Get the result code
                                else if (itemName.equals("Reason"))                 { reason = itemValue; }  //Get the result description
                                else if (itemName.equals("FleetList"))              { fleetList = itemValue; } //Get the car groups info (in long string)
                                else if ((itemName.equals("Version")) || (itemName.equals("MustUpdate"))) { } //not used here
                                else if (itemName.equals("TaxiService"))            { taxiService = itemValue; }
                                else if (itemName.equals("SpecialNotice"))          { specialNotice = itemValue; }
                                else if (itemName.equals("ShuttleDestination"))     { shuttleDestination = itemValue; }
                                else if (itemName.equals("TaxiBasicFee"))           { taxiBasicFee = itemValue; }
                                else if (itemName.equals("TaxiBasicDistance"))      { taxiBasicDistance = itemValue; }
                                else if (itemName.equals("TaxiUnitFee"))            { taxiUnitFee = itemValue; }
                                else if (itemName.equals("TaxiUnitDistance"))       { taxiUnitDistance = itemValue; }
                                else if (itemName.equals("TaxiFeeTopFactor"))       { taxiFeeTopFactor = itemValue; }
                                else if (itemName.equals("TaxiFeeBottomFactor"))    { taxiFeeBottomFactor = itemValue; }
                                else if (itemName.equals("ExtraDispatchTimes"))     { extraDispatchTimes = itemValue; }
                                else if (itemName.equals("DispatchInterval"))       { dispatch = itemValue; }
                                else if (itemName.equals("TaxiFeeList"))            { taxiFeeList = itemValue; }
                                else if (itemName.equals("MTPInfoList"))            { MTPInfoList = itemValue; }
                                else if (itemName.equals("SMSPhoneNo"))             { }
                                //SMS phone number is ignored
                                else if (itemName.equals("SMSMachinePhoneNo"))      { smsTel = itemValue; }  //SMS phone number (開通用)
                                else if (itemName.equals("SMSContent"))             { smsContent = itemValue; }
                                else if (itemName.equals("PaymentMethod"))          { payDesc = itemValue; }
                                else if (itemName.equals("CarPictureList"))         { picList = itemValue; }
                                else if (itemName.equals("ServicePictureList"))     { picListLaunch = itemValue; }
                                else if (itemName.equals("FareURL"))                { fareUrl = itemValue; }
                                else if (itemName.equals("AppOSMerchantID"))        { appOSMerchantID = itemValue; }
                                else if (itemName.equals("AppID"))                  { appId = itemValue; }
                                else if (itemName.equals("AppKey"))                 { appKey = itemValue; }
                                else if (itemName.equals("AndroidMerchantPublicKey"))   { androidMerchantPublicKey = itemValue; }
                                else if (itemName.equals("EmployeeID"))             { employeeId = itemValue; }
                                else if (itemName.equals("EmployeeName"))           { employeeName = itemValue; }
                                else if (itemName.equals("EmployeeStatus"))         { employeeStatus = itemValue; }
                                else if (itemName.equals("CompanyTaxIDNumber"))     { companyTaxIDNumber = itemValue; }
                                else if (itemName.equals("DepartmentName"))         { departmentName = itemValue; }
                                else if (itemName.equals("CompanyPayStatus"))       { companyPayStatus = itemValue; }
                                else if (itemName.equals("ShowFleet"))              { showFleet = itemValue; }
                                else if (itemName.equals("GoogleMapKey"))           { googleMapKey = itemValue; }
                                else if (itemName.equals("EnableReserve"))          { enableReserve = itemValue; }
                                else if (itemName.equals("ReserveMinMinute"))       { reserveMinMinute = itemValue; }
                                else if (itemName.equals("ReserveMaxMinute"))       { reserveMaxMinute = itemValue; }
                                else if (itemName.equals("EnableSelectDriver"))     { enableSelectDriver = itemValue; }
                                else if (itemName.equals("Contract_URL"))           { Contract_URL = itemValue; }
                                else if (itemName.equals("ReadMe_URL"))             { ReadMe_URL = itemValue; }
                            }
                        } //if (index != -1)
                    } //for (String letter : seg)
                } //if (explain.indexOf("^") != -1)

                // Only the packet whose Act equals comingAction is acted on; after it the loop
                // stops, so later packets are not parsed.
                if (act.equals(comingAction)) {
                    if (act.equals("PnrLogin")) {
                        //Common init
                        NetworkService.geocodeApiKey = "";
                        NetworkService.fareUrl = "";

                        // Result "0" means success; any other value, an empty one included, takes
                        // the failure branch that shows Reason.
                        if (result1.equals("0")) {
                            //Record fleet info
                            saveFleetList(context, fleetList);
                            // The raw fleet string was stored first so loadFleetList can rebuild
                            // the list on the next start. Entries are separated by "|" and fields
                            // by a backtick as name`id`phone; entries with fewer than three fields
                            // are dropped and extra fields ignored. For "A`1`022|B`2" only A is
                            // kept.
                            List<FleetInfo> fL = new ArrayList<FleetInfo>();

                            String[] arys = fleetList.split("\\|");
                            for (String str : arys) {
                                if (str.trim().length() > 0) {
                                    String f = str;
                                    String[] fs = f.split("\\`");
                                    if (fs.length >= 3) {
                                        String name = fs[0];
                                        String id = fs[1];
                                        String phone = fs[2];
                                        FleetInfo fleet = new FleetInfo(name, id, phone);
                                        fL.add(fleet);
                                    }
                                }
                            }
                            // The parsed fleet list and the URLs and map key from this reply
                            // replace what NetworkService held; fields missing from the reply are
                            // stored as empty strings.
                            NetworkService.fleetList = fL;
                            NetworkService.fareUrl = fareUrl;
                            NetworkService.geocodeApiKey = googleMapKey;
                            NetworkService.contractUrl = Contract_URL;
                            NetworkService.readMeUrl = ReadMe_URL;
                            // TaxiService, SpecialNotice and ShuttleDestination are "|"-separated
                            // lists whose items are trimmed and kept only when non-empty. Items
                            // are also added to the existing static lists while parsing, but those
                            // lists are then replaced by the new ones, so only this reply's items
                            // remain.
                            List<String> sList = new ArrayList<String>();
                            String[] arys1 = taxiService.split("\\|");
                            for (String str1 : arys1) {
                                String st1 = str1.trim();
                                if (st1.length() > 0) {
                                    sList.add(st1);
                                    NetworkService.taxiServiceList.add(st1);
                                }
                            }
                            NetworkService.taxiServiceList = sList;
                            List<String> pList = new ArrayList<String>();
                            arys1 = specialNotice.split("\\|");
                            for (String str1 : arys1) {
                                String st1 = str1.trim();
                                if (st1.length() > 0) {
                                    pList.add(st1);
                                    NetworkService.specialNoticeList.add(st1);
                                }
                            }
                            NetworkService.specialNoticeList = pList;
                            NetworkService.taxiServiceList = sList;
                            List<String> hList = new ArrayList<String>();
                            String[] arys2 = shuttleDestination.split("\\|");
                            for (String str1 : arys2){
                                String st1 = str1.trim();
                                if (st1.length() > 0) {
                                    hList.add(st1);
                                }
                            }
                            NetworkService.shuttleDestinationList = hList;
                            // Fare and dispatch numbers are overwritten only when the reply
                            // carries them, so an empty field keeps the previous value. A value
                            // that is not a number throws, and the outer catch ends handling
                            // there, so the steps below, opening the map screen included, do not
                            // run.
                            if (!taxiBasicFee.equals("")) {
                                NetworkService.baseFare = Double.parseDouble(taxiBasicFee);
                            }
                            if (!taxiBasicDistance.equals("")) {
                                NetworkService.basicDistance = Double.parseDouble(taxiBasicDistance);
                            }
                            if (!taxiUnitFee.equals("")) {
                                NetworkService.unitFee = Double.parseDouble(taxiUnitFee);
                            }
                            if (!taxiUnitDistance.equals("")) {
                                NetworkService.unitDistance = Double.parseDouble(taxiUnitDistance);
                            }
                            if (!taxiFeeTopFactor.equals("")) {
                                NetworkService.feeTopFactor = Double.parseDouble(taxiFeeTopFactor);
                            }
                            if (!taxiFeeBottomFactor.equals("")) {
                                NetworkService.feeBottomFactor = Double.parseDouble(taxiFeeBottomFactor);
                            }
                            if (!extraDispatchTimes.equals("")) {
                                NetworkService.extraDispatchTimes = Integer.parseInt(extraDispatchTimes);
                            }
                            if (!dispatch.equals("")) {
                                NetworkService.dispatchInterval = Integer.parseInt(dispatch);
                            }
                            // TaxiFeeList is kept as the raw string, and EnableSelectDriver is
                            // parsed as an integer mode under the same empty-field rule.
                            if (!taxiFeeList.equals("")) {
                                NetworkService.taxiFeeList = taxiFeeList;
                            }
                            if (!enableSelectDriver.equals("")) {
                                NetworkService.selectDriverMode = Integer.parseInt(enableSelectDriver);
                            }

                            // MTPInfoList replaces the stored list only when present; items are
                            // trimmed and empty ones dropped, and an empty field keeps the old
                            // list.
                            if (!MTPInfoList.equals("")) {
                                List<String> mList = new ArrayList<String>();
                                arys = MTPInfoList.split("\\|");
                                for (String str : arys) {
                                    String st1 = str.trim();
                                    if (st1.length() > 0) {
                                        mList.add(st1);
                                    }
                                }
                                NetworkService.mtpInfoList = mList;
                            }
                            // Car pictures come as name`url pairs separated by "|"; both parts
                            // must be non-empty, ".png" is added to a name lacking it, and each
                            // image is downloaded and saved under /Car, so a pair named taxi
                            // becomes taxi.png. A failing image is logged and skipped so the rest
                            // still load.
                            if (!picList.equals("")) {
                                String[] picLists = picList.split("\\|");
                                for (String p : picLists) {
                                    p = p.trim();
                                    arys = p.split("`");
                                    if (arys.length >= 2) {
                                        String name = arys[0];
                                        String url = arys[1];
                                        if (!name.equals("") && !url.equals("")) {
                                            try {
                                                if (!name.endsWith(".png")) {
                                                    name += ".png";
                                                }
                                                saveImage("/Car", name, url);
                                            } catch (Exception error) {
                                                NetworkService.logError("SaveDrawable", error.getMessage());
                                            }
                                        }
                                    }
                                }
                            }
                            // Service pictures follow the same format and rules and are saved
                            // under /Service.
                            if (!picListLaunch.equals("")) {
                                String[] picListLaunches = picListLaunch.split("\\|");
                                for (String p : picListLaunches) {
                                    p = p.trim();
                                    arys = p.split("`");
                                    if (arys.length >= 2) {
                                        String name = arys[0];
                                        String url = arys[1];
                                        if (!name.equals("") && !url.equals("")) {
                                            try {
                                                if (!name.endsWith(".png")) {
                                                    name += ".png";
                                                }
                                                saveImage("/Service", name, url);
                                            } catch (Exception error) {
                                                NetworkService.logError("SaveDrawable", error.getMessage());
                                            }
                                        }
                                    }
                                }
                            }
                            // The raw picture strings are stored as received, whether or not each
                            // download succeeded.
                            NetworkService.carPictureList = picList;
                            NetworkService.servicePictureList = picListLaunch;

                            // Passenger profile fields go into the "Account" preferences;
                            // unchecking auto-login later clears that file, these fields included.
                            SharedPreferences sp = getSharedPreferences("Account", Context.MODE_PRIVATE);
                            sp.edit().putString("PnrName", pnrName).apply();
                            sp.edit().putString("PnrTitle", pnrTitle).apply();
                            sp.edit().putString("PnrCompany", pnrCompany).apply();
                            sp.edit().putString("PnrEmail", pnrEmail).apply();

                            // 去除 Apple Pay 字串
                            paymentMethods = payDesc.replace("Apple Pay", "");
                            // One payment-method name is removed from the string before it is
                            // stored; the rest is kept exactly as sent.
                            NetworkService.paymentMethodList = paymentMethods;

                            // Payment identifiers from the reply replace the stored ones, empty
                            // when the reply lacks them.
                            NetworkService.appId = appId;
                            NetworkService.appKey = appKey;
                            NetworkService.appOsMerchantId = appOSMerchantID;
                            NetworkService.androidMerchantKey = androidMerchantPublicKey;

                            // CompanyPayStatus and ShowFleet each have their own try, so a
                            // non-numeric value only leaves that one field unchanged instead of
                            // ending the whole handler.
                            if (!companyPayStatus.equals("")) {
                                try {
                                    NetworkService.statusCode = Integer.parseInt(companyPayStatus);
                                } catch (Exception error) {
                                }
                            };
                            if (!showFleet.equals("")) {
                                try {
                                    NetworkService.showFleet = Integer.parseInt(showFleet);
                                } catch (Exception error) {
                                }
                            };

                            // Both reserve bounds share one try: an empty or bad ReserveMinMinute
                            // leaves both minutes unchanged, while a bad maximum after a good
                            // minimum updates only the minimum.
                            NetworkService.enableReserve = enableReserve;
                            try {
                                NetworkService.reserveMinMinutes = Integer.parseInt(reserveMinMinute);
                                NetworkService.reserveMaxMinutes = Integer.parseInt(reserveMaxMinute);
                            } catch (Exception error) {
                            }

                            // UI work is posted with runOnUiThread; when handleResponse runs off
                            // the UI thread, this block may run after the employee fields below
                            // have been set.
                            this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The credentials cached by login() and the selected country
                                    // code become the session values in NetworkService.
                                    String selectTag = countryButton.getTag().toString();

                                    NetworkService.pnrPhone = phoneNumber;
                                    NetworkService.pnrPassword = passwordText;
                                    NetworkService.countryCode = selectTag;

                                    // Credentials are saved only when auto-login is checked;
                                    // onCreate and onRestart read them back to prefill the form.
                                    if (autoLoginCheckBox.isChecked()) {
                                        SharedPreferences sp = getSharedPreferences("Account", Context.MODE_PRIVATE);
                                        sp.edit().putString("PhoneNum", phoneNumber).apply();
                                        sp.edit().putString("PassWord", passwordText).apply();
                                        sp.edit().putString("CountryCode", selectTag).apply();
                                        sp.edit().putBoolean("isAuto", autoLoginCheckBox.isChecked()).apply();
                                    }

                                    // Opens the map screen with FLAG_ACTIVITY_CLEAR_TOP; this
                                    // activity is not finished, so it stays below the map screen.
                                    Intent intent = new Intent();
                                    intent.setClass(context, MapsActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivityForResult(intent, 0);

                                    // Pending registration data for the same phone is cleared
                                    // after a successful login, so onCreate and the register link
                                    // no longer send the user to the activation-code screen.
                                    SharedPreferences sharedPreferences = getSharedPreferences("NewRegistr", Context.MODE_PRIVATE);
                                    String historyPhone = sharedPreferences.getString("PnrPhone", "");
                                    if (phoneNumber.equals(historyPhone)) {
                                        //Clear all registration info
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.clear();
                                        editor.commit();
                                    }
                                }
                            });

                            // Employee fields are blanked and then set from the reply, so values
                            // missing from the reply end up empty; companyName takes the
                            // PnrCompany value.
                            NetworkService.employeeId = "";
                            NetworkService.employeeName = "";
                            NetworkService.employeeStatus = "";
                            NetworkService.companyTaxIdNumber = "";
                            NetworkService.departmentName = "";
                            NetworkService.employeeId = employeeId;
                            NetworkService.employeeName = employeeName;
                            NetworkService.employeeStatus = employeeStatus;
                            NetworkService.companyTaxIdNumber = companyTaxIDNumber;
                            NetworkService.companyName = pnrCompany;
                            NetworkService.departmentName = departmentName;
                        }
                        else {
                            // Failed login: the session credentials and payment list are cleared
                            // and the server's Reason is shown.
                            NetworkService.paymentMethodList = "";
                            NetworkService.pnrPhone = "";
                            NetworkService.pnrPassword = "";
                            NetworkService.countryCode = "";
                            showMessage(reason);
                        }
                    }
                    else {
                        //Request password
                        if (act.equals("RequestPassword")) {
                            // RequestPassword reply: a notice icon by default; result "0" switches
                            // to the success icon and, when Reason is empty, to a default success
                            // text that also names the Email field when one was sent.
                            int resultImage = R.drawable.icon_notice;
                            if (result1.equals("0")) {
                                resultImage = R.drawable.icon_success;
                                if (reason.equals("")) {
                                    reason = "查詢成功，密碼已送至您的信箱。";
                                    if (!pnrEmail.equals("")) {
                                        reason = "查詢成功，密碼已送至您的信箱:\r\n" + pnrEmail + "。";
                                    }
                                }
                            }
                            showNotice(resultImage, reason);
                        }
                        //Request for first login
                        else if (act.equals("GiveMeActivateSMSContent")) {
                            // Copied into final locals so the dialog built on the UI thread can
                            // read them.
                            final String _smsContent = smsContent;
                            final String _smsTel = smsTel;
                            this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder innerBuilder = new AlertDialog.Builder(context);
                                    innerBuilder.setTitle(R.string.notify);
                                    innerBuilder.setMessage(_smsContent);
                                    // The confirm button either sends the activation SMS or dials
                                    // the number, chosen by activateBySms as set in
                                    // checkPackageVariant.
                                    innerBuilder.setPositiveButton("開通", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (NetworkService.activateBySms) {
                                                try {
                                                    // First tries an sms: URI with the text in sms_body;
                                                    // if starting it throws, falls back to ACTION_SENDTO
                                                    // with an encoded smsto: URI, and if that throws too
                                                    // shows a long toast.
                                                    Intent intent  = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + _smsTel));
                                                    intent.putExtra("sms_body", _smsContent);
                                                    startActivity(intent);
                                                } catch (Exception error) {
                                                    try {
                                                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                                                        intent.setData(Uri.parse("smsto:" + Uri.encode(_smsTel))); // This ensures only SMS apps respond
                                                        intent.putExtra("sms_body", _smsContent);
                                                        startActivity(intent);
                                                    } catch (Exception error2) {
                                                        Toast.makeText(context, "無法傳送簡訊，請電洽開通。", Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            }
                                            else {
                                                // Without SMS activation the same number is opened
                                                // in the dialer; ACTION_DIAL only fills it in and
                                                // the user places the call.
                                                Uri p = Uri.parse("tel:" + _smsTel);
                                                Intent intent = new Intent(Intent.ACTION_DIAL, p);
                                                startActivity(intent);
                                            }
                                        }
                                    });
                                    innerBuilder.setNegativeButton(R.string.cancel, null);
                                    innerBuilder.show();
                                }
                            });
                        }
                    }
                    // Reached only for the matching action; the caller gets isBreak=true and the
                    // remaining packets are left unread.
                    isBreak = true;
                    result.putBoolean("isBreak", isBreak);
                    break;
                }
            } // for (String msg : ary)
        } // try
        catch (Exception error) {
        }
        // Any exception during parsing or handling is swallowed and the Bundle built so far is
        // returned, which then lacks isBreak.
        return result;
    }

    /**
     * Display a dialog of country selection
     *
     *
     */
    AlertDialog countryDialog = null;
    /**
     * Shows a list of country names from NetworkService.countryCodes and writes the chosen name
     * into btn's text and its code into btn's tag, which login and the RequestPassword message
     * read. The passed context builds the dialog.
     */
    public void showCountryPicker(Context context, final Button btn) {
        // A visible picker is dismissed first, so at most one picker is on screen at a time.
        if (countryDialog != null) {
            if (countryDialog.isShowing()) {
                countryDialog.dismiss();
                countryDialog = null;
            }
        }
        final List<String> countryList = new ArrayList<String>();
        final List<String> countryCodes = new ArrayList<String>();
        final AlertDialog.Builder countryBuilder = new AlertDialog.Builder(context);
        countryBuilder.setTitle("請選擇國家");
        // Empty entries and entries without a comma are skipped; names and codes go into two lists
        // at the same index, so one clicked position selects both.
        for (String item : NetworkService.countryCodes) {
            if (item.equals("")) continue;
            if (item.indexOf(",") != -1) {
                String[] tmp = item.split(",");
                String country = tmp[0];
                String code = tmp[1];
                countryList.add(country);
                countryCodes.add(code);
            }
        }
        final ArrayAdapter<String> countryListAdapter = new ArrayAdapter<String>(
                context, android.R.layout.simple_dropdown_item_1line, countryList);
        countryBuilder.setAdapter(countryListAdapter, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // which is the position in countryList, so the same index in countryCodes gives
                // the matching code.
                btn.setText(countryList.get(which));
                btn.setTag(countryCodes.get(which));
            }
        });
        // Cancel closes the picker and leaves btn's text and tag unchanged.
        countryBuilder.setNegativeButton("取消", null);
        countryDialog = countryBuilder.show();
    }

    /**
     * Save the fleet list to SharedPreferences (Fleet)
     *
     *
     */
    public void saveFleetList(final Context context, String fleetList) {
        // Stores the raw fleet string so loadFleetList can rebuild the list on the next launch;
        // apply writes it asynchronously.
        context.getSharedPreferences("Fleet", Context.MODE_PRIVATE)
                .edit().putString("FleetList", fleetList).apply();
    }

    /**
     * The open forgot-password dialog, or null when none is shown.
     */
    AlertDialog findPwsDialog;
    LinearLayout countryLayout = null;
    /**
     * Shows the selected country name; its tag holds the country code sent in login and password
     * requests.
     */
    Button countryButton = null;
    /**
     * When checked at login success, credentials are saved to "Account"; unchecking it clears that
     * file.
     */
    CheckBox autoLoginCheckBox = null;
    Button loginButton = null;
    View registerView = null;
    TextView openCodeView = null;
    TextView findPwsView = null;
    /**
     * Set to false in onDestroy; this class has no other read or write of it.
     */
    private boolean active;
    private EditText accountEdit = null;
    private EditText passwordEdit = null;

    /**
     * Coupon entry views, shown only for the packages listed in onCreate.
     */
    LinearLayout linearLayoutTripleCoupon = null;
    ImageView imgTripleCoupon = null;
    TextView txtTripleCouponCode = null;

    TelephonyManager telephonyManager = null;
    /**
     * Filled by the Firebase callback in onCreate; it stays empty until that succeeds, and login
     * sends whatever it holds.
     */
    String fcmToken = "";
    /**
     * Set by login() and read by the success branch of handleResponse.
     */
    String phoneNumber = "";
    String passwordText = "";
    /**
     * Link to the fleet phone list, shown only when a fleet list is loaded.
     */
    TextView callPhoneText = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // After registration returns RESULT_OK, asks the server for the activation SMS text, which
        // the GiveMeActivateSMSContent branch of handleResponse shows. Other results and request
        // codes only reach the superclass.
        if (requestCode == registerRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                String message = "%Act=GiveMeActivateSMSContent$";
                RequestTask aTask = new RequestTask(context, message, "請稍候", "處理中");
                aTask.start();
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below.
        setContentView(R.layout.activity_login);

        // Sets the auto-call and SMS flags the activation link and its dialog depend on; it must
        // run before the visibility check further down.
        checkPackageVariant();

        countryLayout = findViewById(R.id.loginCountryLinearLayout);

        countryButton = (Button) findViewById(R.id.btnLoginCountry);
        loginButton = (Button) findViewById(R.id.btnLoginEnter);
        registerView = findViewById(R.id.txtLoginRegistr);

        autoLoginCheckBox = (CheckBox) findViewById(R.id.chkLoginAuto);
        accountEdit = (EditText) findViewById(R.id.editLoginAccount);
        passwordEdit = (EditText) findViewById(R.id.editLoginPws);
        callPhoneText = (TextView) findViewById(R.id.txtCallPhone);

        linearLayoutTripleCoupon = findViewById(R.id.linearLayoutTripleCoupon);
        imgTripleCoupon = findViewById(R.id.imgTripleCoupon);
        txtTripleCouponCode = findViewById(R.id.txtTripleCouponCode);

        // Same default as in the forgot-password dialog: the first entry's name on the button and
        // its code in the tag.
        if (NetworkService.countryCodes.length > 0) {
            String[] data = NetworkService.countryCodes[0].split(",");
            String country = data[0];
            String countryCode = data[1];
            countryButton.setText(country);
            countryButton.setTag(countryCode);
        }
        // The country row is hidden when only one country exists and shown otherwise.
        if (NetworkService.countryCodes.length == 1) {
            countryLayout.setVisibility(View.GONE);
        } else {
            countryLayout.setVisibility(View.VISIBLE);
        }

        countryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickLogTask clickTask = new ClickLogTask(v);
                clickTask.start();

                showCountryPicker(context, countryButton);
            }
        });

        // Triple coupon entry, only for the packages below
        String packageName = getPackageName();
        // Package names that show the coupon entry.
        List<String> couponPackageList = new ArrayList<>();
        couponPackageList.add("com.samplepay.calltaxi");
        couponPackageList.add("com.taxicm.calltaxi");
        couponPackageList.add("com.taxisld.calltaxi");
        couponPackageList.add("com.taxidws.calltaxi");
        couponPackageList.add("com.taxiks.calltaxi");
        couponPackageList.add("com.taxisw.calltaxi");

        // 有效日期20210101
        try{
            // Once the current time is past the date in expiredDate, the list is emptied so no
            // package shows the coupon; a parse error leaves the list as it is.
            String expiredDate = "20210101";
            Calendar today = Calendar.getInstance();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            Date tempDate = formatter.parse(expiredDate);
            Calendar targetDate = Calendar.getInstance();
            targetDate.setTime(tempDate);

            long nowTime = today.getTimeInMillis();
            long targetDateTime = targetDate.getTimeInMillis();
            if (nowTime > targetDateTime) {
                couponPackageList.clear();
            }
        }catch (Exception ex){

        }

        // Packages not in the list hide the coupon row; listed ones show a fixed code chosen by
        // package name.
        if (couponPackageList.contains(packageName) == false){
            linearLayoutTripleCoupon.setVisibility(View.GONE);
        } else {
            String couponCode = "";
            if (packageName.equals("com.taxicm.calltaxi")){
                couponCode = "交220006";
            } else if (packageName.equals("com.taxisld.calltaxi")){
                couponCode = "交220009";
            } else if (packageName.equals("com.taxidws.calltaxi")){
                couponCode = "交220008";
            } else if (packageName.equals("com.taxiks.calltaxi")){
                couponCode = "交220010";
            } else if (packageName.equals("com.taxisw.calltaxi")){
                couponCode = "交220014";
            } else if (packageName.equals("com.taxiba.calltaxi")) {
                couponCode = "";
            } else if (packageName.equals("com.samplepay.calltaxi")) {
                couponCode = "Test";
            }
            txtTripleCouponCode.setText(couponCode);
        }

        // Tapping the coupon image opens a web page with this package name as a query parameter,
        // started with websiteRequestCode.
        imgTripleCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String packageName = getPackageName();
                String url = "https://www.callcab.example/AllFun/MyPage.aspx?PackageName=" + packageName;
                Intent intent =new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivityForResult(intent, websiteRequestCode);
            }
        });

        // The login button sends the request straight away, without a ClickLogTask.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClickLogTask clickTask = new ClickLogTask(view);
                clickTask.start();

                Intent intent = null;
                int requestCodeTemp = 0;
                SharedPreferences sharedPreferences = getSharedPreferences("NewRegistr", Context.MODE_PRIVATE);
                String phoneNumber = sharedPreferences.getString("PnrPhone", "");
                String countryCode = sharedPreferences.getString("CountryCode", "");
                String reason = sharedPreferences.getString("Reason", "");

                // A pending registration is recognised by non-empty PnrPhone, CountryCode and
                // Reason in "NewRegistr" and leads to OpenCodeActivity with request code 0;
                // otherwise RegistrActivity opens with registerRequestCode so onActivityResult can
                // follow up.
                if (!phoneNumber.equals("") && !countryCode.equals("") && !reason.equals("")) {
                    intent = new Intent();
                    intent.setClass(context, OpenCodeActivity.class);
                }
                else {
                    intent = new Intent();
                    intent.setClass(context, RegistrActivity.class);
                    requestCodeTemp = registerRequestCode;
                }
                startActivityForResult(intent, requestCodeTemp);
            }
        });

        //Forget Password
        findPwsView = (TextView) findViewById(R.id.txtLoginFindPws);
        findPwsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClickLogTask clickTask = new ClickLogTask(view);
                clickTask.start();

                // The phone typed in the login form prefills the forgot-password dialog.
                String accountInfo = accountEdit.getText().toString();
                showFindPwsDialog(accountInfo);
            }
        });

        //First Time Login @ Enable Account
        openCodeView = (TextView) findViewById(R.id.txtLoginUserOpenCode);
        // Asks the server for activation SMS content directly, without registering first.
        openCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Call Server
                String smsGateway = "%Act=GiveMeActivateSMSContent$";

                RequestTask requestTask = new RequestTask(context, smsGateway, "請稍候", "處理中");
                requestTask.start();
            }
        });

        // The link is visible only when checkPackageVariant left autoCallEnabled on.
        if (NetworkService.autoCallEnabled) {
            openCodeView.setVisibility(View.VISIBLE);
        } else {
            openCodeView.setVisibility(View.GONE);
        }

        // Unchecking clears the whole "Account" file, saved credentials and profile fields alike;
        // checking writes nothing until a login succeeds.
        autoLoginCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    SharedPreferences sp = getSharedPreferences("Account", Context.MODE_PRIVATE);
                    sp.edit().clear().apply();
                }
            }
        });

        // Restores saved credentials and country; a saved code that matches no entry leaves the
        // default country chosen above.
        SharedPreferences sp = getSharedPreferences("Account", Context.MODE_PRIVATE);
        String phone = sp.getString("PhoneNum", "");
        String pws = sp.getString("PassWord", "");
        String countryCode = sp.getString("CountryCode", "");

        String country;
        for (String countryCodeData : NetworkService.countryCodes) {
            if (countryCodeData.indexOf(",") != -1) {
                String[] data = countryCodeData.split(",");
                country = data[0];
                String code = data[1];

                if (countryCode.equals(code)) {
                    countryButton.setText(country);
                    countryButton.setTag(code);
                    break;
                }
            }
        }
        accountEdit.setText(phone);
        passwordEdit.setText(pws);
        // Pressing Done with both fields filled ticks auto-login; returning false lets the
        // keyboard's default Done handling go on.
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (accountEdit.getText().length() > 0
                            && passwordEdit.getText().length() > 0) {
                        autoLoginCheckBox.setChecked(true);
                    }
                }
                return false;
            }
        });

        // Set after the listener is attached: if this unchecks a checked box, the listener clears
        // "Account", though the fields above already hold the loaded values.
        boolean isAuto_Log = sp.getBoolean("isAuto", false);
        autoLoginCheckBox.setChecked(isAuto_Log);

        initSettings();

        telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

        try {
            // The Android ID is used as the device code in the login message; null becomes an
            // empty string and an exception keeps the old value.
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (androidId == null) {
                androidId = "";
            }
            NetworkService.imeiCode = androidId;
        } catch (Exception error) {
        }

        // NetworkService is started here and stopped again in exitApp.
        Intent service = new Intent(this, NetworkService.class);
        startService(service);

        SharedPreferences sharedPreferences = getSharedPreferences("NewRegistr", Context.MODE_PRIVATE);
        String phoneNumber = sharedPreferences.getString("PnrPhone", "");
        String regCountry = sharedPreferences.getString("CountryCode", "");
        String reason = sharedPreferences.getString("Reason", "");
        // With a pending registration the activation-code screen opens at once, on top of the
        // login screen.
        if (!phoneNumber.equals("") && !regCountry.equals("") && !reason.equals("")) {
            Intent intent = new Intent();
            intent.setClass(context, OpenCodeActivity.class);
            startActivityForResult(intent, 0);
        }

        // Rebuilds the fleet list from preferences; the phone link is shown only if
        // NetworkService.fleetList then holds at least one entry.
        loadFleetList();
        if (NetworkService.fleetList.size() > 0) {
            callPhoneText.setVisibility(View.VISIBLE);
            callPhoneText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClickLogTask clickTask = new ClickLogTask(v);
                    clickTask.start();

                    showFleetList();
                }
            });
        } else {
            callPhoneText.setVisibility(View.GONE);
        }

        // Deletes a leftover local.sqlite in the app's internal files directory and logs whether
        // the delete succeeded.
        String localPath = "file:///data/data/" +
                getPackageName() + "/files/local.sqlite";
        URI localFileUri = URI.create(localPath);
        File localFile = new File(localFileUri);
        if (localFile.exists()) {
            try {
                boolean ok = localFile.delete();
                NetworkService.logError("Local del", String.valueOf(ok));
            } catch (Exception error) {
            }
        }

        // Opens the app database through DatabaseHelper and logs its file path.
        SQLiteDatabase db = DatabaseHelper.openDatabase(context);
        String pathFile = db.getPath();
        NetworkService.logError("Post DB Path", pathFile);

        // Copy the bundled location database when its tables are missing
        List<String> sqlTable = queryStrings(db, "SELECT name FROM sqlite_master WHERE type='table'");
        // If the County or Town table is missing, the database file is overwritten with the
        // bundled raw location resource; both streams are closed in finally and any failure is
        // ignored.
        if (!sqlTable.contains("County") || !sqlTable.contains("Town")) {
            try {
                InputStream ins = getResources().openRawResource(R.raw.location);
                FileOutputStream fos = new FileOutputStream(db.getPath());
                try {
                    byte[] buffer = new byte[1024];
                    int read;
                    // Copies 1024 bytes at a time until read returns -1 at the end of the
                    // resource.
                    while ((read = ins.read(buffer)) > 0) {
                        fos.write(buffer, 0, read);
                    }
                } finally {
                    fos.close();
                    ins.close();
                }
            } catch (Exception error) {
            }
        }
        
        // Fetches the Firebase instance ID token asynchronously; on success it becomes fcmToken
        // and is saved as registration_token in "FCM". A failed task or null result leaves
        // fcmToken as it was, so a login sent before this completes carries an empty token.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new Instance ID token
                        if (task.getResult() == null) {
                            return;
                        }

                        String token = task.getResult().getToken();
                        Log.e("MainActivity", "token received");
                        fcmToken = token;
                        getSharedPreferences("FCM", Context.MODE_PRIVATE)
                                .edit().putString("registration_token", token).apply();

                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        active = false;
        // exitApp stops the service and kills the process, so destroying this screen ends the app.
        exitApp();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Back on this screen, the saved credentials, country and auto-login state are reloaded
        // into the form the same way onCreate does.
        SharedPreferences sp = getSharedPreferences("Account", Context.MODE_PRIVATE);
        String phone = sp.getString("PhoneNum", "");
        String pws = sp.getString("PassWord", "");
        String countryCode = sp.getString("CountryCode", "");

        String country;
        for (String countryCodeData : NetworkService.countryCodes) {
            if (countryCodeData.indexOf(",") != -1) {
                String[] data = countryCodeData.split(",");
                country = data[0];
                String code = data[1];

                if (countryCode.equals(code)) {
                    countryButton.setText(country);
                    countryButton.setTag(code);
                    break;
                }
            }
        }
        accountEdit.setText(phone);
        passwordEdit.setText(pws);
        boolean isAuto_Log = sp.getBoolean("isAuto", false);
        autoLoginCheckBox.setChecked(isAuto_Log);
    }

    /**
     * Load the list of fleet info from SharedPreferences
     
     */
    public void loadFleetList() {
        SharedPreferences sp = getSharedPreferences("Fleet", Context.MODE_PRIVATE);
        String list = sp.getString("FleetList", "");
        // An empty saved string leaves NetworkService.fleetList untouched; otherwise entries are
        // parsed like the login reply (name`id`phone, at least three fields) and replace the old
        // list.
        if (!list.equals("")) {
            List<FleetInfo> fL = new ArrayList<FleetInfo>();

            String[] arys = list.split("\\|");
            for (String p : arys) {
                if (p.trim().length() > 0) {
                    String f = p;
                    String[] fs = f.split("\\`");
                    if (fs.length >= 3) {
                        String name = fs[0];
                        String id = fs[1];
                        String phone = fs[2];
                        FleetInfo fleet = new FleetInfo(name, id, phone);
                        fL.add(fleet);
                    }
                }
            }
            // The old list object is emptied before the new one replaces it, so any other holder
            // of the old reference sees it empty.
            NetworkService.fleetList.clear();
            NetworkService.fleetList = fL;
        }
    }

    /** 登入前的設定; 本版沒有額外設定 */
    void initSettings() {
    }

    /** 車隊電話清單, 可直接撥打 */
    void showFleetList() {
        // Copies the fleet entries into a new list for FleetAdapter and shows them in a dialog
        // with a cancel button and no item click listener.
        FleetAdapter adapter = new FleetAdapter(this, new ArrayList<FleetInformation>(NetworkService.fleetList));
        adapter.SetCall(true);
        new AlertDialog.Builder(context).setTitle("車隊").setAdapter(adapter, null)
                .setNegativeButton(R.string.cancel, null).show();
    }

    /** 下載圖片存到 files/<subDir>/<fileName> (背景執行緒) */
    void saveImage(String subDir, String fileName, String url) throws Exception {
        // getImageBytes fetches the URL and a null result saves nothing. The file goes into the
        // app's external files directory plus subDir, created if needed, and replaces any file of
        // the same name.
        byte[] data = getImageBytes(url);
        if (data != null) {
            File dir = new File(context.getExternalFilesDir(null).getAbsolutePath() + subDir);
            dir.mkdirs();
            FileOutputStream fos = new FileOutputStream(new File(dir, fileName));
            try {
                fos.write(data);
            } finally {
                // The stream is closed even when the write fails; the exception then passes to the
                // caller, which logs it and moves on to the next picture.
                fos.close();
            }
        }
    }
}
