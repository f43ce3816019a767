/*
 * Shows a list of payment records fetched with a request built from the Act and SubAct intent
 * extras, and for CompanyPay lists lets the user fill in a record's empty CombineAddress,
 * Destination or PayReason. onCreate starts a RequestThread with a "%Act=...^SubAct=...$" string;
 * handleResponse, overriding the base class, splits the reply into packets and ^-separated
 * key=value fields. Depending on the SubAct in the reply, it then fills the ListView with a
 * PayItemAdapter, reports that there are no records, or handles a FillAddress result. Tapping a
 * row with an empty field opens showAddressDialog, whose confirm button sends a FillAddress
 * request; on success the list is cleared and the first query is sent again. actType and
 * subActType, set once in onCreate, drive both that re-query and whether rows are clickable, and
 * UI changes made from handleResponse go through handler.post.
 */
package com.lanrovo.calltaxi.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.adapter.PayItemAdapter;
import com.lanrovo.calltaxi.util.AddrMemoWatcher;
import com.lanrovo.calltaxi.util.ConfirmClickListener;
import com.lanrovo.calltaxi.util.ResponseDecoder;
import com.lanrovo.calltaxi.ui.HintRunnable;
import com.lanrovo.calltaxi.database.AddressDatabase;
import com.lanrovo.calltaxi.service.NetworkService;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class HistoryPayActivity extends BaseActivity {

    /**
     * Set in onCreate; its adapter is the PayItemAdapter whose items the click listener reads by
     * position.
     */
    ListView historyListView = null;
    Bundle intentExtras = null;
    /**
     * Both stay "" unless the intent carries both Act and SubAct, and in that case no query is
     * ever sent.
     */
    String actType = "";
    String subActType = "";

    /**
     * Installed only when actType is "CompanyPay". A key missing from the row counts as empty, and
     * the dialog opens only if at least one of the three fields is empty. For example, a row with
     * JobID 12 and CombineAddress filled but no Destination opens the dialog with only Destination
     * and the reason left editable. Rows with all three fields filled ignore the tap.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            ListAdapter adapter = historyListView.getAdapter();

            // Guards against the adapter being null while the list is cleared for a re-query;
            // instanceof is false for null, so taps then do nothing.
            if (adapter instanceof PayItemAdapter) {
                String jobId = "";
                String addrCombine = "";
                String addrDestination = "";
                String payReason = "";

                Bundle bundleRow = ((PayItemAdapter)adapter).items.get(position);

                if (bundleRow.containsKey("JobID")) jobId = bundleRow.getString("JobID");
                if (bundleRow.containsKey("CombineAddress")) addrCombine = bundleRow.getString("CombineAddress");
                if (bundleRow.containsKey("Destination")) addrDestination = bundleRow.getString("Destination");
                if (bundleRow.containsKey("PayReason")) payReason = bundleRow.getString("PayReason");

                // 如果有任一項位空值，就開啟對話框，讓消費者輸入空值
                if (addrCombine.equals("") || addrDestination.equals("") || payReason.equals("")) {
                    showAddressDialog(jobId, addrCombine, addrDestination, payReason);
                }
            }
        }
    };

    /**
     * The single open address dialog; each close in this class also resets it to null, so a new
     * dialog can replace an old one.
     */
    AlertDialog dialogAddrInput = null;

    /**
     * jobID is final because the confirm listener uses it after this method returns. Any earlier
     * dialog is dismissed first, so at most one is kept in dialogAddrInput.
     */
    private void showAddressDialog(final String jobID, String addrCombine, String addrDestination, String payReason) {

        if (dialogAddrInput != null) {
            dialogAddrInput.dismiss();
            dialogAddrInput = null;
        }

        // 建立並顯示UI
        LayoutInflater li = LayoutInflater.from(context);
        View v = li.inflate(R.layout.input_payitem_address, null);

        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setView(v);

        final EditText editCombine = (EditText) v.findViewById(R.id.editPayItemCombineAddress);
        final EditText editDestination = (EditText) v.findViewById(R.id.editPayItemDestination);
        final AutoCompleteTextView editPayReason = (AutoCompleteTextView) v.findViewById(R.id.editItemReason);
        final View btnPayItemReason = v.findViewById(R.id.btnCompanyPayItemReasonSelect);
        Button btnCancel = (Button) v.findViewById(R.id.btnPayItemCancel);
        Button btnEnter = (Button) v.findViewById(R.id.btnPayItemEnter);

        // OnTextWatcher
        editCombine.addTextChangedListener(new AddrMemoWatcher(context, editCombine));
        editDestination.addTextChangedListener(new AddrMemoWatcher(context, editDestination));
        editPayReason.addTextChangedListener(new AddrMemoWatcher(context, editPayReason));

        // 先將原始資訊填好
        editCombine.setText(addrCombine);
        editDestination.setText(addrDestination);
        editPayReason.setText(payReason);

        // A field that already holds a value is disabled, so the user can only type the missing
        // ones, and focus moves to the other address field.
        if (!addrCombine.equals("")) {
            editCombine.setEnabled(false);
            editDestination.requestFocus();
        }

        if (!addrDestination.equals("")) {
            editDestination.setEnabled(false);
            editCombine.requestFocus();
        }

        // A known reason also hides the picker button, so the click listener set later on it
        // cannot be reached.
        if (!payReason.equals("")){
            editPayReason.setEnabled(false);
            editPayReason.requestFocus();
            btnPayItemReason.setVisibility(View.GONE);
        }

        // Reasons come from the local PayReason table; an empty list hides the picker button in
        // the else branch.
        List<String> listPayReason = loadPayReasons();

        // 設定事由
        if (listPayReason.size() > 0) {
            //建ArrayAdapter,編輯框有個小方塊可以選答案所以是用simple_dropdown_item_1line
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, listPayReason);
            // Suggestions appear after a single typed character.
            editPayReason.setThreshold(1);
            editPayReason.setAdapter(adapter);

            btnPayItemReason.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editPayReason.requestFocus();
                    CloseSoftKeybord(editPayReason);

                    //下面的filter使用在adapter建構元中的arraylist
                    if (!editPayReason.getText().toString().equals("")) {
                        adapter.getFilter().filter(null);
                    }

                    editPayReason.showDropDown();
                    // The hint is posted through handler with duration set to 0.
                    HintRunnable hintRunnable = new HintRunnable(context, "\u4e0a\u4e0b\u6ed1\u52d5\u53ef\u9078\u64c7\u4e8b\u7531");
                    hintRunnable.duration =0;
                    handler.post(hintRunnable);
                }
            });

        } else {
            btnPayItemReason.setVisibility(View.GONE);
        }

        // 設置取消鍵動作
        btnCancel.setOnClickListener(new View.OnClickListener() {
            // Closes the dialog without sending anything; the row keeps its empty fields.
            @Override
            public void onClick(View view) {
                if (dialogAddrInput != null) {
                    dialogAddrInput.dismiss();
                    dialogAddrInput = null;
                }
            }
        });

        // 設置確定鍵動作
        btnEnter.setOnClickListener(new View.OnClickListener() {
            // Checks all three fields and sends a request only when none is empty.
            @Override
            public void onClick(View v) {
                String newAddrCombine = editCombine.getText().toString();
                String newAddrDestination = editDestination.getText().toString();
                String newPayReason = editPayReason.getText().toString();

                // errorMsg stays "" only if all three fields are filled. The first empty field
                // adds the prefix and each later one adds a comma before its own label, so empty
                // CombineAddress and PayReason give prefix, label one, comma, label three.
                String errorMsg = "";

                if (newAddrCombine.equals("")) {
                    if (errorMsg.equals("")) {
                        errorMsg += "\u8acb\u8f38\u5165";
                    } else {
                        errorMsg += ",";
                    }
                    errorMsg += "\u4e0a\u8eca\u5730\u5740";
                }

                if (newAddrDestination.equals("")) {
                    if (errorMsg.equals("")) {
                        errorMsg += "\u8acb\u8f38\u5165";
                    } else {
                        errorMsg += ",";
                    }
                    errorMsg += "\u4e0b\u8eca\u5730\u5740";
                }

                if (newPayReason.equals("")) {
                    if (errorMsg.equals("")) {
                        errorMsg += "\u8acb\u8f38\u5165";
                    } else {
                        errorMsg += ",";
                    }
                    errorMsg += "\u4e8b\u7531";
                }

                if (!errorMsg.equals("")) {
                    showMessage(errorMsg);
                } else {

                    // The dialog is closed before the request starts, so an empty input cannot be
                    // sent twice from it.
                    if (dialogAddrInput != null) {
                        dialogAddrInput.dismiss();
                        dialogAddrInput = null;
                    }

                    // Example: JobID 12 with values A, B, C gives
                    // "%Act=CompanyPay^SubAct=FillAddress^JobID=12^CombineAddress=A^Destination=B^PayReason=C$";
                    // the reply is handled in the FillAddress branch of handleResponse.
                    String act = "%Act=CompanyPay^SubAct=FillAddress" +
                            "^JobID=" + jobID +
                            "^CombineAddress=" + newAddrCombine +
                            "^Destination=" + newAddrDestination +
                            "^PayReason=" + newPayReason +
                            "$";

                    new RequestThread(context, act, "\u8acb\u7a0d\u5f8c", "\u8a2d\u5b9a\u7d00\u9304\u4e2d\u3002").start();
                }
            }
        });

        // 窗口顯示
        dialogAddrInput = adb.show();
    }

    /**
     * Returns a Bundle whose isBreak is true once a records reply or a FillAddress reply for
     * actkey has been handled. It is false for an unmatched act, an unknown SubAct or any
     * exception.
     */
    @Override
    public Bundle handleResponse(String resp, String actkey, String sessionOuter, boolean isreply) {
        NetworkService.logError("ActKey", actkey);

        // The session value is stored before parsing, so this happens even if parsing later fails.
        storeSession(sessionOuter);

        //判斷actkey
        Bundle brest = new Bundle();
        try {

            String act = "";
            String result = "";
            String errorReason = "";

            String rows = "";

            String strRecordList = "";

            String subAct = "";

            List<Bundle> listJob = new ArrayList<Bundle>();

            //響應資料切割
            String[] rs = resp.split(packetEnd);
            for (String r : rs) {

                // Checked at the start of the next packet, so the packet carrying the matching Act
                // is fully parsed, but later packets cannot overwrite result, subAct or the record
                // list.
                if (act.equals(actkey)) break;

                String m = r.replaceAll(packetStart, "");
                // 解碼
                m = ResponseDecoder.decode(m, null);
                //分解出key value
                NetworkService.logError("Read", m);

                String[] datas = m.split("\\^");

                for (String data : datas) {

                    // Only the first '=' splits a field, so "Reason=a=b" keeps "a=b" as the value;
                    // a field with no '=' is skipped.
                    int iPos = data.indexOf("=");
                    if (iPos == -1) {
                        continue;
                    }

                    String[] kv = new String[2];
                    kv[0] = data.substring(0, iPos);
                    kv[1] = data.substring(iPos + 1);

                    if (kv.length >= 2) {
                        // Only Act, Result, Reason, Rows, JobList, RecordList and SubAct are kept;
                        // the other recognised keys are read and ignored.
                        if (kv[0].equals("Act")) {
                            act = kv[1];
                        } else if (kv[0].equals("Result")) {
                            //回應結果，"0" 表示成功
                            result = kv[1];

                        } else if (kv[0].equals("Reason")) {
                            //Result 不為 "0" 時的錯誤原因
                            errorReason = kv[1];

                        } else if (kv[0].equals("Fleet")) {

                        } else if (kv[0].equals("CallNo")) {

                        } else if (kv[0].equals("VehicleID")) {

                        } else if (kv[0].equals("JobID")) {

                        } else if (kv[0].equals("IsReserve")) {

                        } else if (kv[0].equals("Rows")) {
                            //行數
                            rows = kv[1];

                        } else if (kv[0].equals("AppointDT")) {
                            //預約時間

                        } else if (kv[0].equals("RspExpectMins")) {
                            //預估時間

                        } else if (kv[0].equals("PnrName")) {
                            //乘客姓名

                        } else if (kv[0].equals("PnrTitle")) {
                            //乘客稱謂ex:小姐先生等等..

                        } else if (kv[0].equals("PnrCompany")) {
                            //乘客公司

                        } else if (kv[0].equals("Email")) {

                        } else if (kv[0].equals("LastFour")) {
                            //後四碼

                        } else if (kv[0].equals("JobList")) {
                            //派車服務

                            if (Integer.parseInt(rows) >= 1) {
                                String[] strRecord = kv[1].split("\\*");
                                for (String record : strRecord) {
                                    Bundle b = new Bundle();
                                    String[] keyValues = record.split("\\|");
                                    for (String keyValue : keyValues) {
                                        // A field with no backtick, or an empty value such as
                                        // "Key`", splits into fewer than two parts and is dropped.
                                        String[] kValue = keyValue.split("\\`");

                                        if (kValue.length >= 2) {
                                            b.putString(kValue[0], kValue[1]);
                                        }
                                    }
                                    listJob.add(b);
                                }
                            }

                        } else if (kv[0].equals("BlackList")) {
                            //黑名單

                        } else if (kv[0].equals("RecordList")) {
                            //付款記錄
                            strRecordList = kv[1];

                        } else if (kv[0].equals("Shuttle")) {
                            //站牌清單

                        } else if (kv[0].equals("ShuttleService")) {
                            //站牌服務

                        } else if (kv[0].equals("ShuttleSpecialNotice")) {
                            //站牌特殊公告

                        } else if (kv[0].equals("MTPInfoList")) {
                            //交易記錄
                        } else if (kv[0].equals("CarColor")) {
                            //車廂顏色
                        } else if (kv[0].equals("CarModel")) {
                            //車種
                        } else if (kv[0].equals("CarBrand")) {
                            //車廠
                        } else if (kv[0].equals("Driver1PicURL")) {
                            //司機圖片

                        } else if (kv[0].equals("CarPicURL")) {
                            //車廂圖片

                        } else if (kv[0].equals("License1PicURL")) {
                            //車牌圖片

                        } else if (kv[0].equals("Amount")) {
                            //金額

                        } else if (kv[0].equals("SubAct")) {
                            subAct = kv[1];

                        } else if (kv[0].equals("TPMerchantID")) {

                        } else if (kv[0].equals("AndroidMerchantPKey")) {

                        } else if (kv[0].equals("AppOSMerchantID")) {

                        } else if (kv[0].equals("PayConfirmNo")) {

                        } else if (kv[0].equals("CombineAddress")) {

                        } else if (kv[0].equals("Destination")) {

                        } else if (kv[0].equals("PayReason")) {

                        }
                    }
                }
            }

            //判斷 關鍵字 最後要它
            if (act.equals(actkey)) {
                // Only TapPay and CompanyPay replies are acted on; any other matching act falls
                // through to isBreak false.
                if (act.equals("TapPay") || act.equals("CompanyPay")) {

                    if (subAct.equals("GetPayRecords") || subAct.equals("DirectPay_GetPayRecords")) {

                        List<Bundle> listMTPInfo = new ArrayList<Bundle>();

                        // 將字串丟入List<Bundle>
                        if (!strRecordList.equals("")) {
                            // Records are separated by '*', fields by '|' and key from value by
                            // '`'. For example, "JobID`1|Amount`100*JobID`2" gives two Bundles,
                            // and a record yielding no pair is left out by the size check below.
                            String[] strRecord = strRecordList.split("\\*");
                            for (String record : strRecord) {
                                Bundle b = new Bundle();
                                String[] keyValues = record.split("\\|");
                                for (String keyValue : keyValues) {
                                    String[] kValue = keyValue.split("\\`");
                                    if (kValue.length >= 2) {
                                        b.putString(kValue[0], kValue[1]);
                                    }
                                }
                                if (b.keySet().size() > 0) {
                                    listMTPInfo.add(b);
                                }
                            }
                        }

                        if (listMTPInfo.size() > 0) {

                            // Only setAdapter is posted to handler; the adapter itself is built
                            // here.
                            final PayItemAdapter adapter = new PayItemAdapter(HistoryPayActivity.this.context, listMTPInfo);

                            // Whether rows can be tapped depends on actType from the intent, not
                            // on the act in the reply. Any other type removes the listener so
                            // earlier taps cannot carry over.
                            if (actType.equals("CompanyPay")) {
                                historyListView.setOnItemClickListener(itemClickListener);
                                adapter.setClickable(true);
                            } else {
                                historyListView.setOnItemClickListener(null);
                                adapter.setClickable(false);
                            }

                            // make it runs in UI thread
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    historyListView.setAdapter(adapter);
                                }
                            });

                        } else {

                            // make it runs in UI thread
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle("\u901a\u77e5");

                                    builder.setMessage("\u7121\u4efb\u4f55\u4ea4\u6613\u8a18\u9304");

                                    builder.setNegativeButton("\u95dc\u9589", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            HistoryPayActivity.this.finish();
                                        }
                                    });

                                    builder.show();
                                }
                            });
                        }

                        brest.putBoolean("isBreak", true);
                        return brest;
                    } else if (subAct.equals("FillAddress")) {

                        // A Result of "0" means success. Otherwise the Reason text is shown, which
                        // is "" if the reply had none.
                        if (!result.equals("0")) {

                            showMessage(errorReason);

                        } else {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    // After the success dialog is confirmed, the list is cleared
                                    // and the original query is rebuilt from actType and
                                    // subActType. The refreshed records then arrive through the
                                    // branch above.
                                    showDialog(R.drawable.icon_success, "", "\u8a2d\u5b9a\u6210\u529f\u3002", "", "\u78ba\u5b9a", null, new ConfirmClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            super.onClick(v);

                                            historyListView.setAdapter(null);

                                            String act = "%Act=" + actType +
                                                    "^SubAct=" + subActType +
                                                    "$";

                                            new RequestThread(context, act, "\u8acb\u7a0d\u5f8c", "\u67e5\u8a62\u4e2d...").start();
                                        }
                                    });

                                }
                            });
                        }

                        // 跳出回圈
                        brest.putBoolean("isBreak", true);
                        return brest;
                    } else {
                        // A matching TapPay or CompanyPay reply with any other SubAct shows a
                        // message and returns isBreak false.
                        showMessage("\u7db2\u8def\u50b3\u8f38\u7570\u5e38\uff0c\u8acb\u95dc\u958b\u7db2\u8def\u529f\u80fd\u4e00\u6b21\u5f8c\u518d\u8a66\u3002");
                    }
                }
            }

        } catch (Exception ex) {
            // Any exception, including a failed parseInt, is only logged; handling then returns
            // isBreak false.
            NetworkService.logError("Ex", ex.getMessage());
        }
        brest.putBoolean("isBreak", false);
        return brest;
    }

    /**
     * The query is sent only when both Act and SubAct extras exist; otherwise the list stays empty
     * and nothing is requested.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_pay);

        initToolbar();

        historyListView = (ListView) findViewById(R.id.history_pay_ListView);

        // 取出intent內的資料並解析
        intentExtras = getIntent().getExtras();

        if (intentExtras != null) {
            if (intentExtras.containsKey("Act") && intentExtras.containsKey("SubAct")) {

                actType = intentExtras.getString("Act");
                subActType = intentExtras.getString("SubAct");

                // The list is cleared before the request, and the click listener's instanceof
                // check then ignores taps.
                historyListView.setAdapter(null);

                String act = "%Act=" + actType +
                        "^SubAct=" + subActType +
                        "$";

                new RequestThread(context, act, "\u8acb\u7a0d\u5f8c", "\u67e5\u8a62\u4e2d...").start();

            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Every column of every row is converted to text by its type, but only values from the column
     * named Reason are kept, giving one entry per row. A blob is decoded with the default charset
     * and falls back to getString if that fails. On any exception the reasons read so far are
     * returned, possibly none.
     */
    public List<String> loadPayReasons() {
        List<String> listTmp = new ArrayList<String>();

        try {
            String sql = "SELECT * FROM PayReason";
            Cursor c = AddressDatabase.query(context, sql);
            Integer iCount = c.getCount();
            c.moveToFirst();

            // After the last row, moveToNext leaves the position equal to the count. On an empty
            // cursor moveToFirst leaves it at 0, equal to the count, so the loop body never runs.
            while (c.getPosition() != iCount) {
                String value = "";
                // c 是一行
                for (int i=0; i<c.getColumnCount(); i++) {
                    // i 是欄位索引位置
                    String columnName = c.getColumnName(i);
                    int columnType = c.getType(i);
                    switch(columnType) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            value = String.valueOf(c.getInt(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            value = String.valueOf(c.getFloat(i));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            try {
                                //將取得的byte[]轉成中文String字串
                                byte[] valueb = c.getBlob(c.getColumnIndex(columnName));
                                value = new String(valueb, Charset.defaultCharset().displayName());
                            } catch(Exception ex){
                                value = String.valueOf(c.getString(i));
                            }
                            break;
                        default:
                            value = String.valueOf(c.getString(i));
                            break;
                    }

                    if (columnName.equals("Reason")) {
                        listTmp.add(value);
                    }
                }
                // 移至下一個
                c.moveToNext();
            }
            c.close();
        } catch (Exception ex) {
        }

        return listTmp;
    }
}
