/*
 * Shows the cards bound for TapPay DirectPay and handles the server replies for listing cards,
 * removing a card, setting the default card and fetching payment records. loadCards clears the
 * list and sends a GetAllCardInfo request; onResume calls it, so the list is fetched again
 * whenever the screen comes to the front. handleResponse decodes each reply packet into key=value
 * fields, keeps the few it needs and then branches on SubAct. Remove and set-default results
 * appear in a dialog whose confirm button reloads the cards. The two buttons open the card-binding
 * screen or the payment history screen.
 */
package com.lanrovo.calltaxi.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.adapter.CardListAdapter;
import com.lanrovo.calltaxi.adapter.PayItemAdapter;
import com.lanrovo.calltaxi.service.NetworkService;
import com.lanrovo.calltaxi.util.ClickLogTask;
import com.lanrovo.calltaxi.util.ConfirmClickListener;
import com.lanrovo.calltaxi.util.ResponseDecoder;

import java.util.ArrayList;
import java.util.List;

public class DirectPayAllCardActivity extends BaseActivity {

    ListView cardList = null;
    Button bindCardButton = null;
    Button historyButton = null;

    /**
     * Clears the adapter first so old cards are not shown while the request is pending. The
     * request text uses the same ^ and = field layout that handleResponse splits replies on.
     */
    private void loadCards() {
        cardList.setAdapter(null);

        sendRequest("%Act=TapPay^SubAct=DirectPay_GetAllCardInfo$", "請稍後", "查詢中...");
    }

