/*
 * Keeps a locally stored list of payment reasons and lets the user add, edit and delete them
 * through dialogs. Each change runs one SQL statement on the PayReason table through
 * AddressDatabase and then calls reloadReasons. reloadReasons reads the table on a worker thread
 * and rebuilds the list adapter on the UI thread. queryReasons fills reasonIds in the same row
 * order as the reason texts it returns, so a list position can be turned back into a row ID for
 * editing or deleting. onCreate runs the table-creation statement before the first load.
 */
package com.lanrovo.calltaxi.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.adapter.ReasonListAdapter;
import com.lanrovo.calltaxi.database.AddressDatabase;
import com.lanrovo.calltaxi.ui.HintRunnable;
import com.lanrovo.calltaxi.util.AddrMemoWatcher;
import com.lanrovo.calltaxi.util.ConfirmClickListener;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CompanyPayReasonActivity extends BaseActivity {
    ColorStateList blackTint;
    ColorStateList whiteTint;
    ColorStateList redTint;
    ListView reasonList = null;
    Button addButton = null;
    /**
     * Row IDs as text, index-aligned with the reasons shown in the list; every queryReasons call
     * clears and refills it.
     */
    public List<String> reasonIds = new ArrayList<>();

    /**
     * A position that maps to a stored ID opens the dialog in edit mode. -1, or any position
     * without an ID, opens it in add mode, as the add button does with showReasonDialog(-1, "").
     */
    public void showReasonDialog(int position, String reason) {
        // 取得自訂表單元件
        final View dialogView = LayoutInflater.from(context)
                .inflate(R.layout.input_pay_reason, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);

        // reason must not be null, because its length places the cursor after the preset text,
        // e.g. index 4 for a four-character reason.
        final EditText input = (EditText) dialogView.findViewById(R.id.editInputPayReason);
        // 設定文字
        input.setText(reason);
        // 設定游標
        input.setSelection(reason.length());
        input.addTextChangedListener(new AddrMemoWatcher(context, input));

        // An empty curId selects add mode; the range check keeps a -1 or too-large position from
        // reaching get.
        String curId = "";
        try {
            if ((position >= 0)  && (reasonIds.size() > position)) {
                curId = reasonIds.get(position);
            }
        } catch (Exception ex) {
        }

        if (!curId.equals("")) {
            final String reasonId = curId;
            builder.setPositiveButton("修改", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String strInput = input.getText().toString().trim();

                    // Input that is empty after trimming writes nothing and shows a hint instead;
                    // the dialog is dismissed in both cases.
                    if (!strInput.equals("")) {
                        // Single quotes are doubled so a reason such as it's stays inside the SQL
                        // string literal; the row ID goes in unquoted, as read from the ID column.
                        String strSQL = "UPDATE PayReason SET Reason = '" + strInput.replace("'", "''") + "' WHERE ID=" + reasonId;
                        AddressDatabase.execute(context, strSQL);
                        reloadReasons();
                    } else {
                        HintRunnable hintRunnable = new HintRunnable(context, "輸入內容有誤。");
                        hintRunnable.mode = 0;
                        handler.post(hintRunnable);
                    }
                    dialog.dismiss();
                }
            });
        } else {
            builder.setPositiveButton("新增", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String strInput = input.getText().toString().trim();

                    if (!strInput.equals("")) {
                        // CreateTime is stored as text in this pattern, using the device's default
                        // time zone.
                        String strTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        String strSQL = "INSERT INTO PayReason (Reason, CreateTime) Values ('" + strInput.replace("'", "''") + "', '" + strTime + "')";
                        AddressDatabase.execute(context, strSQL);
                        reloadReasons();
                    } else {
                        HintRunnable hintRunnable = new HintRunnable(context, "輸入內容有誤。");
                        hintRunnable.mode = 0;
                        handler.post(hintRunnable);
                    }
                    dialog.dismiss();
                }
            });
        }

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
    /**
     * The DELETE runs only after the confirm button is pressed, and only for positions below the
     * current size of reasonIds.
     */
    public void confirmDelete(int position) {
        if (reasonIds.size() > position) {
            final String reasonId = reasonIds.get(position);
            showDialog(R.drawable.icon_notice, "確定刪除?", "", "取消", "刪除", null, new ConfirmClickListener() {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    String strSQL = "DELETE FROM PayReason WHERE ID=" + reasonId;
                    AddressDatabase.execute(context, strSQL);
                    reloadReasons();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_pay_reason);

        initToolbar();

        // Tints are resolved with the theme on API 23 and above, where the themed overload exists;
        // older versions use the single-argument form.
        Resources.Theme theme = getTheme();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            blackTint = getResources().getColorStateList(R.color.black, theme);
            whiteTint = getResources().getColorStateList(R.color.white, theme);
            redTint = getResources().getColorStateList(R.color.red, theme);
        } else {
            blackTint = getResources().getColorStateList(R.color.black);
            whiteTint = getResources().getColorStateList(R.color.white);
            redTint = getResources().getColorStateList(R.color.red);
        }

        reasonList = (ListView) findViewById(R.id.lstCompanyPayReason);
        addButton = (Button) findViewById(R.id.btnCompanyPayReasonAdd);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReasonDialog(-1, "");
            }
        });

        // Runs before the first reloadReasons, since queryReasons selects from PayReason.
        AddressDatabase.execute(context, AddressDatabase.CREATE_PAY_REASON_TABLE_SQL);

        reloadReasons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The adapter is cleared on the UI thread first and the query then runs on the worker thread.
     * When no rows come back, no new adapter is set and the list stays empty.
     */
    public void reloadReasons() {
        Thread reasonQueryThread = new Thread(new Runnable() {
            @Override
            public void run() {
                showProgress("請稍候", "處理中，請稍候...");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reasonList.setAdapter(null);
                        reasonList.setOnItemClickListener(null);
                        reasonList.invalidateViews();
                    }
                });

                final List<String> reasons = queryReasons();
                if (reasons.size() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ReasonListAdapter reasonAdapter = new ReasonListAdapter(context, reasons);

                            reasonList.setAdapter(reasonAdapter);
                            reasonList.invalidateViews();
                        }
                    });
                }
                hideProgress();
            }
        });
        reasonQueryThread.start();
    }

    /**
     * Runs on the reload worker thread and reads every column of each row as text, keeping only ID
     * (into reasonIds) and Reason (into the returned list). Any exception ends the read and
     * returns what was collected so far.
     */
    public List<String> queryReasons() {
        reasonIds.clear();
        List<String> reasonList = new ArrayList<>();
        try {
            String strQuery = "SELECT * FROM PayReason";

            Cursor cursor = AddressDatabase.query(context, strQuery);

            Integer count = cursor.getCount();
            cursor.moveToFirst();
            // moveToNext past the last row leaves the position equal to the count, which ends the
            // loop. With an empty table, moveToFirst already leaves it at 0, so the body never
            // runs.
            while (cursor.getPosition() != count) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String key = cursor.getColumnName(i);
                    String value = "";
                    int type = cursor.getType(i);
                    switch (type) {
                        case Cursor.FIELD_TYPE_STRING:
                            value = String.valueOf(cursor.getString(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            value = String.valueOf(cursor.getFloat(i));
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            // An integer ID such as 42 becomes "42", the same text later placed
                            // into the UPDATE and DELETE WHERE clauses.
                            value = String.valueOf(cursor.getInt(i));
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            // getString returns null for a NULL column, and String.valueOf turns
                            // it into the text "null".
                            value = String.valueOf(cursor.getString(i));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            try {
                                byte[] blob = cursor.getBlob(cursor.getColumnIndex(key));
                                // Blob bytes are decoded with the platform default charset; any
                                // failure falls back to getString.
                                value = new String(blob, Charset.defaultCharset().displayName());
                            } catch (Exception ex) {
                                value = String.valueOf(cursor.getString(i));
                            }
                            break;
                        default:
                            value = String.valueOf(cursor.getString(i));
                            break;
                    }

                    // Both columns come from the same row, so one ID and one reason are added per
                    // row and their indices stay aligned.
                    if (key.equals("ID")) {
                        reasonIds.add(value);
                    }

                    if (key.equals("Reason")) {
                        reasonList.add(value);
                    }
                }
                cursor.moveToNext();
            }
            cursor.close();


        } catch (Exception ex) {
        }

        return reasonList;
    }
}
