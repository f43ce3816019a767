/*
 * Lets the member edit name, title, email and company before sending them as a ChangePnrData
 * request. The fields are prefilled from the intent extras; the email falls back to the locally
 * stored one and the title to the first entry of NetworkService.titlelsArray. The title is chosen
 * from a dialog listing that array. Confirming requires a non-empty name and email that passes
 * NetworkService.checkEmail, then posts the request string to Main.handler. Each text field gets
 * an EditCode watcher.
 */
package com.lanrovo.calltaxi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrovo.obj.EditCode;
import com.lanrovo.runnable.ObjEnable;

public class PnrInformation extends BaseActivity {

    EditText editPnrName = null;
    Button btnPnrTitle = null;
    EditText editPnrEmail = null;
    EditText editPnrCompany = null;
    Button btnPnrEnter = null;
    Button btnPnrCancel = null;
    Bundle bundle = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.pnrinformationlayout);

	editPnrName = (EditText) findViewById(R.id.editPnrName);
	editPnrEmail = (EditText) findViewById(R.id.editPnrEmail);
	editPnrCompany = (EditText) findViewById(R.id.editPnrCompany);
	btnPnrTitle = (Button) findViewById(R.id.btnPnrTitle);
	btnPnrEnter = (Button) findViewById(R.id.btnPnrEnter);
	btnPnrCancel = (Button) findViewById(R.id.btnPnrCancel);

	editPnrName
		.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId,
			    KeyEvent event) {

			// Only logs the action id; returning false lets the field handle the action as it
			// normally would.
			NetworkService.Log("Key", String.valueOf(actionId));

			return false;
		    }
		});

	editPnrName.addTextChangedListener(new EditCode(this, editPnrName));
	editPnrEmail.addTextChangedListener(new EditCode(this, editPnrEmail));
	editPnrCompany
		.addTextChangedListener(new EditCode(this, editPnrCompany));

	bundle = getIntent().getExtras();

	btnPnrEnter.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {

		String pnrname = editPnrName.getText().toString();
		String pnrtitle = btnPnrTitle.getText().toString();
		String mail = editPnrEmail.getText().toString();
		String pnrcompany = editPnrCompany.getText().toString();

		// Only name and email are required; title and company may be empty.
		if (pnrname.length() != 0 && mail.length() != 0) {

		    if (NetworkService.checkEmail(mail)) {

			exit();

			// Fields become key=value pairs separated by ^, starting with %Act= and ending with $;
			// e.g. name N, title T, email E and an empty company give
			// %Act=ChangePnrData^PnrPhone=<phone>^Email=E^PnrName=N^PnrTitle=T^PnrCompany=$.
			String send = "%Act=ChangePnrData^"
				+ "PnrPhone="
				+ NetworkService.PhoneNum
				+ "^"
				+ "Email="
				+ mail
				+ "^"
				+ "PnrName="
				+ pnrname
				+ "^"
				+ "PnrTitle="
				+ pnrtitle
				+ "^"
				+ "PnrCompany=" + pnrcompany + "$";

			// Message code 5 carries the request string as its obj.
			Main.handler.sendMessage(Main.handler.obtainMessage(
				5, send));

		    } else {

			Toast.makeText(PnrInformation.this,
				"E-Mail格式錯誤，請重新輸入。", Toast.LENGTH_SHORT).show();
		    }

		} else {

		    ObjEnable oe = new ObjEnable(v);
		    oe.start();

		    Toast.makeText(PnrInformation.this, "您輸入的內容有誤，請重新輸入。",
			    Toast.LENGTH_SHORT).show();
		}

	    }
	});

	btnPnrCancel.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		exit();
	    }
	});

	// 撈本機端會員email
	String strLocalEmail = NetworkService.getEmail(this); // 取得會員email
	// The local email is shown now and set again below, where the Pnremail extra replaces it when
	// present.
	editPnrEmail.setText(strLocalEmail);
	editPnrEmail.setSelection(editPnrEmail.length());

	btnPnrTitle.setText(NetworkService.titlelsArray[0]);
	btnPnrTitle.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {

		ObjEnable oe = new ObjEnable(v);
		oe.start();

		final ArrayAdapter<String> titleAd = new ArrayAdapter<String>(
			PnrInformation.this,
			android.R.layout.simple_dropdown_item_1line,
			NetworkService.titlelsArray);

		final AlertDialog.Builder titleBuilder = new AlertDialog.Builder(
			PnrInformation.this);

		titleBuilder.setTitle("請選擇");
		titleBuilder.setAdapter(titleAd,
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,
				    int which) {
				dialog.dismiss();
				// The picked title is shown on the button, and its text is read back as PnrTitle
				// when confirming.
				btnPnrTitle.setText(titleAd.getItem(which));
			    }
			});

		titleBuilder.setNegativeButton(R.string.Cancel,
			new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,
				    int which) {
				dialog.dismiss();
			    }
			});

		AlertDialog alert = titleBuilder.show();

		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

		// This dialog has only the cancel button (button2); it is restyled to fill the width with
		// 5 px side margins and 10 px below.
		Button bt2 = (Button) alert.findViewById(android.R.id.button2);
		bt2.setBackgroundResource(R.drawable.viewcorn);

		int height = 5;
		lp1.setMargins(height, 0, height, 10);

		bt2.setLayoutParams(lp1);
		bt2.setTextSize(20);

	    }
	});

	String strPnrName = "";
	String strPnrTitle = "";
	String strPnrCompany = "";
	String strPnrEmail = strLocalEmail;

	// Missing keys keep the defaults above: empty name, title and company, and the local email.
	if (bundle != null) {

	    if (bundle.containsKey("PnrName")) {
		strPnrName = bundle.getString("PnrName");
	    }

	    if (bundle.containsKey("PnrTitle")) {
		strPnrTitle = bundle.getString("PnrTitle");
	    }

	    if (bundle.containsKey("PnrCompany")) {
		strPnrCompany = bundle.getString("PnrCompany");
	    }

	    if (bundle.containsKey("Pnremail")) {
		strPnrEmail = bundle.getString("Pnremail");
	    }
	}

	editPnrName.setText(strPnrName);
	editPnrName.setSelection(strPnrName.length());

	// An empty title keeps the default from titlelsArray[0] set earlier.
	if (!strPnrTitle.equals("")) {
	    btnPnrTitle.setText(strPnrTitle);
	}

	editPnrCompany.setText(strPnrCompany);
	// Places the cursor after any existing text in each field.
	editPnrCompany.setSelection(editPnrCompany.length());

	editPnrEmail.setText(strPnrEmail);
	editPnrEmail.setSelection(editPnrEmail.length());

	setTitle("修改會員資料");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

	// A first Back press calls exit(), and the event is still passed on to the base class.
	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

	    exit();

	}

	return super.onKeyDown(keyCode, event);
    }

}
