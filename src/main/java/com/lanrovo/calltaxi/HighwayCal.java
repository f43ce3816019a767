/*
 * Builds a list of highway segments, each a start and end point picked from a per-highway raw text
 * resource, and shows their total distance and fare. Segments live as Bundles in the shared
 * NetworkService.listHighway, so they outlive this screen. Adding, deleting and clearing all
 * change that list and then call UpdateView, which rebinds the adapter and recomputes the totals.
 * The add dialog chains small picker dialogs: a highway must be chosen before its point list can
 * be loaded for the start and end buttons.
 */
package com.lanrovo.calltaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class HighwayCal extends Activity {
	TextView txtHighwayTotalDistance = null;
	TextView txtHighwayTotalMoney = null;
	Button btnHighwayAdd = null;
	Button btnHighwayClear = null;
	Button btnHighwayBack = null;
	ListView lstHighway = null;

	AlertDialog dialog_add = null;
	AlertDialog dialog_select = null;

	/**
	 * Display names of the selectable highways. getPointList maps each index to its raw resource,
	 * so the order here must match that mapping.
	 */
	String[] strHighwayArray = {"國道1", "國道1高架", "國道3", "國道3甲", "國道5"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.highwaylayout);
		txtHighwayTotalDistance = (TextView) findViewById(R.id.txtHighwayTotalDistance);
		txtHighwayTotalMoney = (TextView) findViewById(R.id.txtHighwayTotalMoney);
		btnHighwayAdd = (Button) findViewById(R.id.btnHighwayAdd);
		btnHighwayClear = (Button) findViewById(R.id.btnHighwayClear);
		btnHighwayBack = (Button) findViewById(R.id.btnHighwayBack);
		lstHighway = (ListView) findViewById(R.id.lstHighway);
		btnHighwayAdd.setOnClickListener(btHighwayAdd_Click);
		btnHighwayClear.setOnClickListener(btHighwayClear_Click);
		btnHighwayBack.setOnClickListener(btHighwayBack_Click);
		UpdateView();
	}

	/**
	 * Builds a fresh adapter over the shared list on every call, so any change to
	 * NetworkService.listHighway shows up, then refreshes the totals.
	 */
	private void UpdateView() {
		if (lstHighway != null) {
			HighwayAdapter adapter = new HighwayAdapter(this,
					NetworkService.listHighway);
			lstHighway.setAdapter(adapter);
			lstHighway.invalidateViews();
		}
		TotalMoney();
	}

	/**
	 * Returns the lines of the raw resource for the given highway name, one entry per line; the
	 * add button expects each line as a name, a tab, then a number. An unknown name or a read
	 * error gives an empty list.
	 */
	private List<String> getPointList(String strHighway) {
		List<String> list = new ArrayList<String>();
		int intID = -1;
		if(strHighway.equals(strHighwayArray[0])) {
			intID = R.raw.highway1;
		}else if(strHighway.equals(strHighwayArray[1])) {
			intID = R.raw.highway2;
		}else if(strHighway.equals(strHighwayArray[2])) {
			intID = R.raw.highway3;
		}else if(strHighway.equals(strHighwayArray[3])) {
			intID = R.raw.highway4;
		}else if(strHighway.equals(strHighwayArray[4])) {
			intID = R.raw.highway5;
		}
	   	if (intID != -1) {
			InputStream  input  = getResources().openRawResource(intID);
			final ByteArrayBuffer bytebuffer = new ByteArrayBuffer(0);
			try {
				byte[] newbuff;
				int iRead = 1;
				// Reads in 1024-byte chunks until read returns -1, appending only the bytes
				// actually read in each pass.
				while (iRead != -1) {
					newbuff = new byte[1024];
					iRead = input.read(newbuff);
					if (iRead != -1) {
						bytebuffer.append(newbuff, 0, iRead);
						newbuff = null;
					}
				}
				input.close();
				String strResult = new String(bytebuffer.toByteArray(), "UTF-8").trim();
				String[] ss = strResult.split("\n");
				for (String str : ss) {
					list.add(str);
				}
				return list;
			} catch (Exception e) {
				return list;
			}
		} else {
			return list;
		}
	}

	/**
	 * Opens the add-segment dialog, dismissing one left open first so only one exists. Its three
	 * buttons show the chosen highway, start point and end point.
	 */
	View.OnClickListener btHighwayAdd_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (dialog_add != null && dialog_add.isShowing()) {
				dialog_add.dismiss();
				dialog_add = null;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(HighwayCal.this);
			View customerViewSearch = LayoutInflater.from(HighwayCal.this).inflate(
					R.layout.highwayselectlayout, null);
			builder.setView(customerViewSearch);
			builder.setTitle("新增起訖點");
			final Button btSelectHighway = (Button) customerViewSearch
					.findViewById(R.id.btnSelectHighway);
			final Button btSelectStartPoint = (Button) customerViewSearch
					.findViewById(R.id.btnSelectStartPoint);

			final Button btSelectEndPoint = (Button) customerViewSearch
					.findViewById(R.id.btnSelectEndPoint);
			// Single-line, left-aligned text keeps long point names from wrapping inside the
			// buttons.
			btSelectHighway.setSingleLine(true);
			btSelectStartPoint.setSingleLine(true);
			btSelectEndPoint.setSingleLine(true);
			btSelectHighway.setGravity(Gravity.LEFT);
			btSelectStartPoint.setGravity(Gravity.LEFT);
			btSelectEndPoint.setGravity(Gravity.LEFT);
			
			
			btSelectHighway.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Any open picker is dismissed first, so at most one is held in dialog_select.
					if(dialog_select != null && dialog_select.isShowing()) {
						dialog_select.dismiss();
						dialog_select = null;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(HighwayCal.this);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							HighwayCal.this, android.R.layout.simple_dropdown_item_1line,
							strHighwayArray);
					builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Picking a different highway clears the start and end points, since
							// they came from the old highway's list.
							if(!btSelectHighway.getText().equals(strHighwayArray[which])) {
								btSelectStartPoint.setText("");
								btSelectEndPoint.setText("");
							}
							btSelectHighway.setText(strHighwayArray[which]);
						}
					});
					builder.setTitle("請選擇國道");
					builder.setNegativeButton(R.string.Cancel, null);
					dialog_select = builder.show();
					// The negative button exists only after show(), so its styling is applied
					// afterwards; the same styling is repeated for each picker.
					LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					Button bt2 = (Button) dialog_select.findViewById(android.R.id.button2);
					bt2.setBackgroundResource(R.drawable.viewcorn);
					int height = 5;
					lp1.setMargins(height, 0, height, 10);
					bt2.setLayoutParams(lp1);
					bt2.setTextSize(20f);
				}
			});
			
			btSelectStartPoint.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(dialog_select != null && dialog_select.isShowing()) {
						dialog_select.dismiss();
						dialog_select = null;
					}
					String strHighway = btSelectHighway.getText().toString();
					// Point lists depend on the highway, so without one a toast asks for it and no
					// picker opens.
					if(strHighway.equals("")) {
						Toast.makeText(HighwayCal.this, "請選擇國道", Toast.LENGTH_SHORT).show();
					}else {
						// The list is reread from the resource each time the picker opens, and is
						// final so the click handler indexes the same entries it showed.
						final List<String> lstPoint = getPointList(strHighway);
						AlertDialog.Builder builder = new AlertDialog.Builder(HighwayCal.this);
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(
								HighwayCal.this, android.R.layout.simple_dropdown_item_1line,
								lstPoint);
						builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (lstPoint.size() >= which) {
									btSelectStartPoint.setText(lstPoint.get(which));
								}
							}
						});
						builder.setTitle("請選擇起點");
						builder.setNegativeButton(R.string.Cancel, null);
						dialog_select = builder.show();
						LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						Button bt2 = (Button) dialog_select.findViewById(android.R.id.button2);
						bt2.setBackgroundResource(R.drawable.viewcorn);
						int height = 5;
						lp1.setMargins(height, 0, height, 10);
						bt2.setLayoutParams(lp1);
						bt2.setTextSize(20f);
					}
				}
			});

			btSelectEndPoint.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(dialog_select != null && dialog_select.isShowing()) {
						dialog_select.dismiss();
						dialog_select = null;
					}
					String strHighway = btSelectHighway.getText().toString();
					if(strHighway.equals("")) {
						Toast.makeText(HighwayCal.this, "請選擇國道", Toast.LENGTH_SHORT).show();
					}else {
						final List<String> lstPoint = getPointList(strHighway);
						AlertDialog.Builder builder = new AlertDialog.Builder(HighwayCal.this);
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(
								HighwayCal.this, android.R.layout.simple_dropdown_item_1line,
								lstPoint);
						builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (lstPoint.size() >= which) {
									btSelectEndPoint.setText(lstPoint.get(which));
								}
							}
						});
						builder.setTitle("請選擇訖點");
						builder.setNegativeButton(R.string.Cancel, null);
						dialog_select = builder.show();
						LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						Button bt2 = (Button) dialog_select.findViewById(android.R.id.button2);
						bt2.setBackgroundResource(R.drawable.viewcorn);
						int height = 5;
						lp1.setMargins(height, 0, height, 10);
						bt2.setLayoutParams(lp1);
						bt2.setTextSize(20f);
					}
				}
			});
			// Stores a segment only if both points are chosen and differ. Each point text is split
			// on the tab: field 0 is the name and field 1 the number, e.g. "A\t12.5" gives name A
			// and 12.5. These Bundle keys are the ones TotalMoney and HighwayAdapter read.
			builder.setPositiveButton("新增",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String strStart = btSelectStartPoint.getText()
									.toString();
							String strEnd = btSelectEndPoint.getText()
									.toString();
							if (strStart.equals("") || strEnd.equals("")
									|| strStart.equals(strEnd)) {
								Toast.makeText(HighwayCal.this, "新增失敗",
										Toast.LENGTH_SHORT).show();
							} else {
								double StartNum = Double.parseDouble(strStart
										.split("\t")[1]);
								double EndNum = Double.parseDouble(strEnd
										.split("\t")[1]);
								Bundle bu = new Bundle();
								bu.putString("StartName",
										strStart.split("\t")[0]);
								bu.putString("EndName", strEnd.split("\t")[0]);
								bu.putDouble("StartNum", StartNum);
								bu.putDouble("EndNum", EndNum);
								NetworkService.listHighway.add(bu);
								UpdateView();
							}
						}
					});
			builder.setNegativeButton(R.string.Cancel, null);
			dialog_add = builder.create();
			// Touching outside does not close the dialog, so the picks made so far are not lost by
			// a stray tap.
			dialog_add.setCanceledOnTouchOutside(false);
			dialog_add.show();
			// Weight 1.0 gives both buttons equal width; margins are 5 on each side and 10 below.
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			Button bt1 = (Button) dialog_add.findViewById(android.R.id.button1);
			Button bt2 = (Button) dialog_add.findViewById(android.R.id.button2);
			bt1.setBackgroundResource(R.drawable.viewcorn);
			bt2.setBackgroundResource(R.drawable.viewcorn);
			int height = 5;
			lp1.setMargins(height, 0, height, 10);
			bt1.setLayoutParams(lp1);
			bt2.setLayoutParams(lp1);
			bt1.setTextSize(20f);

			bt2.setTextSize(20f);
		}
	};

	/**
	 * Empties the shared list, which also resets both totals to 0 through UpdateView.
	 */
	View.OnClickListener btHighwayClear_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			NetworkService.listHighway.clear();
			UpdateView();
		}
	};

	View.OnClickListener btHighwayBack_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			HighwayCal.this.finish();
		}
	};

	/**
	 * Row holder for HighwayAdapter, stored as each row's tag.
	 */
	class HighwayDialogObj {
		TextView txtStartPoint = null;
		TextView txtEndPoint = null;
		Button btDataDel = null;

		public HighwayDialogObj(TextView txtStartPoint, TextView txtEndPoint,
				Button btDataDel) {
			this.txtStartPoint = txtStartPoint;
			this.txtEndPoint = txtEndPoint;
			this.btDataDel = btDataDel;
		}

		public TextView getTxtStartPoint() {
			return txtStartPoint;
		}

		public TextView getTxtEndPoint() {
			return txtEndPoint;
		}

		public Button getBtDataDel() {
			return btDataDel;
		}

	}

	/**
	 * 移除該行資料
	 * 
	 * @param position
	 *            ListView中顯示的索引值
	 */
	private void RemoveData(int position) {
		// position is the row index, which matches the list index because the adapter shows
		// listHighway in order.
		NetworkService.listHighway.remove(position);
		UpdateView();
	}

	/**
	 * 統計總公里和總價錢
	 */
	private void TotalMoney() {
		// Distance is the sum of |StartNum - EndNum| over segments that have both keys, so
		// direction does not matter. Fare is 1.2 per unit, rounded half up: 10.5 to 40 gives 29.5,
		// whose fare of 35.4 rounds to 35; the distance shows truncated, as 29.
		double dDistance = 0;
		for (Bundle bu : NetworkService.listHighway) {
			if (bu.containsKey("StartNum") && bu.containsKey("EndNum")) {
				dDistance += Math.abs(bu.getDouble("StartNum")
						- bu.getDouble("EndNum"));
			}
		}
		double dMoney = 1.2 * dDistance;
		dMoney = Math.floor(dMoney + 0.5);
		txtHighwayTotalDistance.setText(String.valueOf((int) dDistance));
		txtHighwayTotalMoney.setText(String.valueOf((int) dMoney));
	}

	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}

	/**
	 * Binds each segment Bundle to a highwaybody row that shows the two names with their numbers
	 * and a delete button.
	 */
	class HighwayAdapter extends ArrayAdapter<Bundle> {
		/**
		 * These fields are reused across getView calls and point only at the row being bound at
		 * that moment.
		 */
		TextView txtStartPoint = null;
		TextView txtEndPoint = null;
		Button btnDataDel = null;
		List<Bundle> list = null;
		private LayoutInflater inflater;

		public HighwayAdapter(Activity pactivity, List<Bundle> list) {
			super(pactivity, R.layout.highwaybody, list);
			inflater = LayoutInflater.from(pactivity);
			this.list = list;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row has its child views found once and saved in a HighwayDialogObj tag; a
			// recycled row takes them from that tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.highwaybody, null);
				txtStartPoint = (TextView) convertView
						.findViewById(R.id.txtStartPoint);
				txtEndPoint = (TextView) convertView
						.findViewById(R.id.txtEndPoint);
				btnDataDel = (Button) convertView.findViewById(R.id.btnDataDel);
				HighwayDialogObj dialog_obj = new HighwayDialogObj(txtStartPoint,
						txtEndPoint, btnDataDel);
				convertView.setTag(dialog_obj);
			}else{
				HighwayDialogObj dialog_obj = (HighwayDialogObj) convertView.getTag();
				txtStartPoint = dialog_obj.getTxtStartPoint();
				txtEndPoint = dialog_obj.getTxtEndPoint();
				btnDataDel = dialog_obj.getBtDataDel();
			}
			// Selecting both views lets them scroll as a marquee if their layout sets one.
			txtStartPoint.setSelected(true);
			txtEndPoint.setSelected(true);
			Bundle bu = list.get(position);
			String strStartName = "", strEndName = "";
			double dStartPoint = 0d, dEndPoint = 0d;
			// A missing key leaves that part blank. Each number is appended truncated, e.g. name A
			// with 12.5 shows "A(12)".
			if (bu.containsKey("StartName")) {
				strStartName = bu.getString("StartName");
			}
			if (bu.containsKey("EndName")) {
				strEndName = bu.getString("EndName");
			}
			if (bu.containsKey("StartNum")) {
				dStartPoint = bu.getDouble("StartNum");
				strStartName += "(" + String.valueOf((int) dStartPoint) + ")";
			}
			if (bu.containsKey("EndNum")) {
				dEndPoint = bu.getDouble("EndNum");
				strEndName += "(" + String.valueOf((int) dEndPoint) + ")";
			}
			txtStartPoint.setText(strStartName);
			txtEndPoint.setText(strEndName);
			// The listener is set again on every bind because recycled rows change position; it
			// removes the row captured in this call.
			btnDataDel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RemoveData(position);
				}
			});
			return (convertView);
		}
	}

}
