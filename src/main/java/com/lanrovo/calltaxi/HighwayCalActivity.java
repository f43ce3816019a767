/*
 * Lets the user build a list of highway trips and shows the total mileage and a rounded fare for
 * them. The add dialog has the user pick a highway, then a start and an end point from that
 * highway's point list, which getPointList reads from a raw resource. Each accepted trip becomes a
 * Bundle appended to NetworkService.listHighway, the list that adding, clearing and row deletion
 * all change. After each change UpdateView rebinds the ListView to that list and TotalMoney
 * recomputes both totals.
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

public class HighwayCalActivity extends Activity {
	
	TextView txtHighwayTotalDistance=null;//總里程
	TextView txtHighwayTotalMoney=null;//金額
	Button btnHighwayAdd=null;//新增
	Button btnHighwayClear=null;//清除資料
	Button btnHighwayBack=null;//返回
	ListView lstHighway=null;//紀錄
	
	/**
	 * Held so that a new click can dismiss a dialog still on screen, which keeps at most one add
	 * dialog and one picker dialog open at a time.
	 */
	AlertDialog dialog_add = null;
	AlertDialog dialog_select = null;
	
	/**
	 * Order matters: getPointList maps index 0 to 4 onto the raw resources highway1 to highway5,
	 * so reordering or inserting names changes which point file each highway loads.
	 */
	String strHighwayArray[]={"國道1","國道1高架","國道3","國道3甲","國道5"};
	
	/**
	 * Builds a fresh add dialog on each click, with three buttons that show the chosen highway,
	 * start point and end point as their text; the positive button reads those texts back to
	 * create a trip.
	 */
	View.OnClickListener btHighwayAdd_Click=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			//dialog
			if(dialog_add!=null && dialog_add.isShowing()){
				dialog_add.dismiss();
				dialog_add=null;
			}//關閉上個訊息
			
			AlertDialog.Builder builder = new AlertDialog.Builder(HighwayCalActivity.this);
			LayoutInflater inflater = LayoutInflater.from(HighwayCalActivity.this);
			final View custView = inflater.inflate(R.layout.highwayselectlayout, null);
			
			builder.setView(custView);
			builder.setTitle("新增起訖點");
			
			final Button btSelectHighway = (Button) custView.findViewById(R.id.btnSelectHighway);//國道
			final Button btSelectStartPoint  = (Button) custView.findViewById(R.id.btnSelectStartPoint);//起點
			final Button btSelectEndPoint = (Button) custView.findViewById(R.id.btnSelectEndPoint);//訖點
			
			btSelectHighway.setSingleLine(true);
			btSelectStartPoint.setSingleLine(true);
			btSelectEndPoint.setSingleLine(true);
			
			btSelectHighway.setGravity(Gravity.LEFT);
			btSelectStartPoint.setGravity(Gravity.LEFT);
			btSelectEndPoint.setGravity(Gravity.LEFT);
			
			btSelectHighway.setOnClickListener(new View.OnClickListener() {//選擇國道
				
				@Override
				public void onClick(View v) {
					if(dialog_select!=null && dialog_select.isShowing()){
						dialog_select.dismiss();
						dialog_select=null;
					}//關閉上個訊息
					
					AlertDialog.Builder builder = new AlertDialog.Builder(HighwayCalActivity.this);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(HighwayCalActivity.this, android.R.layout.simple_dropdown_item_1line, strHighwayArray);
					
					builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Start and end points come from one highway's list, so choosing a
							// different highway blanks both to stop points from two highways being
							// mixed; choosing the same highway again keeps them.
							if(!btSelectHighway.getText().equals(strHighwayArray[which])){
								btSelectStartPoint.setText("");
								btSelectEndPoint.setText("");
							}//清空起訖點
							btSelectHighway.setText(strHighwayArray[which]);
						}
					});
					builder.setTitle("請選擇國道");
					builder.setNegativeButton(R.string.Cancel, null);
					dialog_select = builder.show();
					
					// The cancel button is looked up only after show(), since AlertDialog creates
					// its buttons when it is shown; it is then given full width, side and bottom
					// margins of 5 and 10, and larger text.
					LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					Button bt2 = (Button) dialog_select.findViewById(android.R.id.button2);
					bt2.setBackgroundResource(R.drawable.viewcorn);
					
					final int height = 5;
					lp1.setMargins(height, 0, height, 10);
					bt2.setLayoutParams(lp1);
					bt2.setTextSize(20);
				}
			});
			
			btSelectStartPoint.setOnClickListener(new View.OnClickListener() {//選擇起點
				
				@Override
				public void onClick(View v) {
					if(dialog_select!=null && dialog_select.isShowing()){
						dialog_select.dismiss();
						dialog_select=null;
					}//關閉上個訊息
					
					// An empty button text means no highway has been chosen yet, so a toast is
					// shown instead of a point list.
					String strHighway = btSelectHighway.getText().toString();
					if(strHighway.equals("")){
						Toast.makeText(HighwayCalActivity.this, "請選擇國道", Toast.LENGTH_SHORT).show();
					}else{//取得國道名-編號
						// Each entry is a whole line of the point file; the text shown in the
						// picker is the same string that is later split on a tab when the trip is
						// added.
						final List<String> lstPoint = getPointList(strHighway);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(HighwayCalActivity.this);
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(HighwayCalActivity.this, android.R.layout.simple_dropdown_item_1line, lstPoint);

						builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(lstPoint.size()>=which){
									btSelectStartPoint.setText(lstPoint.get(which));
								}
							}
						});
						builder.setTitle("請選擇起點");
						builder.setNegativeButton(R.string.Cancel, null);
						dialog_select = builder.show();
						
						LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						
						Button bt2 = (Button) dialog_select.findViewById(android.R.id.button2);
						bt2.setBackgroundResource(R.drawable.viewcorn);

	
						final int height = 5;
						lp1.setMargins(height, 0, height, 10);
						bt2.setLayoutParams(lp1);
						bt2.setTextSize(20);
					}
				}
			});
			
			btSelectEndPoint.setOnClickListener(new View.OnClickListener() {//選擇訖點
				
				@Override
				public void onClick(View v) {
					if(dialog_select!=null && dialog_select.isShowing()){
						dialog_select.dismiss();
						dialog_select=null;
					}//關閉上個訊息
					
					// Same flow as the start picker, but the chosen entry goes into the end-point
					// button.
					String strHighway = btSelectHighway.getText().toString();
					if(strHighway.equals("")){
						Toast.makeText(HighwayCalActivity.this, "請選擇國道", Toast.LENGTH_SHORT).show();
					}else{//取得國道名-編號
						final List<String> lstPoint = getPointList(strHighway);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(HighwayCalActivity.this);
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(HighwayCalActivity.this, android.R.layout.simple_dropdown_item_1line, lstPoint);

						builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(lstPoint.size()>=which){
									btSelectEndPoint.setText(lstPoint.get(which));
								}
							}
						});
						builder.setTitle("請選擇訖點");
						builder.setNegativeButton(R.string.Cancel, null);
						dialog_select = builder.show();
						
						LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						
						Button bt2 = (Button) dialog_select.findViewById(android.R.id.button2);
						bt2.setBackgroundResource(R.drawable.viewcorn);
						
	
						final int height = 5;
						lp1.setMargins(height, 0, height, 10);
						bt2.setLayoutParams(lp1);
						bt2.setTextSize(20);
					}
				}
			});
			
			builder.setPositiveButton("新增", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//取起訖點
					String strStart = btSelectStartPoint.getText().toString();
					String strEnd = btSelectEndPoint.getText().toString();
					
					// Rejects a trip when either point is missing or both are the same entry,
					// since that trip would add nothing to the distance.
					if(strStart.equals("") || strEnd.equals("") || strStart.equals(strEnd)){
						Toast.makeText(HighwayCalActivity.this, "新增失敗", Toast.LENGTH_SHORT).show();
					}else{
						// Each point string must hold a name, a tab and a number; the number is
						// parsed as the mileage. For the entry "A\t12.5", StartName is "A" and
						// StartNum is 12.5. An entry without a tab or with a non-numeric second
						// part throws here.
						double StartNum = Double.parseDouble(strStart.split("\t")[1]);
						double EndNum = Double.parseDouble(strEnd.split("\t")[1]);
						
						Bundle bu = new Bundle();
						bu.putString("StartName", strStart.split("\t")[0]);
						bu.putString("EndName", strEnd.split("\t")[0]);
						bu.putDouble("StartNum", StartNum);
						bu.putDouble("EndNum", EndNum);
						
						// The trip goes into the shared list, and UpdateView then rebuilds the
						// rows and totals from it.
						NetworkService.listHighway.add(bu);
						UpdateView();
					}
				}
			});
			builder.setNegativeButton(R.string.Cancel, null);		
			dialog_add = builder.create();
			dialog_add.setCanceledOnTouchOutside(false);//點選誤外訊息不關閉
			dialog_add.show();
			
			// The weight of 1 on each button lets Add and Cancel share the row equally.
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			
			Button bt1 = (Button) dialog_add.findViewById(android.R.id.button1);
			Button bt2 = (Button) dialog_add.findViewById(android.R.id.button2);
			bt1.setBackgroundResource(R.drawable.viewcorn);
			bt2.setBackgroundResource(R.drawable.viewcorn);
			

			final int height = 5;
			lp1.setMargins(height, 0, height, 10);
			bt1.setLayoutParams(lp1);
			bt2.setLayoutParams(lp1);
			bt1.setTextSize(20);
			bt2.setTextSize(20);
		}
	};
	
	View.OnClickListener btHighwayClear_Click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Empties the whole trip list; the rows and both totals then show an empty list and
			// zero.
			NetworkService.listHighway.clear();
			UpdateView();
		}
	};
	
	View.OnClickListener btHighwayBack_Click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.highwaylayout);
		
		// The views must be found before UpdateView runs, because TotalMoney writes into the two
		// total TextViews.
		txtHighwayTotalDistance = (TextView) findViewById(R.id.txtHighwayTotalDistance);
		txtHighwayTotalMoney = (TextView) findViewById(R.id.txtHighwayTotalMoney);
		btnHighwayAdd = (Button) findViewById(R.id.btnHighwayAdd);
		btnHighwayClear = (Button) findViewById(R.id.btnHighwayClear);
		btnHighwayBack = (Button) findViewById(R.id.btnHighwayBack);
		lstHighway = (ListView) findViewById(R.id.lstHighway);
		
		btnHighwayAdd.setOnClickListener(btHighwayAdd_Click);
		btnHighwayClear.setOnClickListener(btHighwayClear_Click);
		btnHighwayBack.setOnClickListener(btHighwayBack_Click);
		
		// Shows any trips already in the shared list as soon as the screen opens.
		UpdateView();
	}
	
	/**
	 * Makes a new adapter over the same shared list on each call instead of notifying the old one,
	 * then refreshes the totals.
	 */
	private void UpdateView(){
		if(lstHighway!=null){
			HighwayAdapter adapter = new HighwayAdapter(HighwayCalActivity.this, NetworkService.listHighway);
			lstHighway.setAdapter(adapter);
			lstHighway.invalidateViews();
		}
		TotalMoney();
	}
	
	/**
	 * Returns the lines of the raw point file that belongs to the given highway name. A name not
	 * in strHighwayArray leaves intID at -1 and yields an empty list, which makes an empty picker.
	 */
	private List<String> getPointList(String strHighway){//取行點
		List<String> list = new ArrayList<String>();
		
		int intID = -1;
		//依照國道名取得檔名
		if(strHighway.equals(strHighwayArray[0])){
			intID = R.raw.highway1;
		}else if(strHighway.equals(strHighwayArray[1])){
			intID=R.raw.highway2;
		}else if(strHighway.equals(strHighwayArray[2])){
			intID=R.raw.highway3;
		}else if(strHighway.equals(strHighwayArray[3])){
			intID=R.raw.highway4;
		}else if(strHighway.equals(strHighwayArray[4])){
			intID=R.raw.highway5;
		}
		//判斷id為初始值即為找不到
		if(intID!=-1){
			InputStream input = getResources().openRawResource(intID);
			ByteArrayBuffer bytebuffer = new ByteArrayBuffer(0);
			try
			{
				while (true)
				{
					// Reads in 1024-byte chunks and appends only the bytes actually read, so the
					// final partial chunk adds no padding.
					byte[] newbuff = new byte[1024];
					int iRead = input.read(newbuff);
					if (iRead == -1)
					{
						break;
					}
					bytebuffer.append(newbuff, 0, iRead);
				}
				input.close();
				
				// The file is decoded as UTF-8, then trimmed so a trailing newline does not make
				// an empty last entry, then split into one entry per line.
				String strPrint = new String(bytebuffer.toByteArray(), "UTF-8");
				String[] ss = strPrint.trim().split("\n");
				for(String str:ss){//取點名、編號
					list.add(str);
				}
			}
			catch (Exception ex)
			{
				
			}
		}
		
		return list;
	}
	
	//使用者按下刪除
	private void RemoveData(int position){
		NetworkService.listHighway.remove(position);
		UpdateView();
	}
	
	//計算總里程、金額
	private void TotalMoney(){
		
		double dDistance = 0;
		for(Bundle bu : NetworkService.listHighway){
			// Bundles without both numbers add nothing, so an empty list gives 0 and 0.
			if(bu.containsKey("StartNum") && bu.containsKey("EndNum")){
				double dStartPoint = bu.getDouble("StartNum");
				double dEndPoint = bu.getDouble("EndNum");
				
				dDistance+=Math.abs(dStartPoint-dEndPoint);
			}
		}
		
		double dMoney = Math.floor((dDistance * 1.2)+0.5);
		
		txtHighwayTotalDistance.setText(String.valueOf((int)dDistance));
		txtHighwayTotalMoney.setText(String.valueOf((int)dMoney));
	}

    @Override
    protected void onDestroy()
    {
        // Asks the runtime for a garbage collection before the activity is torn down; the VM may
        // ignore the request.
        System.gc();
        super.onDestroy();
    }
	
	/**
	 * Shows one row per trip Bundle and reuses row views through a HighwayDialogObj kept in each
	 * view's tag, so the child views are found only once per inflated row.
	 */
	class HighwayAdapter extends ArrayAdapter<Bundle>
	{
		private LayoutInflater inflater;
		/**
		 * These fields are just scratch slots that each getView call fills from the current row;
		 * they hold no lasting per-row state.
		 */
		TextView txtStartPoint = null;
		TextView txtEndPoint = null;
		Button btnDataDel = null;
		List<Bundle> list = null;
		
		public HighwayAdapter(Activity pactivity, List<Bundle> list)
		{
			super(pactivity, R.layout.highwaybody, list);
			inflater = LayoutInflater.from(pactivity);
			this.list = list;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			if(convertView==null)
			{
				convertView = inflater.inflate(R.layout.highwaybody, null);
				
				txtStartPoint = (TextView) convertView.findViewById(R.id.txtStartPoint);
				txtEndPoint = (TextView) convertView.findViewById(R.id.txtEndPoint);
				btnDataDel = (Button) convertView.findViewById(R.id.btnDataDel);
				
				HighwayDialogObj dialog_obj = new HighwayDialogObj(txtStartPoint, txtEndPoint, btnDataDel);
				
				convertView.setTag(dialog_obj);
			}
			else
			{
				HighwayDialogObj dialog_obj = (HighwayDialogObj) convertView.getTag();
				
				txtStartPoint = dialog_obj.getTxtStartPoint();
				txtEndPoint = dialog_obj.getTxtEndPoint();
				btnDataDel = dialog_obj.getBtDataDel();
			}
			
			txtStartPoint.setSelected(true);
			txtEndPoint.setSelected(true);
			
			Bundle bu = list.get(position);
			String strStartName="", strEndName = "";
			// Missing keys leave a name empty instead of null, so the label can still be built.
			if(bu.containsKey("StartName")){strStartName = bu.getString("StartName");}
			if(bu.containsKey("EndName")){strEndName = bu.getString("EndName");}
			
			if(bu.containsKey("StartNum")){
				double dStartPoint = bu.getDouble("StartNum");
				// The mileage is appended as an int, so StartName "A" with StartNum 12.5 shows as
				// "A(12)".
				strStartName += "("+(int)dStartPoint+")";
			}
			if(bu.containsKey("EndNum")){
				double dEndPoint = bu.getDouble("EndNum");
				strEndName += "("+(int)dEndPoint+")";
			}
			
			txtStartPoint.setText(strStartName);
			txtEndPoint.setText(strEndName);
			
			// The listener is set again on every bind, because a reused row view may now show a
			// different position.
			btnDataDel.setOnClickListener(new View.OnClickListener() {//刪除資料
				
				@Override
				public void onClick(View v) {
					RemoveData(position);
				}
			});
			
			return convertView;
		}
	}
	
	/**
	 * Holds the row's two labels and its delete button so that a reused view can give them back
	 * without searching the layout again.
	 */
	class HighwayDialogObj
	{
		TextView txtStartPoint = null;
		TextView txtEndPoint = null;
		Button btDataDel = null;
		public HighwayDialogObj(TextView txtStartPoint, TextView txtEndPoint, Button btDataDel){
			this.txtStartPoint = txtStartPoint;
			this.txtEndPoint = txtEndPoint;
			this.btDataDel = btDataDel;
		}
		
		public TextView getTxtStartPoint(){return txtStartPoint;}
		public TextView getTxtEndPoint(){return txtEndPoint;}
		public Button getBtDataDel(){return btDataDel;}
	}
}
