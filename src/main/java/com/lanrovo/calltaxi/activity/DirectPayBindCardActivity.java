/*
 * Lets the user bind a credit card through TapPay Direct Pay. Once the phone-state permission is
 * available, setupTapPay configures the TapPay SDK, ties the card form to the pay button and
 * registers token callbacks. Pressing pay shows a progress dialog and calls tpdCard.a(). The
 * success callback builds a '^'-separated record with the last four digits, bin code, prime and
 * fraud id and passes it to BindCardTask. handleResponse parses server replies of key=value rows;
 * for a TapPay DirectPay_BindCard reply it shows either a success dialog that finishes the
 * activity or a failure dialog. The handler, card form, tips text and pay button are shared by
 * these paths.
 */
package com.lanrovo.calltaxi.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.util.ClickLogTask;
import com.lanrovo.calltaxi.util.ConfirmClickListener;
import com.lanrovo.calltaxi.util.ResponseDecoder;
import com.lanrovo.calltaxi.service.NetworkService;

import java.util.ArrayList;
import java.util.List;

import tech.cherri.tpdirect.api.TPDCard;
import tech.cherri.tpdirect.api.TPDCardInfo;
import tech.cherri.tpdirect.api.TPDForm;
import tech.cherri.tpdirect.api.TPDServerType;
import tech.cherri.tpdirect.api.TPDSetup;
import tech.cherri.tpdirect.callback.TPDCardTokenSuccessCallback;
import tech.cherri.tpdirect.callback.TPDFormUpdateListener;
import tech.cherri.tpdirect.callback.TPDTokenFailureCallback;
import tech.cherri.tpdirect.model.TPDStatus;

/**
 * One onClick implementation serves both the pay button and the fraud-id button, told apart by
 * view id.
 */
