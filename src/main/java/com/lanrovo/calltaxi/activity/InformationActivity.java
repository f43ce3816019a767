/*
 * Hosts two tabbed fragments, one for editing the passenger profile and one for changing the
 * password, and sends their submissions to the server. updatePersonalInfo and changePassword check
 * the input, build a request of ^-separated key=value fields wrapped in % and $, and start a
 * RequestThread. handleResponse later parses the reply. For ChangePassword, ChangePnrData and
 * GetPnrData it updates the "Account" preferences, shows a dialog or message, and calls back into
 * the fragments on the UI thread. The public fields carry data between these steps: the fetched
 * profile and the password that was submitted.
 */
package com.lanrovo.calltaxi.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.b.PasswordFragment;
import com.lanrovo.calltaxi.b.ProfileEditFragment;
import com.lanrovo.calltaxi.util.ConfirmClickListener;
import com.lanrovo.calltaxi.util.ResponseDecoder;
import com.lanrovo.calltaxi.service.NetworkService;

import java.util.ArrayList;
import java.util.List;

public class InformationActivity extends BaseActivity{

	private ViewPager viewPager;
    private TabLayout tabLayout;
	
    /**
     * Kept as fields so handleResponse can call onPasswordChanged and showProfile on the same
     * instances that the pager shows.
     */
    ProfileEditFragment profileFragment=null;
    PasswordFragment passwordFragment=null;
    
    /**
     * Start empty and are set only by a successful GetPnrData reply, just before
     * profileFragment.showProfile() is posted.
     */
    public String pnrName="";
    public String email="";
    public String pnrTitle="";
   

