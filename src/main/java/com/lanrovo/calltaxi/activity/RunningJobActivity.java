/*
 * Shows the vehicles and jobs now in progress. onCreate and the search button both start a
 * RequestThread with the "AllCarLocation" request. handleResponse splits the reply into records
 * and builds one Bundle per job from the JobList value. Through the inherited handler it then
 * fills the list, or clears it and shows a no-results dialog.
 */
package com.lanrovo.calltaxi.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.adapter.JobListAdapter;
import com.lanrovo.calltaxi.util.ConfirmClickListener;
import com.lanrovo.calltaxi.util.ResponseDecoder;
import com.lanrovo.calltaxi.service.NetworkService;

import java.util.ArrayList;
import java.util.List;

public class RunningJobActivity extends BaseActivity {
	ListView listView = null;
	Button searchButton = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_runningjob);
        initToolbar();
        
        listView = (ListView)findViewById(R.id.runningjobListView);
        searchButton = (Button)findViewById(R.id.btnRunningJobSearch);
        
        

        searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestRunningJobs();
			}
		});
        
        requestRunningJobs();
	}
	
	private void requestRunningJobs()
    {
        // A single Act with no other parameters, ended by "$".
        String info = "%Act=AllCarLocation$";
        RequestThread thread = new RequestThread(context,info,"請稍後","與中心連線取得進行中車輛，請稍後。");
        thread.start();
    }
	
	@Override
    public Bundle handleResponse(String content,String act, String request, boolean stopNow) 
	{
        NetworkService.logError("ActKey", act);
		Bundle bundle = new Bundle();
		try
		{
			// Final so the runnable posted to the handler can read the parsed jobs.
			final List<Bundle> jobs = new ArrayList<Bundle>();
			
			// Must be set by a "Rows" pair before "JobList" is reached. If it is still empty,
			// parseInt throws, the catch below runs and isBreak comes back false.
			String rows = "";
            String responseAct = "";
            String[] sArray = content.split(packetEnd);
            for (String s : sArray)
            {
            	if(responseAct.equals(act))
            	{
            		break;
            	}
							
				String r = s.replaceAll(packetStart, "");										
				String n = "";
				n = ResponseDecoder.decode(r,null);
				
				NetworkService.logError("Read", n);
				String[] arrayOfString = n.split("\\^");
				for(String getPHPKeyValue : arrayOfString){
					int i = getPHPKeyValue.indexOf("=");
					if (i != -1) {
						String ak[] = new String[] { getPHPKeyValue.substring(0, i),
								getPHPKeyValue.substring(i + 1) };
						if (ak.length >= 2) {
							String k = ak[0];
							String v = ak[1];
							// Only Act, Rows and JobList affect the result; the other keys are
							// matched and ignored.
							if (k.equals("Act")) {
								responseAct = v;
							}else if (k.equals("Result")) {
							}else if (k.equals("Reason")) {
							}else if(k.equals("Fleet")) {
							}else if(k.equals("CallNo")){
							}else if(k.equals("VehicleID")) {
							}
							else if(k.equals("JobID")){
							}
							else if(k.equals("IsReserve")){
                			}
							else if(k.equals("Rows")){
								rows = v;
							}
							else if(k.equals("AppointDT")){
							}
							else if(k.equals("RspExpectMins")){
							}
							else if (k.equals("PnrName")) {
                            } else if (k.equals("PnrTitle")) {
                            }
							else if (k.equals("PnrCompany")) {
                            }
							// Jobs are "*"-separated; each job holds "|"-separated key`value fields.
        	        else if(k.equals("JobList")) {
							// Rows only gates parsing (it must be 1 or more) and does not limit
							// the count. "JobID`7|CallNo`12*JobID`8" gives two bundles, {JobID=7,
							// CallNo=12} and {JobID=8}.
							int reows = Integer.parseInt(rows);
                            if(reows >= 1){
                                String[] p = v.split("\\*");
								for(String g : p){
									Bundle b = new Bundle();
									String[] pp = g.split("\\|");
									for(String gg : pp){
										// A field without a backtick is skipped, and only the text
										// up to a second backtick is kept as the value.
										String[] ppp = gg.split("\\`");
										if(ppp.length >= 2){
											String gk = ppp[0];
											String gv = ppp[1];
											b.putString(gk,gv);
										}
									}
				                    jobs.add(b);
				               	}
			                }
        	            }
					}
				}
            }
            }
    			
    		if (responseAct.equals(act))
    		{
    			// Only AllCarLocation updates the screen. The other listed acts are accepted and
    			// ignored, and an unlisted act shows a generic network-error message.
    			if(responseAct.equals("Dispatch") || responseAct.equals("GetAllMyOrders") || responseAct.equals("AllCarLocation")) 
    			{
                    if(responseAct.equals("AllCarLocation")){
                    	handler.post(new Runnable(){
							@Override
							public void run() {
		                        if(jobs.size()>0){
		                    		JobListAdapter adapter = new JobListAdapter(context, jobs);
		                    		listView.setAdapter(adapter);
		                    	}
		                    	else{
		                    		// An empty job list clears the old rows before the no-results
		                    		// dialog appears.
		                    		listView.setAdapter(null);
		                    		showDialog(R.drawable.icon_success, 
		                        		"查詢成功", 
		                        		"目前無進行中車輛。", 
		                        		new ConfirmClickListener() {
		                            		@Override
		                            		public void onClick(View v) {
		                            			super.onClick(v);
		                                	}
		                        		}
		                    		);
		                    	}
							}
                    	});
                    } 
    			}
    			else if(responseAct.equals("CarLocation") 
    				|| responseAct.equals("ChangePassword") 
    				|| responseAct.equals("ChangePnrData") 
    				|| responseAct.equals("GetPnrData") 
    				|| responseAct.equals("GetMyBlackList") 
    				|| responseAct.equals("SetMyBlackList") 
    				|| responseAct.equals("RemoveMyBlackList") 
    				|| responseAct.equals("GetHistoryLocus") 
    				|| responseAct.equals("RemoveHistoryLocus") 
    				|| responseAct.equals("JobAccept") 
    				|| responseAct.equals("JobCancel")
    				|| responseAct.equals("JobScore")){
    			}
    			else 
    			{    				
    				showMessage("網路傳輸異常，請關開網路功能一次後再試。");
    			}
        		
    			// true marks that the awaited act was handled; false means no record carried it
    			// yet.
    			bundle.putBoolean("isBreak", true);
    		} 
    		else
    		{
                bundle.putBoolean("isBreak", false);		        	
    		}
		}
		catch(Exception ex)
		{
			// Any parse failure is logged and reported as not handled, with isBreak false.
			NetworkService.logError("Ex", ex.getMessage());
			
			bundle.putBoolean("isBreak", false);
		}
		
		return bundle;
        
	}
}