public class DirectPayBindCardActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Created in onCreate before anything can use it; the token callbacks and onClick post
     * progress-dialog runnables through it.
     */
    Handler handler = null;
    TPDForm cardForm = null;
    TextView tipsText = null;
    Button payButton = null;
    /**
     * Stays null until setupTapPay runs, which on API 23 and above waits for the phone-state
     * permission, so onClick checks it before use.
     */
    TPDCard tpdCard = null;
    Button fraudIdButton = null;

    /**
     * Passed to requestPermissions; onRequestPermissionsResult reads only the first grant result,
     * so this single entry is the one that decides the outcome.
     */
    String[] permissions = {
            Manifest.permission.READ_PHONE_STATE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direct_pay_bindcard);

        handler = new Handler();
        initToolbar();
        initViews();

        fraudIdButton = findViewById(R.id.getFraudIdBTN);
        fraudIdButton.setOnClickListener(this);

        // Runtime permissions exist only from API 23; below that the permission is granted at
        // install time, so TapPay is set up at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPhonePermission();
        }
        else{
            setupTapPay();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setupTapPay(){


        // The app id string resource must hold a decimal integer, otherwise parseInt throws
        // NumberFormatException out of setupTapPay.
        int appId = Integer.parseInt(getResources().getString(R.string.app_id));
        String appKey = getResources().getString(R.string.app_key);
        TPDSetup.a(context, appId, appKey, TPDServerType.Production);

        NetworkService.logError("TPDSetup", "TPDServerType = " + TPDSetup.e().name());
        NetworkService.logError("SDKVersion", "SDKVersion = " + TPDSetup.a());

        cardForm = findViewById(R.id.tpdCardInputForm);
        cardForm.setTextErrorColor(Color.RED);

        cardForm.setOnFormUpdateListener(new TPDFormUpdateListener() {
            @Override
            public void a(TPDStatus tpdStatus) {
                // Cleared first so a stale message disappears once none of the three checks below
                // matches.
                tipsText.setText("");

                // Only the first of c(), d(), e() whose value equals 2 gets a message, checked in
                // that order, so a card number problem hides date and CCV problems.
                if (tpdStatus.c() == 2) {
                    tipsText.setText("Invalid Card Number");
                }
                else if(tpdStatus.d() == 2) {
                    tipsText.setText("Invalid Expiration Date");
                }
                else if(tpdStatus.e() == 2) {
                    tipsText.setText("Invalid CCV");
                }

                // Runs on every form update, so the button follows b() starting from the disabled
                // state set in initViews.
                payButton.setEnabled(tpdStatus.b());
            }
        });

        TPDCardTokenSuccessCallback okCallback = new TPDCardTokenSuccessCallback() {
            @Override
            public void a(String prime, TPDCardInfo cardInfo, String cardToken) {
                // Ends the progress dialog that onClick posted before calling tpdCard.a().
                handler.post(dismissProgressRunnable);
                String cardLastFour = cardInfo.b();
                String cardBinCode = cardInfo.a();

                NetworkService.logError("TPDirect createToken", "token received");
                NetworkService.logError("TPDirect createToken", "cardLastFour:  " + cardLastFour);

                // With last four 1234 and bin 123456 the record reads
                // %Act=TapPay^SubAct=DirectPay_BindCard^LastFour=1234^Bincode=123456^Prime=<prime>^FraudID=<id>$,
                // using the same '^' and key=value layout that handleResponse splits.
                String record = "%Act=TapPay^SubAct=DirectPay_BindCard^LastFour=" + cardLastFour + "^Bincode=" + cardBinCode +"^Prime=" + prime + "^FraudID=" + TPDSetup.a(context).b() + "$";
                new BindCardTask(context, record, "請稍後", "新增信用卡中...").start();
            }
        };

        TPDTokenFailureCallback failureCallback = new TPDTokenFailureCallback() {
            @Override
            public void a(int status, String reportMsg) {
                handler.post(dismissProgressRunnable);
                NetworkService.logError("TPDirect createToken", "failure: " + status + reportMsg);

                // No click listener is passed here, unlike the success reply in handleResponse,
                // which finishes the activity from its dialog.
                showDialog(R.drawable.icon_failed, "","信用卡驗證失敗", "", "確定", null, null);
            }
        };

        // Both callbacks are attached in the same chain that assigns tpdCard, so they are in place
        // before onClick can use it.
        tpdCard = TPDCard.a(cardForm).a(okCallback).a(failureCallback);
    }

    private void requestPhonePermission() {
        // Uses the framework's checkSelfPermission, which exists only from API 23; that is why
        // onCreate calls this method only on M and above.
        if (this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            setupTapPay();
        }
        else {
            // The answer arrives in onRequestPermissionsResult with permissionRequestCode, and
            // setupTapPay runs from there if it is granted.
            ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
        }
    }

    protected void initViews(){
        tipsText = findViewById(R.id.tipsTV);
        payButton = findViewById(R.id.payBTN);
        payButton.setOnClickListener(this);
        // Kept disabled until the form listener reports a value of b() that enables it.
        payButton.setEnabled(false);
    }

    /**
     * Returns a Bundle whose isBreak is true only when a parsed Act equals actKey and is TapPay,
     * even if SubAct differs. Any exception while parsing is logged and gives isBreak false.
     */
    @Override
    public Bundle handleResponse(String wholeRecord, String actKey, String operateName, boolean hasRows){

        NetworkService.logError("ActKey", actKey);
        setTitleText(operateName);

        Bundle result = new Bundle();

        try {
            String subAct = "";
            String lastFour = "";
            List<Bundle> records = new ArrayList<>();

            // split and the replaceAll below treat packetEnd and packetStart as regular
            // expressions.
            String[] rowList = wholeRecord.split(packetEnd);

            String act = "";
            String response = "";
            String reason = "";
            String rows = "";

            for (String row : rowList) {

                // Parsing stops before the packet after the one that set a matching Act, so later
                // packets are ignored, while later columns in that same packet are still read.
                if(act.equals(actKey) == true){
                    break;
                }

                String decodedRow = ResponseDecoder.decode(row.replaceAll(packetStart, ""), null);

                NetworkService.logError("Read", decodedRow);

                // Each decoded row is a '^'-separated list of key=value pairs
                String[] columnList = decodedRow.split("\\^");
                for (String column : columnList) {
                    // Splits on the first '=' only, so "Reason=a=b" gives key Reason and value
                    // "a=b"; columns with no '=' are skipped.
                    int equalIndex = column.indexOf("=");

                    if(equalIndex != -1){
                        String[] keyValTemp = {
                                column.substring(0,equalIndex),
                                column.substring(equalIndex  + 1)};

                        if (keyValTemp.length >= 2){

                            String key = keyValTemp[0];
                            String val = keyValTemp[1];

                            if (key.equals("Act")){
                                act = val;
                            }
                            else if (key.equals("Result")){
                                response = val;
                            }
                            else if (key.equals("Reason")){
                                reason = val;
                            }
                            else if (key.equals("Fleet")){

                            }
                            else if (key.equals("CallNo")){

                            }
                            else if (key.equals("VehicleID")){

                            }
                            else if (key.equals("JobID")){

                            }
                            else if (key.equals("IsReserve")){

                            }
                            else if (key.equals("Rows")){
                                rows = val;
                            }
                            else if (key.equals("AppointDT")){
                            }
                            else if (key.equals("RspExpectMins")){
                            }
                            else if (key.equals("PnrName")){
                            }
                            else if (key.equals("PnrTitle")){
                            }
                            else if (key.equals("PnrCompany")){
                            }
                            else if (key.equals("Email")){
                            }
                            else if (key.equals("LastFour")){
                                lastFour = val;
                            }
                            else if (key.equals("JobList")){
                                // Rows must have been read before JobList, in the same or an
                                // earlier packet; if it is still empty, parseInt throws and the
                                // catch returns isBreak false.
                                if (Integer.parseInt(rows) >= 1){

                                    // Entries are split by '*', cells by '|', key and value by
                                    // '`': "A`1|B`2*A`3" yields two bundles, {A=1, B=2} and {A=3};
                                    // cells without a backtick are dropped.
                                    String[] jobList = val.split("\\*");
                                    for (String job : jobList) {
                                        Bundle bundle = new Bundle();

                                        String[] cellList = job.split("\\|");
                                        for (String cell : cellList) {
                                            String[] keyValList = cell.split("\\`");
                                            if (keyValList.length >= 2){
                                                bundle.putString(keyValList[0], keyValList[1]);
                                            }
                                        }
                                        records.add(bundle);
                                    }
                                }

                            }
                            else if (key.equals("BlackList")){
                            }
                            else if (key.equals("RecordList")){
                            }
                            else if (key.equals("Shuttle")){
                            }
                            else if (key.equals("ShuttleService")){
                            }
                            else if (key.equals("ShuttleSpecialNotice")){
                            }
                            else if (key.equals("MTPInfoList")){
                            }
                            else if (key.equals("CarColor")){
                            }
                            else if (key.equals("CarModel")){
                            }
                            else if (key.equals("CarBrand")){
                            }
                            else if (key.equals("Driver1PicURL")){
                            }
                            else if (key.equals("CarPicURL")){
                            }
                            else if (key.equals("License1PicURL")){
                            }
                            else if (key.equals("Amount")){
                            }
                            else if (key.equals("SubAct")){
                                subAct = val;
                            }
                            else if (key.equals("TPMerchantID")){
                            }
                            else if (key.equals("AndroidMerchantPKey")){
                            }
                            else if (key.equals("AppOSMerchantID")){
                            }
                            else if (key.equals("PayConfirmNo")){
                            }
                        }
                    }
                }
            }

            // Keys left unset keep their empty-string defaults, so a reply missing Act falls into
            // the final else.
            if(act.equals(actKey) == true){
                if(act.equals("TapPay") == true) {
                    if (subAct.equals("DirectPay_BindCard") == true) {

                        Runnable responseRunnable = null;

                        // Only a Result of "0" counts as success; any other value, including an
                        // empty one when Result is missing, takes the failure branch.
                        if (response.equals("0")) {
                            if (reason.equals("") == true) {
                                reason = "新增成功。";
                            }

                            final String message;
                            if(lastFour.equals("") == false){
                                // For LastFour 1234 and no Reason, the dialog text is "卡片末四碼
                                // 1234" followed by a newline and "新增成功。".
                                message = "卡片末四碼  " + lastFour + "\n" + reason;
                            }
                            else{
                                message = reason;
                            }

                            responseRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Confirming the success dialog closes the activity, since the
                                    // card is now bound.
                                    showDialog(R.drawable.icon_success,"", message, "", "確定", null, new ConfirmClickListener(){
                                        @Override
                                        public void onClick(View v) {
                                            super.onClick(v);
                                            finish();
                                        }
                                    });

                                    // Run inside the same runnable so the form is touched on the
                                    // UI thread together with the dialog.
                                    cardForm.clearFocus();
                                    cardForm.a();
                                }
                            };
                        } else {

                            final String message;
                            if (reason.equals("") == true) {
                                message = "新增失敗。";
                            } else {
                                message = reason;
                            }

                            responseRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    showDialog(R.drawable.icon_failed, "", message, "", "確定", null, null);

                                    cardForm.clearFocus();
                                    cardForm.a();
                                }
                            };
                        }

                        // runOnUiThread runs the dialog code on the UI thread whatever thread
                        // handleResponse is called on.
                        runOnUiThread(responseRunnable);
                    } else {
                        showMessage("網路傳輸異常，請關開網路功能一次後再試。");
                    }

                    // Set for any TapPay reply matching actKey, including the unexpected SubAct
                    // case just above.
                    result.putBoolean("isBreak", true);
                } else {
                    showMessage("網路傳輸異常，請關開網路功能一次後再試。");
                    result.putBoolean("isBreak", false);
                }
            }
            else {
                // Reached when no packet carried an Act equal to actKey.
                result.putBoolean("isBreak", false);
            }
        }
        catch (Exception ex){
            NetworkService.logError("Ex", ex.getMessage());
            result.putBoolean("isBreak", false);
        }

        return result;
    }

    @Override
    public void onClick(View view) {
        // Each click is logged before it is handled, for both buttons.
        new ClickLogTask(view).start();

        switch (view.getId()){
            case R.id.payBTN:

                // Skipped while setupTapPay has not run, for example before the permission is
                // granted, so no progress dialog is left open.
                if(tpdCard != null) {
                    ProgressDialogRunnable progressDialogRunnable = new ProgressDialogRunnable(context, "請稍後", "處理中，請稍候。");
                    handler.post(progressDialogRunnable);
                    tpdCard.a();
                }

                // Runs whether or not tpdCard exists, so the keyboard always closes after pressing
                // pay.
                CloseSoftKeybord(cardForm);
                break;
            case R.id.getFraudIdBTN:
                // Shows the value of TPDSetup.a(this).b(), the same value sent as FraudID in the
                // bind record.
                String fraudIdString = TPDSetup.a(this).b();
                Toast.makeText(this, "FraudId is:" + fraudIdString, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is examined, matching the single permission requested.
        if(grantResults.length > 0){
            int result = grantResults[0];
            if(result == PackageManager.PERMISSION_GRANTED){
                // The request code is checked only on the granted path; a denial shows the closing
                // dialog for any request code.
                if (requestCode == permissionRequestCode){

                    // Checks the permission again through ContextCompat before setting up TapPay.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                    {
                        setupTapPay();
                    }
                }
            }
            else if (result == PackageManager.PERMISSION_DENIED){
                // Without the permission TapPay is never set up, so confirming this dialog closes
                // the activity.
                showMessageDialog("權限不足","未取得權限,無法使用。", new ConfirmClickListener(){
                    @Override
                    public void onClick(View v) {
                        super.onClick(v);
                        finish();
                    }
                });
            }
        }
    }
}
