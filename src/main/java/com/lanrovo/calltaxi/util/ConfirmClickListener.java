/*
 * A click dismisses the dialog given to setDialog; with none set, a click does nothing.
 */
package com.lanrovo.calltaxi.util;

import android.app.Dialog;
import android.view.View;

/** 對話框按鈕的動作; 覆寫時先呼叫 super.onClick 關閉對話框 */
public class ConfirmClickListener implements View.OnClickListener {
	Dialog dialog = null;

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
