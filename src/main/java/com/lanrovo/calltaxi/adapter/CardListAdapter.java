/*
 * Lists the bound credit cards. Each row shows the card's last four digits and adds "(預設)" when
 * IsDefault is "1". Its buttons send TapPay DirectPay_SetDefaultCard or DirectPay_RemoveCard for
 * that card through the hosting DirectPayAllCardActivity.
 */
package com.lanrovo.calltaxi.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.activity.DirectPayAllCardActivity;

import java.util.List;

/** 已綁定的信用卡 (DirectPay_GetAllCardInfo 的 RecordList); 每列可設為預設卡或移除 */
public class CardListAdapter extends ArrayAdapter<Bundle> {
	public CardListAdapter(Context context, List<Bundle> cards) {
		super(context, R.layout.card_list_item, cards);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; both listeners are set again below, so its buttons
		// act on the card now shown.
		View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.card_list_item, parent, false);
		Bundle card = getItem(position);
		// Suffix shared by both requests: CardKey "K1" gives "^CardKey=K1$", and a missing key
		// gives "^CardKey=$".
		final String key = "^CardKey=" + card.getString("CardKey", "") + "$";
		// The context must be a DirectPayAllCardActivity, otherwise this cast throws.
		final DirectPayAllCardActivity activity = (DirectPayAllCardActivity) getContext();
		((TextView) view.findViewById(R.id.txtCardLastFour)).setText("卡片末四碼  " + card.getString("LastFour", "")
				+ (card.getString("IsDefault", "").equals("1") ? "  (預設)" : ""));
		view.findViewById(R.id.btnCardSetDefault).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.sendRequest("%Act=TapPay^SubAct=DirectPay_SetDefaultCard" + key, "請稍後", "設定中...");
			}
		});
		view.findViewById(R.id.btnCardRemove).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.sendRequest("%Act=TapPay^SubAct=DirectPay_RemoveCard" + key, "請稍後", "移除中...");
			}
		});
		return view;
	}
}
