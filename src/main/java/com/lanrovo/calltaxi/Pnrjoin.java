/*
 * Runs a sign-up screen: onCreate binds the form views, presets country, title and email, and
 * wires each button. The rules link shows a bundled text in SysMessage and ticks the agreement
 * box, whose listener turns the submit button on or off. Submit checks the fields in a fixed
 * order, then the email and phone formats, and only then posts a caret-separated register request
 * to CallTaxi.handler and closes. Cancel and the back key close the screen with the same fade
 * animation.
 */
package com.lanrovo.calltaxi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanrovo.obj.Checkpassword;
import com.lanrovo.obj.EditCode;
import com.lanrovo.runnable.ObjEnable;

import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;

public class Pnrjoin extends BaseActivity{
	
	EditText editJoinID = null;
	EditText editJoinPws = null;
	EditText editJoinchkPws = null;
	EditText editJoinName = null;
	Button btnJoinCountryCode = null;
	Button btnJoinTitle = null;
	EditText editJoinEmail = null;
	EditText editJoinCompany = null;
	CheckBox chkJoinRule = null;
	Button btnJoinEnter = null;
	Button btnJoinCancel = null;
	Button btnJoinRule = null;
	
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pnrjoinlayout);

		editJoinID = (EditText)findViewById(R.id.editRegisterID);
		editJoinPws = (EditText)findViewById(R.id.editJoinPws);
		editJoinchkPws = (EditText)findViewById(R.id.editJoinchkPws);
		editJoinName = (EditText)findViewById(R.id.editJoinName);
		btnJoinCountryCode = (Button)findViewById(R.id.btnJoinCountryCode);
		btnJoinTitle = (Button)findViewById(R.id.btnJoinTitle);
		editJoinEmail = (EditText)findViewById(R.id.editJoinEmail);
		editJoinCompany = (EditText)findViewById(R.id.editJoinCompany);
		chkJoinRule = (CheckBox)findViewById(R.id.chkJoinRule);
		btnJoinEnter = (Button)findViewById(R.id.btnJoinEnter);
		btnJoinCancel = (Button)findViewById(R.id.btnJoinCancel);
		btnJoinRule = (Button)findViewById(R.id.btnJoinRule);

		// Name, email and company each get their own EditCode watcher, and both password fields a
		// Checkpassword watcher, one instance per field.
		editJoinName.addTextChangedListener(new EditCode(this, editJoinName));
		editJoinEmail.addTextChangedListener(new EditCode(this, editJoinEmail));
		editJoinCompany.addTextChangedListener(new EditCode(this, editJoinCompany));
		
		editJoinPws.addTextChangedListener(new Checkpassword(this, editJoinPws));
		editJoinchkPws.addTextChangedListener(new Checkpassword(this, editJoinchkPws));
		
		// The first countryArray entry is split on commas: part 0 becomes the button label and
		// part 1 is kept in the tag, which submit later reads as CountryCode; an entry with no
		// comma would throw here.
		String[] strCountryArray = NetworkService.countryArray[0].split(",");
		String strCountry = strCountryArray[0];
		String strCode = strCountryArray[1];
		btnJoinCountryCode.setText(strCountry);
		btnJoinCountryCode.setTag(strCode);
		
		btnJoinCountryCode.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SelectCountry(Pnrjoin.this, btnJoinCountryCode);
			}
		});
		
		btnJoinRule.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				
				try
				{
					// Reads the raw rules resource in 1024-byte chunks until read returns -1,
					// appending only the iRead bytes actually filled, so a short last read adds no
					// stray zeros.
					InputStream input = getResources().openRawResource(R.raw.userule);
					ByteArrayBuffer bytebuffer = new ByteArrayBuffer(0);
					while(true)
					{
					  byte[] newbuff = new byte[1024];
					  int iRead = input.read(newbuff);
					  if( iRead == -1)
					  {
					    break;
					  }			
					    bytebuffer.append(newbuff, 0, iRead);
					}
					input.close();
					// The collected bytes are decoded as Big5 and trimmed, then handed to
					// SysMessage under the Reason key.
					String strRead = new String(bytebuffer.toByteArray(), "Big5").trim();
					Bundle bu = new Bundle();
					bu.putString("Reason", strRead);
					Intent i = new Intent();
					i.setClass(Pnrjoin.this, SysMessage.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtras(bu);
					startActivity(i);	

					// Ticking the box after opening the rules fires the checked listener below,
					// which enables submit; if any step above throws, the catch skips this and the
					// box keeps its state.
					chkJoinRule.setChecked(true);
				}
				catch(Exception e)
				{}
			}
		});
		
		
		btnJoinEnter.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				
				String strCountryCode = btnJoinCountryCode.getTag().toString();
				String strID = editJoinID.getText().toString();
				String strPws = editJoinPws.getText().toString();
				String strPnrName = editJoinName.getText().toString();
				String strPnrTitle = btnJoinTitle.getText().toString();
				String strPnrEmail = editJoinEmail.getText().toString();
				String strPnrCompanyName = editJoinCompany.getText().toString();
								
				//檢查帳號長度
				if(editJoinID.length()==0){
					Toast.makeText(Pnrjoin.this,"帳號輸入錯誤，請重新輸入。",
					Toast.LENGTH_SHORT).show();
				}else if(strPws.length() < 4){
					Toast.makeText(Pnrjoin.this,"密碼至少要有4個字。",
					Toast.LENGTH_SHORT).show();
				}else if(strPnrName.length() == 0){
					Toast.makeText(Pnrjoin.this,"請輸入您的姓氏。",
					Toast.LENGTH_SHORT).show();
				}else if(strPnrEmail.length() == 0){
					Toast.makeText(Pnrjoin.this,"請輸入您的電子信箱。",
					Toast.LENGTH_SHORT).show();
				}else if(!editJoinchkPws.getText().toString().equals(strPws)){
					// A mismatch clears both password fields so they must be typed again together.
					editJoinPws.setText("");
					editJoinchkPws.setText("");
					Toast.makeText(Pnrjoin.this,"確認密碼錯誤，請重新輸入密碼。",
					Toast.LENGTH_SHORT).show();
				}else{
					//確認電子郵件格式是否正確
					boolean blnEmail = NetworkService.checkEmail(strPnrEmail);

					//檢查手機格式是否正確
					boolean blnPhone = NetworkService.checkPhone(strID);
					
					if( !blnEmail || !blnPhone ){
						if(!blnEmail && !blnPhone){
							Toast.makeText(Pnrjoin.this,"手機電話和E-Mail格式錯誤，請重新輸入。",
							Toast.LENGTH_SHORT).show();
						}else if(!blnPhone){
							Toast.makeText(Pnrjoin.this,"手機電話格式錯誤，請重新輸入。",
							Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(Pnrjoin.this,"E-Mail格式錯誤，請重新輸入。",
							Toast.LENGTH_SHORT).show();
						}
					}else{

						// When CallTaxi.handler is null nothing is sent and the screen stays open
						// without any message.
						if(CallTaxi.handler != null)
						{
							// Fields are joined as key=value pairs separated by ^ and framed by %
							// and $, with the entered text inserted unchanged; the device token
							// and IMEI come from NetworkService.
							String send = "%Act=Register^CountryCode=" + 
									strCountryCode +  "^PnrPhone=" + 
									strID + "^PnrPwd=" + strPws + "^PnrName=" +  
									strPnrName + "^PnrTitle=" + strPnrTitle + "^Email=" +
									strPnrEmail + "^PnrCompany=" +
									strPnrCompanyName + "^GCMRegistrationID=" +
									NetworkService.DeviceToken + "^IMEICode=" +
									NetworkService.IMEI + "^SendAuthorizeCode=false$";

							// Message what 4 carries the request string as obj; it is queued on
							// that handler and this screen finishes right after, without waiting
							// for a reply.
							Message m = CallTaxi.handler.obtainMessage(4,send);
							CallTaxi.handler.sendMessage(m);
							finish();
							overridePendingTransition(android.R.anim.fade_in,
									android.R.anim.fade_out);
						}
						
					}

				}
			}
		});
		
		btnJoinCancel.setOnClickListener(
			new Button.OnClickListener() {

				public void onClick(View v) {
					finish();
					overridePendingTransition(android.R.anim.fade_in,
							android.R.anim.fade_out);
				}
			}
		);
		

		// The email field is prefilled from NetworkService.getEmail and the cursor moved to the
		// end of that text.
		String strLocalEmail = NetworkService.getEmail(this);
		editJoinEmail.setText(strLocalEmail);
		editJoinEmail.setSelection(editJoinEmail.length());
		

		
		// The title button starts with the first titlelsArray entry and is replaced by whatever
		// the dialog list picks.
		btnJoinTitle.setText(NetworkService.titlelsArray[0]);
		btnJoinTitle.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {	
				ObjEnable oe = new ObjEnable(v);
				oe.start();
				final ArrayAdapter<String> titleAd = new ArrayAdapter<String>(
						Pnrjoin.this,android.R.layout.simple_dropdown_item_1line,NetworkService.titlelsArray);

				AlertDialog.Builder builder = new AlertDialog.Builder(Pnrjoin.this);

				builder.setTitle("請選擇");
				builder.setAdapter(titleAd,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							btnJoinTitle.setText(titleAd.getItem(which));		            	
						}
					});
				
				builder.setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					}
				});

				// The negative button is looked up only after show(), since the dialog's buttons
				// exist once it is shown; it then gets full width, 5-pixel side margins and a
				// 10-pixel bottom margin.
				AlertDialog alert = builder.show();
				
				LinearLayout.LayoutParams lp1=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
																			LinearLayout.LayoutParams.WRAP_CONTENT);
		        
		        Button bt2=(Button)alert.findViewById(android.R.id.button2);
		        bt2.setBackgroundResource(R.drawable.viewcorn);
		        int height = 5; //pixels
		        
		        lp1.setMargins(height, 0, height, 10);
		        bt2.setLayoutParams(lp1);
		        bt2.setTextSize(20);
			}
		});
		
		// This listener is the only shown code that changes submit's enabled state, so submit
		// follows the agreement box on every change.
		chkJoinRule.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
				{
					btnJoinEnter.setEnabled(true);
				}
				else
				{
					btnJoinEnter.setEnabled(false);
				}
			}
		});

	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press event (repeat count 0) finishes with the fade; the event still
		// goes to super either way.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)){
			finish();
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		}
		return super.onKeyDown(keyCode, event);
	}
}
