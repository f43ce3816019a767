/*
 * Profile page whose onCreateView fills the name, email, title radios and company from the cached
 * "Account" preferences. It then asks the server for GetPnrData through the hosting
 * InformationActivity. The no-argument showProfile copies the activity's pnrName, email and
 * pnrTitle into the form and leaves the company untouched. Save turns the radios into a title and
 * passes all four fields to updatePersonalInfo.
 */
package com.lanrovo.calltaxi.b;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.support.v4.app.Fragment;

import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.activity.InformationActivity;
import com.lanrovo.calltaxi.service.NetworkService;
import com.lanrovo.calltaxi.util.AddrMemoWatcher;

/** 編輯個人資料: 向伺服器取得資料 (GetPnrData), 修改後送出 (ChangePnrData) */
public class ProfileEditFragment extends Fragment {
	EditText nameEdit, emailEdit, companyEdit;
	RadioButton manRadio, womanRadio;

	public ProfileEditFragment() {
	}

	/**
	 * Both arguments are ignored, as in the empty constructor.
	 */
	public ProfileEditFragment(Context context, String title) {
		// 畫面由所屬的 InformationActivity (getActivity) 取得, 標題由分頁顯示
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_edit, container, false);
		nameEdit = (EditText) view.findViewById(R.id.editProfileName);
		emailEdit = (EditText) view.findViewById(R.id.editProfileEmail);
		companyEdit = (EditText) view.findViewById(R.id.editProfileCompany);
		manRadio = (RadioButton) view.findViewById(R.id.rbProfileMan);
		womanRadio = (RadioButton) view.findViewById(R.id.rbProfileWoman);
		nameEdit.addTextChangedListener(new AddrMemoWatcher(getActivity(), nameEdit));
		emailEdit.addTextChangedListener(new AddrMemoWatcher(getActivity(), emailEdit));
		companyEdit.addTextChangedListener(new AddrMemoWatcher(getActivity(), companyEdit));

		SharedPreferences account = getActivity().getSharedPreferences("Account", Context.MODE_PRIVATE);
		showProfile(account.getString("PnrName", ""), account.getString("PnrEmail", ""), account.getString("PnrTitle", ""));
		// Set separately because the three-argument showProfile takes no company.
		companyEdit.setText(account.getString("PnrCompany", ""));

		view.findViewById(R.id.btnProfileSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With neither radio checked, the title sent is empty.
				String title = manRadio.isChecked() ? "先生" : womanRadio.isChecked() ? "小姐" : "";
				((InformationActivity) getActivity()).updatePersonalInfo(nameEdit.getText().toString(),
						emailEdit.getText().toString(), title, companyEdit.getText().toString());
			}
		});

		InformationActivity activity = (InformationActivity) getActivity();
		// RequestThread is an inner class of InformationActivity, so it is created through the
		// activity instance; the phone comes from NetworkService.pnrPhone.
		activity.new RequestThread(activity, "%Act=GetPnrData^PnrPhone=" + NetworkService.pnrPhone + "$").start();
		return view;
	}

	/** 顯示伺服器的個人資料 (InformationActivity 的 pnrName, email, pnrTitle) */
	public void showProfile() {
		// Needs onCreateView to have run, since it writes into the fields created there.
		InformationActivity activity = (InformationActivity) getActivity();
		showProfile(activity.pnrName, activity.email, activity.pnrTitle);
	}

	void showProfile(String name, String email, String title) {
		nameEdit.setText(name);
		emailEdit.setText(email);
		// A title other than "先生" or "小姐", such as an empty one, leaves both radios unchecked; a
		// null title throws here.
		manRadio.setChecked(title.equals("先生"));
		womanRadio.setChecked(title.equals("小姐"));
	}
}
