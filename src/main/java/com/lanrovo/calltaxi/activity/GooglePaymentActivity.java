/*
 * Runs a scan-then-pay screen. A scanned payment QR code fills qrCodeText directly, while a
 * scanned link carrying GTKDriverInfo first opens an amount keypad. Either way, a
 * semicolon-separated payment string is stored in qrCodeText's tag, and that tag is the state the
 * later steps share. A GetTPMerchantID request is sent, and handleResponse parses the encoded
 * reply and calls requestGooglePayment. onActivityResult case 102 then reveals the buy layout, and
 * the resulting prime is sent by payWithPrime in an AndroidPay_PayByPrime request. The scan button
 * is disabled in onCreate and enabled only by a(boolean, String) with isAvailable true; from
 * Android 6.0 on, initTapPay runs only once both camera and phone-state permissions are held.
 */
package com.lanrovo.calltaxi.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.WalletConstants;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.adapter.PayItemAdapter;
import com.lanrovo.calltaxi.util.ClickLogTask;
import com.lanrovo.calltaxi.util.ConfirmClickListener;
import com.lanrovo.calltaxi.util.ResponseDecoder;
import com.lanrovo.calltaxi.service.NetworkService;

import java.util.ArrayList;
import java.util.List;

import tech.cherri.tpdirect.api.TPDCard;
import tech.cherri.tpdirect.api.TPDCardInfo;
import tech.cherri.tpdirect.api.TPDConsumer;
import tech.cherri.tpdirect.api.TPDGooglePay;
import tech.cherri.tpdirect.api.TPDMerchant;
import tech.cherri.tpdirect.api.TPDServerType;
import tech.cherri.tpdirect.api.TPDSetup;
import tech.cherri.tpdirect.callback.TPDGooglePayListener;
import tech.cherri.tpdirect.callback.TPDTokenFailureCallback;
import tech.cherri.tpdirect.callback.TPDTokenSuccessCallback;

/**
 * Activity that implements the three TPD callback interfaces itself, so the a(...) overrides below
 * are those callback methods. The instance is handed to googlePay in initTapPay as its listener,
 * and in onActivityResult case 103 as both the success and the failure callback.
 */
public class GooglePaymentActivity extends BaseActivity implements TPDGooglePayListener,TPDTokenFailureCallback, TPDTokenSuccessCallback {

    /**
     * Colour lists loaded once in initViews. blackColor restores the normal text colour each time
     * qrCodeText is cleared or refilled.
     */
    ColorStateList blackColor;
    ColorStateList whiteColor;
    ColorStateList redColor;

    private RelativeLayout googlePayBuyLayout;

    /**
     * Null until initTapPay runs; requestGooglePayment, the buy-layout click and case 103 all
     * dereference it.
     */
    private TPDGooglePay googlePay;
    /** 支援的信用卡類型 */
    private TPDCard.CardType[] cardTypes = {TPDCard.CardType.Visa, TPDCard.CardType.MasterCard, TPDCard.CardType.JCB, TPDCard.CardType.AmericanExpress};
    /**
     * Set in onActivityResult case 102 when an intent arrives. It is read when the buy layout is
     * clicked and in case 103, and stays null if the 102 result carried no intent.
     */
    private PaymentData paymentData = null;

    /**
     * The two permissions checkPermissions tests. They are requested together, so
     * onRequestPermissionsResult gets one grant result per entry.
     */
    String[] permissions = new String[]{"android.permission.READ_PHONE_STATE", "android.permission.CAMERA"};

    /**
     * 使用說明Button
     */
    Button readmeButton = null;
    /**
     * 掃描QRCode Button
     */
    Button qrScanButton = null;
    /**
     * 付款記錄Button
     */
    Button historyButton = null;

    /**
     * qrCodeText shows the pending payment. Its tag holds the semicolon-separated payment string
     * (job ID;amount;...;fleet;call number) that payWithPrime and the GetTPMerchantID reply read
     * back; a null tag means nothing is pending.
     */
    TextView qrCodeText = null;
    /**
     * These belong to the most recently built amount dialog. The keypad listeners read the
     * amountText field, so they always act on the dialog built last.
     */
    TextView amountText = null;
    TextView driverInfoText = null;

    /**
     * Rebound on every showAmountInput call. All ten share digitKeyListener, which takes the digit
     * from the pressed button's own text rather than from which field it is.
     */
    Button digitButton0 = null;
    Button digitButton1 = null;
    Button digitButton2 = null;
    Button digitButton3 = null;
    Button digitButton4 = null;
    Button digitButton5 = null;
    Button digitButton6 = null;
    Button digitButton7 = null;
    Button digitButton8 = null;
    Button digitButton9 = null;

    /**
     * Control keys of the amount dialog; enter starts the payment flow and cancel only closes the
     * dialog.
     */
    Button cancelButton = null;
    Button enterButton = null;
    Button backspaceButton = null;
    Button clearButton = null;

    /**
     * At most one amount dialog is tracked. showAmountInput, cancel and enter each dismiss it and
     * null this field.
     */
    AlertDialog inputDialog = null;

