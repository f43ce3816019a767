/*
 * Runs member registration: it validates the form, builds a "%Act=Register" request from
 * "^"-separated key=value pairs and starts a SendThread with it, and handleResponse parses the
 * server's replies and acts on the Act it was waiting for. The country button's tag holds the
 * selected country code. It is set from the first NetworkService.countryCodes entry or from the
 * picker dialog, and read both when sending and when the reply arrives. When
 * NetworkService.autoCallEnabled is set, a successful Register reply saves the form into the
 * "NewRegistr" preferences and opens OpenCodeActivity. onCreate reads the same keys to go straight
 * there on a later launch.
 */
package com.lanrovo.calltaxi.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.util.AddrMemoWatcher;
import com.lanrovo.calltaxi.util.ClickLogTask;
import com.lanrovo.calltaxi.util.ConfirmClickListener;
import com.lanrovo.calltaxi.common.PasswordWatcher;
import com.lanrovo.calltaxi.util.ResponseDecoder;
import com.lanrovo.calltaxi.service.NetworkService;

import java.util.ArrayList;
import java.util.List;

public class RegistrActivity extends BaseActivity {
    /**
     * Action of the broadcast Intent wrapped as the "sent" PendingIntent in sendSmsMessage.
     */
    public static String sendMsgAction = "com.lanrovo.sendmsg";
	TextView countryLabel = null;
    Button countryButton = null;
    
    Button enterButton = null; 
    
    EditText nameEdit = null;
    EditText phoneEdit = null;
    EditText emailEdit = null;
    EditText introducerEdit = null;
    EditText passwordEdit = null;
    EditText passwordCheckEdit = null;
    RadioButton manRadio = null;
    RadioButton womanRadio = null;
    
