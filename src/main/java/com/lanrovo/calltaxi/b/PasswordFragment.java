/*
 * Password page with fields for the old password, the new one and its confirmation, each filtered
 * by a PasswordWatcher. The save button passes the three texts to the hosting
 * InformationActivity's changePassword, and onPasswordChanged empties the fields afterwards.
 */
package com.lanrovo.calltaxi.b;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.support.v4.app.Fragment;

import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.activity.InformationActivity;
import com.lanrovo.calltaxi.common.PasswordWatcher;

/** 密碼設定: 原密碼、新密碼與確認 (ChangePassword) */
public class PasswordFragment extends Fragment {
	/**
	 * Set in onCreateView; null until the view exists.
	 */
	EditText oldEdit, newEdit, confirmEdit;

	public PasswordFragment() {
	}

	/**
	 * Both arguments are ignored, so this builds the same fragment as the empty constructor.
	 */
	public PasswordFragment(Context context, String title) {
		// 畫面由所屬的 InformationActivity (getActivity) 取得, 標題由分頁顯示
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_password, container, false);
		oldEdit = (EditText) view.findViewById(R.id.editPasswordOld);
		newEdit = (EditText) view.findViewById(R.id.editPasswordNew);
		confirmEdit = (EditText) view.findViewById(R.id.editPasswordConfirm);
		for (EditText edit : new EditText[] {oldEdit, newEdit, confirmEdit}) {
			edit.addTextChangedListener(new PasswordWatcher(getActivity(), edit));
		}
		// The texts are read at click time, and the host activity must be an InformationActivity.
		view.findViewById(R.id.btnPasswordSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((InformationActivity) getActivity()).changePassword(oldEdit.getText().toString(),
						newEdit.getText().toString(), confirmEdit.getText().toString());
			}
		});
		return view;
	}

	/** 修改成功後清除欄位 */
	public void onPasswordChanged() {
		// Needs onCreateView to have run first, since the fields are null before it.
		oldEdit.setText("");
		newEdit.setText("");
		confirmEdit.setText("");
	}
}