    /**
     * Builds and shows the keypad dialog for a driver identified by fleet and call number. On
     * enter, it turns the typed amount into a pending tag and asks the server for merchant data.
     * The fleet and callNo captured here end up both in the tag and in the GetTPMerchantID packet.
     */
    private void showAmountInput(final String fleet,final String callNo) {
        // Dismisses a dialog still on screen before building a new one, so repeated scans do not
        // stack dialogs.
        if (inputDialog != null && inputDialog.isShowing()) {
            inputDialog.dismiss();
            inputDialog = null;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null parent because the AlertDialog supplies the container.
        final View amountInputView = inflater.inflate(R.layout.input_amount_layout, null);
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(amountInputView);

            // All lookups must follow the inflate above and target amountInputView, not the
            // activity layout, because these ids live in the dialog.
            amountText = (TextView) amountInputView.findViewById(R.id.txtAndroidMoney);
            driverInfoText = (TextView) amountInputView.findViewById(R.id.txtAndroidPayDriverInfo);

            digitButton0 = (Button) amountInputView.findViewById(R.id.btPush0);
            digitButton1 = (Button) amountInputView.findViewById(R.id.btPush1);
            digitButton2 = (Button) amountInputView.findViewById(R.id.btPush2);
            digitButton3 = (Button) amountInputView.findViewById(R.id.btPush3);
            digitButton4 = (Button) amountInputView.findViewById(R.id.btPush4);
            digitButton5 = (Button) amountInputView.findViewById(R.id.btPush5);
            digitButton6 = (Button) amountInputView.findViewById(R.id.btPush6);
            digitButton7 = (Button) amountInputView.findViewById(R.id.btPush7);
            digitButton8 = (Button) amountInputView.findViewById(R.id.btPush8);
            digitButton9 = (Button) amountInputView.findViewById(R.id.btPush9);

            cancelButton = (Button) amountInputView.findViewById(R.id.btAndroidPayCancel);
            enterButton = (Button) amountInputView.findViewById(R.id.btAndroidPayEnter);
            backspaceButton = (Button) amountInputView.findViewById(R.id.btPushBackspace);
            clearButton = (Button) amountInputView.findViewById(R.id.btPushClear);

            // With showFleet 0 only the call number is set and the line is hidden. Any other value
            // shows fleet and call number together.
            if (NetworkService.showFleet == 0) {
                driverInfoText.setText("隊編:" + callNo);
                driverInfoText.setVisibility(View.GONE);
            } else {
                driverInfoText.setText("車隊:" + fleet + "    隊編:" + callNo);
            }

            digitButton0.setOnClickListener(digitKeyListener);
            digitButton1.setOnClickListener(digitKeyListener);
            digitButton2.setOnClickListener(digitKeyListener);
            digitButton3.setOnClickListener(digitKeyListener);
            digitButton4.setOnClickListener(digitKeyListener);
            digitButton5.setOnClickListener(digitKeyListener);
            digitButton6.setOnClickListener(digitKeyListener);
            digitButton7.setOnClickListener(digitKeyListener);
            digitButton8.setOnClickListener(digitKeyListener);
            digitButton9.setOnClickListener(digitKeyListener);

            // Cancel only closes the dialog; no tag is set, so nothing becomes pending.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (inputDialog != null && inputDialog.isShowing()) {
                        inputDialog.dismiss();
                        inputDialog = null;
                    }
                }
            });

            // Enter turns the typed amount into a pending payment and sends GetTPMerchantID; the
            // reply continues in handleResponse.
            enterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissed first, so the dialog closes even when the amount is rejected
                    // below.
                    if (inputDialog != null && inputDialog.isShowing()) {
                        inputDialog.dismiss();
                        inputDialog = null;
                    }
                    String money = amountText.getText().toString();
                    try {
                        // Only whole amounts above zero proceed. '0' fails the test, and a decimal
                        // such as '12.5' makes parseInt throw into the empty catch, so nothing is
                        // sent.
                        if (Integer.parseInt(money) > 0) {
                            // Mirrors the scanned QR layout with an empty job ID and empty amount
                            // key, status and reason. Amount 150, fleet A and call number 7 give
                            // ';150;;;;A;7;'.
                            String qrCodeTagString = ";" + money + ";;;;" + fleet + ";" + callNo + ";";
                            String cash = money;
                            // The currency unit is appended only when absent, so '150' is shown as
                            // '150元'.
                            if (!money.endsWith("元")) {
                                cash = money + "元";
                            }
                            String infoText = "金額:" + cash;
                            // The fleet line is added only when non-empty and showFleet is exactly
                            // 1, as on the scan path.
                            if (fleet.length() > 0 && NetworkService.showFleet == 1) {
                                infoText = infoText + "\n車隊:" + fleet;
                            }
                            if (callNo.length() > 0) {
                                infoText = infoText + "\n隊編:" + callNo;
                            }
                            qrCodeText.setText(infoText);
                            qrCodeText.setTextColor(blackColor);
                            qrCodeText.setTag(qrCodeTagString);

                            // Using the same example, the packet reads
                            // %Act=TapPay^SubAct=GetTPMerchantID^Fleet=A^CallNo=7^Amount=150$.
                            String paySendString = "%Act=TapPay^SubAct=GetTPMerchantID^Fleet=" + fleet + "^CallNo=" + callNo + "^Amount=" + money + "$";
                            // RequestThread receives the context, the packet and two progress
                            // texts; the GetTPMerchantID reply is parsed in handleResponse.
                            RequestThread request = new RequestThread(context, paySendString, "請稍後", "取得付款資訊中。");
                            request.start();
                        }
                    } catch (Exception ex) {

                    }
                }
            });

            backspaceButton.setOnClickListener(backspaceListener);

            clearButton.setOnClickListener(clearListener);

            // builder.show() both displays and returns the dialog, which is kept so later
            // dismissals find it. Any exception while building is swallowed, and no dialog
            // appears.
            inputDialog = builder.show();
        } catch (Exception ex) {

        }
    }


    /**
     * Appends the pressed key to amountText, subject to three limits: one decimal point, a value
     * of at most 99999, and two decimal places. Whichever limit trips first returns without
     * changing the text.
     */
    private View.OnClickListener digitKeyListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view instanceof Button) {
                Button clickButton = (Button) view;
                String digitString = clickButton.getText().toString();
                String amountString = amountText.getText().toString();
                int dotPosition = amountString.indexOf(".");
                if (digitString.length() > 0) {
                    // A second decimal point is ignored.
                    if (digitString.equals(".") && dotPosition != -1) {
                        return;
                    }
                    // The cap is checked on the would-be text. '9999' plus '9' gives 99999 and is
                    // accepted, while '99999' plus '0' gives 999990 and is dropped.
                    double upperLimit = Double.parseDouble(amountString + digitString);
                    if (upperLimit > 99999) {
                        return;
                    }
                    // Split on a literal dot, escaped for the regex. With two decimals already
                    // typed, as in '12.34', further keys are blocked.
                    String[] amountArray = amountString.split("\\.");

                    if (amountArray.length >= 2) {
                        if (amountArray[1].length() == 2) {
                            return;
                        }
                    }
                    // The placeholder zero is replaced by a digit but kept before a point, so '0'
                    // then '5' reads '5' while '0' then '.' reads '0.'.
                    if (amountString.equals("0") && !digitString.equals(".")) {
                        amountText.setText(digitString);
                    } else {
                        amountText.setText(amountString + digitString);
                    }
                }
            }
        }
    };

    /**
     * Removes the last character but never leaves the field empty: '12' becomes '1', a single
     * character becomes '0', and '0' is left alone.
     */
    private View.OnClickListener backspaceListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String amountString = amountText.getText().toString();
            if (!amountString.equals("0")) {
                if (amountString.length() == 1) {
                    amountText.setText("0");
                } else {
                    amountText.setText(amountString.substring(0, amountString.length() - 1));
                }
            }
        }
    };

    /**
     * Resets to the same '0' placeholder that digitKeyListener replaces on the next digit.
     */
    private View.OnClickListener clearListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            amountText.setText("0");
        }
    };

    /**
     * Sends the prime together with the pending tag's payment details as an AndroidPay_PayByPrime
     * request, then clears the pending state. Both success-callback paths, a(String, TPDCardInfo)
     * and the inline callback on the buy layout, end here.
     */
    private void payWithPrime(final String prime) {

        Object qrCodeObject = qrCodeText.getTag();
        // The instanceof test also excludes null, so with no pending tag nothing is sent.
        if (qrCodeObject != null && qrCodeObject instanceof String) {
            String qrCodeString = String.valueOf(qrCodeObject);
            // Positions follow the scanned QR layout: 0 job ID, 1 amount, 5 fleet, 6 call number.
            // split drops trailing empty strings, so ';150;;;;A;7;' yields seven parts with an
            // empty job ID.
            final String[] qrCodeArray = qrCodeString.split(";");
            final String payJobID = qrCodeArray[0];
            final String payAmount = qrCodeArray[1];
            final String fleetNumber = qrCodeArray[2];
            String fleetNo = "";
            // Fleet and call number are optional and stay empty when the string is too short to
            // reach them.
            if (qrCodeArray.length > 5) {
                fleetNo = qrCodeArray[5];
            }
            String callNo = "";
            if (qrCodeArray.length > 6) {
                callNo = qrCodeArray[6];
            }

            // With prime P and the tag above, the packet reads
            // %Act=TapPay^SubAct=AndroidPay_PayByPrime^Amount=150^Prime=P^Fleet=A^CallNo=7^JobID=$.
            String sendString = "%Act=TapPay^SubAct=AndroidPay_PayByPrime^Amount=" + payAmount + "^Prime=" + prime + "^Fleet=" + fleetNo + "^CallNo=" + callNo + "^JobID=" + payJobID + "$";
            RequestThread request = new RequestThread(context, sendString, "請稍後", "結帳中請稍後。");
            request.start();
        }
        // Cleared whether or not a request went out, so a repeated call sends nothing until a new
        // scan or amount entry sets the tag again.
        if (qrCodeText != null) {
            qrCodeText.setText("");
            qrCodeText.setTextColor(blackColor);
            qrCodeText.setTag(null);
        }
    }

    /**
     * 檢查權限
     */
    private void checkPermissions() {
        //Android 6.0以上權限管理
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Both permissions must already be held for setup to run directly.
            initTapPay();
        } else {
            // Otherwise both are requested together, and initTapPay then runs from
            // onRequestPermissionsResult once every result is granted.
            ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
        }
    }

    /**
     * TapPay初始化
     */
    private void initTapPay() {
        // appId must parse as an int. onCreate finishes early when it is empty, which keeps
        // parseInt away from the empty string.
        final int partnerKey = Integer.parseInt(NetworkService.appId);
        final String serverType = NetworkService.appKey;
        // Both NetworkService values go to TPDSetup.a together with the production server type.
        TPDSetup.a(context, partnerKey, serverType, TPDServerType.Production);

        TPDMerchant merchant = new TPDMerchant();
        // The merchant receives the four card types listed in cardTypes.
        merchant.a(cardTypes);
        TPDConsumer consumer = new TPDConsumer();
        consumer.a(false);
        consumer.b(false);
        consumer.c(true);
        // googlePay is built from this activity, the merchant and the consumer. The activity is
        // then passed to googlePay.a as its TPDGooglePayListener.
        googlePay = new TPDGooglePay(this, merchant, consumer);
        googlePay.a(this);
    }

    /**
     * 向 Google Pay 發出付款請求
     *
     * @param dollars 付款總金額
     */
    private void requestGooglePayment(String fleet, String callNo, String merchantKey, String dollars) {
        // Price status is final and the currency is TWD, and dollars is used as given. The
        // GetTPMerchantID branch strips a trailing 元 before calling.
        TransactionInfo transactionInfo = TransactionInfo.newBuilder()
                .setTotalPriceStatus(WalletConstants.TOTAL_PRICE_STATUS_FINAL)
                .setTotalPrice(dollars)
                .setCurrencyCode("TWD") // 幣別為新台幣
                .build();

        // Request code 102 is the value onActivityResult handles in its case 102 branch.
        googlePay.a(transactionInfo, 102);
    }

    /**
     * Loads colours, binds the main-screen views and wires the scan and history buttons. The buy
     * layout is left hidden so no payment can be submitted before a result arrives.
     */
    protected void initViews() {

        Resources.Theme theme = getTheme();
        // API 23 added the theme-aware getColorStateList overload; older releases use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            blackColor = getResources().getColorStateList(R.color.black, theme);
            whiteColor = getResources().getColorStateList(R.color.white, theme);
            redColor = getResources().getColorStateList(R.color.red, theme);
        } else {
            blackColor = getResources().getColorStateList(R.color.black);
            whiteColor = getResources().getColorStateList(R.color.white);
            redColor = getResources().getColorStateList(R.color.red);
        }

        readmeButton = (Button) findViewById(R.id.btnPayReadme);
        qrScanButton = (Button) findViewById(R.id.btnPayQRScan);
        historyButton = (Button) findViewById(R.id.btnPayHistorySearch);

        qrCodeText = (TextView) findViewById(R.id.txtQRCodeText);

        // Stays hidden with no click handler until onActivityResult case 102 receives RESULT_OK.
        googlePayBuyLayout = (RelativeLayout) findViewById(R.id.googlePaymentBuyBTN);
        googlePayBuyLayout.setVisibility(View.INVISIBLE);
        googlePayBuyLayout.setOnClickListener(null);

        // The readme button is hidden and given no listener.
        readmeButton.setVisibility(View.GONE);

        // Starts a fresh scan. It logs the click, drops any pending payment, then launches the
        // scanner.
        qrScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ClickLogTask(v).start();
                // The buy layout is hidden and the tag cleared, so a new scan starts blank and an
                // earlier payment cannot be submitted.
                googlePayBuyLayout.setVisibility(View.INVISIBLE);
                googlePayBuyLayout.setOnClickListener(null);
                if (qrCodeText != null) {
                    qrCodeText.setText("");
                    qrCodeText.setTextColor(blackColor);
                    qrCodeText.setTag(null);
                }
                // Scanning starts 100 ms later through a Handler created on the UI thread. Results
                // return through onActivityResult under IntentIntegrator.REQUEST_CODE.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        IntentIntegrator mIntegrator = new IntentIntegrator(context);
                        // 開始掃描
                        mIntegrator.initiateScan();
                    }
                }, 100);

            }
        });


        // Opens HistoryPayActivity with Act TapPay and SubAct GetPayRecords in its extras, then
        // finishes this activity.
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ClickLogTask(v).start();
                Bundle bundle = new Bundle();
                bundle.putString("Act", "TapPay");
                bundle.putString("SubAct", "GetPayRecords");
                Intent callCarRecordIntent = new Intent();
                callCarRecordIntent.setClass(context, HistoryPayActivity.class);
                callCarRecordIntent.putExtras(bundle);
                startActivityForResult(callCarRecordIntent, historyRequestCode);
                GooglePaymentActivity.this.finish();
            }
        });
    }

    /**
     * Setup order matters: views first, the scan button disabled next, then the NetworkService
     * check, and payment setup last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before initToolbar and initViews, whose view lookups need it.
        setContentView(R.layout.activity_googlepayment);
        initToolbar();
        initViews();

        /** Google Pay 可用前先停用掃描 */
        qrScanButton.setEnabled(false);

        // Both NetworkService values are required. With either one empty, the screen closes before
        // initTapPay could parse appId.
        if (NetworkService.appId.equals("") || NetworkService.appKey.equals("")) {
            finish();
            return;
        }

        // Runtime permission checks apply only from Android 6.0; earlier versions go straight to
        // initTapPay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        } else {
            initTapPay();
        }
    }

    /**
     * Decodes the server reply packet by packet until one carries an Act equal to actString,
     * collecting known keys along the way. It then acts on SubAct: requesting payment, showing the
     * pay result, listing records, or continuing from a merchant ID. Returns a bundle whose
     * isBreak is true only when the matched Act is TapPay.
     */
    @Override
    public Bundle handleResponse(String serverString, String actString, String key, boolean shouldDecrypted) {
        NetworkService.logError("ActKey", actString);
        // updateKey receives the key before any parsing takes place.
        updateKey(key);
        Bundle exitBundle = new Bundle();
        String money = "";
        String action = "";
        String merchantKey = "";
        try {
            String pageAction = "";
            String result = "";
            String resultReasonString = "";
            String rows = "";
            String fleetName = "";
            String callNumber = "";
            String plateNumber = "";
            List<Bundle> listRecords = new ArrayList<>();

            //承接serverString數據
            String recordList = "";
            String merchantID = "";
            String payConfirmNo = "";

            // serverString holds one or more packets joined by packetEnd, and each is decoded in
            // turn.
            String[] componentsArrayString = serverString.split(packetEnd);
            int parseIndex = 0;
            int componentCount = componentsArrayString.length;
            list:
            while (parseIndex < componentCount) {
                String component = componentsArrayString[parseIndex];
                // The test runs before each component, so the matching component is parsed in full
                // and any after it are skipped. Values from earlier non-matching components are
                // not reset; a later component overwrites only the keys it carries.
                if (!pageAction.equals(actString)) {
                    String serverData = component;
                    // replaceAll treats packetStart as a regular expression and removes every
                    // match before decoding.
                    serverData = serverData.replaceAll(packetStart, "");

                    String readString = ResponseDecoder.decrypt(serverData, null);
                    NetworkService.logError("Read", readString);

                    // The decoded text is a '^'-separated list of key=value fields.
                    String[] fundamentalsArrayString = readString.split("\\^");
                    int fieldIndex = 0;
                    int fieldCount = fundamentalsArrayString.length;
                    while (fieldIndex < fieldCount) {
                        String fundamentalString = fundamentalsArrayString[fieldIndex];
                        // Splits at the first '=', so a value may itself contain '='. A field with
                        // no '=' is skipped.
                        int separantOf = fundamentalString.indexOf("=");
                        if (separantOf != -1) {
                            String[] componentsArray = { fundamentalString.substring(0, separantOf) ,
                                                    fundamentalString.substring(separantOf + 1)};
                            if (componentsArray.length >= 2) {
                                String keyString = componentsArray[0];
                                String valueString = componentsArray[1];

                                if (keyString.equals("Act")) {
                                    pageAction = valueString;
                                } else if (keyString.equals("Result")) {
                                    result = valueString;
                                } else if (keyString.equals("Reason")) {
                                    resultReasonString = valueString;
                                }else if (keyString.equals("Fleet")) {
                                    fleetName = valueString;
                                } else if (keyString.equals("CallNo")) {
                                    callNumber = valueString;
                                } else if (keyString.equals("VehicleID")) {
                                    plateNumber = valueString;
                                } else if (keyString.equals("JobID") || keyString.equals("IsReserve")) {
                                    // 忽略
                                } else if (keyString.equals("Rows")) {
                                     rows = valueString;
                                } else if (keyString.equals("AppointDT") || keyString.equals("RspExpectMins") || keyString.equals("PnrName") || keyString.equals("PnrTitle") || keyString.equals("PnrCompany") || keyString.equals("Email")) {
                                    // 忽略
                                } else if (keyString.equals("JobList")) {
                                    // Rows must have been read from an earlier field. If it is
                                    // missing, parseInt('') throws and the outer catch returns
                                    // isBreak false.
                                    if (Integer.parseInt(rows) >= 1) {
                                        // JobList uses '*' between records, '|' between fields and
                                        // '`' between key and value. A field lacking a key and
                                        // value pair is skipped.
                                        String[] jobArrayString = valueString.split("\\*");
                                        for (String object : jobArrayString) {
                                            Bundle listBundle = new Bundle();
                                            String markString1 = object;
                                            String separantString = "\\|";
                                            String[] subLisrtArray = markString1.split(separantString);
                                            for (String subListString : subLisrtArray) {
                                                String partnerString = subListString;
                                                separantString = "\\`";
                                                String[] smallArrayString = partnerString.split(separantString);
                                                if (smallArrayString.length >= 2) {
                                                    String keyText = smallArrayString[0];
                                                    String valueText = smallArrayString[1];
                                                    listBundle.putString(keyText, valueText);
                                                }
                                            }
                                            listRecords.add(listBundle);
                                        }
                                    }
                                } else if (!keyString.equals("BlackList")) {
                                    if (keyString.equals("RecordList")) {
                                        recordList = valueString;
                                    } else if (keyString.equals("Shuttle") || keyString.equals("ShuttleService") || keyString.equals("ShuttleSpecialNotice")) {
                                        // 忽略
                                    } else if (keyString.equals("MTPInfoList")) {
                                        // 忽略
                                    } else if (keyString.equals("CarColor") || keyString.equals("CarModel") || keyString.equals("CarBrand") || keyString.equals("Driver1PicURL") || keyString.equals("CarPicURL") || keyString.equals("License1PicURL")) {
                                        // 忽略
                                    } else if (keyString.equals("Amount")) {
                                        money = valueString;
                                    } else if (keyString.equals("SubAct")) {
                                        action = valueString;
                                    } else if (keyString.equals("TPMerchantID")) {
                                        merchantID = valueString;
                                    } else if (keyString.equals("AndroidMerchantPKey")) {
                                       merchantKey = valueString;
                                    } else if (keyString.equals("AppOSMerchantID")) {
                                        // 忽略
                                    } else if (keyString.equals("PayConfirmNo")) {
                                        payConfirmNo = valueString;
                                    }
                                }


                            }
                        }
                        fieldIndex += 1;
                    }
                    parseIndex += 1;
                } else {
                    break list;
                }
            }
            // Acts only on a matched Act. With no match, the method falls through to isBreak
            // false.
            if (pageAction.equals(actString)) {
                if (pageAction.equals("TapPay")) {
                    // This reply carries the amount itself and goes straight to
                    // requestGooglePayment on the UI thread.
                    if (action.equals("GetAndroidPayRequiredData")) {
                        final String finalFleet = fleetName;
                        final String finalCallNo = callNumber;
                        final String finalMerchantKey = merchantKey;
                        final String finalDollars = money;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                requestGooglePayment(finalFleet, finalCallNo, finalMerchantKey, finalDollars);
                            }
                        });
                    } else if (action.equals("AndroidPay_PayByPrime")) {
                        String reason = "";
                        // The fixed success text is used only when Result is '0' and Reason is
                        // empty; otherwise the server's Reason is shown as is.
                        if (result.equals("0") && resultReasonString.equals("")) {
                            reason = "付款成功。";
                        } else {
                            reason = resultReasonString;
                        }
                        // Example: Result 0, empty Reason, Amount 150, CallNo 7, VehicleID X and
                        // PayConfirmNo C give the success text followed by the amount line '150元',
                        // the call-number line '7(X)' and the confirmation line 'C'.
                        if (!money.equals("")) {
                            String cash = money;
                            if (!money.endsWith("元")) {
                                cash = money + "元";
                            }
                            reason = reason + "\n金額:" + cash;
                        }
                        if (!fleetName.equals("") && NetworkService.showFleet == 1) {
                            reason = reason + "\n車隊:" + fleetName;
                        }
                        if (!callNumber.equals("")) {
                            reason = reason + "\n隊編:" + callNumber;
                        }
                        if (!plateNumber.equals("")) {
                            reason = reason + "(" + plateNumber + ")";
                        }
                        if (!payConfirmNo.equals("")) {
                            reason = reason + "\n付款代碼:" + payConfirmNo;
                        }
                        final String warning = reason;
                        // The UI change is posted through handler. The text turns red and shows
                        // the result, the tag is cleared so nothing stays pending, and the buy
                        // layout is hidden.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (qrCodeText != null) {
                                    ColorStateList red;
                                    Resources.Theme theme = getTheme();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        red = getResources().getColorStateList(R.color.red, theme);
                                    } else {
                                        red = getResources().getColorStateList(R.color.red);
                                    }
                                    qrCodeText.setTextColor(red);
                                    qrCodeText.setText(warning);
                                    qrCodeText.setTag(null);
                                    googlePayBuyLayout.setVisibility(View.INVISIBLE);
                                    googlePayBuyLayout.setOnClickListener(null);
                                }
                            }
                        });

                    } else if (action.equals("GetPayRecords")) {
                        // RecordList uses the same '*' / '|' / '`' layout as JobList.
                        // 'A`1|B`2*A`3' yields two bundles, {A:1, B:2} and {A:3}.
                        List<Bundle> listBundle = new ArrayList<Bundle>();
                        if (!recordList.equals("")) {
                            String[] jobArraylist1 = recordList.split("\\*");
                            for (String object2 : jobArraylist1) {
                                Bundle listBundle2 = new Bundle();
                                String markString2 = object2;
                                String separantString = "\\|";
                                String[] fractionsArrayString = markString2.split(separantString);
                                for (String subListString : fractionsArrayString) {
                                    String partnerString = subListString;
                                    separantString = "\\`";
                                    String[] componentsArray = partnerString.split(separantString);
                                    if (componentsArray.length >= 2) {
                                        String keyString = componentsArray[0];
                                        String valueString = componentsArray[1];
                                        listBundle2.putString(keyString, valueString);
                                    }
                                }
                                // Records that produce no key/value pair are dropped, so a list of
                                // only empty records shows the notice dialog instead of an empty
                                // list.
                                if (listBundle2.keySet().size() > 0) {
                                    listBundle.add(listBundle2);
                                }
                            }
                        }
                        if (listBundle.size() > 0) {
                            final PayItemAdapter adapter = new PayItemAdapter(context, listBundle);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(GooglePaymentActivity.this.context);
                                    builder.setTitle("交易記錄");
                                    builder.setAdapter(adapter, null);
                                    builder.setNegativeButton("關閉", null);
                                    builder.show();
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(GooglePaymentActivity.this.context);
                                    builder.setTitle("通知");
                                    builder.setMessage("無任何交易記錄");
                                    builder.setNegativeButton("關閉", null);
                                    builder.show();
                                }
                            });
                        }
                    } else if (action.equals("GetTPMerchantID")) {
                        // A non-empty TPMerchantID lets payment continue. Amount and job data come
                        // from the pending tag, while fleet and call number fall back to the
                        // reply's values when the tag is too short.
                        if (!merchantID.equals("")) {
                            Object qrCodeObject = qrCodeText.getTag();
                            // Without a string tag, for instance after a new scan or a cancel
                            // cleared it, the reply is dropped.
                            if (qrCodeObject != null && qrCodeObject instanceof String) {
                                String qrCodeString = String.valueOf(qrCodeObject);
                                String[] qrCodeArray = qrCodeString.split(";");
                                String payJobID = qrCodeArray[0];
                                String payAmount = qrCodeArray[1];
                                final String fleetNumber = qrCodeArray.length > 5 ? qrCodeArray[5] : fleetName;
                                final String callNo = qrCodeArray.length > 6 ? qrCodeArray[6] : callNumber;
                                // '150元' becomes '150', and '150' passes unchanged.
                                final String dollars = payAmount.endsWith("元") ? payAmount.substring(0, payAmount.length() - 1) : payAmount;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        requestGooglePayment(fleetNumber, callNo, "", dollars);
                                    }
                                });
                            }
                        } else if (!resultReasonString.equals("")) {
                            showMessage(resultReasonString);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (qrCodeText != null) {
                                        qrCodeText.setText("");
                                        qrCodeText.setTextColor(blackColor);
                                        qrCodeText.setTag(null);
                                    }
                                }
                            });
                        }
                    } else {
                        // Any other SubAct under TapPay shows a network error message.
                        showMessage("網路傳輸異常，請關開網路功能一次後再試。");
                    }
                    // isBreak is true whenever the matched Act is TapPay, whichever branch ran. A
                    // different matched Act, no match, or an exception gives false.
                    exitBundle.putBoolean("isBreak", true);
                    return exitBundle;
                }
                exitBundle.putBoolean("isBreak", false);
                return exitBundle;
            }
        } catch (Exception ex) {
            NetworkService.logError("Ex", ex.getMessage());
        }
        exitBundle.putBoolean("isBreak", false);
        return exitBundle;
    }

    /**
     * Failure callback: shows the message in a dialog whose OK button also finishes the activity;
     * status is not read.
     */
    @Override
    public void a(final int status, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("錯誤訊息");
        builder.setMessage(message);
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                GooglePaymentActivity.this.finish();
            }
        });
        builder.show();
    }

    /**
     * Success callback, used where this activity is passed as its own callback in case 103. It
     * forwards the prime to payWithPrime; cardInfo is not read.
     */
    @Override
    public void a(String prime, TPDCardInfo cardInfo) {
        payWithPrime(prime);
    }

    /**
     * Picks a message for the wallet error code and shows it as a long toast. Only the
     * spending-limit code has its own text; every other code, including -1 when none was supplied,
     * gets the generic one.
     */
    protected void showWalletError(int errorCode) {
        String errorMessage;
        switch (errorCode) {
            case WalletConstants.ERROR_CODE_SPENDING_LIMIT_EXCEEDED:
                errorMessage = "You have exceeded your spending limitError code:" + errorCode;
                break;
            default:
                errorMessage = "Google Wallet is unavailable\nError code:" + errorCode;
                break;
        }

        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Callback that receives isAvailable and a message.
     */
    @Override
    public void a(boolean isAvailable, String message) {
        // The only place the scan button, disabled in onCreate, is enabled.
        if (isAvailable) { //Google Pay 可以使用
            qrScanButton.setEnabled(true);
            Toast.makeText(context, "歡迎使用 Google Pay！", Toast.LENGTH_LONG).show();
        } else {
            // When unavailable, the message is shown and the button stays disabled. Closing this
            // dialog does not finish the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("訊息");
            builder.setMessage(message);
            builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * 處理 QR Code 掃描與 Google Pay 的回傳結果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

            // Routes results by request code: scanner results, wallet errors, 102 after
            // requestGooglePayment, 103 with a full wallet, and anything else to the base class.
            // The whole body sits in a try whose catch discards any exception.
            try {
                NetworkService.logError("requestCode", String.valueOf(requestCode));
                NetworkService.logError("resultCode", String.valueOf(resultCode));

                // errorCode stays -1 when no intent or no error extra arrives.
                int errorCode = -1;
                if (data != null) {
                    errorCode = data.getIntExtra(WalletConstants.EXTRA_ERROR_CODE, -1);
                }

                // Scan QR Code Result
                if (requestCode == IntentIntegrator.REQUEST_CODE) {
                    // The scan result is parsed only for the scanner's request code. A null result
                    // shows a toast and logs the fact.
                    IntentResult mScanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

                    if (mScanResult != null) {
                        if (resultCode == RESULT_OK) {
                            // Missing contents or format become the text 'null' so later string
                            // calls do not fail. 'null' then splits into one part and ends in the
                            // unrecognised toast.
                            String contents = "null";
                            String format = "null";
                            contents = mScanResult.getContents();
                            format = mScanResult.getFormatName();
                            if (contents == null) {
                                contents = "null";
                            }
                            if (format == null) {
                                format = "null";
                            }
                            // A code wrapped in packetStart and '$' is decoded: the first and last
                            // characters are dropped and the rest passed to
                            // ResponseDecoder.decrypt.
                            if (contents.startsWith(packetStart) && contents.endsWith("$")) {
                                String msg = contents.substring(1);
                                msg = msg.substring(0, msg.length() - 1);
                                contents = ResponseDecoder.decrypt(msg, null);
                            }
                            NetworkService.logError("Content", contents);
                            NetworkService.logError("Format", format);
                            final String scanned = contents;
                            // Parsing and view updates run on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (qrCodeText != null) {
                                        try {
                                            String[] qrCodeArray = scanned.split(";");
                                            // More than four ';' parts marks a payment code: 0 job
                                            // ID, 1 amount, 2 amount key, 3 status, 4 reason, then
                                            // optional 5 fleet and 6 call number.
                                            if (qrCodeArray.length > 4) {
                                                String jobID = qrCodeArray[0];
                                                String amount = qrCodeArray[1];
                                                String amountKey = qrCodeArray[2];
                                                String status = qrCodeArray[3];
                                                // Requires a job ID and a whole amount above zero. A
                                                // non-numeric amount throws, and the exception
                                                // message is shown in a toast.
                                                if (jobID.length() > 0 && Integer.parseInt(amount) > 0) {
                                                    // Status '0' proceeds to payment. Any other status
                                                    // shows part 4 through showMessage.
                                                    if (status.equals("0")) {
                                                        String cash = amount;
                                                        if (!amount.endsWith("元")) {
                                                            cash = amount + "元";
                                                        }
                                                        String infoText = "金額:" + cash;
                                                        // The reason line appears only when part 4 is
                                                        // non-empty, and the fleet line only when showFleet
                                                        // is 1.
                                                        if (qrCodeArray.length > 4 && qrCodeArray[4].length() > 0) {
                                                            infoText = infoText + "\n原因:" + qrCodeArray[4];
                                                        }
                                                        if (qrCodeArray.length > 5 && qrCodeArray[5].length() > 0 && NetworkService.showFleet == 1) {
                                                            infoText = infoText + "\n車隊:" + qrCodeArray[5];
                                                        }
                                                        if (qrCodeArray.length > 6 && qrCodeArray[6].length() > 0) {
                                                            infoText = infoText + "\n隊編:" + qrCodeArray[6];
                                                        }
                                                        qrCodeText.setText(infoText);
                                                        qrCodeText.setTextColor(blackColor);
                                                        // The raw scanned string becomes the pending tag,
                                                        // read back just below and later by payWithPrime.
                                                        qrCodeText.setTag(scanned);

                                                        Object qrCodeObject = qrCodeText.getTag();
                                                        if (qrCodeObject != null && qrCodeObject instanceof String) {
                                                            String qrCodeString = String.valueOf(qrCodeObject);
                                                            String[] qrCodeArray2 = qrCodeString.split(";");
                                                            String payJobID = qrCodeArray2[0];
                                                            String payAmount = qrCodeArray2[1];
                                                            String fleetNumber = qrCodeArray2[2];
                                                            String fleetNo = qrCodeArray2.length > 5 ? qrCodeArray2[5] : "";
                                                            String callNo = qrCodeArray2.length > 6 ? qrCodeArray2[6] : "";
                                                            // Sends GetTPMerchantID with fleet, call number and
                                                            // amount. Unlike the keypad path, this tag can carry
                                                            // a real job ID, which payWithPrime later includes.
                                                            String paySendString = "%Act=TapPay^SubAct=GetTPMerchantID^Fleet=" + fleetNo + "^CallNo=" + callNo + "^Amount=" + payAmount + "$";
                                                            RequestThread request = new RequestThread(context, paySendString, "請稍後", "取得付款資訊中。");
                                                            request.start();
                                                        }
                                                    } else {
                                                        String reason = qrCodeArray[4];
                                                        showMessage(reason);
                                                    }
                                                } else {
                                                    Toast.makeText(context, "無法辨識,請重新掃描", Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                // A URL instead of a payment code: its GTKDriverInfo
                                                // query value is decoded to 'fleet,callNo' and opens
                                                // the amount keypad. URLs without that parameter, or
                                                // that decode to fewer than two comma parts, do
                                                // nothing.
                                                if (scanned.startsWith("http://") || scanned.startsWith("https://")) {
                                                    Uri uri = Uri.parse(scanned);
                                                    if (uri.getQueryParameterNames().contains("GTKDriverInfo")){
                                                        String decryptStr = ResponseDecoder.decrypt(uri.getQueryParameter("GTKDriverInfo"), null);
                                                        NetworkService.logError("Decrypt GTKDriverInfo", decryptStr);
                                                        String[] driverArray = decryptStr.split(",");
                                                        if (driverArray.length>=2) {
                                                            String fleetNumber = driverArray[0];
                                                            String callNumber= driverArray[1];
                                                            showAmountInput(fleetNumber,callNumber);
                                                        }
                                                    }
                                                } else {
                                                    Toast.makeText(context, "無法辨識,請重新掃描", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        } catch (Exception ex) {
                                            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(context, "無法辨識,請重新掃描", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(context, "QR Code Scan Failed", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        NetworkService.logError("scanningResult", "null");
                        Toast.makeText(context, "scanningResult is null ", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    switch (requestCode) {

                        // A requestCode equal to WalletConstants.RESULT_ERROR shows the wallet
                        // error for errorCode.
                        case WalletConstants.RESULT_ERROR:
                            showWalletError(errorCode);
                            break;
                        // Code 102 is the one requestGooglePayment passes.
                        case 102:
                            switch (resultCode) {
                                case RESULT_OK:
                                    // paymentData is replaced only when an intent arrived; the buy
                                    // layout is shown either way.
                                    if (data != null) {
                                        Log.d("GooglePayment", "MaskedWallet obtained");
                                        paymentData = PaymentData.getFromIntent(data);
                                    }
                                    googlePayBuyLayout.setVisibility(View.VISIBLE);
                                    googlePayBuyLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Hidden on click, so one showing of the layout
                                            // submits at most once.
                                            googlePayBuyLayout.setVisibility(View.INVISIBLE);
                                            // paymentData goes to googlePay.a with inline
                                            // callbacks. Success forwards the prime to
                                            // payWithPrime, and failure shows a dialog whose OK
                                            // button finishes the activity.
                                            googlePay.a(paymentData, new TPDTokenSuccessCallback() {
                                                @Override
                                                public void a(String prime, TPDCardInfo cardInfo) {
                                                    payWithPrime(prime);
                                                }
                                            }, new TPDTokenFailureCallback() {
                                                @Override
                                                public void a(int status, String message) {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                    builder.setTitle("錯誤訊息");
                                                    builder.setMessage(message);
                                                    builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            GooglePaymentActivity.this.finish();
                                                        }
                                                    });
                                                    builder.show();
                                                }
                                            });

                                        }
                                    });
                                    break;
                                // Cancel clears the pending payment and hides the buy layout,
                                // leaving the screen ready for a new scan.
                                case RESULT_CANCELED:
                                    googlePayBuyLayout.setVisibility(View.INVISIBLE);
                                    googlePayBuyLayout.setOnClickListener(null);
                                    if (qrCodeText != null) {
                                        qrCodeText.setText("");
                                        qrCodeText.setTextColor(blackColor);
                                        qrCodeText.setTag(null);
                                    }
                                    Toast.makeText(context, "交易取消。", Toast.LENGTH_SHORT).show();
                                    break;
                                // Any other result code is reported through showWalletError.
                                default:
                                    showWalletError(errorCode);
                                    break;
                            }
                            break;
                        // Code 103 passes the stored paymentData with this activity as both
                        // callbacks, so the a(...) overrides handle the outcome.
                        case 103:

                            switch (resultCode) {
                                case RESULT_OK:
                                    // Only a full-wallet extra continues; a masked-wallet extra is
                                    // just logged.
                                    if (data != null && data.hasExtra(WalletConstants.EXTRA_FULL_WALLET)) {
                                        googlePay.a(paymentData, this, this);
                                    } else if (data != null && data.hasExtra(WalletConstants.EXTRA_MASKED_WALLET)) {
                                        NetworkService.logError("GooglePayment", "MaskWallet obtained within FullWallet Request code");
                                    }
                                    break;
                                case RESULT_CANCELED:
                                    Toast.makeText(context, "交易取消。", Toast.LENGTH_SHORT).show();
                                    break;
                                default:
                                    showWalletError(errorCode);
                                    break;
                            }
                            break;
                        // Request codes not handled here go to the base class.
                        default:
                            super.onActivityResult(requestCode, resultCode, data);
                    }
                }
            } catch (Exception ex) {

            }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * 權限回傳
     *
     * @param requestCode  請求號碼
     * @param permissions  請求權限
     * @param grantResults 是否通過
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array does nothing.
        if (grantResults.length > 0) {
            int grantResult = grantResults[0];
            // Starts from the first result and lets each non-granted result replace it, so
            // [GRANTED, DENIED] gives DENIED.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    grantResult = result;
                }
            }
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                // Both permissions are re-checked before initTapPay rather than relying on
                // grantResults alone.
                if (requestCode == permissionRequestCode) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        initTapPay();
                    }
                }
            } else if (grantResult == PackageManager.PERMISSION_DENIED) {
                // A denial shows a dialog whose confirm button finishes the activity, since the
                // screen cannot work without the permissions.
                showMessageDialog("權限不足", "未取得權限,無法使用。", new ConfirmClickListener() {
                    @Override
                    public void onClick(View v) {
                        super.onClick(v);
                        GooglePaymentActivity.this.finish();
                    }
                });
            }
        }
    }
}
