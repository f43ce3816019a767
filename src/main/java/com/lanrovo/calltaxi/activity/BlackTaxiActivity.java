/*
 * Shows the user's taxi blacklist in a list view and handles server replies that fetch the list or
 * report removing an entry. onCreate binds the list view and calls loadBlackList, which clears the
 * list and starts a RequestThread for GetMyBlackList. handleResponse overrides the base activity's
 * hook: it reads the Act, Result, Reason, Rows and BlackList fields from the raw reply. It then
 * either fills the list through BlackListAdapter or shows a removal-result dialog whose confirm
 * button reloads the list. View changes are posted with runOnUiThread, and the returned Bundle's
 * isBreak flag tells whether the reply was handled.
 */
package com.lanrovo.calltaxi.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.adapter.BlackListAdapter;
import com.lanrovo.calltaxi.util.ResponseDecoder;
import com.lanrovo.calltaxi.util.ConfirmClickListener;
import com.lanrovo.calltaxi.service.NetworkService;

import java.util.ArrayList;
import java.util.List;

public class BlackTaxiActivity extends BaseActivity {
    /**
     * Stays null until onCreate assigns it, so loadBlackList and the response handlers must not
     * run before onCreate.
     */
    ListView blackListView = null ;

    private void loadBlackList() {
        // Clearing the adapter empties the visible list until a new reply fills it.
        blackListView.setAdapter(null);

        String url     = "%Act=GetMyBlackList$";
        String txt     = "請稍後";
        String msg     = "正在查詢黑名單。";

        RequestThread rt = new RequestThread(context, url, txt, msg);

        rt.start();
    }


