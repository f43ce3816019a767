/*
 * Lets the user build an ordered list of trip points, then plans the driving route through them
 * and opens a navigation screen with an estimated taxi fare. Points come back through
 * onActivityResult from MapDestActivity, reached either directly or after SearchPoint geocodes an
 * address built from county, town and road pickers fed by a local SQLite file. Points collect in
 * listBundlePoint and NaviAdapter shows them. With two or more points, DriverRoad requests
 * directions for each consecutive pair on a worker thread, flattens each JSON reply through
 * getJsonObj and getJsonArray, decodes paths with decodePolyline, and posts results back through
 * handler. ShowProgress and CloseProgress open and close a progress dialog under the lock obj.
 */
package com.lanrovo.calltaxi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.lanrovo.map.object.Convert;
import com.lanrovo.obj.AddressToLocation;
import com.lanrovo.runnable.ObjEnable;

import java.io.File;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialog listeners and worker threads read and replace the list widgets, the database handle and
 * the point list directly, as fields.
 */
public class CalDestActivity extends BaseActivity {

	Button btnCalDestAdd = null;
	Button btnCalDestStart = null;
	ListView lstCalDest = null;
	/**
	 * Created with the activity on the main thread, so every runnable the worker threads post
	 * through it runs on the UI thread, in the order posted.
	 */
	Handler handler = new Handler();
	ProgressDialog progressDialog = null;
	/**
	 * One lock shared by CloseProgress, ShowProgress's dialog creation and each directions request
	 * in DriverRoad.
	 */
	Object obj = new Object();
	/**
	 * Request code for every MapDestActivity launch; onActivityResult ignores results under any
	 * other code.
	 */
	int SET_POINT = 3; // 設定起點、終點 RequestCode
	/**
	 * Filled once in setLayout; the county picker shows this list unchanged.
	 */
	List<String> listCounty = new ArrayList<String>(); // 縣市
	/**
	 * Replaced on every town query; the address dialog shows its first entry on open.
	 */
	List<String> listTown = new ArrayList<String>(); // 城鎮
	/**
	 * Rebuilt each time the road picker opens, with the free-entry item inserted at index 0.
	 */
	List<String> listRoad = new ArrayList<String>(); // 路名
	/**
	 * getDataBase closes this handle after every query, so each caller reopens it when it is
	 * closed.
	 */
	SQLiteDatabase db = null; // 資料庫物件
	URI uri = null; // 資料庫URI
	/**
	 * Ordered trip stops: index 0 is the start and the last entry the final destination. Each
	 * Bundle may carry Address, integer Lat and Lon in micro-degrees, and CheckPoint.
	 */
	List<Bundle> listBundlePoint = new ArrayList<Bundle>(); // 點位資料
	/**
	 * Scratch output of getJsonObj, holding one Bundle per JSON object met while flattening a
	 * reply; DriverRoad clears it before each request.
	 */
	List<Bundle> listJsonBundle = new ArrayList<Bundle>(); // Json資料
	/**
	 * Posted to handler to dismiss the current progress dialog. If dismiss throws, the exception
	 * is swallowed and progressDialog keeps its old value.
	 */
	private Runnable CloseProgress = new Runnable() {
		@Override
		public void run() {
			// 關閉Dialog
			synchronized (obj) {
				try {
					if (progressDialog != null) {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
					// A null field tells ShowProgress and a later CloseProgress that no dialog is
					// open.
					progressDialog = null;
				} catch (Exception ex) {
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setLayout, which looks up its buttons and list by ID.
		setContentView(R.layout.listcaldestlayout);
		// 呼叫畫面設定物件
		setLayout();
	}

	/**
	 * 畫面設定物件
	 */
	private void setLayout() {
		// 連接Sqlite
		uri = URI.create("file:///data/data/" + this.getPackageName()
				+ "/files/local.sqlite"); // 取得URI
		File dbfile = new File(uri); // 連接Sqlite
		// openOrCreateDatabase creates an empty file if none exists. The Town queries then throw
		// SQLiteException, a SQLException subclass, which getDataBase logs, and the lists stay
		// empty.
		db = SQLiteDatabase.openOrCreateDatabase(dbfile, null); // 開啟Sqlite
		// 取得縣市名稱
		String SelectCounty = "SELECT DISTINCT County FROM Town ORDER BY ID"; // 查詢不重複的縣市名稱，按ID
																				// 排序
		listCounty = getDataBase(db, SelectCounty, null); // 取得縣市名稱字串
		// The raw county list goes through NetworkService.getCounty, and only its return value is
		// kept.
		listCounty = NetworkService.getCounty(listCounty); // 取得縣市清單
		// 取得城鎮
		if (listCounty.size() > 0) {
			String strCounty = listCounty.get(0);
			// getDataBase closed the handle after the county query, so it must be reopened before
			// the town query.
			if (db == null || !db.isOpen()) {
				File dbfile1 = new File(uri);
				db = SQLiteDatabase.openOrCreateDatabase(dbfile1, null);
			}
			String strSelectTown = "SELECT DISTINCT Town FROM Town WHERE County=? ORDER BY ID"; // 依縣市查詢城鎮，按ID排序
			listTown = getDataBase(db, strSelectTown, new String[] { strCounty });
		}
		btnCalDestAdd = (Button) findViewById(R.id.btnCalDestAdd);
		btnCalDestStart = (Button) findViewById(R.id.btnCalDestStart);
		lstCalDest = (ListView) findViewById(R.id.lstCalDest);
		btnCalDestAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The add button first offers a choice between typing an address and picking a
				// point on a map.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						CalDestActivity.this);
				// Dialog標題
				builder.setTitle(btnCalDestAdd.getText().toString());
				// Order matters: the click handler maps index 0 to the typed-address dialog and
				// index 1 to map picking.
				final String strSelect[] = { "輸入地址設定", "地圖點選設定" };
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						CalDestActivity.this,
						android.R.layout.simple_dropdown_item_1line, strSelect);
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stays null on the typed-address branch. That branch reaches
						// MapDestActivity later through SearchPoint rather than through the launch
						// at the end of this handler.
						Intent setIntent = null;
						// 輸入地址設定
						if (which == 0) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									CalDestActivity.this);
							// Dialog標題
							builder.setTitle(strSelect[which]);
							// 取得自訂的Layout
							LayoutInflater factory = LayoutInflater.from(CalDestActivity.this);
							final View custView = factory.inflate(R.layout.destinput, null);
							builder.setView(custView);
							// 縣市
							final Button btnDestCounty = (Button) custView.findViewById(R.id.btnDestCounty);
							// 城鎮
							final Button btnDestTown = (Button) custView.findViewById(R.id.btnDestTown);
							// 路
							final Button btnDestRoad = (Button) custView.findViewById(R.id.btnDestRoad);
							// 巷
							final EditText editDestLane = (EditText) custView.findViewById(R.id.editDestLane);
							// 弄
							final EditText editDestAlley = (EditText) custView.findViewById(R.id.editDestAlley);
							// 號
							final EditText editDestRoadNo = (EditText) custView.findViewById(R.id.editDestRoadNo);
							// 帶入第1個縣市
							if (listCounty.size() > 0) {
								// Prefills the first county and first town; the road stays empty
								// until it is picked or typed.
								String strCounty = listCounty.get(0);
								btnDestCounty.setText(strCounty);
							}
							// 帶入第1個城鎮
							if (listTown.size() > 0) {
								String strTown = listTown.get(0);
								btnDestTown.setText(strTown);
							}
							// 段
							final Button btnDestPsection = (Button) custView
									.findViewById(R.id.btnDestPsection);

							// 段
							final String strPsectionArray[] = { "", "一段",
									"二段", "三段", "四段", "五段", "六段", "七段",
									"八段", "九段", "十段" };
							// The list starts with an empty entry so picking it clears the
							// section, which the address builder then skips because its trimmed
							// length is zero.
							final List<String> listPsection = new ArrayList<String>();
							for (String str : strPsectionArray) {
								listPsection.add(str);
							}
							// 段點選
							btnDestPsection
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// 控制按鈕啟用狀態
											new ObjEnable(v).start();
											AlertDialog.Builder psectionBuilder = new AlertDialog.Builder(
													CalDestActivity.this);
											final ArrayAdapter<String> PsectionAD = new ArrayAdapter<String>(
													CalDestActivity.this,
													android.R.layout.simple_dropdown_item_1line,
													listPsection);
											psectionBuilder
													.setAdapter(
															PsectionAD,
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	dialog.dismiss();
																	btnDestPsection
																			.setText(PsectionAD
																					.getItem(which));
																}
															});
											psectionBuilder.setTitle("段");
											psectionBuilder
													.setNegativeButton(
															"取消",
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	dialog.dismiss();
																}
															});
											// Buttons are looked up after show(), once the dialog
											// has built its views. button2 is the negative button;
											// it gets the shared background, 5-pixel side margins,
											// a 10-pixel bottom margin and text size 20. The
											// county, town and road pickers repeat this styling.
											AlertDialog alertDialog = psectionBuilder.show();
											LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
													ViewGroup.LayoutParams.FILL_PARENT,
													ViewGroup.LayoutParams.WRAP_CONTENT);
											Button bt2 = (Button) alertDialog
													.findViewById(android.R.id.button2);
											bt2.setBackgroundResource(R.drawable.viewcorn);
											int height = 5;
											lp1.setMargins(height, 0, height, 10);
											bt2.setLayoutParams(lp1);
											bt2.setTextSize(20);
										}
									});
							// 縣市點選
							btnDestCounty
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// 控制按鈕啟用狀態
											new ObjEnable(v).start();
											AlertDialog.Builder countyBuilder = new AlertDialog.Builder(
													CalDestActivity.this);
											// Backed by listCounty directly, so the choices are
											// exactly those loaded in setLayout.
											final ArrayAdapter<String> CountyAD = new ArrayAdapter<String>(
													CalDestActivity.this,
													android.R.layout.simple_dropdown_item_1line,
													listCounty);

											countyBuilder.setTitle("縣/市");
											countyBuilder
													.setAdapter(
															CountyAD,
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	dialog.dismiss();
																	btnDestCounty
																			.setText(CountyAD
																					.getItem(which));
																	// 連接Sqlite
																	if (db == null
																			|| !db.isOpen()) {
																		File dbfile = new File(
																				uri);
																		db = SQLiteDatabase
																				.openOrCreateDatabase(
																						dbfile,
																						null);
																	}
																	String strSelectTown = "SELECT DISTINCT Town FROM Town WHERE County=? ORDER BY ID"; // 依縣市查詢城鎮，按ID排序
																	// Reloads towns for the newly chosen county and
																	// shows the first one. getDataBase closes db again
																	// afterwards, which is why each picker checks and
																	// reopens it first.
																	listTown = getDataBase(
																			db,
																			strSelectTown,
																			new String[] { btnDestCounty
																					.getText()
																					.toString() });
																	// The road is cleared because it was chosen under
																	// the previous county and town.
																	btnDestTown
																			.setText(listTown
																					.get(0));
																	// 清空路名
																	btnDestRoad
																			.setText("");
																}
															});
											// 取消按鈕
											countyBuilder
													.setNegativeButton(
															R.string.Cancel,
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	dialog.dismiss();
																}
															});
											AlertDialog alertDialog = countyBuilder.show();
											LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
													ViewGroup.LayoutParams.FILL_PARENT,
													ViewGroup.LayoutParams.WRAP_CONTENT);
											Button bt2 = (Button) alertDialog
													.findViewById(android.R.id.button2);
											bt2.setBackgroundResource(R.drawable.viewcorn);
											int height = 5;
											lp1.setMargins(height, 0, height, 10);
											bt2.setLayoutParams(lp1);
											bt2.setTextSize(20);
										}
									});
							// 城鎮點選
							btnDestTown.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// 控制按鈕啟用狀態
									new ObjEnable(v).start();
									// 連接Sqlite
									if (db == null || !db.isOpen()) {
										File dbfile = new File(uri);
										db = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
									}
									String strSelectTown = "SELECT DISTINCT Town FROM Town WHERE County=? ORDER BY ID"; // 依縣市查詢城鎮，按ID排序
									// Towns are queried again on every open, using the county text
									// now on its button, so the list matches that county even if
									// listTown was loaded for another.
									listTown = getDataBase(db, strSelectTown,
											new String[] { btnDestCounty.getText().toString() });
									AlertDialog.Builder townBuilder = new AlertDialog.Builder(CalDestActivity.this);
									final ArrayAdapter<String> TownAD = new ArrayAdapter<String>(CalDestActivity.this, android.R.layout.simple_dropdown_item_1line, listTown);
									// 設定 Dialog 的標題
									townBuilder.setTitle("區/鄉/鎮");
									townBuilder.setAdapter(TownAD,new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,int which) {
												// Picking a town clears the road, which belonged to
												// the previous town.
												dialog.dismiss();
												// 取得城鎮名稱
												String strSelect = TownAD.getItem(which);
												btnDestTown.setText(strSelect);
												// 清空路名
												btnDestRoad.setText("");
											}
										});
									//取消按鈕
									townBuilder.setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,int which) {
												dialog.dismiss();
											}
										});
									// 建立 Dialog 物件
									AlertDialog alertDialog = townBuilder.show();
									LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
											ViewGroup.LayoutParams.FILL_PARENT,
											ViewGroup.LayoutParams.WRAP_CONTENT);
									Button bt2 = (Button) alertDialog
											.findViewById(android.R.id.button2);
									bt2.setBackgroundResource(R.drawable.viewcorn);
									int height = 5;
									lp1.setMargins(height, 0, height, 10);
									bt2.setLayoutParams(lp1);
									bt2.setTextSize(20);
								}
							});
							// 路點選
							btnDestRoad
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// 控制按鈕啟用狀態
											new ObjEnable(v).start();
											// 連接Sqlite
											if (db == null || !db.isOpen()) {
												File dbfile = new File(uri);
												db = SQLiteDatabase
														.openOrCreateDatabase(
																dbfile, null);
											}
											// Roads are filtered by both the county and the town
											// text. As with every getDataBase result, names longer
											// than eight characters are left out.
											String strSelectStreet = "SELECT DISTINCT Street FROM Address WHERE County=? AND Town=? ORDER BY ID"; // 依縣市、城鎮查詢路名，按ID排序
											listRoad = getDataBase(db, strSelectStreet,
													new String[] {
															btnDestCounty.getText().toString(),
															btnDestTown.getText().toString() });
											// Inserting the free-entry option at index 0 shifts
											// every road down by one. The click handler therefore
											// treats which == 0 as typed input and any other index
											// as a road from the list.
											listRoad.add(0, "自行輸入");
											AlertDialog.Builder roadBuilder = new AlertDialog.Builder(
													CalDestActivity.this);
											final ArrayAdapter<String> RoadAD = new ArrayAdapter<String>(
													CalDestActivity.this,
													android.R.layout.simple_dropdown_item_1line,
													listRoad);
											roadBuilder
													.setAdapter(
															RoadAD,
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	// 關閉
																	dialog.dismiss();
																	if (which == 0) {
																		// 開啟輸入路名Dialog
																		AlertDialog.Builder inputBuilder = new AlertDialog.Builder(
																				CalDestActivity.this);
																		View custView = LayoutInflater
																				.from(CalDestActivity.this)
																				.inflate(
																						R.layout.mapaddrmemo,
																						null);
																		inputBuilder
																				.setView(custView);
																		final EditText edit = (EditText) custView
																				.findViewById(R.id.editMemo);
																		// Strips each ( and ) as soon as it is typed. For
																		// example, typing 中山(路 leaves 中山路 and a toast naming
																		// the removed symbol.
																		edit.addTextChangedListener(new TextWatcher() {
																			@Override
																			public void onTextChanged(
																					CharSequence s,
																					int start,
																					int before,
																					int count) {
																				// 排除禁忌字元
																				String[] strUseCode = {
																						"(",
																						")" };
																				String strAddrMemo = edit
																						.getText()
																						.toString();
																				String strUsed = "";
																				boolean blnHas = false;
																				for (String str : strUseCode) {
																					if (strAddrMemo
																							.indexOf(str) != -1) {
																						// Each symbol is prefixed with a backslash because
																						// replaceAll takes a regular expression, where both
																						// parentheses are metacharacters.
																						strAddrMemo = strAddrMemo
																								.replaceAll(
																										"\\"
																												+ str,
																										"");
																						strUsed = strUsed
																								+ str
																								+ " ";
																						blnHas = true; // 找到標記
																					}
																				}
																				// 有符號狀況
																				if (blnHas) {
																					// Setting the text calls onTextChanged again. That
																					// second pass finds no parenthesis and changes
																					// nothing, so the nesting stops after one level.
																					edit.setText(strAddrMemo); // 帶入更換後的Text
																					// 控制鍵跳到最後
																					edit.setSelection(edit
																							.getText()
																							.length());
																					Toast.makeText(
																							CalDestActivity.this,
																							"輸入內容不得包含有"
																									+ strUsed
																									+ "符號。",
																							Toast.LENGTH_SHORT)
																							.show();
																				}
																			}

																			@Override
																			public void beforeTextChanged(
																					CharSequence s,
																					int start,
																					int count,
																					int after) {
																			}

																			@Override
																			public void afterTextChanged(
																					Editable s) {
																			}
																		});
																		edit.setMaxLines(1); // 單行
																		inputBuilder
																				.setTitle("請輸入路名");
																		edit.setHint("路名結尾須為  路/街/大道");
																		// 設定 AlertDialog 的 Positive
																		// Button
																		inputBuilder
																				.setPositiveButton(
																						R.string.Enter,
																						new DialogInterface.OnClickListener() {
																							// Accepts the name only if, with parentheses
																							// removed, it ends with 路, 街 or 大道. Otherwise the
																							// road is cleared and a toast asks the user to
																							// retry. Example: 中山 is rejected, while 中山路 is kept.
																							@Override
																							public void onClick(
																									DialogInterface dialog,
																									int which) {
																								// 關閉
																								dialog.dismiss();
																								// 變數宣告
																								String strRoadName = edit
																										.getText()
																										.toString()
																										.replaceAll(
																												"\\(",
																												"")
																										.replaceAll(
																												"\\)",
																												"");
																								// 結尾是否為路街大道
																								if (!strRoadName
																										.endsWith("路")
																										&& !strRoadName
																												.endsWith("街")
																										&& !strRoadName
																												.endsWith("大道")) {
																									// 清空路名Text
																									btnDestRoad
																											.setText("");
																									Toast.makeText(
																											CalDestActivity.this,
																											"路名輸入錯誤，請重新操作。",
																											Toast.LENGTH_SHORT)
																											.show();
																								} else {
																									// The button gets the edit text itself, not
																									// strRoadName; the watcher has already removed
																									// parentheses from it.
																									btnDestRoad
																											.setText(edit
																													.getText()
																													.toString());
																								}
																							}
																						});
																		// 設定 AlertDialog 的 Negative
																		// Button
																		inputBuilder
																				.setNegativeButton(
																						R.string.Cancel,
																						new DialogInterface.OnClickListener() {
																							@Override
																							public void onClick(
																									DialogInterface dialog,
																									int which) {
																								// 關閉
																								dialog.dismiss();
																							}
																						});
																		AlertDialog alertDialog = inputBuilder
																				.show();
																		// Fill width with weight 1.0 lets the positive and
																		// negative buttons split the row evenly.
																		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
																				ViewGroup.LayoutParams.FILL_PARENT,
																				ViewGroup.LayoutParams.FILL_PARENT,
																				1.0f);
																		Button bt1 = (Button) alertDialog
																				.findViewById(android.R.id.button1);
																		Button bt2 = (Button) alertDialog
																				.findViewById(android.R.id.button2);
																		bt1.setBackgroundResource(R.drawable.viewcorn);
																		bt2.setBackgroundResource(R.drawable.viewcorn);
																		int height = 5;
																		lp1.setMargins(
																				height,
																				0,
																				height,
																				10);
																		bt1.setLayoutParams(lp1);
																		bt2.setLayoutParams(lp1);
																		bt1.setTextSize(20);
																		bt2.setTextSize(20);
																	} else {
																		// Any non-zero index is a road from the database and
																		// is shown as listed.
																		btnDestRoad
																				.setText(RoadAD
																						.getItem(which));
																	}
																}
															});
											// 設定 Dialog 的標題
											roadBuilder.setTitle("請選擇路名或自行輸入");
											// 設定 Negative Button 並指定取消按鈕的監聽器物件
											roadBuilder
													.setNegativeButton(
															R.string.Cancel,
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	// 關閉
																	dialog.dismiss();
																}
															});
											// 建立 Dialog 物件
											AlertDialog alertDialog = roadBuilder
													.show();
											LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
													ViewGroup.LayoutParams.FILL_PARENT,
													ViewGroup.LayoutParams.WRAP_CONTENT);
											Button bt2 = (Button) alertDialog
													.findViewById(android.R.id.button2);
											bt2.setBackgroundResource(R.drawable.viewcorn);
											int height = 5;
											lp1.setMargins(height, 0, height, 10);
											bt2.setLayoutParams(lp1);
											bt2.setTextSize(20);
										}
									});
							// 確定按鈕
							builder.setPositiveButton(R.string.Enter,new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// 關閉
											dialog.dismiss();
											// Any exception while building the address is
											// swallowed, and the dialog simply stays closed.
											try {
												// 縣市
												String strPnrCounty = btnDestCounty.getText().toString().trim();
												// 城鎮
												String strPnrTown = btnDestTown.getText().toString().trim();
												// 路名
												String strPnrStreet = btnDestRoad.getText().toString().trim();
												// 段
												String strPnrPsection = btnDestPsection.getText().toString();
												// 巷
												String strPnrLane = editDestLane.getText().toString();
												// 弄
												String strPnrAlley = editDestAlley.getText().toString();
												// 號
												String strPnrRoadNo = editDestRoadNo.getText().toString();
												// 變數宣告
												String strEndPnrAddr = "";
												// 路名是否為空值
												if (strPnrStreet.trim().equals("")) {
													// A road name is required; without one no lookup
													// starts.
													Toast.makeText(CalDestActivity.this,
															"請輸入路名。",
															Toast.LENGTH_SHORT).show();
												} else {
													// 縣市非空值
													if (strPnrCounty.length() > 0) {
														// Parts are joined with no separators and empty ones
														// are skipped; lane, alley and number get their unit
														// suffix. Example: 台北市, 中正區, 忠孝西路, 一段, empty lane
														// and alley, and number 5 give 台北市中正區忠孝西路一段5號, which
														// SearchPoint then geocodes.
														strEndPnrAddr += strPnrCounty;
													}
													// 城鎮非空值
													if (strPnrTown.length() > 0) {
														strEndPnrAddr += strPnrTown;
													}
													// 路名非空值
													if (strPnrStreet.length() > 0) {
														strEndPnrAddr += strPnrStreet;
													}
													// 段非空值
													if (strPnrPsection.trim().length() > 0) {
														strEndPnrAddr += strPnrPsection;
													}
													// 巷非空值
													if (strPnrLane.trim().length() > 0) {
														strEndPnrAddr += strPnrLane
																+ "巷";
													}
													// 弄非空值
													if (strPnrAlley.trim().length() > 0) {
														strEndPnrAddr += strPnrAlley
																+ "弄";
													}
													// 號非空值
													if (strPnrRoadNo.trim().length() > 0) {
														strEndPnrAddr += strPnrRoadNo
																+ "號";
													}
													// Geopoint 轉換物件
													SearchPoint SP = new SearchPoint(CalDestActivity.this,
																	strEndPnrAddr);
													// 執行緒開始
													SP.start();
												}
											} catch (Exception ex) {
											}
										}
									});

							// 設定 Negative Button 並指定取消按鈕的監聽器物件
							builder.setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// 關閉
											dialog.dismiss();
										}
									});

							// 建立 Dialog 物件
							AlertDialog alertDialog = builder.show();
							// The positive and negative buttons split the row evenly, with the
							// same restyling as in the road-name dialog.
							LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.FILL_PARENT,
									ViewGroup.LayoutParams.FILL_PARENT, 1.0f);
							Button bt1 = (Button) alertDialog.findViewById(android.R.id.button1);
							Button bt2 = (Button) alertDialog.findViewById(android.R.id.button2);
							bt1.setBackgroundResource(R.drawable.viewcorn);
							bt2.setBackgroundResource(R.drawable.viewcorn);
							int height = 5;
							lp1.setMargins(height, 0, height, 10);
							bt1.setLayoutParams(lp1);
							bt2.setLayoutParams(lp1);
							bt1.setTextSize(20);
							bt2.setTextSize(20);
						}
						// 地圖選點設定
						else if (which == 1) {
							// 把現有的點位帶回
							setIntent = new Intent();
							// Map picking opens MapDestActivity directly with the extras below.
							setIntent.setClass(CalDestActivity.this,
									MapDestActivity.class);
						}
						if (setIntent != null) {
							// 確認最後位置
							if (listBundlePoint.size() > 0) {
								// lastBundle is the stored point itself, so putBoolean also marks
								// that entry in listBundlePoint with CheckPoint. MapDestActivity
								// receives the current last point, or only the flag when the list
								// is empty.
								Bundle lastBundle = listBundlePoint
										.get(listBundlePoint.size() - 1);
								lastBundle.putBoolean("CheckPoint", true);
								setIntent.putExtras(lastBundle);
							} else {
								Bundle lastBundle = new Bundle();
								lastBundle.putBoolean("CheckPoint", true);
								setIntent.putExtras(lastBundle);
							}
							// 執行ActivityResult
							startActivityForResult(setIntent, SET_POINT);
						}
					}
				});
				// 取消按鈕
				builder.setNegativeButton(R.string.Cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				AlertDialog alertDialog = builder.show();
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				Button bt2 = (Button) alertDialog
						.findViewById(android.R.id.button2);
				bt2.setBackgroundResource(R.drawable.viewcorn);
				int height = 5;
				lp1.setMargins(height, 0, height, 10);
				bt2.setLayoutParams(lp1);
				bt2.setTextSize(20);
			}
		});
		btnCalDestStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Planning needs at least a start and one destination; with fewer points the click
				// does nothing.
				if (listBundlePoint.size() >= 2) {
					// 執行緒開始，點位計算
					DriverRoad driverRoad = new DriverRoad(CalDestActivity.this,listBundlePoint);
					driverRoad.start();
				}
			}
		});
		// 開始按鈕預設不啟用
		btnCalDestStart.setEnabled(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 確認
		if (requestCode == SET_POINT && resultCode == RESULT_OK) {
			// data is used without a null check, so an OK result is expected to carry an Intent.
			Bundle dataBundle = data.getExtras(); // 取得從 data 繫結資料的 Bundle 物件儲存的資料
			if (dataBundle != null) {
				// 最後一個點位資訊
				Bundle lastBundle = null;
				// 目前新增的點位與最後一個點位不同
				boolean blnAdd = true;
				// 是否確認點位 Flag
				boolean blnCheck = false;
				// 從 dataBundle 中取出我們所儲存的資料
				if (dataBundle.containsKey("CheckPoint")) {
					// The duplicate check runs only when the returned extras carry CheckPoint
					// true; otherwise the point is always added.
					blnCheck = dataBundle.getBoolean("CheckPoint");
				}
				// 是否確認點位
				if (blnCheck) {
					// 確認最後位置
					if (listBundlePoint.size() > 0) {
						lastBundle = listBundlePoint.get(listBundlePoint.size() - 1);
					}
					// 判斷新增的點位是否有完整資料
					boolean bln1 = (dataBundle.containsKey("Address")
							&& dataBundle.containsKey("Lat") && dataBundle.containsKey("Lon")) ? true : false;
					// 判斷最後一個點位是否有完整資料
					boolean bln2 = (lastBundle != null && lastBundle.containsKey("Address")
							&& lastBundle.containsKey("Lat") && lastBundle.containsKey("Lon")) ? true : false;
					// 資料皆存在
					if (bln1 && bln2) {
						// A point counts as a duplicate only when its address text and both
						// integer coordinates all equal those of the last stored point. Example:
						// the same address with Lat differing by 1 is still added.
						String strAddress1 = dataBundle.getString("Address"); // 新增點位地址
						String strAddress2 = lastBundle.getString("Address"); // 最後一個點位地址
						if (strAddress1.equals(strAddress2)
								&& dataBundle.getInt("Lat") == lastBundle.getInt("Lat") && dataBundle.getInt("Lon") == lastBundle.getInt("Lon")) {
							// 新增點位與最後一個點位相同
							blnAdd = false;
						}
						NetworkService.Log("Address", strAddress1);
					}
				}
				// 點位不重複
				if (blnAdd) {
					// The returned Bundle is stored as is. From two points on, Start is enabled
					// and Add disabled, so further points can only come after a delete in
					// NaviAdapter.
					listBundlePoint.add(dataBundle); // 加入新點位
					// 兩個以上點位
					if (listBundlePoint.size() >= 2) {
						// 開始按鈕啟用
						btnCalDestStart.setEnabled(true);
						// 增加目的地按鈕不啟用
						btnCalDestAdd.setEnabled(false);
					} else {
						// 開始按鈕不啟用
						btnCalDestStart.setEnabled(false);
						// 增加目的地按鈕啟用
						btnCalDestAdd.setEnabled(true);
					}
					// A fresh adapter is set after each change instead of notifying the old one.
					NaviAdapter adapter = new NaviAdapter(CalDestActivity.this, listBundlePoint);
					lstCalDest.setAdapter(adapter);
				} else {
					Toast.makeText(CalDestActivity.this, "與前個點位不得重複", Toast.LENGTH_SHORT).show();
				}
			}
		}
		// The superclass call runs for every request code, after the local handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 回傳Bundle資料(Json解析)
	 * 
	 * @param strJson
	 *            要分析的JSon包
	 * @return 是否成功分析JSon
	 */
	private boolean getJsonObj(String strJson) {
		// Flattens one JSON object: each key's value is stored as text in a new Bundle, and any
		// value whose text starts with [ is flattened recursively through getJsonArray. Nested
		// objects outside arrays stay as text only. The Bundle is appended after its children, so
		// deeper objects come first in listJsonBundle.
		boolean blnOK = false;
		try {
			// Text with no colon is skipped but still returns true. A parse failure or a null
			// argument is logged and returns false.
			if (!strJson.equals("")) {
				if (strJson.indexOf(":") != -1) {
					// 當這個物件要放進 JSONObject 時，這個物件就要有 key 和 value 之分
					JSONObject jsonObj = new JSONObject(strJson);
					Iterator<?> keys = jsonObj.keys();
					Bundle jsonBundle = new Bundle();
					while (keys.hasNext()) {
						Object keyObj = keys.next();
						String strTag = String.valueOf(keyObj);
						Object value = jsonObj.get(strTag);
						String strValue = String.valueOf(value);
						jsonBundle.putString(strTag, strValue);
						if (strValue.startsWith("[")) {
							getJsonArray(strValue);
						}
					}
					listJsonBundle.add(jsonBundle);
				}
			}
			blnOK = true;
		} catch (Exception ex) {
			NetworkService.Log("json obj exception", strJson);
		}
		return blnOK;
	}

	/**
	 * 回傳Bundle資料(Json解析)
	 * 
	 * @param strJson
	 *            要分析的JSon包
	 * @return 是否成功分析JSon
	 */
	private boolean getJsonArray(String strJson) {
		// Text starting with { goes to getJsonObj; any other element is tried as an array again.
		// Arrays with no colon anywhere, such as [1,2], are skipped, so only arrays holding
		// objects are walked. An element that fails to parse is logged inside the nested call and
		// does not stop this loop.
		boolean blnOK = false;
		try {
			if (!strJson.equals("")) {
				if (strJson.indexOf(":") != -1) {
					JSONArray jsonArray = new JSONArray(strJson);
					int intLen = jsonArray.length();
					for (int i = 0; i < intLen; i++) {
						Object jsonObj = jsonArray.get(i);
						String strValue = String.valueOf(jsonObj);
						if (strValue.startsWith("{")) {
							getJsonObj(strValue);
						} else {
							getJsonArray(strValue);
						}
					}
				}
			}
			blnOK = true;
		} catch (Exception ex) {
			NetworkService.Log("json array exception", strJson);
		}
		return blnOK;
	}

	/**
	 * 解碼Google提供的編碼後座標字串
	 * 
	 * @param strEncodedPolylineData
	 *            編碼後座標字串
	 * */
	public List<GeoPoint> decodePolyline(String strEncodedPolylineData) {
		// Each coordinate is a run of characters. Each character minus 63 gives a 5-bit chunk,
		// placed least significant first, and bit 0x20 set means more chunks follow. Example: the
		// character ? is 63, which gives chunk 0 and ends the run.
		int len = strEncodedPolylineData.length();
		int index = 0;
		int lat = 0;
		int lng = 0;
		List<GeoPoint> decoded = new ArrayList<GeoPoint>();
		GeoPoint gp;
		// An empty string returns an empty list. A string that ends inside a point throws
		// StringIndexOutOfBoundsException from charAt.
		while (index < len) {
			int b;
			int shift = 0;
			int result = 0;
			do {
				b = strEncodedPolylineData.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			// The lowest bit carries the sign: result 4 decodes to +2, and result 3 to ~1, which
			// is -2. Each value is a delta added to the running latitude or longitude.
			int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lat += dlat;
			shift = 0;
			result = 0;
			do {
				b = strEncodedPolylineData.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lng += dlng;
			// Running totals are in units of 1e-5 degree, so dividing by 100000 gives degrees.
			// These pass through Convert.asMicroDegrees before the GeoPoint is built.
			gp = new GeoPoint(Convert.asMicroDegrees(lat / 100000d),
					Convert.asMicroDegrees(lng / 100000d));
			decoded.add(gp);
		}
		return decoded;
	}

	/**
	 * 資料讀取(TSql字串回傳)
	 * 
	 * @param db
	 *            資料庫物件
	 * @param tsqlString
	 *            SQL字串
	 * @param selectionArgs
	 *            SQL參數
	 * @return 查詢後資料
	 */
	private List<String> getDataBase(SQLiteDatabase db, String tsqlString, String[] selectionArgs) {
		// Collects every column of every row as text, dropping any value longer than eight
		// characters; a null column becomes the text null. The cursor and db are both closed
		// afterwards, so callers must reopen db before the next query. A SQLException is logged
		// and whatever was collected is returned.
		List<String> list = new ArrayList<String>();
		try {
			// Query Sql
			Cursor cursor = db.rawQuery(tsqlString, selectionArgs);
			Integer num = cursor.getCount();
			cursor.moveToFirst();
			// The loop ends when moveToNext steps past the last row and the position equals the
			// row count.
			while (cursor.getPosition() != num) {
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					String strData = String.valueOf(cursor.getString(i));
					if (strData.length() <= 8) {
						list.add(strData);
					}
				}
				cursor.moveToNext();
			}
			cursor.close();
			db.close();
		} catch (SQLException e) {
			NetworkService.Log("Query Error", e.getMessage());
		}
		return list;
	}

	/**
	 * 計算各設定點間的路徑
	 * 
	 */
	class DriverRoad extends Thread {
		/**
		 * Assigned the same list object as listBundlePoint, not a copy.
		 */
		List<Bundle> listPointBundle = new ArrayList<Bundle>();
		Context context = null;

		private DriverRoad(Context context, List<Bundle> listBundlePoint) {
			this.context = context;
			this.listPointBundle = listBundlePoint;
		}

		@Override
		public void run() {
			// Posts the progress dialog to the UI thread, then waits two seconds before the first
			// request.
			handler.post(new ShowProgress(context, "請稍後", "正在規劃路徑"));
			try {
				Thread.sleep(2000);
			} catch (Exception ex) {
			}
			// 變數宣告
			List<String> listNaviText = new ArrayList<String>(); // 使用者操作方式
			List<List<GeoPoint>> listNaviPoint = new ArrayList<List<GeoPoint>>(); // 路徑座標
																					// List
			List<String> listNaviAddress = new ArrayList<String>(); // 地址 List
			double dDistance = 0d; // 距離總和
			double dDuration = 0d; // 行駛時間總和
			int intCount = 0; // 路徑總和
			int i = 0; // 初始 index
			// One request per consecutive pair, so N points give N-1 segments: A, B, C gives A to
			// B, then B to C. The walk stops at the first pair where either bundle lacks Lat or
			// Lon.
			while (i < listPointBundle.size() && listPointBundle.size() > i + 1
					&& listPointBundle.get(i) != null && listPointBundle.get(i + 1) != null) {
				// 第一個點位
				Bundle srcBundle = listPointBundle.get(i);
				// 第二個點位
				Bundle destBundle = listPointBundle.get(i + 1);
				// 確認兩個點位的資料
				if (!srcBundle.containsKey("Lat") || !srcBundle.containsKey("Lon")
						|| !destBundle.containsKey("Lat") || !destBundle.containsKey("Lon")) {
					break;
				}
				// 第一個點位的緯度、經度
				int intSrcLat = srcBundle.getInt("Lat");
				int intSrcLon = srcBundle.getInt("Lon");
				// 第二個點位的緯度、經度
				int intDestLat = destBundle.getInt("Lat");
				int intDestLon = destBundle.getInt("Lon");
				// 座標物件
				GeoPoint src = new GeoPoint(intSrcLat, intSrcLon);
				GeoPoint dest = new GeoPoint(intDestLat, intDestLon);
				// 存入地址List
				if (srcBundle.containsKey("Address")) {
					// Both ends of every segment are recorded, so inner stops appear twice: A, B,
					// C yields A, B, B, C.
					String strAddress = srcBundle.getString("Address");
					listNaviAddress.add(strAddress);
				}
				if (destBundle.containsKey("Address")) {
					String strAddress = destBundle.getString("Address");
					listNaviAddress.add(strAddress);
				}
				// The request, the parsing and the pause all run while holding obj, the lock that
				// CloseProgress and ShowProgress also take.
				synchronized (obj) {
					String IE = "http://maps.google.com/maps/api/directions/json?origin="; // Url
					// 第一個點位
					IE += String.valueOf(src.getLatitudeE6() / 1E6) + ","; // lat
					// Points are stored in micro-degrees and divided by 1E6 for the query; for
					// example, 25033000 becomes 25.033.
					IE += String.valueOf(src.getLongitudeE6() / 1E6) + "&destination="; // lng
					// 第二個點位
					IE += String.valueOf(dest.getLatitudeE6() / 1E6) + ","; // lat
					IE += String.valueOf(dest.getLongitudeE6() / 1E6); // lng
					// 其他設定
					String strRead = NetworkService.getHttp(IE
							+ "&language=zh-TW&sensor=false&mode=driving");
					String strPoints = "";
					try {
						// 取得Json資料
						listJsonBundle.clear();
						// listJsonBundle is shared scratch, so it is emptied before each reply is
						// flattened. A reply with no colon, such as empty text, adds nothing.
						getJsonObj(strRead);
						// 解析Json資料
						for (Bundle jsonBundle : listJsonBundle) {
							String strSteps = "";
							// 取得階層資料
							if (jsonBundle
									.containsKey("steps")) {
								// Distance and duration come only from objects that also hold a
								// steps entry. From each one, the value field is parsed and added
								// to totals that run across all segments.
								strSteps = jsonBundle
										.getString("steps");
								NetworkService.Log("steps", strSteps);
								try {
									if (jsonBundle.containsKey("distance")) {
										String strDistance = jsonBundle.getString("distance");
										// The distance entry holds a nested object stored as text,
										// so it is parsed again to reach its value field; a parse
										// error skips it silently.
										JSONObject json = new JSONObject(strDistance);
										Iterator<?> keys = json.keys();
										while (keys.hasNext()) {
											String strTag = String.valueOf(keys.next());
											String strValue = String.valueOf(json.get(strTag));
											if (strTag.equals("value")) {
												dDistance += Double.parseDouble(strValue);
											}
										}
									}
								} catch (Exception ex) {
								}
								try {
									if (jsonBundle.containsKey("duration")) {
										String strDuration = jsonBundle.getString("duration");
										JSONObject json = new JSONObject(strDuration);
										Iterator<?> keys = json.keys();
										while (keys.hasNext()) {
											String strTag = String.valueOf(keys.next());
											String strValue = String.valueOf(json.get(strTag));
											if (strTag.equals("value")) {
												dDuration += Double.parseDouble(strValue);
											}
										}
									}
								} catch (Exception ex) {
								}
							}
							// 取得坐標串
							try {
								if (jsonBundle
										.containsKey("overview_polyline")) {
									// If several objects carry overview_polyline, the last one
									// flattened wins, since strPoints is overwritten each time.
									String strPolyline = jsonBundle
											.getString("overview_polyline");
									NetworkService.Log("poly", strPolyline);
									// 取得編碼座標
									try {
										// The points field inside overview_polyline is the encoded
										// path that decodePolyline reads.
										JSONObject json = new JSONObject(strPolyline);
										Iterator<?> keys = json.keys();
										while (keys.hasNext()) {
											String strTag = String.valueOf(keys.next());
											String strValue = String.valueOf(json.get(strTag));
											if (strTag.equals("points")) {
												strPoints = strValue;
											}
										}
									} catch (Exception jjjex) {
									}
								}
							} catch (Exception ex) {
							}

							// 取得操作方式
							try {
								if (jsonBundle
										.containsKey("travel_mode")) {
									// intCount counts objects with travel_mode and is only logged.
									intCount++;
									if (jsonBundle
											.containsKey("html_instructions")) {
										// 取得使用者操作
										String strHtml = jsonBundle
												.getString("html_instructions");
										// 過濾HTML標籤
										boolean blnBreak = false;
										// Removes one tag per pass by cutting from the first <
										// through the first > after it. It stops when no < remains
										// or the first > lies before it. Example: <b>左轉</b>
										// becomes 左轉</b>, then 左轉.
										do {
											/*******************************************************************************************************************************************
											 * 例如：
											 * 值為：<b><font color="red">往<b><font color="red">台北市、<b><font color="red">中正區的方向</font></b></font></b>
											 * </font></b> 去除後：往台北市、中正區的方向
											 ********************************************************************************************************************************************/
											// 字串from位置
											int intStart1 = strHtml.indexOf("<");
											int intStart2 = strHtml.indexOf("</");
											if (intStart1 != -1) {
												// 字串to位置
												int intEnd = strHtml.indexOf(">");
												if (intEnd > intStart1) {
													String strSub1 = strHtml.substring(0, intStart1);
													String strSub2 = strHtml.substring(intEnd+ 1);
													strHtml = strSub1 + strSub2;
												} else {
													blnBreak = true;
												}
											} else if (intStart2 != -1) {
												// 字串to位置
												int intEnd = strHtml.indexOf(">");
												if (intEnd > intStart2) {
													String strSub1 = strHtml.substring(0, intStart2);
													String strSub2 = strHtml.substring(intEnd + 1);
													strHtml = strSub1 + strSub2;
												} else {
													blnBreak = true;
												}
											} else {
												blnBreak = true;
											}
										} while (!blnBreak);
										// Instructions that strip down to nothing are dropped.
										if (!strHtml.equals("")) {
											listNaviText.add(strHtml);
										}
									}
								}
							} catch (Exception ex) {
							}
						}
						// Only segments with an encoded path add to listNaviPoint, so its size can
						// fall short of the segment count and its indexes need not match segments.
						// Each path gets the exact src and dest points at its ends.
						if (!strPoints.equals("")) {
							// 座標解碼
							List<GeoPoint> listPoints = decodePolyline(strPoints);
							// 將src資料放在第一個位置
							listPoints.add(0, src);
							// 將dest資料放在最後的位置
							listPoints.add(dest);
							// 加入List
							listNaviPoint.add((ArrayList<GeoPoint>) listPoints);
						}
					} catch (Exception ex) {
					}
					// 暫停
					try {
						// A half-second pause between requests, still holding the lock.
						Thread.sleep(500);
					} catch (Exception exx) {
					}
				}
				i++;
			}
			NetworkService.Log("Count", String.valueOf(intCount));
			NetworkService.Log("Distance", String.valueOf(dDistance));
			NetworkService.Log("Duration", String.valueOf(dDuration));
			// 確認執行緒
			if (handler != null) {
				// 關閉Dialog
				handler.post(CloseProgress);
				// Copied into final locals for the posted runnable. CloseProgress is posted first,
				// so the dialog is dismissed before the results screen starts.
				final double _dDistance = dDistance;
				final double _dDuration = dDuration;
				// 執行最後執行緒
				handler.post(new Runnable() {
					@Override
					public void run() {
						// 變數宣告
						String[] strAddressArray = new String[listNaviAddress
								.size()];
						// Sized by point count, so a point without Lat or Lon leaves a null slot
						// instead of shifting later entries.
						String[] strNaviArray = new String[listPointBundle
								.size()];
						String[] strPointArray = new String[listNaviPoint
								.size()];
						String[] strTextArray = new String[listNaviText.size()];
						// 補值
						for (int i = 0; i < listNaviAddress.size(); i++) {
							strAddressArray[i] = listNaviAddress.get(i);
						}
						// 設定點位
						for (int i = 0; i < listPointBundle.size(); i++) {
							Bundle pointBundle = listPointBundle.get(i);
							if (pointBundle.containsKey("Lat") && pointBundle.containsKey("Lon")) {
								int intLat = pointBundle.getInt("Lat");
								int intLon = pointBundle.getInt("Lon");
								// Each entry is latitude,longitude in micro-degrees, for example
								// 25033000,121565000.
								String strNavi = String.valueOf(intLat) + "," + String.valueOf(intLon);
								strNaviArray[i] = strNavi;
							}
						}
						// 設定路線點
						for (int i = 0; i < listNaviPoint.size(); i++) {
							List<GeoPoint> listPoint = listNaviPoint.get(i);
							String strPoints = "";
							for (GeoPoint gp : listPoint) {
								int intLat = gp.getLatitudeE6();
								int intLon = gp.getLongitudeE6();
								// Path points are joined as lat,lon pairs separated by semicolons,
								// and the trailing semicolon is trimmed: two points give 1,2;3,4.
								strPoints += String.valueOf(intLat) + "," + String.valueOf(intLon) + ";";
							}
							if (strPoints.endsWith(";")) {
								strPoints = strPoints.substring(0,
										strPoints.length() - 1);
							}
							if (!strPoints.equals("")) {
								strPointArray[i] = strPoints;
							}
						}
						// 行駛行為
						for (int i = 0; i < listNaviText.size(); i++) {
							// Instructions keep the order in which their objects were flattened,
							// across all segments.
							String strText = listNaviText.get(i);
							strTextArray[i] = strText;
							NetworkService.Log("Text", strText);
						}
						// 計費基本距離
						double dTaxiBasicDistance = NetworkService.dTaxiBasicDistance;
						// 計費單位距離
						double dTaxiUniDistance = NetworkService.dTaxiUnitDistance;
						// 計費單位金額
						double dTaxiUniFee = NetworkService.dTaxiUnitFee;
						// 費用計算
						double dMoney = NetworkService.dTaxiBasicFee; // 起價
						// 路線距離
						double dDistance = (_dDistance - 1000 * dTaxiBasicDistance) / 1000; // 公里轉換
						// _dDistance is the summed distance in meters; the basic distance is
						// scaled by 1000 and subtracted before converting to kilometers. A step is
						// charged only when the remainder exceeds one unit distance. Example with
						// a 1.25 km basic distance and 0.25 km units: 5000 m leaves 3.75 km, 3.75
						// / 0.25 = 15, and floor plus one gives 16 units.
						if (dDistance > dTaxiUniDistance) {
							// 跳表計算
							double dJump = dDistance / dTaxiUniDistance;
							// Adding one after floor charges a started unit in full and also adds
							// one on exact multiples, as with 15 becoming 16 above.
							dJump = Math.floor(dJump) + 1; // 省略小數
							// dMoney is afterwards rounded half up to a whole amount, so 85.5
							// becomes 86.
							dMoney += dJump * dTaxiUniFee;
							NetworkService.Log("Jump", String.valueOf(dJump));
							NetworkService.Log("Money", String.valueOf(dMoney));
						}
						// 金額取整數
						dMoney = new BigDecimal(dMoney).setScale(0,
								BigDecimal.ROUND_HALF_UP).doubleValue();
						// 開啟導航
						Intent naviIntent = new Intent();
						// MapNaviActivity receives the four arrays, the raw distance and duration
						// totals and the rounded fare; this screen then finishes.
						naviIntent.setClass(CalDestActivity.this,
								MapNaviActivity.class);
						Bundle naviBundle = new Bundle();
						// 地址 Bundle
						naviBundle.putStringArray("AddressArray", strAddressArray);
						// 路線 Bundle
						naviBundle.putStringArray("NaviArray", strNaviArray);
						// 點位 Bundle
						naviBundle.putStringArray("PointArray", strPointArray);
						// 行駛行為 Bundle
						naviBundle.putStringArray("TextArray", strTextArray);
						// 距離 Bundle
						naviBundle.putDouble("Distance", _dDistance);
						// 分析時間 Bundle
						naviBundle.putDouble("Duration", _dDuration);
						// 費用 Bundle
						naviBundle.putDouble("Money", dMoney);
						naviIntent.putExtras(naviBundle);
						startActivity(naviIntent);
						// 關閉目前Act
						finish();
					}
				});
			}
		}
	}

	/**
	 * 設定List內容
	 * 
	 */
	class NaviAdapter extends ArrayAdapter<Bundle> {
		/**
		 * Row widgets are adapter fields that every getView call reassigns, so they point at
		 * whichever row is being bound.
		 */
		private LayoutInflater inflater = null;
		TextView txtStartPoint = null;
		TextView txtEndPoint = null;
		Button btnDataDel = null;
		List<Bundle> list = new ArrayList<Bundle>();

		/**
		 * Keeps the list object passed in, which is listBundlePoint, so a delete through a row
		 * button changes the adapter's data too.
		 */
		public NaviAdapter(Context context, List<Bundle> list) {
			super(context, R.layout.highwaybody, list);
			this.list = list;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int position, View custView, ViewGroup parent) {
			final int _position = position;
			if (custView == null) {
				custView = inflater.inflate(R.layout.highwaybody, null);
				LinearLayout highwaylinearlayout = (LinearLayout) custView.findViewById(R.id.highwaylinearlayout);
				custView.setTag(highwaylinearlayout);
			}
			// A recycled row reuses the inner layout kept in its tag, so the lookup runs only when
			// the row is inflated.
			final LinearLayout highwaylinearlayout = (LinearLayout) custView.getTag();
			txtStartPoint = (TextView) highwaylinearlayout.findViewById(R.id.txtStartPoint);
			txtEndPoint = (TextView) highwaylinearlayout.findViewById(R.id.txtEndPoint);
			btnDataDel = (Button) highwaylinearlayout.findViewById(R.id.btnDataDel);
			txtStartPoint.setSelected(true);
			txtEndPoint.setSelected(true);
			// Deletes by the position captured when the row was bound, then rebuilds the adapter.
			// Add's label and both buttons are reset from the new size: zero points restores the
			// start label, and two or more enables Start and disables Add.
			btnDataDel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listBundlePoint.remove(_position);
					NaviAdapter adapter = new NaviAdapter(CalDestActivity.this, listBundlePoint);
					lstCalDest.setAdapter(adapter);
					if (listBundlePoint.size() == 0) {
						btnCalDestAdd.setText("設定起點");
					} else {
						btnCalDestAdd.setText("新增目的地");
					}
					if (listBundlePoint.size() >= 2) {
						// 開始按鈕啟用
						btnCalDestStart.setEnabled(true);
						// 增加目的地按鈕不啟用
						btnCalDestAdd.setEnabled(false);
					} else {
						// 開始按鈕不啟用
						btnCalDestStart.setEnabled(false);
						// 增加目的地按鈕啟用
						btnCalDestAdd.setEnabled(true);
					}
				}
			});
			// 取得點位資料
			Bundle pointBundle = list.get(position);
			// 起點說明
			String strStartName = "";
			// 終點地址
			String strEndName = "";
			// Position 0 is the start and also sets Add's label to the destination wording. The
			// last row is the end and rows in between are via points; a one-point list shows only
			// the start label.
			if (position == 0) {
				strStartName = "起點";
				btnCalDestAdd.setText("新增目的地");
			} else if (position == list.size() - 1) {
				strStartName = "終點";
			} else {
				strStartName = "經過";
			}
			// 地址
			if (pointBundle.containsKey("Address")) {
				strEndName = pointBundle.getString("Address");
			}
			txtStartPoint.setText(strStartName);
			txtEndPoint.setText(strEndName);
			txtEndPoint.setTextSize(16);
			txtEndPoint.setSingleLine(false);
			txtEndPoint.setMaxLines(2);
			return custView;
		}
	}

	/**
	 * 查詢地址位置
	 * 
	 * @param context
	 *            目前所在Context
	 * @param strAddress
	 *            查詢地址
	 */
	class SearchPoint extends Thread {
		String strAddress = "";
		Context context = null;

		/**
		 * The address is logged when the thread object is created, before it runs.
		 */
		public SearchPoint(Context context, String strAddress) {
			this.context = context;
			this.strAddress = strAddress;
			NetworkService.Log("Address", strAddress);
		}

		@Override
		public void run() {
			// 顯示狀態
			ShowProgress showProgress = new ShowProgress(context, "請稍後", "正在進行定位。");
			handler.post(showProgress);
			// Geopoint轉換物件
			AddressToLocation addressToLocation = new AddressToLocation(
					context, strAddress);
			// getGeoPoint runs on this worker thread; a null result is reported later by a toast
			// on the UI thread.
			final GeoPoint gp = addressToLocation.getGeoPoint();
			// 執行緒確認
			if (handler != null) {
				// Posted before CloseProgress, so the UI thread starts MapDestActivity or shows
				// the toast first and only then dismisses the dialog.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (gp != null) {
							// 緯經度
							int intLat = gp.getLatitudeE6();
							int intLon = gp.getLongitudeE6();
							// 把現有的點位帶回並開啟地圖Activity
							Intent setIntent = new Intent();
							setIntent.setClass(CalDestActivity.this, MapDestActivity.class);
							Bundle mapBundle = new Bundle();
							// Sends the address and coordinates without CheckPoint. The duplicate
							// check in onActivityResult thus depends on what MapDestActivity
							// returns.
							mapBundle.putString("Address", strAddress);
							mapBundle.putInt("Lat", intLat);
							mapBundle.putInt("Lon", intLon);
							setIntent.putExtras(mapBundle);
							startActivityForResult(setIntent, SET_POINT);
						} else {
							NetworkService.Log("Geopoint", "is Null");
							Toast.makeText(CalDestActivity.this,"此地址不存在或網路連線發生問題。",Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			// 執行緒關閉Dialog
			handler.post(CloseProgress);
		}
	}

	/**
	 * 顯示狀態
	 * 
	 */
	private class ShowProgress implements Runnable {
		/**
		 * Context the dialog is built with; DriverRoad and SearchPoint both pass the activity.
		 */
		Context context = null;
		String strTitle = "";
		String strMessage = "";

		ShowProgress(Context context, String strTitle, String strMessage) {
			this.context = context;
			this.strTitle = strTitle;
			this.strMessage = strMessage;
		}

		@Override
		public void run() {
			// Any open dialog is dismissed first, outside the lock, so the field refers to at most
			// one dialog at a time.
			try {
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				progressDialog = null;
			} catch (Exception ex) {
			}
			// The new dialog is created, configured and shown while holding obj.
			synchronized (obj) {
				try {
					progressDialog = new ProgressDialog(context);
					progressDialog.setTitle(strTitle);
					progressDialog.setMessage(strMessage);
					progressDialog
							.setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
									// Consumes a back key event with repeat count 0, and outside
									// touches are disabled. The user cannot close the dialog by
									// those means; it goes away through CloseProgress or a new
									// ShowProgress.
									if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
										// 攔截返回鍵
										return true;
									}
									return false;
								}
							});
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
				} catch (Exception ex) {
				}
			}
		}
	}
}
