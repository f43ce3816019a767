/*
 * Shows the saved favourite addresses from the AddressConfig table of a local SQLite file. From
 * this screen the user can delete checked entries, add a new one on the map, or pick one to open
 * AddressInput for a call. SetMyFavorite wires the buttons and list, opens the database, reads
 * every row through SQL() as one delimited string and parses each row into a PlanetLocal. With no
 * rows it hides the delete button and offers to go straight to the map. SQL() and the delete
 * handler share db and uri: each reopens the file from uri when it is closed and closes it when
 * done.
 */
package com.lanrovo.calltaxi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.lanrovo.adapter.PlanetArrayAdapterLocal;
import com.lanrovo.obj.PlanetLocal;
import com.lanrovo.runnable.ObjEnable;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class MyFavorite extends BaseActivity {

    private ListView lstLocalAddress = null;
    private ArrayAdapter<PlanetLocal> localAdapter = null;
    /**
     * Rows parsed from the table; it stays null when the table is empty, which is also the case
     * where no adapter is set on the list.
     */
    private ArrayList<PlanetLocal> listPlanetLocal = null;
    AlertDialog dialogSearch = null;
    Button btnLocalDel = null;
    Button btnLocalAdd = null;
    SQLiteDatabase db = null;
    URI uri = null;
    Toast toast = null;
    boolean isPuppy = false;
    boolean isReCall = false;
    Object obj = new Object();
    LinearLayout favoriteLinearlayout = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.myfavoritelayout);
	SetMyFavorite();

	LoadAD();

    }

    private void SetMyFavorite() {

	favoriteLinearlayout = (LinearLayout) findViewById(R.id.favoriteLinearlayout);

	// ----------
	// 設定螢幕寬高
	dm = new DisplayMetrics();
	// Fills the inherited dm with the screen size; nothing in this class reads it again.
	getWindowManager().getDefaultDisplay().getMetrics(dm);

	lstLocalAddress = (ListView) findViewById(R.id.lstLocalAddress);
	btnLocalDel = (Button) findViewById(R.id.btnLocalDel);
	btnLocalAdd = (Button) findViewById(R.id.btnLocalAdd);

	btnLocalDel.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {

		ObjEnable oe = new ObjEnable(v);
		oe.start();

		// Collects the checked rows so the same entries can be removed from the in-memory list
		// after the database delete.
		List<PlanetLocal> listDel = new ArrayList<PlanetLocal>();
		// WHERE 1=0 matches nothing, so each checked row only appends OR ID=key; with keys 3 and 7
		// the statement becomes DELETE ... WHERE 1=0 OR ID=3 OR ID=7, and with nothing checked no
		// row is deleted.
		String tsqlString = " DELETE from AddressConfig WHERE 1=0";
		for (PlanetLocal p : listPlanetLocal) {
		    if (p.isChecked()) {
			listDel.add(p);
			tsqlString = tsqlString + " OR ID=" + p.getKey();
		    }
		}

		// SQL() closes the database after the initial load, so here it is normally closed and must
		// be reopened from uri.
		if (!db.isOpen()) {
		    File dbfile = new File(uri);
		    db = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
		}

		try {
		    db.execSQL(tsqlString);
		} catch (SQLException e) {

		    NetworkService.Log("Delete Error", e.getMessage());
		}
		db.close();

		if (listDel.size() > 0) {
		    // Drops the deleted entries from the backing list before the list view is redrawn.
		    listPlanetLocal.removeAll(listDel);
		}

		lstLocalAddress.invalidateViews();

	    }
	});

	btnLocalAdd.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {

		Intent intent = new Intent();
		intent.setClass(MyFavorite.this, MapMode.class);
		Bundle bu = new Bundle();
		bu.putString("Mode", NetworkService.FAST_ADD);
		bu.putString("AddrMemo", "");
		bu.putInt("Lat", 0);
		bu.putInt("Lon", 0);
		bu.putBoolean("AddLove", true);
		intent.putExtras(bu);

		// Opens MapMode in FAST_ADD mode with an empty memo, coordinates 0,0 and AddLove true,
		// then finishes this screen, so the list is read from the database again when it is next
		// created.
		startActivityForResult(intent, 0);
		overridePendingTransition(android.R.anim.fade_in,
			android.R.anim.fade_out);

		finish();

	    }

	});

	lstLocalAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View item,
		    int position, long id) {

		PlanetLocal planet = localAdapter.getItem(position);
		String strAddress = planet.getName();
		String strMode = NetworkService.FAST_CALL;
		GeoPoint GP = planet.getPoint();
		// Points are held in micro-degrees; dividing by 1E6 gives decimal degrees as text, e.g.
		// 25033000 becomes "25.033".
		String strLat = String.valueOf(GP.getLatitudeE6() / 1E6);
		String strLon = String.valueOf(GP.getLongitudeE6() / 1E6);

		Bundle bu = new Bundle();
		bu.putString("Addr", strAddress);
		bu.putString("Mode", strMode);
		bu.putString("Lat", strLat);
		bu.putString("Lon", strLon);

		Intent intent = new Intent();
		intent.setClass(MyFavorite.this, AddressInput.class);
		// CLEAR_TOP removes the activities above an existing AddressInput and brings it forward
		// instead of stacking a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtras(bu);
		startActivityForResult(intent, 0);
		exit();

	    }
	});

	// Kept in uri so SQL() and the delete handler can reopen the same file after it has been
	// closed.
	uri = URI.create("file:///data/data/" + getPackageName()
		+ "/files/Location.sqlite"); // път до базата

	db = SQLiteDatabase.openOrCreateDatabase(new File(uri), null);

	String tsqlString = "SELECT * FROM AddressConfig";
	// Each row comes back as tab-separated values ending in ";", so any row makes the result
	// contain ";"; an empty table yields "" and takes the else branch.
	String strLocal_Address = SQL(tsqlString);

	if (strLocal_Address.indexOf(";") != -1) {

	    listPlanetLocal = new ArrayList<PlanetLocal>();

	    for (String str : strLocal_Address.split(";")) {

		// Skips empty pieces so PlanetLocal is only built from non-empty row text.
		if (str != null && !str.equals("")) {
		    PlanetLocal p = new PlanetLocal(str);
		    listPlanetLocal.add(p);
		}

	    }

	    localAdapter = new PlanetArrayAdapterLocal(MyFavorite.this,
		    listPlanetLocal);
	    lstLocalAddress.setAdapter(localAdapter);

	} else {

	    // No favourites yet: the delete button is hidden and a dialog offers to add one now.
	    btnLocalDel.setEnabled(false);
	    btnLocalDel.setVisibility(View.GONE);

	    AlertDialog.Builder builder = new AlertDialog.Builder(
		    MyFavorite.this);
	    builder.setTitle("通知");
	    builder.setMessage("您尚未新增常用地址，是否立即新增?");
	    builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {

		    dialog.dismiss();

		    exit();

		    // Yes opens MapMode with the same extras as the add button.
		    Intent intent = new Intent();
		    intent.setClass(MyFavorite.this, MapMode.class);
		    Bundle bu = new Bundle();
		    bu.putString("Mode", NetworkService.FAST_ADD);
		    bu.putString("AddrMemo", "");
		    bu.putInt("Lat", 0);
		    bu.putInt("Lon", 0);
		    bu.putBoolean("AddLove", true);
		    intent.putExtras(bu);
		    startActivityForResult(intent, 0);
		    overridePendingTransition(android.R.anim.fade_in,
			    android.R.anim.fade_out);

		}
	    });
	    builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {

		    dialog.dismiss();
		    exit();

		}
	    });
	    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
		// 設定"返回鍵"功能
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
			KeyEvent event) {
		    if (keyCode == KeyEvent.KEYCODE_BACK
			    && event.getRepeatCount() == 0) {
			dialog.dismiss();
			exit();
		    }
		    // Returning true consumes every key, so a first Back press closes the dialog and all
		    // other keys are ignored.
		    return true;
		}
	    });
	    AlertDialog alert = builder.show();

	    // FILL_PARENT with weight 1.0 makes the positive (button1) and negative (button2) buttons
	    // share the row equally, with 5 px side margins and 10 px below.
	    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
		    LinearLayout.LayoutParams.FILL_PARENT,
		    LinearLayout.LayoutParams.FILL_PARENT, 1.0f);

	    Button bt1 = (Button) alert.findViewById(android.R.id.button1);
	    Button bt2 = (Button) alert.findViewById(android.R.id.button2);
	    bt1.setBackgroundResource(R.drawable.viewcorn);
	    bt2.setBackgroundResource(R.drawable.viewcorn);

	    int height = 5;
	    lp1.setMargins(height, 0, height, 10);

	    bt1.setLayoutParams(lp1);
	    bt2.setLayoutParams(lp1);

	    bt1.setTextSize(20);
	    bt2.setTextSize(20);

	}

    }

    // SQLite Query
    private String SQL(String tsqlString) {

	// Flattens the query result: columns joined by a tab, each row ended by ";", e.g. two rows of
	// three columns give "a\tb\tc;d\te\tf;"; a null column becomes the text "null" through
	// String.valueOf, and on SQLException the text built so far is returned.
	String strData = "";

	try {

	    if (!db.isOpen()) {
		db = SQLiteDatabase.openOrCreateDatabase(new File(uri), null);
	    }

	    Cursor cursor = db.rawQuery(tsqlString, null);
	    Integer intNum = cursor.getCount();

	    cursor.moveToFirst();

	    // moveToNext past the last row leaves the position equal to the row count, which ends the
	    // loop.
	    while (cursor.getPosition() != intNum) {
		for (int i = 0; i < cursor.getColumnCount(); i++) {

		    strData += String.valueOf(cursor.getString(i));

		    if (i != cursor.getColumnCount() - 1) {
			strData += "\t";
		    }
		}
		strData += ";";

		cursor.moveToNext();
	    }
	    cursor.close();

	    // The database is closed after every query; callers reopen it from uri when needed.
	    db.close();

	} catch (SQLException e) {

	}

	return strData;

    }

    // 設定"返回鍵"功能
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

	// A first Back press calls exit(), and the event is still passed on to the base class.
	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    exit();
	}

	return super.onKeyDown(keyCode, event);
    }

}