    @Override
    public Bundle handleResponse(String response, String ActKey, String request, boolean isReceive) {
        NetworkService.logError("ActKey", ActKey);
        // Called before the try block, so it runs even when parsing later throws.
        finishRequest(request);
        Bundle b = new Bundle();

        try{
            // A reply may hold several packets, split at packetEnd, with packetStart removed
            // below; both split and replaceAll treat these markers as regular expressions.
            String[] _resp = response.split(packetEnd);
            List list1 = new ArrayList();

            String field         = "";
            String value         = "";
            String rows          = "";
            String Act           = "";
            String Result        = "";
            String Reason        = "";
            String blackList     = "";

            // Fields carry over between packets, so a later packet's value for the same field
            // replaces an earlier one.
            for(String _res : _resp) {
                // The check runs at the start of the next pass, so the packet that set Act to
                // ActKey is read in full and only the packets after it are skipped.
                if(Act.equals(ActKey))
                    break;

                _res = _res.replaceAll(packetStart, "");

                // each decoded record holds Key=Value pairs separated by '^'
                _res = ResponseDecoder.decode(_res, null);
                NetworkService.logError("Read", _res);
                String[] items = _res.split("\\^");
                for(String item : items) {
                    // Splitting at the first '=' keeps any later '=' in the value; for example
                    // "Reason=a=b" gives field "Reason" and value "a=b".
                    int delimiter = item.indexOf("=");
                    if(delimiter != -1) {
                        String[] temp = new String[]{item.substring(0, delimiter), item.substring(delimiter+1)};

                        if(temp.length < 2){
                            continue ;
                        }

                        field = temp[0];
                        value = temp[1];

                        if(field.equals("Act")) {
                            Act = value;
                        } else if(field.equals("Result")) {
                            Result = value;
                        } else if(field.equals("Reason")) {
                            Reason = value;
                        } else if(field.equals("Fleet")) {
                        } else if(field.equals("CallNo")) {
                        } else if(field.equals("VehicleID")) {
                        } else if(field.equals("JobID")) {
                        } else if(field.equals("IsReserve")) {
                        } else if(field.equals("Rows")) {
                            // Rows must arrive before JobList, because JobList parses it as a
                            // number.
                            rows   = value;
                        } else if(field.equals("AppointDT")) {
                            continue;
                        } else if(field.equals("RspExpectMins")) {
                            continue;
                        } else if(field.equals("PnrName")) {
                            continue;
                        } else if(field.equals("PnrTitle")) {
                            continue;
                        } else if(field.equals("PnrCompany")) {
                            continue;
                        } else if(field.equals("SubAct")) {
                            continue;
                        } else if(field.equals("Email")) {
                            continue;
                        } else if(field.equals("LastFour")) {
                            continue;
                        }  else if(field.equals("JobList")) {
                            // If Rows is still "" or not numeric, parseInt throws and the outer
                            // catch returns isBreak false, abandoning the whole reply.
                            if(Integer.parseInt(rows) >= 1) {
                                // Jobs are separated by '*', a job's fields by '|', and each key
                                // from its value by '`'; each job becomes one Bundle in list1.
                                String[] ReservationLists = value.split("\\*");
                                for(String ReservationList : ReservationLists) {
                                    String[] args2 = ReservationList.split("\\|");

                                    Bundle b2 = new Bundle();
                                    for(String arg2 : args2) {
                                        String[] key = arg2.split("\\`");
                                        if(key.length >= 2)
                                            b2.putString(key[0], key[1]);
                                    }

                                    list1.add(b2);
                                }
                            }
                            continue;
                        } else if(field.equals("BlackList")){
                            // Only stored here; it is split into entries after the loop, once Act
                            // is known.
                            blackList = value;

                        } else if(field.equals("RecordList") || field.equals("Shuttle") || field.equals("ShuttleService") || field.equals("ShuttleSpecialNotice") || field.equals("MTPInfoList")) {
                            continue;
                        } else if(field.equals("CarColor") || field.equals("CarModel") || field.equals("CarBrand") || field.equals("Driver1PicURL") || field.equals("CarPicURL") || field.equals("License1PicURL")) {
                            continue;
                        } else if(field.equals("Amount")) {
                            continue;
                        }else if(field.equals("TPMerchantID")) {
                            continue;
                        }else if(field.equals("AndroidMerchantPKey")) {
                            continue;
                        }else if(field.equals("AppOSMerchantID")) {
                            continue;
                        } else if(field.equals("PayConfirmNo")) {
                            continue;
                        }
                    }
                }
            }

            // Only a reply whose Act equals the expected ActKey is acted on; any other reply
            // returns isBreak false and leaves the views alone.
            if(Act.equals(ActKey)) {
                if(Act.equals("GetMyBlackList")){

                    final List<Bundle> blackList1 = new ArrayList<Bundle>();

                    // Uses the same '*', '|' and '`' separators as JobList; for example
                    // "ID`5|Fleet`A|CallNo`12|VehicleID`V9*ID`6" yields one Bundle, because the
                    // second entry lacks three required keys.
                    String[] blackName = blackList.split("\\*");
                    for (String arg2 : blackName) {

                        Bundle b2 = new Bundle();
                        String[] args3 = arg2.split("\\|");
                        for (String arg3 : args3) {
                            // Only key[0] and key[1] are used, so text after a second '`' in a
                            // pair is dropped.
                            String[] key = arg3.split("\\`");

                            if (key.length >= 2) {
                                String k = key[0];
                                String v = key[1];
                                // A pair with an empty key or value is skipped, so that field
                                // counts as missing in the check below.
                                if (k.equals("") || v.equals(""))
                                    continue;
                                b2.putString(k, v);
                            }
                        }

                        // An entry missing any of these four keys is left out of the list.
                        if (b2.containsKey("ID") && b2.containsKey("Fleet") && b2.containsKey("CallNo") && b2.containsKey("VehicleID"))
                            blackList1.add(b2);

                    }

                    // Adapter and dialog work is posted to the UI thread, since Android views may
                    // only be changed there.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            BlackListAdapter adapter = new BlackListAdapter(context, blackList1);
                            blackListView.setAdapter(adapter);
                            blackListView.setOnItemClickListener(null);

                            // An empty BlackList string splits into one empty entry that fails the
                            // key check, so it also lands here; confirming the notice closes the
                            // activity.
                            if (blackList1.size() == 0) {
                                showDialog(R.drawable.icon_notice, "查無黑名單紀錄", "若要新增請至乘車紀錄新增。", new ConfirmClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        super.onClick(v);
                                        BlackTaxiActivity.this.finish();
                                    }
                                });
                            }

                        }
                    });
                }else if(Act.equals("RemoveMyBlackList")) {

                    Runnable runnable;
                    // Only a Result of "0" counts as success; any other value, including "" when
                    // Result is absent, takes the failure branch.
                    if (Result.equals("0")) {
                        // A non-empty Reason from the server replaces the default message in both
                        // branches.
                        final String msg = Reason.equals("")?"移除成功。":Reason;
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                blackListView.setAdapter(null);
                                showDialog(R.drawable.icon_success, "", msg, "", "確定", null, new ConfirmClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        super.onClick(v);
                                        // Confirming fetches the list again, so the view shows the
                                        // server's list after the removal attempt.
                                        loadBlackList();
                                    }
                                });
                            }
                        };
                    } else {
                        final String msg = Reason.equals("")?"移除失敗。":Reason;
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                blackListView.setAdapter(null);
                                showDialog(R.drawable.icon_failed, "", msg, "", "確定", null, new ConfirmClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        super.onClick(v);
                                        loadBlackList();
                                    }
                                });
                            }
                        };
                    }

                    runOnUiThread(runnable);

                } else {
                    // Act matched ActKey but is neither handled action, so the user gets a message
                    // and the reply counts as not handled.
                    showMessage("網路傳輸異常，請關開網路功能一次後再試。");
                    b.putBoolean("isBreak", false);
                    return b;
                }

                // isBreak is true only for a matching GetMyBlackList or RemoveMyBlackList reply.
                b.putBoolean("isBreak", true);
                return b;

            } else {
                b.putBoolean("isBreak", false);
                return b;
            }
        } catch (Exception e) {
            // Any exception while parsing, such as the parseInt failure above, is logged and
            // reported as isBreak false.
            NetworkService.logError("Ex", e.getMessage());
            b.putBoolean("isBreak", false);

            return b;
        }
    }

    /**
     * Starts a RequestThread for a caller-supplied request string, as loadBlackList does for its
     * fixed query.
     */
    public void sendRequest(String param, String txt, String msg) {

                RequestThread rq = new RequestThread(context, param, txt, msg);

                rq.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		//Setting Layout

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_taxi);
        initToolbar();

		// The list view must be bound before loadBlackList, which calls setAdapter on it right
		// away.
		blackListView = ((ListView) findViewById(R.id.lstBlackTaxi));
        loadBlackList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
