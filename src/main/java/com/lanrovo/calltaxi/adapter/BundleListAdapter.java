/*
 * Adds nothing to HistoryAdapter; the constructor hands the context and the call-history Bundle
 * rows straight to it.
 */
package com.lanrovo.calltaxi.adapter;

import android.content.Context;
import android.os.Bundle;

import com.lanrovo.adapter.HistoryAdapter;

import java.util.List;

/** 叫車紀錄的清單 (CallHistory 的每一列) */
public class BundleListAdapter extends HistoryAdapter {
	public BundleListAdapter(Context context, List<Bundle> items) {
		super(context, items);
	}
}
