/*
 * Lists the addresses saved in the local MyAddress table and lets the user add, edit or delete
 * them. Both the add button and the "edit" choice open the same dialog, and an empty ID in that
 * dialog means a new address. Confirming the dialog starts SaveAddressThread, which geocodes the
 * typed address off the UI thread, inserts or updates the row with its coordinates, and then calls
 * refreshList. refreshList is the one path that rebuilds the list and its item-tap menu, whether
 * it is reached from startup, a save or a delete.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.adapter.AddressListAdapter;
import com.lanrovo.calltaxi.database.AddressDatabase;
import com.lanrovo.calltaxi.service.NetworkService;
import com.lanrovo.calltaxi.util.AddressGeocoder;
import com.lanrovo.calltaxi.util.AddressItem;
import com.lanrovo.calltaxi.util.ClickLogTask;

import java.util.ArrayList;
import java.util.List;

public class MyAddressActivity extends BaseActivity {

    ListView addressListView = null;
    Button addButton = null;
    /**
     * Holds the add/edit dialog that is currently shown, so opening a new one or confirming a save
     * can dismiss it first.
     */
    AlertDialog addressDialog = null;

    /**
     * An empty AddressID puts the dialog in add mode. A non-empty ID is passed on to
     * SaveAddressThread, which then updates that row instead of inserting. The title, address and
     * memo values prefill the three fields.
     */
    public void showAddressDialog(final String AddressID, String AddressTitle, String AddressInput, String AddressMemo) {

        // Dismisses any previous dialog so that only one add/edit dialog is referenced at a time.
        if (addressDialog != null) {
            addressDialog.dismiss();
            addressDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.add_myaddress_layout, null);
        final EditText edit_title = (EditText) view.findViewById(R.id.editMyAddressTitle);
        final EditText edit_input = (EditText) view.findViewById(R.id.editMyAddressInput);
        final EditText edit_memo = (EditText) view.findViewById(R.id.editMyAddressMemoInput);
        edit_title.setText(AddressTitle);
        edit_input.setText(AddressInput);
        edit_memo.setText(AddressMemo);

        Button btn_enter = (Button) view.findViewById(R.id.btnMyAddressAddEnter);

        // Editing an existing address
        if (!AddressID.equalsIgnoreCase("") && !AddressTitle.equalsIgnoreCase("") && !AddressInput.equalsIgnoreCase(""))
            btn_enter.setText("確定修改");

        btn_enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ClickLogTask(v).start();
                String strTitle = edit_title.getText().toString();
                String strInput = edit_input.getText().toString();
                String strMemo = edit_memo.getText().toString();

                // Title and address are both required, but the memo may be empty. On failure the
                // method returns before the dismiss below, so the dialog stays open for the user
                // to correct the input.
                if (strTitle.length() > 0 && strInput.length() > 0) {
                    // Geocoding and the database write run on this background thread. The dialog
                    // closes straight after start() and does not wait for the result.
                    SaveAddressThread t = new SaveAddressThread(MyAddressActivity.this, AddressID, strTitle, strInput, strMemo);
                    t.start();
                } else {
                    showMessage("請輸入名稱和地址");
                    return;
                }

                if (addressDialog != null) {
                    addressDialog.dismiss();
                    addressDialog = null;
                }

            }
        });

        builder.setView(view);
        addressDialog = builder.show();

    }

    /**
     * Background worker that saves one address. An empty strID inserts a new row; any other value
     * updates the row with that ID.
     */
    class SaveAddressThread extends Thread {
        BaseActivity host = null;
        String strID = "";
        String strTitle = "";
        String strInput = "";
        String strMemo = "";

        public SaveAddressThread(BaseActivity host, String ID, String Title, String Input, String Memo) {
            this.host = host;
            this.strID = ID;
            this.strTitle = Title;
            this.strInput = Input;
            this.strMemo = Memo;
        }

        /**
         * Order of steps: show progress, geocode, run the table-creation SQL, insert or update
         * with the coordinates, close the database, then refresh the list and report. hideProgress
         * sits after the try/catch, so it runs both after success and after a caught exception.
         */
        @Override
        public void run() {
            super.run();
            if (host != null) {
                host.showProgress("請稍後", "處理中...");
            }
            try {

                // Repeats the dialog's non-empty check. If either value is empty, nothing is saved
                // and the progress indicator simply shows and then hides.
                if (strTitle.length() > 0 && strInput.length() > 0) {
                    // Geocode the address before saving it
                    AddressGeocoder gecoder = new AddressGeocoder(host, strInput);
                    LatLng latlng = gecoder.getLatLng();

                    // A null LatLng means the address could not be located. In that case nothing
                    // is written and the failure dialog is shown instead.
                    if (latlng != null) {
                        // Runs AddressDatabase.CREATE_TABLE_SQL before every insert or update, so
                        // the write always follows the table setup.
                        AddressDatabase.execute(host, AddressDatabase.CREATE_TABLE_SQL);

                        // Coordinates are stored as strings produced by String.valueOf; for
                        // example, a latitude of 25.033 is stored as "25.033".
                        String strLat = String.valueOf(latlng.latitude);
                        String strLng = String.valueOf(latlng.longitude);
                        String strAlertMsg = "";

                        if (strID.equalsIgnoreCase("")) {
                            AddressDatabase.insertAddress(host, strTitle, strInput, strLat, strLng, strMemo);
                            strAlertMsg = "新增成功。";
                        } else {
                            AddressDatabase.updateAddress(host, strID, strTitle, strInput, strLat, strLng, strMemo);
                            strAlertMsg = "修改成功。";
                        }

                        // The database is closed before refreshList reads the table again.
                        AddressDatabase.close();
                        refreshList();
                        showDialog(R.drawable.icon_success, "", strAlertMsg, null);
                    } else
                        showDialog(R.drawable.icon_failed, "", "錯誤:無法辨識的地址");

                }
            } catch (Exception ex) {
                // Any exception from geocoding or the database ends up here and produces a generic
                // error message.
                showMessage("發生錯誤。");
            }
            if (host != null) {
                host.hideProgress();
            }

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myaddress);
        initToolbar();
        addressListView = (ListView) findViewById(R.id.lstMyAddress);
        addButton = (Button) findViewById(R.id.btnMyAddressAdd);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ClickLogTask(v).start();
                // Passing four empty strings opens the dialog in add mode.
                showAddressDialog("", "", "", "");
            }
        });
        // Initial load of the list once the ListView is bound.
        refreshList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /** 資料庫 MyAddress 資料表的地址 */
    List<AddressItem> loadMyAddresses() {
        List<AddressItem> addresses = new ArrayList<AddressItem>();
        // The column order matters: getString(0) through getString(5) map to ID, Title, Address,
        // Lat, Lon and AddrMemo, in that order, for the AddressItem constructor. A table with no
        // rows gives an empty list.
        Cursor cursor = AddressDatabase.query(context, "SELECT ID, Title, Address, Lat, Lon, AddrMemo FROM MyAddress");
        while (cursor.moveToNext()) {
            addresses.add(new AddressItem(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5)));
        }
        cursor.close();
        return addresses;
    }

    /**
     * Called from onCreate, from the delete choice and from SaveAddressThread. It first clears the
     * adapter and tap listener on the UI thread, then loads the rows on the calling thread, then
     * posts a new adapter bound to that freshly loaded list. Nothing happens until addressListView
     * has been bound.
     */
    public void refreshList() {
        if (addressListView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addressListView.setAdapter(null);
                    addressListView.setOnItemClickListener(null);
                }
            });

            // The database query runs on whichever thread called refreshList.
            final List<AddressItem> addresses = loadMyAddresses();

            // Reports the loaded row count through NetworkService.logError.
            NetworkService.logError("my address size", String.valueOf(addresses.size()));

            context.runOnUiThread(new Runnable() {
                public void run() {
                    AddressListAdapter adapter = new AddressListAdapter(context, addresses);
                    addressListView.setAdapter(adapter);
                    addressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        // Each tap opens a two-option chooser. position indexes into the same
                        // addresses list the adapter was built from.
                        public void onItemClick(AdapterView<?> parent, View viewClicked, final int position, long id) {

                            final String arr_data[] = new String[2];
                            arr_data[0] = "修改";
                            arr_data[1] = "刪除";
                            AlertDialog.Builder build = new AlertDialog.Builder(context);
                            build.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, arr_data), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is 0 or 1 and picks from arr_data, so the action is
                                    // chosen by comparing the label text: 修改 opens the edit dialog
                                    // and 刪除 deletes the row.
                                    String strMode = arr_data[which];
                                    AddressItem item = addresses.get(position);
                                    String ID = item.getId();
                                    String Title = item.getTitle();
                                    String Address = item.getAddress();
                                    String Memo = item.getMemo();

                                    if (strMode.equalsIgnoreCase("修改"))
                                        showAddressDialog(ID, Title, Address, Memo);
                                    else if (strMode.equalsIgnoreCase("刪除")) {
                                        // Deletes the row with this item's ID and then rebuilds
                                        // the list on the UI thread.
                                        String strDeleteSql = "DELETE FROM MyAddress WHERE ID=" + ID;
                                        AddressDatabase.execute(context, strDeleteSql);
                                        refreshList();
                                    }
                                }
                            });

                            build.setTitle("請選擇");
                            build.show();
                        }
                    });
                }
            });
        }
    }
}
