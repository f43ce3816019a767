/*
 * Asks the server for the shuttle options to a destination, parses the reply into one Bundle per
 * shuttle and lists them; tapping an entry opens TravelCallActivity with that shuttle. onCreate
 * sends a GetShuttleList packet on a RequestThread. The reply is read in handleResponse, which
 * scans the packets until it meets the awaited Act and collects fields along the way. For
 * GetShuttleList it builds the rows and posts showShuttles to the handler, which sets the adapter
 * and click listener. handleResponse returns a Bundle whose "isBreak" is true only when the
 * awaited Act was found and nothing threw.
 */
package com.lanrovo.calltaxi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.a.BundleListAdapter2;
import com.lanrovo.calltaxi.util.ResponseDecoder;
import com.lanrovo.calltaxi.service.NetworkService;

import java.util.ArrayList;
import java.util.List;

public class ShuttleActivity extends BaseActivity {

    /**
     * Bound in onCreate before any request is sent, so it is ready when showShuttles runs.
     */
    ListView shuttleList = null;

    /**
     * An empty list sets no adapter and no click listener, so the screen stays blank.
     */
    private void showShuttles(final List<Bundle> shuttles, final String[] services, final String[] notices)
    {
        if (shuttles.size() > 0) {

            BundleListAdapter2 listAdapter = new BundleListAdapter2(context, shuttles);
            shuttleList.setAdapter(listAdapter);

            shuttleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The tapped shuttle's own Bundle is changed in place: the service and notice
                    // arrays are added before it is forwarded.
                    Bundle bundle = shuttles.get(position);
                    bundle.putStringArray("ShuttleService", services);
                    bundle.putStringArray("ShuttleSpecialNotice", notices);
                    openTravelCall(bundle);
                }
            });
        }
    }

    /**
     * Finishes right after starting TravelCallActivity with request code 0, so this list does not
     * stay on the back stack.
     */
    private void openTravelCall(Bundle extras) {

        Intent intent = new Intent();
        intent.setClass(context, TravelCallActivity.class);
        intent.putExtras(extras);
        startActivityForResult(intent, 0);
        finish();
    }

    /**
     * Works only on the raw response text; the one view change goes through handler.post.
     */
    @Override
    public Bundle handleResponse(String response, String actKey, String callName, boolean isShowError) {

        NetworkService.logError("ActKey", actKey);

        setPendingKey(callName);

        Bundle result = new Bundle();
        try {
            List<Bundle> jobs = new ArrayList<Bundle>();

            // Each packet is split on packetEnd, stripped of packetStart, decoded, and then split
            // into key=value fields on "^". Both split and replaceAll treat packetEnd and
            // packetStart as regular expressions.
            String[] rows = response.split(packetEnd);
            String act = "";
            String rowCount = "";
            String shuttleData = "";

            String shuttleService = "";
            String shuttleSpecialNotice = "";

            for (String row : rows) {

                // The check sits at the top of the loop, so the packet that sets Act to actKey is
                // fully read and any later packets are ignored. Field values from earlier packets
                // carry over because the variables live outside the loop.
                if (act.equals(actKey)) {
                    break;
                }

                row = row.replaceAll(packetStart, "");

                String log = ResponseDecoder.decode(row, null);
                NetworkService.logError("Read", log);

                String key;
                String value;

                // "^" is escaped because split takes a regular expression.
                String[] cols = log.split("\\^");
                for (String col : cols) {

                    key = "";
                    value = "";

                    int index = col.indexOf("=");
                    if (index != -1) {
                        //只以字串中第一個 "=" 進行切割
                        String[] kv = {col.substring(0, index), col.substring(index + 1)};
                        // kv is built with two elements, so this check always passes.
                        if (kv.length >= 2) {
                            key = kv[0];
                            value = kv[1];

                            if (key.equals("Act")) {
                                act = value;

                            } else if (key.equals("Result")) {

                            } else if (key.equals("Reason")){

                            } else if (key.equals("Fleet")) {

                            } else if (key.equals("CallNo")) {

                            } else if (key.equals("VehicleID")) {

                            } else if (key.equals("JobID")) {

                            } else if (key.equals("IsReserve")) {

                            } else if (key.equals("Rows")) {

                                // JobList parses this count, so Rows must come before it in the
                                // stream. If it has not arrived, parseInt("") throws and the catch
                                // returns isBreak false.
                                rowCount = value;

                            } else if (key.equals("AppointDT")) {

                            } else if (key.equals("RspExpectMins")) {

                            } else if (key.equals("PnrName")) {

                            } else if (key.equals("PnrTitle")) {

                            } else if (key.equals("PnrCompany")) {

                            } else if (key.equals("Email")) {

                            } else if (key.equals("JobList")) {

                                //訂單查詢
                                if (Integer.parseInt(rowCount) >= 1) {
                                    // Jobs are split on "*", fields on "|" and key from value on
                                    // "`". For example, "A`1|B`2*A`3" yields two bundles, {A=1,
                                    // B=2} and {A=3}. A field without a "`" is dropped.
                                    for (String job : value.split("\\*")) {
                                        Bundle jobBundle = new Bundle();
                                        for (String field : job.split("\\|")) {
                                            String[] pair = field.split("\\`");
                                            if (pair.length >= 2) {
                                                jobBundle.putString(pair[0], pair[1]);
                                            }
                                        }
                                        jobs.add(jobBundle);
                                    }
                                }

                            } else if (key.equals("BlackList")) {

                            } else if (key.equals("RecordList")) {

                            } else if (key.equals("Shuttle")) {

                                // Kept as raw text until the Act is known; it is parsed only for
                                // GetShuttleList.
                                shuttleData = value;

                            } else if (key.equals("ShuttleService")) {

                                shuttleService = value;

                            } else if (key.equals("ShuttleSpecialNotice")) {

                                shuttleSpecialNotice = value;

                            } else if (key.equals("MTPInfoList")) {

                            } else if (key.equals("CarColor")) {

                            } else if (key.equals("CarModel")) {

                            } else if (key.equals("CarBrand")) {

                            } else if (key.equals("Driver1PicURL")) {

                            } else if (key.equals("CarPicURL")) {

                            } else if (key.equals("License1PicURL")) {

                            }
                        }
                    }
                }
            }

            // If the awaited Act never appeared, no branch runs and the result signals isBreak
            // false.
            if (!act.equals(actKey)) {
                result.putBoolean("isBreak", false);
                return result;
            }

            if (act.equals("Dispatch")) {
                //派車預約

            } else if (act.equals("GetAllMyOrders")) {
                //取得訂單資料

            } else if (act.equals("AllCarLocation")) {
                //取得所有車輛的經緯度

            } else if (act.equals("CarLocation")) {
                //取得指定車號的經緯度

            } else if (act.equals("ChangePassword")) {
                //變更密碼

            } else if (act.equals("ChangePnrData")) {
                //變更乘客個人資料

            } else if (act.equals("GetPnrData")) {
                //取得乘客個人資料

            } else if (act.equals("GetMyBlackList")) {
                //取得黑名單清單

            } else if (act.equals("SetMyBlackList")) {
                //加入黑名單清單

            } else if (act.equals("RemoveMyBlackList")) {
                //刪除黑名單清單

            } else if (act.equals("GetHistoryLocus")) {
                //取得歷史搜尋軌跡

            } else if (act.equals("RemoveHistoryLocus")) {
                //刪除搜尋軌跡

            } else if (act.equals("GetShuttleList")) {
                //取得接駁列表

                final List<Bundle> shuttles = new ArrayList<Bundle>();
                rows = shuttleData.split("\\|");
                for (String row : rows) {
                    // Trimming and skipping empty segments ignores blanks such as the one a
                    // trailing "|" would leave.
                    row = row.trim();
                    if (row.length() > 0) {

                        //0 TravelCode 搭乘代碼
                        //1 TravelMemo 搭乘說明
                        //2 AllowInputAddress 允許輸入地址
                        //3 County 縣市
                        //4 Town 區域
                        //5 CustAddrMemo 地址輸入注意事項
                        //6 Lon
                        //7 Lat
                        //8 Dest 目地
                        //9 CarType 訂單車種
                        //10 Car 指定車輛
                        //11 Fee 預估車資
                        //12 ReservationMins 可預約時間（分鐘）
                        //13 FleetList 車隊清單
                        String[] col = row.split("\\`",14);
                        // Because of the split limit of 14, the last column keeps any further
                        // backticks whole, so a FleetList of "A`B" stays one value. Rows with
                        // fewer than 14 columns are dropped without notice.
                        if (col.length >= 14) {
                            Bundle shuttle = new Bundle();
                            shuttle.putString("TravelCode", col[0]);
                            shuttle.putString("TravelMemo", col[1]);
                            shuttle.putString("AllowInputAddress", col[2]);
                            shuttle.putString("County", col[3]);
                            shuttle.putString("Town", col[4]);
                            shuttle.putString("CustAddrMemo", col[5]);
                            shuttle.putString("Lon", col[6]);
                            shuttle.putString("Lat", col[7]);
                            shuttle.putString("Dest", col[8]);
                            shuttle.putString("CarType", col[9]);
                            shuttle.putString("Car", col[10]);
                            shuttle.putString("Fee", col[11]);
                            shuttle.putString("ReservationMins", col[12]);
                            shuttle.putString("FleetList", col[13]);
                            shuttles.add(shuttle);
                        }
                    }
                }

                // Splitting an empty string gives a one-element array holding "". So when the
                // server sends no services or notices, TravelCallActivity still receives one blank
                // entry.
                final String[] services = shuttleService.split("\\|");
                final String[] notices = shuttleSpecialNotice.split("\\|");
                // The list is built on the calling thread, and only the adapter work is posted to
                // the handler.
                handler.post(new Runnable() {
                    public void run() {
                        showShuttles(shuttles, services, notices);
                    }
                });

            } else if (act.equals("JobAccept")) {
                //執行搭乘

            } else if (act.equals("JobCancel")) {
                //取消訂單

            } else if (act.equals("JobScore")) {
                //訂單評價

            } else if (act.equals("GetMTPInfoList")) {
            }

            // Set for every Act that matched actKey, including the branches that do nothing.
            result.putBoolean("isBreak", true);

        } catch (Exception ex) {

            // Any exception, such as a non-numeric Rows value or a null response, is logged and
            // reported as isBreak false; getMessage may itself be null.
            NetworkService.logError("Ex", ex.getMessage());
            result.putBoolean("isBreak", false);
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shuttle);

        initToolbar();

        shuttleList = (ListView) findViewById(R.id.shuttleListView);

        Bundle extras = getIntent().getExtras();
        // Without a Destination extra no request is made and the screen closes.
        if (extras != null && extras.containsKey("Destination")) {
            String act = "%Act=GetShuttleList";
            act += "^Destination=" + extras.getString("Destination");
            act += "$";
            // For destination X the packet is "%Act=GetShuttleList^Destination=X$". The reply is
            // parsed in handleResponse.
            new RequestThread(context, act, "請稍後", "正在查詢。").start();
        }
        else {
            finish();
        }
    }
}
