package com.lanrovo.calltaxi.adapter;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

/** 已綁定的信用卡 (DirectPay_GetAllCardInfo 的 RecordList) */
public class CardListAdapter extends PayItemAdapter {
	public CardListAdapter(Context context, List<Bundle> cards) {
		super(context, cards);
		fields = new String[][] {{"LastFour", "卡片末四碼"}};
	}
}
