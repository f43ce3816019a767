/*
 * Drives the account activation screen that comes after registration. onCreate shows the pending
 * registration stored in the "NewRegistr" preferences. Its three click handlers either send a
 * "%Act=...^Key=Value$" request through SendTask or clear that registration and open
 * RegistrActivity. handleResponse is the BaseActivity hook that receives raw reply text along with
 * the action name being waited for. It parses the reply packets and, for the matching action,
 * shows the outcome. On a confirmed successful verification it moves the stored credentials from
 * "NewRegistr" into "Account".
 */
package com.lanrovo.calltaxi.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.service.NetworkService;
import com.lanrovo.calltaxi.util.ClickLogTask;
import com.lanrovo.calltaxi.util.ConfirmClickListener;
import com.lanrovo.calltaxi.util.ResponseDecoder;

/**
 * Screen where a new passenger enters or requests an activation code; the pending registration
 * details it needs are read only from the "NewRegistr" preferences.
 */
public class OpenCodeActivity extends BaseActivity {

    /**
     * View references stay null until onCreate binds them with findViewById.
     */
    TextView pnrNameText = null;
    TextView phoneNumText = null;
    TextView reasonText = null;
    EditText openCodeEdit = null;
    Button enterButton = null;
    TextView getSmsText = null;
    Button resetButton = null;


    Bundle extras = null;

