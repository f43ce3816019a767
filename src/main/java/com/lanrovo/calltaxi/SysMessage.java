/*
 * Shows a message screen without a title bar: the launching intent's "Reason" extra, when present,
 * replaces the text in txtMessage, and the OK button finishes the activity.
 */
package com.lanrovo.calltaxi;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class SysMessage extends BaseActivity{
	TextView txtMessage=null;
	Button btnOK=null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.messagelayout);
        
        txtMessage=(TextView)findViewById(R.id.txtMessage);
        btnOK=(Button)findViewById(R.id.btnOK);
        
        Bundle bundle=getIntent().getExtras();
        // Without extras, or without that key, the layout's own text stays as it is.
        if(bundle!=null && bundle.containsKey("Reason")){
        	txtMessage.setText(bundle.getString("Reason"));
        }
        
        btnOK.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
    }
}
