/*
 * Adds nothing to PackageTravelAdapter; the constructor hands the context and the list of Bundle
 * rows straight to it.
 */
package com.lanrovo.calltaxi.a;

import android.content.Context;
import android.os.Bundle;

import com.lanrovo.adapter.PackageTravelAdapter;

import java.util.List;

/** 接駁行程清單 (GetShuttleList 的每一列) */
public class BundleListAdapter2 extends PackageTravelAdapter {
	public BundleListAdapter2(Context context, List<Bundle> list) {
		super(context, list);
	}
}