    /**
     * Walks the packets in receiveData in order and handles the first one whose Act equals
     * actionName. It returns a bundle holding isBreak=true when such a packet was found, or an
     * empty bundle otherwise.
     */
    @Override
    public Bundle handleResponse(String receiveData, String actionName, String request,
                                 boolean isNeedVerify) {
        int i;
        String[] parms;

        // All parsed fields are declared outside the loop, so a value from an earlier packet stays
        // set unless a later packet overwrites it.
        String value = "";
        String msg = "";

        String act = "";
        String Email = "";
        String Result = "";
        String Reason = "";
        String SMSContent = "";
        String SMSMachinePhoneNo = "";

        Bundle bundle = new Bundle();

        // packetEnd is the separator, so a reply holding two framed messages yields two list
        // entries, and each one is decoded on its own.
        String[] list = receiveData.split(packetEnd);

        int listLength = list.length;
        for (i = 0; i < listLength; i++) {
            msg = list[i];
            if (act.equals(actionName)) {
                break;
            }

            // replaceAll treats packetStart as a regular expression, not as literal text.
            msg = msg.replaceAll(packetStart, "");
            String response = ResponseDecoder.decode(msg, null);

            // Only decoded text that contains "^" is parsed into fields; any other packet is just
            // logged, and the loop moves on.
            if (response.indexOf("^") != -1) {
                parms = response.split("\\^");
                for (String _parms : parms) {
                    // Each segment is split at its first "=" only, so "Reason=a=b" gives the name
                    // Reason and the value "a=b".
                    int _index = _parms.indexOf("=");
                    if (_index != -1) {
                        String[] newParms = {_parms.substring(0, _index),
                                _parms.substring(_index + 1)};
                        if (newParms.length >= 2) {
                            String varName = newParms[0];
                            value = newParms[1];
                            if (varName.equals("PnrID")) {
                                // PnrID is written straight into the static NetworkService.pnrId,
                                // so this parse changes state shared beyond this screen.
                                NetworkService.pnrId = value;
                            } else if (varName.equals("Act")) {
                                act = value;
                            } else if (varName.equals("Result")) {
                                Result = value;
                            } else if (varName.equals("Reason")) {
                                Reason = value;
                            } else if (varName.equals("Email")) {
                                Email = value;
                            } else if (varName.equals("PnrPhone") ||
                                    varName.equals("SMSPhoneNo")) {
                            } else if (varName.equals("SMSMachinePhoneNo")) {
                                SMSMachinePhoneNo = value;
                            } else if (varName.equals("SMSContent")) {
                                SMSContent = value;
                            }
                        }
                    }
                }
            }
            // Every decoded packet is logged, whether or not it matches the awaited action.
            NetworkService.logError("Act", response);
            if (act.equals(actionName)) {
                // The icon starts as success and becomes the notice icon whenever Result is
                // anything other than "0".
                int iconId = R.drawable.icon_success;
                ConfirmClickListener listener = null;
                if (act.equals("VerifyOpenCode")) {
                    // Result "0" means the server accepted the code; an empty Reason gets a
                    // default success text.
                    if (Result.equals("0")) {
                        if (Reason.equals("")) {
                            Reason = "開通成功，您的帳戶已可使用。";
                        }
                        // Nothing is saved until the user confirms the success dialog; only then
                        // are the credentials promoted and the screen closed.
                        listener = new ConfirmClickListener() {
                            @Override
                            public void onClick(View view) {
                                super.onClick(view);
                                SharedPreferences preferences = getSharedPreferences(
                                        "NewRegistr", Context.MODE_PRIVATE);
                                String pnrName = preferences.getString("PnrName", "");
                                String phoneNum = preferences.getString("PnrPhone", "");
                                String passWord = preferences.getString("PnrPwd", "");
                                String countryCode = preferences.getString("CountryCode", "");
                                SharedPreferences account = getSharedPreferences("Account", Context.MODE_PRIVATE);
                                // Each value goes through its own editor with apply(), so these
                                // writes are asynchronous.
                                account.edit().putString("PnrName", pnrName).apply();
                                account.edit().putString("PhoneNum", phoneNum).apply();
                                account.edit().putString("PassWord", passWord).apply();
                                account.edit().putString("CountryCode", countryCode).apply();
                                // isAuto marks the saved account for automatic login.
                                account.edit().putBoolean("isAuto", true).apply();
                                SharedPreferences.Editor editor = preferences.edit();
                                // commit() clears the pending registration synchronously before
                                // finish(), so later screens that read "NewRegistr" find it empty.
                                editor.clear();
                                editor.commit();
                                OpenCodeActivity.this.finish();
                            }
                        };
                    } else {
                        iconId = R.drawable.icon_notice;
                    }
                    showDialog(iconId, "", Reason, listener);
                } else if (act.equals("RequestPassword")) {
                    if (Result.equals("0")) {
                        if (Reason.equals("")) {
                            // With Result "0" and no Reason, the message names the e-mail address
                            // when the reply supplied one.
                            if (!Email.equals("")) {
                                Reason = "查詢成功，密碼已送至您的信箱:\r\n" +
                                        Email + "。";
                            } else {
                                Reason = "查詢成功，密碼已送至您的信箱。";
                            }
                        }
                    } else {
                        iconId = R.drawable.icon_notice;
                    }
                    showNotice(iconId, Reason);
                } else if (act.equals("GiveMeActivateSMSContent")) {
                    // Final copies are needed so the anonymous Runnable and click listener can
                    // capture the parsed SMS text and number.
                    final String smsBody = SMSContent;
                    final String smsTo = SMSMachinePhoneNo;
                    // The dialog is built inside a Runnable posted to the inherited handler
                    // instead of directly inside this method.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(R.string.notify);
                            builder.setMessage(smsBody);
                            builder.setPositiveButton(R.string.enter,
                                    new android.content.DialogInterface
                                            .OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                            // The first attempt opens an ACTION_VIEW "sms:" intent
                                            // with the body prefilled. If starting it throws, the
                                            // code falls back to ACTION_SENDTO with an encoded
                                            // "smsto:" number. If that also throws, only a toast
                                            // is shown.
                                            try {
                                                Intent intent =
                                                        new Intent(Intent.ACTION_VIEW,
                                                                Uri.parse("sms:" + smsTo));
                                                intent.putExtra("sms_body", smsBody);
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                try {
                                                    Intent intent = new Intent(
                                                            Intent.ACTION_SENDTO);
                                                    intent.setData(Uri.parse(
                                                            "smsto:" + Uri.encode(smsTo)));
                                                    intent.putExtra("sms_body", smsBody);
                                                    startActivity(intent);
                                                } catch (Exception e2) {
                                                    Toast.makeText(context, "無法傳送簡訊，請電洽開通。", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                    });
                            builder.setNegativeButton(R.string.cancel, null);
                            builder.show();
                        }
                    });
                } else if (act.equals("RequestOpenCode")) {
                    // A successful code request shows a success dialog; the default text is used
                    // when the server sent no Reason.
                    if (Result.equals("0")) {
                        if (Reason.equals("")) {
                            Reason = "索取開通碼成功。";
                        }
                        final String message = Reason;
                        // runOnUiThread makes sure the dialog is shown on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(R.drawable.icon_success, "傳送成功!", message, "", "確定", null, null);
                            }
                        });
                    } else {
                        // Result "3" wipes the pending registration, but the failure dialog still
                        // shows the server's Reason.
                        if (Result.equals("3")) {
                            SharedPreferences preferences = getSharedPreferences("NewRegistr", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.clear();
                            editor.commit();
                        }

                        final String message = Reason;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(R.drawable.icon_failed, "傳送失敗!", message, "", "確定", null, null);
                            }
                        });
                    }
                } else {
                    // Any other matched action falls back to a generic network-error message when
                    // no Reason was supplied.
                    if (Reason.equals("")) {
                        Reason = "網路傳輸異常，請關開網路功能一次後再試。";
                    }
                    showMessage(Reason);
                }
                // isBreak tells the caller that the awaited action was found and handled.
                bundle.putBoolean("isBreak", true);
                break;
            }
        }
        return bundle;
    }

    /**
     * Binds the views, fills them from the stored registration and wires up the three click
     * actions.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_opencode);

        initToolbar();

        pnrNameText = (TextView) this.findViewById(R.id.txtOpenCodePnrName);
        phoneNumText = (TextView) this.findViewById(R.id.txtOpenCodePhoneNum);
        reasonText = (TextView) this.findViewById(R.id.txtOpenCodeRegistrReason);
        openCodeEdit = (EditText) this.findViewById(R.id.editOpenCodeValue);
        enterButton = (Button) this.findViewById(R.id.btnOpenCodeEnter);
        getSmsText = (TextView) this.findViewById(R.id.txtOpenCodeGetSMS);
        resetButton = (Button) this.findViewById(R.id.btnOpenCodeReset);


        extras = getIntent().getExtras();

        // Missing keys read as empty strings, so with no pending registration the labels stay
        // blank and requests carry empty values.
        SharedPreferences preferences = getSharedPreferences("NewRegistr", Context.MODE_PRIVATE);
        String pnrName = preferences.getString("PnrName", "");
        // These values are captured once here, so the click handlers keep sending them even if the
        // preferences change later.
        final String phoneNum = preferences.getString("PnrPhone", "");
        final String countryCode = preferences.getString("CountryCode", "");
        String reason = preferences.getString("Reason", "");

        pnrNameText.setText(pnrName);
        phoneNumText.setText(phoneNum);
        reasonText.setText(reason);

        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ClickLogTask(view).start();
                String openCode = openCodeEdit.getText().toString();
                // An empty code only shows a prompt and sends nothing.
                if (!openCode.equals("")) {
                    // With countryCode "1", phoneNum "555" and code "42", this builds
                    // "%Act=VerifyOpenCode^CountryCode=1^PnrPhone=555^OpenCode=42$".
                    String data = "%Act=VerifyOpenCode^CountryCode=" + countryCode +
                            "^PnrPhone=" + phoneNum + "^OpenCode=" + openCode + "$";
                    // SendTask is an inner class of the outer activity, so it is created through
                    // OpenCodeActivity.this.
                    OpenCodeActivity.this.new SendTask(context, data).start();
                } else {
                    showDialog(R.drawable.icon_notice, "請輸入開通碼", "", "", "確定", null, null);
                }
            }
        });

        getSmsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ClickLogTask(view).start();
                // Asks the server to send an activation code for the stored phone number; the
                // reply is handled under RequestOpenCode.
                String data = "%Act=RequestOpenCode^CountryCode=" + countryCode + "^PnrPhone=" + phoneNum + "$";
                OpenCodeActivity.this.new SendTask(context, data).start();
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ClickLogTask(view).start();
                // Reset throws away the pending registration, so RegistrActivity starts from
                // scratch, and then this screen closes.
                SharedPreferences preferences = getSharedPreferences(
                        "NewRegistr", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.clear();
                editor.commit();
                Intent intent = new Intent();
                intent.setClass(context, RegistrActivity.class);
                startActivityForResult(intent, 0);
                OpenCodeActivity.this.finish();
            }
        });
    }

    /**
     * Does no cleanup of its own and only delegates to BaseActivity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
