/*
 * Runs a screen that pays a taxi fare from an employee's company account. onCreate picks a
 * registered or unregistered layout from the employee fields held in NetworkService statics. A
 * scanned QR code reaches onActivityResult, which opens showAmountDialog and then
 * showConfirmDialog; that dialog sends a CompanyPay/Confirm request through RequestTask. The
 * register, edit-password, delete and forgot-password actions send Employee requests built the
 * same way. handleResponse decodes the caret-separated replies and, by Act and SubAct, updates the
 * "CompanyPay" preferences, the NetworkService statics and which views are visible.
 */
package com.lanrovo.calltaxi.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.util.ConfirmClickListener;
import com.lanrovo.calltaxi.util.ResponseDecoder;
import com.lanrovo.calltaxi.ui.HintRunnable;
import com.lanrovo.calltaxi.database.AddressDatabase;
import com.lanrovo.calltaxi.service.NetworkService;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Most view fields point at whichever dialog was built last. showAmountDialog rebinds amountText
 * and the keypad buttons on every call, so the shared keypad listeners below always act on the
 * dialog that is currently showing.
 */
public class CompanyPayActivity extends BaseActivity {
    /**
     * Appends the pressed button's label to amountText. It allows one decimal point, a value of at
     * most 99999 and at most two fraction digits, and it replaces a lone leading "0". Example:
     * "12.3" plus "4" gives "12.34", and a further "5" is rejected because the fraction already
     * has two digits.
     */
    private View.OnClickListener digitListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The label is read only from Button views, so any other view that shares this
            // listener does nothing.
            if (view  instanceof Button) {
                String digit = ((Button) view).getText().toString();
                String numberAmount = amountText.getText().toString();
                // Position of an existing decimal point in the current text, or -1 when there is
                // none.
                int byteleft = numberAmount.indexOf(".");

                if (digit.length() > 0) {
                    // A second "." is ignored, so the text never holds more than one point.
                    if (digit.equals(".") && byteleft != -1)
                        return;
                    // Tests the value the text would have after the key, for example "9999" plus
                    // "9" is 99999 and is accepted, while "99999" plus "0" is 999990 and is
                    // rejected. A text ending in "." such as "5." still parses as 5.0.
                    Double sum = Double.parseDouble(numberAmount + digit);
                    if (sum > 99999) {
                        return;
                    }

                    // The dot is escaped because split takes a regex. "12." splits to just ["12"],
                    // since trailing empty strings are dropped, so a trailing point still accepts
                    // digits.
                    String[] numberItem = numberAmount.split("\\.");
                    if (numberItem.length >= 2 && numberItem[1].length() == 2)
                        return;

                    // "0" followed by "7" shows "7" rather than "07", while "0" followed by "."
                    // keeps the zero and gives "0.".
                    if (numberAmount.equals("0") && !digit.equals(".")) {
                        amountText.setText(digit);
                    } else {
                        amountText.setText(numberAmount + digit);
                    }
                }
            }
        }
    };
    
    /**
     * Removes the last character. A one-character text falls back to "0", so the display is never
     * empty. Example: "12." becomes "12", and "5" becomes "0".
     */
    private View.OnClickListener backspaceListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String numberAmount = amountText.getText().toString();

            // "0" is the empty baseline, so backspace does nothing on it.
            if (!numberAmount.equals("0")) {
                if (numberAmount.length() == 1) {
                    amountText.setText("0");
                } else {
                    amountText.setText(numberAmount.substring(0, numberAmount.length() - 1));
                }
            }
        }
    };
    
    /**
     * Resets to the same "0" baseline that the digit and backspace listeners treat as empty.
     */
    private View.OnClickListener clearListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            amountText.setText("0");
        }
    };
    
    /**
     * showAmountDialog and its cancel and enter buttons dismiss and null this before another
     * amount dialog is shown.
     */
    AlertDialog amountDialog = null;
    /**
     * passwordEdit, reasonEdit and reasonSelectView are bound by showConfirmDialog to the confirm
     * dialog that is currently open.
     */
    EditText passwordEdit = null;
    AutoCompleteTextView reasonEdit = null;
    View reasonSelectView = null;
    Button confirmCancelButton = null;
    Button confirmEnterButton = null;
    AlertDialog confirmDialog = null;
    Button scanButton = null;
    Button registerButton = null;
    AlertDialog registerDialog = null;
    AlertDialog editDialog = null;
    Button historyButton = null;
    LinearLayout payItemLayout = null;

    /**
     * Holds the amount being typed. The three keypad listeners and the amount dialog's enter
     * button read it.
     */
    TextView  amountText = null;
    TextView  payDriverInfoText = null;
    Button digit0Button = null;
    Button digit1Button = null;
    Button digit2Button = null;
    Button digit3Button = null;
    Button digit4Button = null;
    Button digit5Button = null;
    Button digit6Button = null;
    Button digit7Button = null;
    Button digit8Button = null;
    Button digit9Button = null;
    Button cancelButton = null;
    Button enterButton = null;
    Button backspaceButton = null;
    Button clearButton = null;

    TextView companyNameView = null;
    TextView taxIdView = null;
    TextView statusView = null;
    TextView editReasonView = null;
    TextView forgotPwsView = null;
    TextView employeeIdView = null;
    TextView employeeNameView = null;
    TextView departmentNameView = null;
    ImageView editImage = null;
    ImageView deleteImage = null;

    /**
     * Loaded in onCreate, with the theme-aware lookup on newer API levels.
     */
    ColorStateList blackColor;
    ColorStateList whiteColor;
    ColorStateList redColor;

    /**
     * Passed to requestPermissions with cameraRequestCode. The answer arrives in
     * onRequestPermissionsResult, which starts the scan if access was granted.
     */
    String[] cameraPermissions = new String[] {Manifest.permission.CAMERA};
    
    /**
     * If camera permission is already held, the barcode scanner starts at once. Otherwise the scan
     * is deferred to onRequestPermissionsResult. The scan button calls this only on API 23 and up.
     */
    private void startScan() {
        int cameraPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
            new IntentIntegrator(context).initiateScan();
        } else {
            ActivityCompat.requestPermissions(this, cameraPermissions, cameraRequestCode);
        }
    }

    /**
     * Splits receiveData into packets at packetEnd, strips packetStart, decrypts each packet and
     * reads its "^"-separated key=value pairs into locals. It stops reading packets once the Act
     * value equals filterString. Only a matching reply is acted on, and then the returned Bundle
     * has isBreak true. A reply that never matches, or any exception during parsing, returns
     * isBreak false. keyBundle holds the fields of the request that was sent, which the success
     * branches save locally.
     */
    @Override
    public Bundle handleResponse(String receiveData, String filterString, String request, boolean bSave) {
        NetworkService.logError("ActKey", filterString);

        String actKey = "";
        String subActKey = "";
        String result = "";
        String reason = "";

        String pnrCompany = "";

        String rows = "";

        List<Bundle>    jobArray = new ArrayList<>();

        String employeeID = "";
        String employeeName = "";
        String employeeStatus = "";

        String companyTaxIDNumber = "";
        String departmentName = "";

        // The reply does not carry the values the user typed, such as the pay password, so those
        // are taken from the parsed request instead.
        Bundle keyBundle = parseCommand(request);
        Bundle outerBundle = new Bundle();

        try {
            String[] packetArray = receiveData.split(packetEnd);
            for (String packet : packetArray) {
                // Checked before each packet, so packets after the first one whose Act equals the
                // filter are never decoded.
                if (actKey.equals(filterString))
                    break;

                // replaceAll treats packetStart as a regex pattern and removes every occurrence in
                // the packet.
                String subPacket = packet.replaceAll(packetStart, "");

                byte[] splitIV = null;
                String newData = ResponseDecoder.decrypt(subPacket, splitIV);

                NetworkService.logError("Read", newData);

                // Pairs look like "Act=Employee^SubAct=Register^Result=0"; the caret is escaped
                // because split takes a regex.
                String[] pairArray = newData.split("\\^");
                for (String pair : pairArray) {
                    String key = "";
                    String value = "";

                    // The split is at the first "=", so a value may itself contain "=":
                    // "Reason=a=b" gives key "Reason" and value "a=b". A pair with no "=" is
                    // skipped.
                    int equalLeft = pair.indexOf("=");
                    if (equalLeft != -1) {
                        String[] keyValueArray = new String[2];

                        int iStartIndex = 0;
                        keyValueArray[iStartIndex] = pair.substring(iStartIndex, equalLeft);
                        iStartIndex = equalLeft + 1;
                        keyValueArray[1] = pair.substring(iStartIndex);

                        if (keyValueArray.length >= 2) {
                            key = keyValueArray[0];
                            value = keyValueArray[1];

                            // Only Act, SubAct, Result, Reason, Rows, PnrCompany, JobList and the
                            // employee fields are stored. Every other listed key falls into an
                            // empty branch.
                            if (key.equals("Act")) {
                                actKey = value;
                            } else if (key.equals("Result")) {
                                result = value;
                            } else if (key.equals("Reason")) {
                                reason = value;
                            } else if (key.equals("Fleet")) {

                            } else if (key.equals("CallNo")) {

                            } else if (key.equals("VehicleID")) {

                            } else if (key.equals("JobID")) {

                            } else if (key.equals("IsReserve")) {

                            } else if (key.equals("Rows")) {
                                // Rows must come before JobList in the packet. If it has not
                                // arrived, Integer.parseInt("") throws, the whole parse ends in
                                // the catch, and isBreak comes back false.
                                rows = value;
                            } else if (key.equals("AppointDT")) {

                            } else if (key.equals("RspExpectMins")) {

                            } else if (key.equals("PnrName")) {

                            } else if (key.equals("PnrTitle")) {

                            } else if (key.equals("PnrCompany")) {
                                pnrCompany = value;
                            } else if (key.equals("Email")) {

                            } else if (key.equals("JobList")) {
                                // Jobs are separated by "*", fields by "|", and each field is
                                // name`value. For example, "A`1|B`2*A`3" yields two bundles, {A=1,
                                // B=2} and {A=3}. A field without a backtick is left out.
                                if (Integer.parseInt(rows) >= 1) {
                                    String[] jobArrayString = value.split("\\*");
                                    for (String job : jobArrayString) {
                                        Bundle item = new Bundle();
                                        String[] jobValueArray = job.split("\\|");
                                        for (String jobValueString : jobValueArray) {
                                            String[] storeArray = jobValueString.split("\\`");
                                            if (storeArray.length >= 2) {
                                                item.putString(storeArray[0], storeArray[1]);
                                            }
                                        }

                                        jobArray.add(item);
                                    }
                                }
                            } else if (key.equals("BlackList")) {

                            } else if (key.equals("RecordList")) {

                            } else if (key.equals("Shuttle")) {

                            } else if (key.equals("ShuttleService")) {

                            } else if (key.equals("ShuttleSpecialNotice")) {

                            } else if (key.equals("MTPInfoList")) {

                            } else if (key.equals("CarColor")) {

                            } else if (key.equals("CarModel")) {

                            } else if (key.equals("CarBrand")) {

                            } else if (key.equals("Driver1PicURL")) {

                            } else if (key.equals("CarPicURL")) {

                            } else if (key.equals("License1PicURL")) {

                            } else if (key.equals("Amount")) {

                            } else if (key.equals("SubAct")) {
                                subActKey = value;
                            } else if (key.equals("TPMerchantID")) {

                            } else if (key.equals("AndroidMerchantPKey")) {

                            } else if (key.equals("AppOSMerchantID")) {

                            } else if (key.equals("PayConfirmNo")) {

                            } else if (key.equals("EmployeeID")) {
                                employeeID = value;
                            } else if (key.equals("EmployeeName")) {
                                employeeName = value;
                            } else if (key.equals("EmployeeStatus")) {
                                employeeStatus = value;
                            } else if (key.equals("CompanyTaxIDNumber")) {
                                companyTaxIDNumber = value;
                            } else if (key.equals("DepartmentName")) {
                                departmentName = value;
                            }
                        }
                    }
                }
            }

            // Result "0" means success in every branch below. Any other Result shows the server's
            // Reason text.
            if (actKey.equals(filterString)) {
                if (actKey.equals("Employee")) {
                    if (subActKey.equals("Register")) {
                        if (!result.equals("0")) {
                            showMessage(reason);
                        } else {
                            // A successful registration wipes the "CompanyPay" preferences and
                            // rewrites them with every key parsed from the request. The stored
                            // keys are therefore exactly the ones the register dialog sent,
                            // including the pay password.
                            SharedPreferences sharedPref = getSharedPreferences("CompanyPay", Context.MODE_PRIVATE);

                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.clear();

                            for (String key : keyBundle.keySet()) {
                                editor.putString(key, keyBundle.getString(key));
                            }
                            editor.commit();

                            // When the reply has no Reason, a built-in success text is shown
                            // instead.
                            showDialog(R.drawable.icon_success, "", reason.equals("") ? "企業客戶註冊成功。" : reason, null);

                            // The statics are refilled from the reply fields, not from what the
                            // user typed. A field absent from the reply stays "" because its local
                            // started empty.
                            NetworkService.employeeId =  "";                  //編號
                            NetworkService.employeeName  =  "";               //姓名
                            NetworkService.employeeStatus =  "";                  //狀態
                            NetworkService.companyTaxIdNumber =   "";              //統編
                            NetworkService.departmentName =   "";                //部門名稱

                            NetworkService.employeeId  =   employeeID;        //編號
                            NetworkService.employeeName  =   employeeName;      //姓名
                            NetworkService.employeeStatus  =   employeeStatus;    //狀態
                            NetworkService.companyTaxIdNumber  =   companyTaxIDNumber;  //統編
                            NetworkService.companyName  =   pnrCompany; //公司名稱
                            NetworkService.departmentName  =   departmentName;     //部門名稱

                            //更新註冊使用者資料
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Switches to the same registered layout and labels that
                                    // onCreate builds when the statics are already filled.
                                    registerButton.setVisibility(View.GONE);
                                    historyButton.setVisibility(View.VISIBLE);
                                    payItemLayout.setVisibility(View.VISIBLE);
                                    companyNameView.setText("公司名稱  " + NetworkService.companyName);
                                    taxIdView.setText("統一編號  " + NetworkService.companyTaxIdNumber);
                                    statusView.setText("狀態  " + NetworkService.employeeStatus);
                                    employeeIdView.setText("員工編號  " + NetworkService.employeeId);
                                    employeeNameView.setText("員工姓名  " + NetworkService.employeeName);
                                    departmentNameView.setText("部門名稱  " + NetworkService.departmentName);
                                }
                            });
                        }
                    } else if (subActKey.equals("Unregister")) {
                        if (!result.equals("0")) {
                            showMessage(reason);
                        } else {
                            // The four cleared fields are exactly the four that onCreate and the
                            // scan button test, so afterwards both treat the user as unregistered.
                            showDialog(R.drawable.icon_success, "", reason.equals("") ? "企業客戶刪除成功。" : reason, null);

                            NetworkService.employeeId =  "";                  //編號
                            NetworkService.employeeName  =  "";               //姓名
                            NetworkService.companyTaxIdNumber =   "";              //統編
                            NetworkService.departmentName =   "";                //部門名稱

                            //更新註冊使用者資料
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Restores the unregistered layout from onCreate: the register
                                    // button is visible, and history and account details are
                                    // hidden.
                                    registerButton.setVisibility(View.VISIBLE);
                                    historyButton.setVisibility(View.GONE);
                                    payItemLayout.setVisibility(View.GONE);
                                }
                            });
                        }
                    } else if (subActKey.equals("UpdateEmpPayPwd")) {
                        if (!result.equals("0")) {
                            showMessage(reason);
                        } else {
                            // Stores the new password taken from the request's
                            // NewEmployeePayPassword field, overwriting the saved one.
                            SharedPreferences sharedPref = getSharedPreferences("CompanyPay", Context.MODE_PRIVATE);

                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("EmployeePayPassword" , keyBundle.getString("NewEmployeePayPassword"));
                            editor.commit();

                            showDialog(R.drawable.icon_success, "", reason.equals("") ? "付款密碼修改成功。" : reason, null);
                        }
                    } else if (subActKey.equals("RequestEmpPayPwd")) {
                        if (!result.equals("0")) {
                            showMessage(reason);
                        } else {
                            // A password recovery request only shows a message; nothing is stored.
                            showDialog(R.drawable.icon_success, "", reason.equals("") ? "找回密碼成功。" : reason, null);
                        }
                    }
                } else if (actKey.equals("CompanyPay")) {
                    // Unlike the Employee branches, a failed payment with an empty Reason shows
                    // nothing.
                    if (subActKey.equals("Confirm")) {
                        if (!result.equals("0")) {
                            if (!reason.equals(""))
                                showMessage(reason);
                        } else {
                            SharedPreferences sharedPref = getSharedPreferences("CompanyPay", Context.MODE_PRIVATE);

                            SharedPreferences.Editor editor = sharedPref.edit();
                            // Saves the password the user typed in the confirm dialog, taken from
                            // the request.
                            editor.putString("EmployeePayPassword", keyBundle.getString("EmployeePayPassword"));
                            editor.commit();

                            showDialog(R.drawable.icon_success, "", reason.equals("") ? "付款成功。" : reason, null);
                        }
                    }
                }

                // isBreak true marks that the reply matching filterString was found and handled.
                outerBundle.putBoolean("isBreak", true);
                return outerBundle;
            }
        } catch (Exception ex) {
            // Decrypt errors, parseInt failures and the like are only logged, and the method
            // returns isBreak false below.
            NetworkService.logError("Ex", ex.getMessage());
        }

        outerBundle.putBoolean("isBreak", false);
        return outerBundle;
    }

    /**
     * Builds a new amount dialog and rebinds the keypad fields to it. A non-empty amount, which
     * comes from a scanned payment code, is shown fixed with the keypad hidden. An empty amount,
     * from a driver-info link, shows the keypad. Enter passes the same fleet, callNo and jobID on
     * to showConfirmDialog.
     */
    private void showAmountDialog( String fleet, final String callNo, String amount, final String jobID) {
        if (amountDialog != null && amountDialog.isShowing()) {
            amountDialog.dismiss();
            amountDialog = null;
        }

        // A new layout is inflated on every call, so no views from an earlier dialog are reused.
        View contentView = LayoutInflater.from(context).inflate(R.layout.input_amount_layout, null);

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(contentView);

            amountText = (TextView) contentView.findViewById(R.id.txtAndroidMoney);
            payDriverInfoText = (TextView)contentView.findViewById(R.id.txtAndroidPayDriverInfo);
            LinearLayout buttonLayout = (LinearLayout)contentView.findViewById(R.id.inputAmountButtonLinearLayout);
            // A preset amount hides the keypad, so the user cannot change a scanned amount.
            if (amount.equals("")) {
                buttonLayout.setVisibility(View.VISIBLE);
            } else {
                amountText.setText(amount);
                buttonLayout.setVisibility(View.GONE);
            }

            digit0Button = (Button) contentView.findViewById(R.id.btPush0);
            digit1Button = (Button) contentView.findViewById(R.id.btPush1);
            digit2Button = (Button) contentView.findViewById(R.id.btPush2);
            digit3Button = (Button) contentView.findViewById(R.id.btPush3);
            digit4Button = (Button) contentView.findViewById(R.id.btPush4);
            digit5Button = (Button) contentView.findViewById(R.id.btPush5);
            digit6Button = (Button) contentView.findViewById(R.id.btPush6);
            digit7Button = (Button) contentView.findViewById(R.id.btPush7);
            digit8Button = (Button) contentView.findViewById(R.id.btPush8);
            digit9Button = (Button) contentView.findViewById(R.id.btPush9);
            cancelButton = (Button) contentView.findViewById(R.id.btAndroidPayCancel);
            enterButton = (Button) contentView.findViewById(R.id.btAndroidPayEnter);
            backspaceButton = (Button) contentView.findViewById(R.id.btPushBackspace);
            clearButton = (Button) contentView.findViewById(R.id.btPushClear);


            // With showFleet 0 the driver line is filled but hidden. Otherwise it shows both the
            // fleet and the call number.
            if (NetworkService.showFleet == 0) {
                payDriverInfoText.setText("隊編:" + callNo);
                payDriverInfoText.setVisibility(View.GONE);
            }
            else
                payDriverInfoText.setText("車隊:" + fleet + "    隊編:" + callNo);


            // All ten digit buttons share one listener, which reads the digit from the button's
            // own label.
            digit0Button.setOnClickListener(digitListener);
            digit1Button.setOnClickListener(digitListener);
            digit2Button.setOnClickListener(digitListener);
            digit3Button.setOnClickListener(digitListener);
            digit4Button.setOnClickListener(digitListener);
            digit5Button.setOnClickListener(digitListener);
            digit6Button.setOnClickListener(digitListener);
            digit7Button.setOnClickListener(digitListener);
            digit8Button.setOnClickListener(digitListener);
            digit9Button.setOnClickListener(digitListener);
            
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ShowSoftKeybord(passwordEdit);
                }
            }, 200);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (amountDialog != null && amountDialog.isShowing()) {
                        amountDialog.dismiss();
                        amountDialog = null;
                    }
                }
            });

            // Reads the amount text again when Enter is pressed and parses it as a whole number.
            // Text with a decimal point makes parseInt throw, and the empty catch leaves the
            // dialog open with no message.
            enterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String amount = amountText.getText().toString();

                    try {
                        int payMoney = Integer.parseInt(amount);

                        String errorString = "";
                        // Zero is rejected with a message built in the same way as the other
                        // validators in this class.
                        if (payMoney <= 0) {
                            errorString += errorString.equals("") ? "請輸入" : ",";
                            errorString += "付款金額";
                        }

                        if (!errorString.equals("")) {
                            showMessage(errorString);
                        } else {
                            // The amount dialog is closed before the confirm dialog opens, so only
                            // one of them is shown at a time.
                            if (amountDialog != null && amountDialog.isShowing()) {
                                amountDialog.dismiss();
                                amountDialog = null;
                            }

                            showConfirmDialog(fleet, callNo, amount, jobID);
                        }
                    } catch (Exception ex) {
                    }
                }
            });
            
            backspaceButton.setOnClickListener(backspaceListener);
            clearButton.setOnClickListener(clearListener);

            // show() creates and displays the dialog. The reference is kept so later calls and the
            // buttons can dismiss it.
            amountDialog = builder.show();
        } catch (Exception ex) {
            // A layout or binding error is shown as a toast and no dialog appears.
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for the six-character pay password and an optional reason, then sends the payment
     * request. Reason suggestions come from the local PayReason table; when the table has none,
     * the picker button is hidden.
     */
    private void showConfirmDialog( final String fleet, final String callNo, final String amount, final String jobID) {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }

        View contentView = LayoutInflater.from(context).inflate(R.layout.input_confirm_pws, null);

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(contentView);

            passwordEdit = (EditText) contentView.findViewById(R.id.editCompanyPayConfirmPws);
            reasonEdit = (AutoCompleteTextView) contentView.findViewById(R.id.editCompanyPayReason);
            reasonSelectView = contentView.findViewById(R.id.btnCompanyPayReasonSelect);
            confirmCancelButton = (Button) contentView.findViewById(R.id.btnConfirmCancel);
            confirmEnterButton = (Button) contentView.findViewById(R.id.btnConfirmEnter);

            confirmEnterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String errorString = "";
                    String pws = passwordEdit.getText().toString();
                    // Only the length is checked, so any six characters pass.
                    if (pws.length() != 6) {
                        errorString += errorString.equals("") ? "請輸入" : ",";
                        errorString += "付款密碼六位數";
                    }

                    if (!errorString.equals("")) {
                        showMessage(errorString);
                    } else {
                        if (confirmDialog != null && confirmDialog.isShowing()) {
                            confirmDialog.dismiss();
                            confirmDialog = null;
                        }

                        // "%%" in the format yields one literal "%", matching the "%...$" framing
                        // of the other requests. Example: amount 150, fleet A, callNo 12, jobID J1
                        // and password 123456 with no reason give
                        // "%Act=CompanyPay^SubAct=Confirm^Amount=150^Fleet=A^CallNo=12^JobID=J1^EmployeePayPassword=123456^PayReason=$".
                        String requestString = String.format("%%Act=CompanyPay^SubAct=Confirm^Amount=%s^Fleet=%s^CallNo=%s^JobID=%s^EmployeePayPassword=%s^PayReason=%s$", amount, fleet, callNo, jobID, pws, reasonEdit.getText().toString());
                        new RequestTask(context, requestString, "請稍後", "付款中。").start();
                    }
                }
            });

            confirmCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (confirmDialog != null && confirmDialog.isShowing()) {
                        confirmDialog.dismiss();
                        confirmDialog = null;
                    }
                }
            });

            // Reasons are read again every time the dialog opens. An empty list, which includes a
            // failed query, hides the picker button.
            final List<String> reasons = loadPayReasons();
            if (reasons.size() > 0) {
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        context, android.R.layout.simple_dropdown_item_1line, reasons);
                // Suggestions appear after one typed character.
                reasonEdit.setThreshold(1);
                reasonEdit.setAdapter(adapter);

                reasonSelectView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reasonEdit.requestFocus();
                        CloseSoftKeybord(reasonEdit);

                        // Typed text narrows the adapter's list. Filtering with null restores the
                        // full list before the dropdown opens.
                        if (!reasonEdit.getText().toString().equals("")) {
                            adapter.getFilter().filter(null);   // clear the filter so the full list is shown
                        }

                        reasonEdit.showDropDown();

                        HintRunnable r = new HintRunnable(context, "上下滑動可選擇事由");
                        r.duration = 0;
                        handler.post(r);
                    }
                });
            } else {
                reasonSelectView.setVisibility(View.GONE);
            }

            // Touches outside the dialog do not close it, so the two buttons are the way out.
            confirmDialog = builder.show();
            confirmDialog.setCanceledOnTouchOutside(false);

        } catch (Exception ex) {
        }
    }

    /**
     * Reads every row of PayReason, converts each column to text by its stored type, and keeps the
     * values of the column named "Reason" in cursor order. An empty table gives an empty list. An
     * exception returns the reasons collected up to that point.
     */
    public List<String> loadPayReasons() {
        List<String> list = new ArrayList<String>();
        try {
            String selectQuery = "SELECT * FROM PayReason";
            Cursor cursor = AddressDatabase.query(context, selectQuery);

            Integer iCount = cursor.getCount();
            cursor.moveToFirst();
            // The loop ends when moveToNext steps past the last row, which leaves the position
            // equal to the row count.
            while (cursor.getPosition() != iCount) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String recordField = cursor.getColumnName(i);

                    String recordData = "";
                    // Example: an INTEGER 3 becomes "3". A NULL value takes the default branch,
                    // where String.valueOf turns the null string into the text "null".
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_FLOAT:
                            recordData = String.valueOf(cursor.getFloat(i));
                            break;

                        case Cursor.FIELD_TYPE_INTEGER:
                            recordData = String.valueOf(cursor.getInt(i));
                            break;

                        case Cursor.FIELD_TYPE_STRING:
                            recordData = String.valueOf(cursor.getString(i));
                            break;

                        case Cursor.FIELD_TYPE_BLOB:
                            try {
                                String blobString = "";
                                // A blob is decoded with the platform's default charset. If that
                                // fails, the column is read again with getString.
                                byte[] blobData = cursor.getBlob(cursor.getColumnIndex(recordField));
                                blobString = new String(blobData, Charset.defaultCharset().displayName());
                                recordData = blobString;
                            } catch (Exception x) {
                                recordData = String.valueOf(cursor.getString(i));
                            }

                            break;

                        default:
                            {
                                recordData = String.valueOf(cursor.getString(i));
                            }

                            break;
                    }

                    // Columns other than Reason are converted but discarded.
                    if (recordField.equals("Reason")) {
                        list.add(recordData);
                    }
                }

                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception ex) {

        }
        return list;
    }

    /**
     * Binds the main layout and views, wires the action listeners, then shows either the
     * unregistered or the registered layout. The choice depends on whether the four NetworkService
     * employee fields are all empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_pay);

        initToolbar();

        Resources.Theme theme = getTheme();
        // API 23 and up use the theme-aware getColorStateList; older versions use the overload
        // without a theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            blackColor = getResources().getColorStateList(R.color.black, theme);
            whiteColor = getResources().getColorStateList(R.color.white, theme);
            redColor = getResources().getColorStateList(R.color.red, theme);
        }else {
            blackColor = getResources().getColorStateList(R.color.black);
            whiteColor = getResources().getColorStateList(R.color.white);
            redColor = getResources().getColorStateList(R.color.red);
        }

        scanButton = (Button) findViewById(R.id.btnCompanyPayScan);
        registerButton = (Button) findViewById(R.id.btnCompanyPayRegister);
        historyButton = (Button) findViewById(R.id.btnCompanyPayHistory);
        payItemLayout = (LinearLayout) findViewById(R.id.company_pay_item_LinearLayout);

        companyNameView = (TextView) findViewById(R.id.txtCompanyPayCompanyName);
        taxIdView = (TextView) findViewById(R.id.txtCompanyTaxIDNumber);
        statusView = (TextView) findViewById(R.id.txtCompanyPayStatus);
        editReasonView = (TextView) findViewById(R.id.txtCompanyPayEditReason);
        forgotPwsView = (TextView) findViewById(R.id.txtCompanyPayForgotPws);
        employeeIdView = (TextView) findViewById(R.id.txtCompanyPayEmployeeID);
        employeeNameView = (TextView) findViewById(R.id.txtCompanyPayEmployeeName);
        departmentNameView = (TextView) findViewById(R.id.txtCompanyPayDepartmentName);
        editImage = (ImageView) findViewById(R.id.imgBtnCompanyPayEdit);
        deleteImage = (ImageView) findViewById(R.id.imgBtnCompanyPayDel);

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A user counts as unregistered only when all four fields are empty. A registered
                // user also needs the exact status text checked below before a scan can start.
                if (NetworkService.employeeId.equals("") && NetworkService.employeeName.equals("") &&
                        NetworkService.companyTaxIdNumber.equals("") && NetworkService.departmentName.equals("")) {
                    showMessage("請先進行註冊。");
                } else {
                    if (!NetworkService.employeeStatus.equals("已可用"))
                        showMessage("無法使用，狀態為" + NetworkService.employeeStatus);
                    else {
                        // Runtime camera permission exists only from API 23 on, so older versions
                        // start the scanner directly.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            startScan();
                        else
                            new IntentIntegrator(context).initiateScan();
                    }
                }
            }
        });

        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Act and SubAct extras tell HistoryPayActivity which records to load. This
                // screen finishes right after launching it.
                Bundle bundle = new Bundle();

                bundle.putString("Act","CompanyPay");
                bundle.putString("SubAct","GetPayRecords");

                Intent intent = new Intent();
                intent.setClass(CompanyPayActivity.this.context, HistoryPayActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, historyRequestCode);  //設定activity回傳值
                finish();
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRegisterDialog();
            }
        });

        editImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditDialog();
            }
        });

        deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After confirmation, sends Unregister. The reply's Unregister branch in
                // handleResponse clears the statics and restores the unregistered layout.
                showDialog(R.drawable.icon_notice, "確定刪除企業客戶帳號?", "", "確定", "取消", new ConfirmClickListener() {
                    @Override
                    public void onClick(View widget) {
                        super.onClick(widget);

                        String requestString = "%Act=Employee^SubAct=Unregister$";

                        new RequestTask(context, requestString, "請稍後", "企業客戶刪除中。").start();
                    }
                }, null);
            }
        });

        editReasonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(CompanyPayActivity.this.context, CompanyPayReasonActivity.class);
                // onActivityResult here reacts only to the scanner's request code, so this
                // activity takes no action on the result for payReasonRequestCode.
                startActivityForResult(intent, payReasonRequestCode);  //設定activity回傳值
            }
        });

        forgotPwsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After confirmation, sends RequestEmpPayPwd. On success the reply only produces a
                // message.
                showDialog(R.drawable.icon_notice, "找回密碼?", "", "是", "否", new ConfirmClickListener() {
                    @Override
                    public void onClick(View widget) {
                        super.onClick(widget);

                        String requestString = "%Act=Employee^SubAct=RequestEmpPayPwd$";

                        new RequestTask(context, requestString, "請稍後", "找回密碼中。").start();
                    }
                }, null);
            }
        });

        // Uses the same four-field test as the scan button.
        if (NetworkService.employeeId.equals("") && NetworkService.employeeName.equals("") &&
                NetworkService.companyTaxIdNumber.equals("") && NetworkService.departmentName.equals("")) {
            registerButton.setVisibility(View.VISIBLE);
            historyButton.setVisibility(View.GONE);
            payItemLayout.setVisibility(View.GONE);
        } else {
            registerButton.setVisibility(View.GONE);
            historyButton.setVisibility(View.VISIBLE);
            payItemLayout.setVisibility(View.VISIBLE);
            companyNameView.setText("公司名稱  " + NetworkService.companyName);
            taxIdView.setText("統一編號  " + NetworkService.companyTaxIdNumber);
            statusView.setText("狀態  " + NetworkService.employeeStatus);
            employeeIdView.setText("員工編號  " + NetworkService.employeeId);
            employeeNameView.setText("員工姓名  " + NetworkService.employeeName);
            departmentNameView.setText("部門名稱  " + NetworkService.departmentName);
        }
    }

    /**
     * Only the first grant result is read. On a grant, camera access is checked again before
     * scanning. On a denial, a dialog is shown whose button closes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == cameraRequestCode && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    new IntentIntegrator(context).initiateScan();
                }
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                showMessageDialog("權限不足", "未取得權限,無法使用。", new ConfirmClickListener() {
                    @Override
                    public void onClick(View widget) {
                        super.onClick(widget);

                        CompanyPayActivity.this.finish();
                    }
                });
            }
        }
    }

    /**
     * Handles only the scanner's result. Content framed with packetStart and "$" is decrypted
     * first. A semicolon list with more than four fields is read as jobID, amount and so on. For
     * example, "J1;150;x;y;z;A;12" opens the amount dialog for fleet A, call 12, with the amount
     * fixed at 150. An http(s) link carrying GTKDriverInfo opens the dialog with an empty amount.
     * Anything else shows a retry toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult scanResult;
        if (requestCode == IntentIntegrator.REQUEST_CODE)
        {
            try
            {
                scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (scanResult != null)
                {
                    if (resultCode == RESULT_OK)
                    {
                        String  Content = scanResult.getContents();
                        String  BarcodeFormat = scanResult.getFormatName();
                        NetworkService.logError("toString",scanResult.toString());

                        // A null content or format becomes the text "null", so the string checks
                        // below never meet null.
                        if (Content == null)
                            Content = "null";

                        if (BarcodeFormat == null)
                            BarcodeFormat = "null";

                        // Exactly one leading character and the trailing "$" are removed before
                        // decryption.
                        if (Content.startsWith(packetStart) && Content.endsWith("$")) {
                            int c = 0;
                            String  subData = Content.substring(c + 1, Content.length());
                            String  receivedData = subData.substring(0, subData.length() - 1);

                            byte[] splitIV = null;
                            String  newData = ResponseDecoder.decrypt(receivedData, splitIV);
                            Content = newData;
                        }

                        NetworkService.logError("Content",Content);
                        NetworkService.logError("Format",BarcodeFormat);

                        String[] contentInfoArray = Content.split(";");

                        if (contentInfoArray.length > 4) {
                            int c = 0;
                            String  JobID = contentInfoArray[c++];
                            String  mPay = contentInfoArray[c++];	    //付款金額

                            // An empty jobID or an amount of zero or less is rejected. A
                            // non-integer amount throws, and the outer catch shows the same retry
                            // toast.
                            if (JobID.length() <= 0 || Integer.parseInt(mPay) <= 0)
                            {
                                Toast.makeText(context, "無法辨識,請重新掃描", Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                // Fleet and call number are optional fields 5 and 6; they default
                                // to "" when the list is shorter.
                                String fleet = contentInfoArray.length > 5 ? contentInfoArray[5] : "";
                                String callNo = contentInfoArray.length > 6 ? contentInfoArray[6] : "";

                                showAmountDialog(fleet, callNo, mPay, JobID);
                            }
                        } else if (Content.startsWith("http://") || Content.startsWith("https://")) {
                            Uri uri = Uri.parse(Content);

                            Set<String> queryNames = uri.getQueryParameterNames();

                            if (queryNames.contains("GTKDriverInfo")) {
                                String rv = uri.getQueryParameter("GTKDriverInfo");

                                byte[] splitIV = null;
                                String newData = ResponseDecoder.decrypt(rv, splitIV);

                                NetworkService.logError("Decrypt GTKDriverInfo", newData);
                                String[] callTaxiInfo = newData.split(",");
                                // The decrypted value must hold at least "fleet,callNo"; with
                                // fewer fields nothing happens.
                                if (callTaxiInfo.length >= 2) {
                                    String fleet = callTaxiInfo[0];
                                    String callNo = callTaxiInfo[1];

                                    showAmountDialog(fleet, callNo, "", "");
                                }
                            } else {
                                //invalid url
                            }
                        } else {
                            Toast.makeText(context, "無法辨識,請重新掃描", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        // Any result other than RESULT_OK, such as a cancelled scan, ends up here.
                        Toast.makeText(context, "QR Code Scan Failed", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            catch (Exception e)
            {
                Toast.makeText(context, "無法辨識,請重新掃描", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Shows the registration form. Enter closes the dialog first and then validates, so after an
     * error message the user has to reopen the form. Department name is the only optional field.
     * Valid input sends a Register request, and the reply is handled in handleResponse.
     */
    public void showRegisterDialog() {
        if (registerDialog != null) {
            registerDialog.dismiss();
            registerDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View registerLayout = LayoutInflater.from(context).inflate(R.layout.company_pay_register, null);

        final EditText editEmployeeID = (EditText) registerLayout.findViewById(R.id.editCompanyPayRegisterEmployeeID);
        final EditText editEmployeeName = (EditText) registerLayout.findViewById(R.id.editCompanyPayRegisterEmployeeName);
        final EditText editPws = (EditText) registerLayout.findViewById(R.id.editCompanyPayRegisterPws);
        final EditText editPwsCheck = (EditText) registerLayout.findViewById(R.id.editCompanyPayRegisterPwsCheck);
        final EditText editTaxID = (EditText) registerLayout.findViewById(R.id.editCompanyPayRegisterTaxID);
        final EditText editDepartmentName = (EditText) registerLayout.findViewById(R.id.editCompanyPayRegisterDepartmentName);

        Button enterButton = (Button) registerLayout.findViewById(R.id.btnCompanyPayRegisterEnter);
        Button cancelButton = (Button) registerLayout.findViewById(R.id.btnCompanyPayRegisterCancel);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (registerDialog != null) {
                    registerDialog.dismiss();
                    registerDialog = null;
                }

                String msg = "";

                String editEmployeeIDText = editEmployeeID.getText().toString();
                String editEmployeeNameText = editEmployeeName.getText().toString();
                String editPwsText = editPws.getText().toString();
                String editPwsCheckText = editPwsCheck.getText().toString();
                String editTaxIDText = editTaxID.getText().toString();
                String editDepartmentNameText = editDepartmentName.getText().toString();
                // Messages are joined so that the first missing item gets the prompt prefix and
                // later ones a comma. For example, an empty ID and name produce the prefix, then
                // the ID label, a comma and the name label.
                if (editEmployeeIDText.length() == 0) {
                    msg += msg.equals("") ? "請輸入" : ",";
                    msg += "員工編號";
                }

                if (editEmployeeNameText.length() == 0) {
                    msg += msg.equals("") ? "請輸入" : ",";
                    msg += "員工姓名";
                }

                if (editPwsText.length() == 0) {
                    msg += msg.equals("") ? "請輸入" : ",";
                    msg += "付款密碼";
                }

                if (editTaxIDText.length() == 0) {
                    msg += msg.equals("") ? "請輸入" : ",";
                    msg += "公司統編";
                }

                // An empty password gets both the "missing" message and the six-digit message.
                if (editPwsText.length() != 6) {
                    msg += msg.equals("") ? "請輸入" : ",";
                    msg += "付款密碼六位數";
                }

                // The mismatch message has no prefix of its own. It is checked only when a
                // password was typed.
                if (!editPwsText.equals(editPwsCheckText) && editPwsText.length() > 0) {
                    msg += msg.equals("") ? "" : ",";
                    msg += "付款密碼確認錯誤";
                }

                if (msg.equals("")) {
                    // Values are concatenated into the request as typed. On success,
                    // handleResponse stores exactly these fields in preferences.
                    String requestString = "%Act=Employee^SubAct=Register^EmployeeName=" + editEmployeeNameText
                            + "^EmployeeID=" + editEmployeeIDText + "^EmployeePayPassword=" + editPwsText
                            + "^CompanyTaxIDNumber=" + editTaxIDText + "^DepartmentName=" + editDepartmentNameText
                            + "$";

                    new RequestTask(context, requestString, "請稍後", "企業客戶註冊中。").start();
                } else {
                    showMessage(msg);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (registerDialog != null) {
                    registerDialog.dismiss();
                    registerDialog = null;
                }
            }
        });

        builder.setView(registerLayout);

        // The reference is kept so the buttons and the next call can dismiss it.
        registerDialog = builder.show();
    }

    /**
     * Shows the change-password form. It follows the same close-then-validate pattern as
     * showRegisterDialog and sends the current password together with the new one. On success,
     * handleResponse saves the new password in preferences.
     */
    public void showEditDialog() {
        if (editDialog != null) {
            editDialog.dismiss();
            editDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View registerLayout = LayoutInflater.from(context).inflate(R.layout.company_pay_editor, null);

        final EditText editOringialPws = (EditText) registerLayout.findViewById(R.id.editCompanyPayEditorOringialPws);
        final EditText editNewPws = (EditText) registerLayout.findViewById(R.id.editCompanyPayEditorNewPws);
        final EditText editNewPwsCheck = (EditText) registerLayout.findViewById(R.id.editCompanyPayEditorNewPwsCheck);

        Button enterButton = (Button) registerLayout.findViewById(R.id.btnCompanyPayEditorEnter);
        Button cancelButton = (Button) registerLayout.findViewById(R.id.btnCompanyPayEditorCancel);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editDialog != null) {
                    editDialog.dismiss();
                    editDialog = null;
                }

                String msg = "";

                String editOringialPwsText = editOringialPws.getText().toString();
                String editNewPwsText = editNewPws.getText().toString();
                String editNewPwsCheckText = editNewPwsCheck.getText().toString();
                if (editOringialPwsText.length() == 0) {
                    msg += msg.equals("") ? "請輸入" : ",";
                    msg += "原付款密碼";
                }

                if (editNewPwsText.length() == 0) {
                    msg += msg.equals("") ? "請輸入" : ",";
                    msg += "新付款密碼";
                }

                // An empty new password, as at registration, gets both the missing message and the
                // six-digit message.
                if (editNewPwsText.length() != 6) {
                    msg += msg.equals("") ? "請輸入" : ",";
                    msg += "付款密碼六位數";
                }

                if (!editNewPwsText.equals(editNewPwsCheckText) && editNewPwsText.length() > 0) {
                    msg += msg.equals("") ? "" : ",";
                    msg += "密碼確認錯誤";
                }

                if (msg.equals("")) {
                    // handleResponse reads NewEmployeePayPassword back from the parsed request, so
                    // this key name must match the one it looks up.
                    String requestString = "%Act=Employee^SubAct=UpdateEmpPayPwd^EmployeePayPassword=" + editOringialPwsText
                            + "^NewEmployeePayPassword=" + editNewPwsText + "$";

                    new RequestTask(context, requestString, "請稍後", "修改付款密碼中。").start();
                } else {
                    showMessage(msg);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editDialog != null) {
                    editDialog.dismiss();
                    editDialog = null;
                }
            }
        });

        builder.setView(registerLayout);

        // Kept so the buttons and the next call can dismiss this dialog.
        editDialog = builder.show();
    }
}