    /**
     * Set by changePassword when the request is sent, because the ChangePassword reply does not
     * carry the new password; handleResponse needs it on success.
     */
    public String newPassword="";
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information);

		initToolbar();
		
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setBackgroundResource(R.color.dark_gary);
        tabLayout.setTabTextColors(Color.GRAY, Color.WHITE);
        
        // The order of the addFragment calls must match the adapter's fixed titles array: index 0
        // is the profile page and index 1 is the password page. setupWithViewPager comes after
        // setAdapter so the tabs can take their labels from getPageTitle.
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        profileFragment=new ProfileEditFragment(context,"編輯個人資料");
        passwordFragment=new PasswordFragment(context,"密碼設定");
        adapter.addFragment(profileFragment);
        adapter.addFragment(passwordFragment);
        viewPager.setAdapter(adapter);
        
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
         
    	initLayout();
	}

	public void initLayout(){
		
		
	}
	
	/**
	 * getCount follows the fragment list, but the titles come from a fixed two-entry array. A
	 * third fragment would also need a third title, or getPageTitle would index past the array.
	 */
	public class TabPagerAdapter extends FragmentPagerAdapter
    {
		private final List<Fragment> fragments = new ArrayList<>();
        private String[] titles = new String[] { "編輯個人資料", "密碼設定"};

        public TabPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment)
        {
            fragments.add(fragment);
        }

        @Override
        public int getCount()
        {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return titles[position];
        }
        
    }
	
	/**
	 * Splits the response into packets on packetEnd, removes packetStart, decodes each packet and
	 * reads its ^-separated key=value fields into locals; keys that are not needed are ignored.
	 * The returned Bundle holds isBreak=true only when a packet's Act matched the requested act.
	 * It holds false when nothing matched or parsing threw. JobAccept and JobCancel return a
	 * Bundle without isBreak.
	 */
	@Override
	public Bundle handleResponse(String response, String act, String request, boolean isLongConnect) {
		NetworkService.logError("ActKey",act);
		Bundle requestData=parseCommand(request);
		String result = "";
		String reason = "";
		String isBreak="";
		String pnrName="";
		String pnrTitle="";
		String email="";
		String act_resp = "";
		String rows= "";
		Bundle responseBundle = new Bundle();
		List<Bundle> jobDatas=new ArrayList<Bundle>();
		try{
			

			String[] infoDatas = response.split(packetEnd);
			
			
			for(String infoData : infoDatas) {
				
				// Checked at the top of each pass, so once the matching Act has been read, later
				// packets cannot overwrite the values collected.
				if(act_resp.equals(act)){
					break;
				}
				infoData = infoData.replaceAll(packetStart,"");
				infoData = ResponseDecoder.decode(infoData, null);
				NetworkService.logError("Read",infoData);
				String[] records1 = infoData.split("\\^");
				for (String record1 : records1)
				{
					// Splits at the first '=' only, so a value may itself contain '='; for example
					// "Reason=a=b" gives key Reason and value "a=b". Fields without '=' are
					// skipped.
					int len = record1.indexOf("=");
					if(len == -1) continue;
					String[] records2 = {record1.substring(0,len),record1.substring(1+len)};
					String key = records2[0];
					if (records2.length >= 2)
					{
						String data = records2[1];
						if(key.equals("Act")){
							act_resp=data;
						}else if (key.equals("Result")){
							result = data;
						}
						else if (key.equals("Reason")){
							reason = data;
						}
						else if(key.equals("Fleet") || key.equals("CallNo") || key.equals("VehicleID") || key.equals("JobID") || key.equals("IsReserve")){
						}else if(key.equals("Rows")){
							rows=data;
						}else if(key.equals("AppointDT") || key.equals("RspExpectMins")){
						}else if(key.equals("PnrName")){
							pnrName=data;
						}else if(key.equals("PnrTitle")){
							pnrTitle=data;
						}else if(key.equals("PnrCompany")){
						}else if(key.equals("Email")){
							email=data;
						}else if(key.equals("JobList")){
							// Depends on a Rows field appearing earlier in the same reply. If rows
							// is still "", parseInt throws and the catch below returns
							// isBreak=false. For example, "Rows=2^JobList=k`v|k2`v2*k`v" yields
							// two bundles, {k=v, k2=v2} and {k=v}.
							int nRows=Integer.parseInt(rows);
							if(nRows >= 1){
								String[] jobDataStrs=data.split("\\*");
								for(String jobDataStr : jobDataStrs){
									Bundle jobData=new Bundle();
									String[] jobInfos=jobDataStr.split("\\|");
									for(String jobInfo: jobInfos){
										// Each item is split on a backtick and only the first two
										// parts are used. Items without a backtick add nothing.
										String[] jobInfoItemStrs=jobInfo.split("\\`");
										if(jobInfoItemStrs.length >= 2){
											jobData.putString(jobInfoItemStrs[0], jobInfoItemStrs[1]);
										}
										
									}
									jobDatas.add(jobData);
								}
								
								} 
						}else if(key.equals("BlackList") || key.equals("RecordList") || 
								key.equals("Shuttle") || key.equals("ShuttleService") || key.equals("ShuttleSpecialNotice") || key.equals("MTPInfoList") 
								|| key.equals("CarColor") || key.equals("CarModel") || key.equals("CarBrand") ||
								key.equals("Driver1PicURL") || key.equals("CarPicURL") || key.equals("License1PicURL")){
							
							
						}	
						
					}	
					
				}
			}
			if(act_resp.equals(act)){
				if(act_resp.equals("Dispatch") || act_resp.equals("GetAllMyOrders") ||
						act_resp.equals("AllCarLocation") || act_resp.equals("CarLocation")){
					}else if(act_resp.equals("ChangePassword")){
						//修改密碼
						int iconType = R.drawable.icon_notice;
						ConfirmClickListener confirmClickListener = null;
						// A Result of "0" is the only success case; any other value shows the
						// notice icon with the server's Reason and no click listener.
						if(result.equals("0")){
							iconType = R.drawable.icon_success;
							if(reason.equals("")){
								reason="修改密碼成功。";
							}
							confirmClickListener = new ConfirmClickListener() {
								
								@Override
								public void onClick(View v) {
								super.onClick(v);
									
								}
							};
							// Updated so that the next changePassword compares the old password
							// against the new one.
							NetworkService.pnrPassword = newPassword;
							SharedPreferences preferences = getSharedPreferences("Account", Context.MODE_PRIVATE);
							boolean isAuto = preferences.getBoolean("isAuto",false);
							if(isAuto == true){
								// The stored password is replaced only when auto-login is enabled,
								// so the remembered credentials stay valid.
								preferences.edit().putString("PassWord", newPassword).apply();
							}
							// Posted with runOnUiThread so the fragment is updated on the UI
							// thread, whatever thread delivers the response.
							runOnUiThread(new Runnable() {
								public void run() {
									passwordFragment.onPasswordChanged();
								}
							});
						}
						showDialog(iconType, "", reason, confirmClickListener);
					}else if(act_resp.equals("ChangePnrData")){
						int iconType = R.drawable.icon_notice;
						ConfirmClickListener confirmClickListener = null;
						//修改個人資料
						if(result.equals("0")){
							iconType = R.drawable.icon_success;
							if(reason.equals("")){
								reason="修改資料成功。";
							}
							
							SharedPreferences preferences = getSharedPreferences("Account", Context.MODE_PRIVATE);
							
						
							// The saved values come from the request that was sent, parsed back by
							// parseCommand, and not from the reply. Email is stored under the key
							// "PnrEmail".
							if(requestData.containsKey("PnrName")){
								preferences.edit().putString("PnrName", requestData.getString("PnrName")).apply();
							}
							if(requestData.containsKey("PnrTitle")){
								preferences.edit().putString("PnrTitle", requestData.getString("PnrTitle")).apply();
							}
							if(requestData.containsKey("Email")){
								preferences.edit().putString("PnrEmail", requestData.getString("Email")).apply();
							}
							
							confirmClickListener = new ConfirmClickListener() {
								
								@Override
								public void onClick(View v) {
									super.onClick(v);
									
										
								}
							};
						}
						showDialog(iconType, "", reason, confirmClickListener);
					}else if(act_resp.equals("GetPnrData")){
						
						if(result.equals("0")){
							// Only PnrName is persisted to preferences; email and title live only
							// on this activity.
							this.pnrName=pnrName;
							this.email=email;
							this.pnrTitle=pnrTitle;
							SharedPreferences preferences = getSharedPreferences("Account", Context.MODE_PRIVATE);
							preferences.edit().putString("PnrName", pnrName).apply();
							runOnUiThread(new Runnable() {
								public void run() {
									profileFragment.showProfile();
									}
							});
						}else{
							showMessage(reason);
						}
					}else if(act_resp.equals("GetMyBlackList") || act_resp.equals("SetMyBlackList") || act_resp.equals("RemoveMyBlackList") ||
							act_resp.equals("GetHistoryLocus") || act_resp.equals("RemoveHistoryLocus")){
						
					}else if(act_resp.equals("JobAccept") || act_resp.equals("JobCancel")){
				        return responseBundle;
					}else if(act_resp.equals("JobScore")){
						
					}else{
						if (act.equals("JobScore"))
						{
						}
						else
						{
							// Any matched Act that no branch above handles gets the generic
							// network-error message.
							showMessage("網路傳輸異常，請關開網路功能一次後再試。");
						}
					}
				
				isBreak="true";
		    	responseBundle.putBoolean("isBreak", Boolean.valueOf(isBreak));
			    return responseBundle;
			}else{
				isBreak="false";
		    	responseBundle.putBoolean("isBreak", Boolean.valueOf(isBreak));
			    return responseBundle;
			}
					
			}catch(Exception E){
				// Any failure during parsing, such as a non-numeric Rows value, is logged and
				// reported as isBreak=false.
				NetworkService.logError("Ex",E.getMessage());
			    isBreak="false";
		    	responseBundle.putBoolean("isBreak", Boolean.valueOf(isBreak));
			    return responseBundle;
			}
	}
	
	/**
	 * Name, email and title must be non-empty, while the company may be empty. Values are inserted
	 * unescaped between the ^-separated fields of the request.
	 */
	public void updatePersonalInfo(String userName,String userEmail,String userTitle,String userCompany){
		String message="";
		if(userName.length()==0 || userEmail.length()==0 || userTitle.length() == 0){
			message="錯誤:輸入格式有誤";
			showMessage(message);
		}else{
			String request="%Act=ChangePnrData^PnrPhone="+NetworkService.pnrPhone+"^Email="+userEmail+"^PnrName="+userName+"^PnrTitle="+userTitle+"^PnrCompany="+userCompany+"$";
			RequestThread requestThread = new RequestThread(context,request, "請稍後", "修改個人資訊中，請稍候...");
			requestThread.start();
		}
	}
	
	/**
	 * Checks run in this order: both new entries must be at least 6 characters, the new password
	 * must differ from the original, the original must equal the cached
	 * NetworkService.pnrPassword, and the confirmation must match. For example, with cached
	 * "abc123", original "abc123", new "abc1234" and confirmation "abc1234", the request is sent.
	 */
	public void changePassword(String oriPass,String newPass,String newPassConfirm){
		String message="";
		String request="";
		if(newPass.length()<6 || newPassConfirm.length()<6)
		{
			message="錯誤:密碼至少要有6個字。";
			showMessage(message);
		}
		else
		{ 
			if(oriPass.equals(newPass)){
				message="錯誤:原始密碼與新密碼相同";
				showMessage(message);
			}
			else{
			if (oriPass.equals(NetworkService.pnrPassword))
			{
				if(newPass.equals(newPassConfirm)){
					
					request="%Act=ChangePassword^PnrPhone="+NetworkService.pnrPhone+"^OldPnrPwd="+oriPass+"^NewPnrPwd="+newPass+"$";
					// Stored before the thread starts, so it is already set when the reply reaches
					// handleResponse.
					this.newPassword=newPass;
					RequestThread requestThread = new RequestThread(context,request, "請稍後", "修改密碼中...");
					requestThread.start();
				}else{
					message="新密碼確認錯誤";
					showMessage(message);
				}
				
			}
			else
			{
				message="原始密碼錯誤";
				showMessage(message);
			}
			}
		}
		

	}

}