    /**
     * Returns a bundle whose isBreak is true only when Act equals actKey, Act is TapPay and SubAct
     * is one of the four handled values. Any other Act, an unknown SubAct or an exception gives
     * false.
     */
    @Override
    public Bundle handleResponse(String response, String actKey, String parameters, boolean autoLogin) {
        NetworkService.logError("ActKey", actKey);
        Bundle resultBundle = new Bundle();

        setHeader(parameters);

        try {
            String records = "";
            String act = "";
            String subAct = "";
            String rows = "";
            String reason = "";
            String lastFour = "";
            String result = "";
            List<Bundle> recordList = new ArrayList<>();
            // packetEnd splits the reply into packets, and packetStart is removed from each with
            // replaceAll, so both are applied as regular expressions.
            String[] params = response.split(packetEnd);

            for (String paramString : params) {
                // This check runs at the top of each packet, so the packet that set a matching Act
                // is parsed to its end and later packets are skipped. For example, with packets
                // carrying Act=Other, Act=TapPay and a third, the third is never read.
                if (act.equals(actKey))
                    break;

                paramString = paramString.replaceAll(packetStart, "");

                String decodeString = ResponseDecoder.decode(paramString, null);
                NetworkService.logError("Read", decodeString);

                String[] keyValues = decodeString.split("\\^");

                for (String keyValue : keyValues) {
                    // Only the first '=' splits, so a value may itself contain '='; an entry
                    // without any '=' is skipped.
                    int equalIndex = keyValue.indexOf("=");
                    if (equalIndex != -1) {
                        String[] paramAndValue = new String[2];
                        paramAndValue[0] = keyValue.substring(0, equalIndex);
                        paramAndValue[1] = keyValue.substring(equalIndex + 1);

                        if (paramAndValue.length >= 2) {
                            String param = paramAndValue[0];
                            String value = paramAndValue[1];

                            // A field that appears more than once keeps its last value; the empty
                            // branches accept known keys without storing them.
                            if (param.equals("Act")) {
                                act = value;
                            } else if (param.equals("Result")) {
                                result = value;
                            } else if (param.equals("Reason")) {
                                reason = value;
                            } else if (param.equals("Fleet")) {

                            } else if (param.equals("CallNo")) {

                            } else if (param.equals("VehicleID")) {

                            } else if (param.equals("JobID")) {

                            } else if (param.equals("IsReserve")) {

                            } else if (param.equals("Rows")) {
                                rows = value;
                            } else if (param.equals("AppointDT")) {

                            } else if (param.equals("RspExpectMins")) {

                            } else if (param.equals("PnrName")) {

                            } else if (param.equals("PnrTitle")) {

                            } else if (param.equals("PnrCompany")) {

                            } else if (param.equals("Email")) {

                            } else if (param.equals("LastFour")) {
                                lastFour = value;
                            } else if (param.equals("JobList")) {
                                // Rows must arrive before JobList. If rows is still empty,
                                // parseInt throws and the outer catch turns the whole reply into
                                // isBreak false.
                                if (Integer.parseInt(rows) >= 1) {
                                    // Jobs are split on '*', fields on '|', and each key from its
                                    // value on a backtick, the same layout as RecordList below.
                                    String[] jobList = value.split("\\*");
                                    for (String jobListItem : jobList) {
                                        Bundle bundle = new Bundle();
                                        String[] pairs = jobListItem.split("\\|");
                                        for (String pair : pairs) {
                                            String[] strPair = pair.split("\\`");
                                            if (strPair.length >= 2) {
                                                // Key
                                                String key = strPair[0];
                                                // Value
                                                String val = strPair[1];

                                                bundle.putString(key, val);
                                            }
                                        }
                                        recordList.add(bundle);
                                    }
                                }
                            } else if (param.equals("BlackList")) {

                            } else if (param.equals("RecordList")) {
                                records = value;
                            } else if (param.equals("Shuttle")) {
                            } else if (param.equals("ShuttleService")) {
                            } else if (param.equals("ShuttleSpecialNotice")) {
                            } else if (param.equals("MTPInfoList")) {
                            } else if (param.equals("CarColor")) {
                            } else if (param.equals("CarModel")) {
                            } else if (param.equals("CarBrand")) {
                            } else if (param.equals("Driver1PicURL")) {
                            } else if (param.equals("CarPicURL")) {
                            } else if (param.equals("License1PicURL")) {
                            } else if (param.equals("Amount")) {
                            } else if (param.equals("SubAct")) {
                                subAct = value;
                            } else if (param.equals("TPMerchantID")) {
                            } else if (param.equals("AndroidMerchantPKey")) {
                            } else if (param.equals("AppOSMerchantID")) {
                            } else if (param.equals("PayConfirmNo")) {
                            }
                        }
                    }
                }
            }

            
            // SubAct branches run only after all packets up to the matching one are parsed, so
            // field order matters only for Rows and JobList.
            if (act.equals(actKey)) {
                if (act.equals("TapPay")) {
                    if (subAct.equals("DirectPay_GetAllCardInfo")) {
                        List<Bundle> cards = new ArrayList<>();
                        // Example: "A`1|B`2*C`3" gives two cards, {A=1, B=2} and {C=3}; a pair
                        // with more than one backtick keeps only its first two parts.
                        String[] recordArray = records.split("\\*");
                        for (String record : recordArray) {
                            Bundle bundle = new Bundle();
                            String[] pairs = record.split("\\|");
                            for (String pair : pairs) {
                                String[] strPair = pair.split("\\`");
                                if (strPair.length >= 2) {
                                    // Key
                                    String key = strPair[0];
                                    // Value
                                    String val = strPair[1];

                                    // Pairs with an empty key or value are dropped, and a card
                                    // left with no keys is not added. An empty RecordList
                                    // therefore yields zero cards and the not-bound notice.
                                    if ( key.equals("") == false && val.equals("") == false) {
                                        bundle.putString(key, val);
                                    }
                                }
                            }

                            if (bundle.keySet().size() > 0) {
                                cards.add(bundle);
                            }
                        }

                        // Update Card List
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the UI thread, replaces the adapter and turns off item
                                // clicks for card rows; a zero-card result also shows the
                                // not-bound notice.
                                CardListAdapter cardListAdapter = new CardListAdapter(context, cards);
                                cardList.setAdapter(cardListAdapter);
                                cardList.setOnItemClickListener(null);

                                if (cards.size() == 0) {
                                    showDialog(R.drawable.icon_notice, "尚未綁卡", "若要使用請由下方新增信用卡");
                                }
                            }
                        });

                    } else if (subAct.equals("DirectPay_RemoveCard")) {
                        final String message;

                        // Result "0" counts as success. A missing Reason is replaced by a default
                        // text for each outcome.
                        if (result.equals("0")) {
                            if (reason.equals("")) {
                                reason = "移除成功。";
                            }

                            // Last Four
                            if (lastFour.equals("") == false) {
                                // With LastFour 1234 and no Reason, the message is the card-ending
                                // label, 1234, a newline and the default success text.
                                message = "卡片末四碼  " + lastFour + "\n" + reason;
                            } else {
                                message = reason;
                            }

                            // Update Card List
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The list is emptied before the dialog, and loadCards runs
                                    // only when the dialog's confirm button is pressed, so the
                                    // list stays empty until then.
                                    cardList.setAdapter(null);
                                    showDialog(R.drawable.icon_success, "", message, "", "確定", null, new ConfirmClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            super.onClick(v);
                                            loadCards();
                                        }
                                    });
                                }
                            });

                        } else {
                            if (reason.equals("")) {
                                reason = "移除失敗。";
                            }
                            message = reason;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cardList.setAdapter(null);
                                    showDialog(R.drawable.icon_failed, "", message, "", "確定", null, new ConfirmClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            super.onClick(v);
                                            loadCards();
                                        }
                                    });
                                }
                            });
                        }

                    } else if (subAct.equals("DirectPay_SetDefaultCard")) {
                        // Same flow as removal: success test, default texts, last-four prefix and
                        // reload on confirm, differing only in wording.
                        final String message;

                        if (result.equals("0")) {
                            if (reason.equals("")) {
                                reason = "預設卡設定成功。";
                            }

                            // Last Four
                            if (lastFour.equals("") == false) {
                                message = "卡片末四碼  " + lastFour + "\n" + reason;
                            } else {
                                message = reason;
                            }

                            // Update Card List
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cardList.setAdapter(null);
                                    showDialog(R.drawable.icon_success, "", message, "", "確定", null, new ConfirmClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            super.onClick(v);
                                            loadCards();
                                        }
                                    });
                                }
                            });

                        } else {
                            if (reason.equals("")) {
                                reason = "預設卡設定失敗。";
                            }
                            message = reason;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cardList.setAdapter(null);
                                    showDialog(R.drawable.icon_failed, "", message, "", "確定", null, new ConfirmClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            super.onClick(v);
                                            loadCards();
                                        }
                                    });
                                }
                            });
                        }

                    } else if (subAct.equals("DirectPay_GetPayRecords")) {
                        List<Bundle> records2 = new ArrayList<>();
                        // An empty RecordList skips parsing, so records2 stays empty and the
                        // no-records dialog is shown.
                        if ( records.equals("") == false ) {
                            String[] recordArray = records.split("\\*");
                            for (String record : recordArray) {
                                Bundle bundle = new Bundle();
                                String[] pairs = record.split("\\|");
                                for (String pair : pairs) {
                                    String[] strPair = pair.split("\\`");
                                    if (strPair.length >= 2) {
                                        // Key
                                        String key = strPair[0];
                                        // Value
                                        String val = strPair[1];

                                        bundle.putString(key, val);
                                    }
                                }

                                if (bundle.keySet().size() > 0) {
                                    records2.add(bundle);
                                }
                            }
                        }

                        if (records2.size() > 0) {
                            PayItemAdapter adapter = new PayItemAdapter(context, records2);

                            // Both dialogs are built inside handler.post rather than
                            // runOnUiThread, and neither one reloads the cards.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);

                                    dialog.setTitle("交易記錄");
                                    dialog.setAdapter(adapter, null);
                                    dialog.setNegativeButton("關閉", null);
                                    dialog.show();
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);

                                    dialog.setTitle("通知");
                                    dialog.setMessage("無任何交易記錄");
                                    dialog.setNegativeButton("關閉", null);
                                    dialog.show();
                                }
                            });
                        }
                    } else {
                        // A TapPay reply with an unhandled SubAct shows a network error message
                        // and returns isBreak false.
                        showMessage("網路傳輸異常，請關開網路功能一次後再試。");

                        resultBundle.putBoolean("isBreak", false);
                        return resultBundle;
                    }

                    // Reached after each of the four handled SubActs.
                    resultBundle.putBoolean("isBreak", true);
                    return resultBundle;
                }
            }
        } catch (Exception ex) {
            // Any parsing exception, such as an empty Rows before JobList, ends here and falls
            // through to isBreak false.
            NetworkService.logError("Ex", ex.getMessage());

        }

        resultBundle.putBoolean("isBreak", false);
        return resultBundle;
    }

    /**
     * Starts one new RequestThread per call with the request text, the header used for errors and
     * the progress message.
     */
    public void sendRequest(String requestParams, String errorHeader, String message) {
        RequestThread requestThread = new RequestThread(context, requestParams, errorHeader, message);
        requestThread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direct_pay_allcard);

        initToolbar();

        cardList = (ListView) findViewById(R.id.lstAllCard);
        bindCardButton = (Button) findViewById(R.id.btnDirectPayBindCard);
        historyButton = (Button) findViewById(R.id.btnDirectPayHistory);

        bindCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click is logged on its own thread before the next screen opens.
                ClickLogTask clickLogThread = new ClickLogTask(v);
                clickLogThread.start();

                Intent intent = new Intent();
                intent.setClass(context, DirectPayBindCardActivity.class);
                // When the bind screen closes, onResume reloads the card list.
                startActivityForResult(intent, 0);
            }
        });

        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickLogTask clickLogThread = new ClickLogTask(v);
                clickLogThread.start();

                // HistoryPayActivity receives the TapPay and DirectPay_GetPayRecords keys as
                // extras, and this activity finishes right after starting it.
                Bundle args = new Bundle();
                args.putString("Act", "TapPay");
                args.putString("SubAct", "DirectPay_GetPayRecords");
                Intent intent = new Intent();
                intent.setClass(context, HistoryPayActivity.class);
                intent.putExtras(args);
                startActivityForResult(intent, requestCode);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches the cards on every resume, including the first start, which is why onCreate does
        // not call loadCards.
        loadCards();
    }
}