    boolean permissionAsked = false;
    /**
     * Requested at runtime by fillEmailField so the account email can be read on API 23 and later.
     */
    String[] contactsPermissions = {Manifest.permission.READ_CONTACTS};
    /**
     * Sends nothing unless the bundle has both "SMSMessage" and "SMSPhoneNo"; the work is posted
     * to the UI thread so the failure toast can be shown from there.
     */
    private void sendSmsMessage(final Bundle bundle)
    {
    	runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (  (bundle == null) || !bundle.containsKey("SMSMessage") || !bundle.containsKey("SMSPhoneNo") )
				    	return;
				    
				String message = bundle.getString("SMSMessage");
				String phoneNo = bundle.getString("SMSPhoneNo");
				    
				SmsManager smsManager = SmsManager.getDefault();
				try {
					   Intent sendMsgIntent = new Intent(sendMsgAction);
					   // Only a sent-status broadcast is requested; the delivery-report
					   // PendingIntent passed below is null.
					   PendingIntent pi = PendingIntent.getBroadcast(context, 0, sendMsgIntent, PendingIntent.FLAG_IMMUTABLE);
	                    
	                    smsManager.sendTextMessage(phoneNo, null, message, pi,  null);
				} catch (Exception ex) {
					Toast.makeText(context, "無法傳送簡訊，請電洽開通。", Toast.LENGTH_LONG).show();
				}
			}
    	});
    }
    
    AlertDialog countryDialog = null;
    /**
     * Dismisses a dialog that is still showing, then builds a fresh list each time from
     * NetworkService.countryCodes. The two parallel lists share indexes, so the tapped position
     * picks both the label and the code.
     */
    public void showCountryDialog(final Context context, final Button button){
        if (countryDialog != null) {
            if (countryDialog.isShowing() == true){
                countryDialog.dismiss();
                countryDialog = null;
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.select_country);
        
        // Each entry is "country name,country code".
        final List<String> countries = new ArrayList<String>();
        final List<String> codes = new ArrayList<String>();
        for(String str : NetworkService.countryCodes) {
        	// Empty entries and entries without a comma are skipped before splitting, which keeps
        	// both lists the same length.
        	if ( str.equals("") || str.indexOf(",") == -1 )
        		continue;
        	
        	// Only the first two comma fields are used; for "Name,123" the label is "Name" and the
        	// code is "123".
        	String[] countryCodes = str.split(",");
        	String countryText = countryCodes[0];
        	String countryCode = countryCodes[1];
        	countries.add(countryText);
        	codes.add(countryCode);
        }
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, countries);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				button.setText(countries.get(which));
				// The code goes into the tag, not the text; the enter handler and handleResponse
				// both read getTag().
				button.setTag(codes.get(which));
				
			}
        	
        });

        builder.setNegativeButton (R.string.cancel, null);
        // show() returns the dialog, which is kept so the next call can dismiss it if it is still
        // open.
        countryDialog = builder.show();
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registr);
        setTitle("會員註冊");
        initToolbar();
        
        countryLabel = (TextView)findViewById(R.id.txtRegistrCountry);
        countryButton = (Button)findViewById(R.id.btnRegistrCountry);
        enterButton = (Button)findViewById(R.id.btnRegistrEnter);
        
        nameEdit = (EditText)findViewById(R.id.editRegistrName);
        phoneEdit = (EditText)findViewById(R.id.editRegistrPhone);
        emailEdit = (EditText)findViewById(R.id.editRegistrEmail);
        introducerEdit = (EditText)findViewById(R.id.editRegistrIntorducer);
        passwordEdit = (EditText)findViewById(R.id.editRegistrPws);
        passwordCheckEdit = (EditText)findViewById(R.id.editRegistrPwsCheck);
        
        manRadio = (RadioButton)findViewById(R.id.rbRegistrMan);
        womanRadio = (RadioButton)findViewById(R.id.rbRegistrWoman);
        

        nameEdit.addTextChangedListener(new AddrMemoWatcher(context, nameEdit));
        phoneEdit.addTextChangedListener(new AddrMemoWatcher(context, phoneEdit));
        emailEdit.addTextChangedListener(new AddrMemoWatcher(context, emailEdit));
        introducerEdit.addTextChangedListener(new AddrMemoWatcher(context, introducerEdit));
        passwordEdit.addTextChangedListener(new PasswordWatcher(context, passwordEdit));
        passwordCheckEdit.addTextChangedListener(new PasswordWatcher(context, passwordCheckEdit));
        
        // From API 23, READ_CONTACTS must be granted at runtime, so fillEmailField checks it or
        // asks for it; older versions read the email right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
        	fillEmailField();
        } else {
            String email = NetworkService.getAccountEmail(context);
            emailEdit.setText(email);
        }
        
        // Pre-selects the first entry so the button already carries a code before the user opens
        // the picker.
        if (NetworkService.countryCodes.length > 0) {
        	String countryText = NetworkService.countryCodes[0];
        	String[] countryCodes = countryText.split(",");
        	countryText = countryCodes[0];
        	String countryCode = countryCodes[1];
        	countryButton.setText(countryText);
        	countryButton.setTag(countryCode);
        }
        
        // With exactly one country there is nothing to choose, so both the label and the picker
        // are hidden; the code set above is still sent.
        if (NetworkService.countryCodes.length == 1) {
            countryLabel.setVisibility(View.GONE);
            countryButton.setVisibility(View.GONE);
        } else {
            countryLabel.setVisibility(View.VISIBLE);
            countryButton.setVisibility(View.VISIBLE);
        }
        
        
        countryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ClickLogTask(v).start();
				
				showCountryDialog(context, countryButton);
			}
		});
        
        // Without auto-call the reply to Register only shows a result dialog instead of moving on
        // to OpenCodeActivity.
        if ( !NetworkService.autoCallEnabled ){
        	enterButton.setText("註冊帳號");
        }
        
        enterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ClickLogTask(v).start();
				
				// Each check that fails replaces errorMessage. Among the password, name and
				// confirmation checks, only the first that fails is reported.
				String country = countryButton.getTag().toString();
				String phone = phoneEdit.getText().toString();
                String pwd = passwordEdit.getText().toString();
                String name = nameEdit.getText().toString();
                String email = emailEdit.getText().toString();
                String introducer = introducerEdit.getText().toString();
                
                String errorMessage = "";
                if(phone.length() == 0){
                    errorMessage = "帳號輸入錯誤，請重新輸入。";
                }
                
                // A password such as "abc12", five characters long, fails here before the name and
                // confirmation are checked.
                if(pwd.length() < 6){
                    errorMessage = "密碼至少要有6個字。";
                } else if(name.length() == 0){
                    errorMessage = "請輸入您的姓氏。";
                } else if( !passwordCheckEdit.getText().toString().equals(pwd) ) {
                	// On a mismatch both password fields are cleared, so the user has to type both
                	// again.
                	passwordEdit.setText("");
                    passwordCheckEdit.setText("");
                    errorMessage = "確認密碼錯誤，請重新輸入密碼。";
                }
                
                if ( !errorMessage.equals("") ) {
                	showMessageDialog("輸入格式有誤!", errorMessage, null);
                } else {
                	// The server-side format checks run only after the local checks pass; if both
                	// fail, the phone error wins.
                	boolean isEmailValid = NetworkService.checkEmail(email);
                	
                    boolean isPhoneValid = NetworkService.isValidPhone (phone);
                    // Falls back to an empty string when no token has been stored under
                    // "FCM"/"registration_token".
                    String fcmToken = getSharedPreferences("FCM",Context.MODE_PRIVATE).getString("registration_token", "");
                	if ( isPhoneValid && isEmailValid ) {
                        // Stays empty when neither gender radio is checked.
                        String title = "";
                        
                        if(manRadio.isChecked()){
                            title = "先生";
                        } else if (womanRadio.isChecked()) {
                            title = "小姐";
                        }
                		
                		// Uses the same "^"-separated key=value format that handleResponse parses;
                		// the field values are joined in as typed.
                		String info = "%Act=Register^CountryCode=" + country + "^PnrPhone=" + phone + "^PnrPwd=" + pwd + "^PnrName=" + name + "^PnrTitle=" + title + "^Email=" + email + "^Introducer=" + introducer + "^PnrCompany=^FCMRegistrationID=" + fcmToken + "^IMEICode=" + NetworkService.imeiCode + "^SendAuthorizeCode=true";
                		new SendThread(context, info).start();
                	} else {
                        if(!isPhoneValid){
                            errorMessage = "手機電話格式錯誤，請重新輸入。";
                        } else {
                            errorMessage = "E-Mail格式錯誤，請重新輸入。";
                        }
                        
                        if (!errorMessage.equals(""))
                            showMessageDialog("輸入格式有誤!", errorMessage, null);                        
                	}
                }
			}
		});
        
        // A registration still waiting for its open code continues there.
        SharedPreferences prefs = getSharedPreferences("NewRegistr",Context.MODE_PRIVATE);
        // A pending registration is recognised only when phone, country code and reason are all
        // non-empty. These keys are written by the Register branch of handleResponse.
        String phone = prefs.getString("PnrPhone", "");
        String countryCode = prefs.getString("CountryCode", "");
        String reason = prefs.getString("Reason", "");
        if(!phone.equals("") && !countryCode.equals("") && !reason.equals("")) {
        	Intent intent = new Intent();
            intent.setClass(context, OpenCodeActivity.class);            
            startActivityForResult(intent,0);
        }
        
        
	}
    
    /**
     * If the permission is already granted the email is filled at once; otherwise
     * onRequestPermissionsResult fills it after the user answers.
     */
    private void fillEmailField(){
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED){
            String email = NetworkService.getAccountEmail(context);
            emailEdit.setText(email);
        } else {
            ActivityCompat.requestPermissions(this, contactsPermissions, permissionRequestCode);
        }
    }
    
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, which matches the single permission in
        // contactsPermissions; the permission is checked again before the account is read.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            if (requestCode == permissionRequestCode){
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED ){
                    String email = NetworkService.getAccountEmail(context);
                    emailEdit.setText(email);
                }
            }
        }
    }
    
    // Reads "^"-separated key=value records until the expected act is answered.
    @Override
    public Bundle handleResponse(String content,String act, String header, boolean stopNow) 
	{
        // These locals live outside the record loop, so a value from an earlier record stays set
        // unless a later record overwrites it.
        String pnrEmail = "";    
        String pnrPhone = "";
        String smsPhoneNo = "";
        String smsMachinePhoneNo = "";
        String smsContent = "";
		Bundle bundle = new Bundle();
		String responseAct = "";
		String result = "";
		String reason = "";
		// The reply is cut into records at packetEnd. Each record has packetStart removed
		// (replaceAll reads it as a regex) and is decoded before parsing.
		String[] sArray = content.split(packetEnd);
		for (String s : sArray)
		{
			// Stops reading records once the awaited Act has been seen.
			if(responseAct.equals(act))
			{
				break;
			}
			
			String r = s.replaceAll(packetStart, "");
			String n = "";
			n = ResponseDecoder.decode(r,null);
			
			// A record without "^" is not parsed but is still logged below.
			if(n.indexOf("^")!=-1)
			{
				String [] sArray1 = n.split("\\^");
				for (String s1 : sArray1)
				{
					// Splits at the first "=" only, so "Reason=a=b" gives key "Reason" and value
					// "a=b".
					int equalIndex = s1.indexOf("=");
					if(equalIndex!=-1)
					{	
						String[] keyValue = new String[] {s1.substring(0,equalIndex),s1.substring(equalIndex+1)};
						if(keyValue.length>=2)
						{
							String key = keyValue[0];
							String txt = keyValue[1];
							if(key.equals("PnrID"))
							{
                                // PnrID is stored in shared NetworkService state, not in the
                                // returned bundle.
                                NetworkService.pnrId = txt;
							}
							else if(key.equals("Act"))
							{
								responseAct = txt;
							}
							else if(key.equals("Result"))
							{
								result = txt;
							}
							else if(key.equals("Reason"))
							{
								reason = txt;
							}
                            else if(key.equals("Email")) {
                                pnrEmail = txt;
                            }
                            else if(key.equals("PnrPhone")){
                                pnrPhone = txt;
                            }
                            else if(key.equals("SMSPhoneNo")){
                                smsPhoneNo = txt;
                            }
                            else if(key.equals("SMSMachinePhoneNo")) {
                                smsMachinePhoneNo = txt;
                            }
                            else if(key.equals("SMSContent")) {
                                smsContent = txt;
                            }
						}
					}
				}
			}
			NetworkService.logError("Act", n);
			
			// The branches run only for the record whose Act matches the awaited act; earlier
			// records only fill in the locals.
			if(responseAct.equals(act))
			{
				if(responseAct.equals("Register"))
				{
					if ( NetworkService.autoCallEnabled ) {
    					// The saved data comes from the form fields, not from the reply; only the
    					// reason comes from the server.
    					final String countryCode = countryButton.getTag().toString();
    					final String phoneNo = phoneEdit.getText().toString();
    					final String password = passwordEdit.getText().toString();
    	                final String name = nameEdit.getText().toString();
    	                final String title;
    	                final String email = emailEdit.getText().toString();
    	                
    	                if(manRadio.isChecked()){
    	                    title = "先生";
    	                } else if (womanRadio.isChecked()) {
    	                    title = "小姐";
    	                } else {
    	                	title = "";
    	                }
    	                
    	                SharedPreferences prefs = getSharedPreferences("NewRegistr",Context.MODE_PRIVATE);
    	    			SharedPreferences.Editor edit = prefs.edit();
    	    			edit.putString("CountryCode", countryCode);
    	    			edit.putString("PnrPhone", phoneNo);
    	    			edit.putString("PnrPwd", password);
    	    			edit.putString("PnrName", name);
    	    			edit.putString("PnrTitle", title);
    	    			edit.putString("CountryCode", countryCode);
    	    			edit.putString("Email", email);
    	    			edit.putString("Reason", reason);
    	    			// commit() writes synchronously, so the values are stored before
    	    			// OpenCodeActivity is started and this activity finishes.
    	    			edit.commit();
    	    			
    	    			// Starting the next activity is posted to the UI thread.
    	    			runOnUiThread(new Runnable(){
    						@Override
    						public void run() {
    			    			Intent intent = new Intent();
    			    			intent.setClass(context, OpenCodeActivity.class);
    			    			startActivityForResult(intent,0);
    			    			finish();
    						}
    	    			});
					} else {
						// Result "0" means success in every branch below; any other value is a
						// failure, and the server's reason is the message.
						if ( !result.equals("0") ) {
							showDialog(R.drawable.icon_failed, 
		                		"註冊失敗", 
		                		reason, 
		                		new ConfirmClickListener() {
		                    		@Override
		                    		public void onClick(View v) {
		                    			super.onClick(v);
		                    		}
		                		}
		            		);
						} else {
    						showDialog(R.drawable.icon_success, 
    	                		"註冊成功", 
    	                		reason, 
    	                		new ConfirmClickListener() {
    	                    		@Override
    	                    		public void onClick(View v) {
    	                    			super.onClick(v);
    	                    			// Only a successful registration returns RESULT_OK to the
    	                    			// caller when the dialog is confirmed.
    	                    			setResult(RESULT_OK);
    	                    			finish();
    	                        	}
    	                		}
    	            		);
	    				}
					}
				}
                else if(responseAct.equals("VerifyOpenCode")){
                    // The dialog title stays empty. A failed verification gets a notice icon and
                    // no listener, so confirming it does not finish the activity.
                    int act_icon = 0;
                    String title = "";
                    ConfirmClickListener listener = null;
                	if ( result.equals("0") ) {
                        if(reason.equals("")){
                        	reason = "開通成功，您的帳戶已可使用。";
                        }
                        
                        act_icon = R.drawable.icon_success;
                        listener = new ConfirmClickListener() {
		            		@Override
		            		public void onClick(View v) {
		            			super.onClick(v);
		            			finish();
		                	}
				        };
                	} else {
                		act_icon = R.drawable.icon_notice;
                		listener = null;
                	}
                    
					showDialog(act_icon, 
                		title, 
                		reason, 
                		listener
            		);
                }
                else if(responseAct.equals("RequestPassword")){
                    // When the server gives no reason on success, a default text is shown, with
                    // the returned Email appended if one was sent.
                    if(result.equals("0")){
                        if(reason.equals("")){
                            if(!pnrEmail.equals("")){
                                reason = "查詢成功，密碼已送至您的信箱:\r\n" + pnrEmail + "。";
                            } else {
                                reason = "查詢成功，密碼已送至您的信箱。";
                            }
                        }
                        showNotice(R.drawable.icon_success, reason);
                    }
                    else{
                        showNotice(R.drawable.icon_notice, reason);
                    }
                } else if(responseAct.equals("GiveMeActivateSMSContent")){
                	// Copied into finals for the runnable and the click listener. The dialog shows
                	// the server's SMS text and, once confirmed, sends it to SMSMachinePhoneNo.
                	final String smsMessage = smsContent;
                	final String phoneNo = smsMachinePhoneNo;
                	handler.post(new Runnable(){
						@Override
						public void run() {
		                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
		                    builder.setTitle(R.string.notify);
		                    builder.setMessage(smsMessage);
		                    
		                    builder.setPositiveButton(R.string.enter, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
                                    // activateBySms picks the SMS app with the body filled in;
                                    // otherwise the dialer opens on the same number.
                                    if ( NetworkService.activateBySms ) {
										try {
				                    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNo));
				                    		intent.putExtra("sms_body", smsMessage);
				                    		startActivity(intent);
				                    	} catch (Exception ex) {
				                    		try {
				                    			Intent intent = new Intent(Intent.ACTION_SENDTO);
				                    			intent.setData(Uri.parse("smsto:" + Uri.encode(phoneNo)));
				                    			intent.putExtra("sms_body", smsMessage);
				                        		startActivity(intent);
				                    		} catch (Exception ex1) {
				                    			Toast.makeText(context, "無法傳送簡訊，請電洽開通。", Toast.LENGTH_LONG).show();
				                    		}
				                    	} 
                                    } else {
                                    	Uri uri = Uri.parse("tel:" + phoneNo);
                                    	Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                                    	startActivity(intent);
                                    }
								}
		                    });

		                    builder.setNegativeButton (R.string.cancel, null);
                            builder.show();
						}
                	});   
                } else if (responseAct.equals("AccountStatus")) {
                	// On success, sends an SMS whose body is the returned PnrPhone to SMSPhoneNo;
                	// on failure, a notice appears only when a reason is present.
                	if ( result.equals("0") ) {
						Bundle smsBundle = new Bundle();
		                smsBundle.putString("SMSMessage", pnrPhone);
		                smsBundle.putString("SMSPhoneNo", smsPhoneNo);
					    sendSmsMessage(smsBundle);
                	} else {
                		if ( !reason.equals("")) { 
                			showNotice(R.drawable.icon_notice, reason);
                		}
                	}
                } else{
                    // Any other Act shows the server's reason, or a generic network-error message
                    // when none came back.
                    if(reason.equals("")){
                        showMessage("網路傳輸異常，請關開網路功能一次後再試。");
                    }
                    else {
                        showMessage(reason);
                    }
                }
				// isBreak is set, to true, only here. When no record carries the awaited Act, the
				// returned bundle is empty.
				bundle.putBoolean("isBreak", true);
				break;
			}
		}
		
		return bundle;
	}
}
