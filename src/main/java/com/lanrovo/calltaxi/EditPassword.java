/*
 * Dialog-sized screen where the user types a new password twice. When both entries are non-empty
 * and identical, it closes itself and builds a ChangePassword request string from the stored phone
 * number, the stored current password and the new entry. It then records the new password in
 * Main.newpws and posts the string to Main.handler as message 5, delayed 200 ms. A mismatch only
 * shows a toast, and an empty new entry does nothing.
 */
package com.lanrovo.calltaxi;

import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanrovo.obj.Checkpassword;

public class EditPassword extends BaseActivity
{
	EditText editNewPws = null;
	EditText editOldPws = null;
	Button btnEditPwsEnter = null;
	Button btnEditPwsCancel = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pwslayout);
        
        setTitle("修改會員密碼");
        
        editNewPws = (EditText)findViewById(R.id.editNewPws);
        editOldPws = (EditText)findViewById(R.id.editOldPws);
        btnEditPwsEnter = (Button)findViewById(R.id.btnEditPwsEnter);
        btnEditPwsCancel = (Button)findViewById(R.id.btnEditPwsCancel);
        
        // Each field gets its own Checkpassword watcher, bound to that same EditText.
        editOldPws.addTextChangedListener(new Checkpassword(this, editOldPws)); 
		editNewPws.addTextChangedListener(new Checkpassword(this, editNewPws)); 
        
        btnEditPwsEnter.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				String strChkPws = editOldPws.getText().toString();
				String strNewPws = editNewPws.getText().toString();
				if (strNewPws.length() > 0) {
					// The field named editOldPws serves as the confirmation entry, so the two
					// texts must match exactly: "abc1" and "abc1" proceed, while "abc1" and "abc"
					// show the toast.
					if (strChkPws.equals(strNewPws)) {
						exit();
						String send="%Act=ChangePassword^PnrPhone="+NetworkService.PhoneNum+"^OldPnrPwd="+NetworkService.PassWord+"^NewPnrPwd="+strNewPws+"$";
						Main.newpws=strNewPws;
						// With no handler, the screen still closes and Main.newpws is still set,
						// but no request is queued.
						if (Main.handler != null)
						{
							Message msg = Main.handler.obtainMessage(5, send);
							Main.handler.sendMessageDelayed(msg, 200);
						}
					} else {
						Toast.makeText(EditPassword.this, "密碼確認錯誤，請重新輸入。", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
        
        btnEditPwsCancel.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				exit();
			}
		});
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        // The window width is 90% of the display, so a 720 px screen gives 648 px, truncated to an
        // int; the height wraps its content.
        getWindow().setLayout((int)(dm.widthPixels*0.9),LayoutParams.WRAP_CONTENT);
    }
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of a held Back key calls exit(); the default key handling still
		// runs afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			exit();
		} 
		return super.onKeyDown(keyCode, event);
	}
}
