/*
 * Base map screen that can keep the display awake on request and shows an ad banner scaled to the
 * screen width. onCreate prefixes the two static action names with the package name, registers a
 * receiver that adds or clears the keep-screen-on window flag, then broadcasts an add or clear
 * action chosen by NetworkService.isSleep. LoadAD must run after the layout holding imgAD is set;
 * it fills dm, which getADDrawable reads. The ad receiver repaints imgAD whenever
 * NetworkService.ADbroadcast arrives, and onDestroy unregisters both receivers.
 */
package com.lanrovo.calltaxi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.maps.MapActivity;
import com.lanrovo.runnable.ObjEnable;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class BaseMapActivity extends MapActivity {
	/**
	 * Static and shared by every instance; onCreate turns it into "<package>.Add" once.
	 */
	public static String strAdd = ".Add";
	public static String strClear = ".Clear";
	DisplayMetrics dm;
	ImageView imgAD = null;
	/**
	 * Tracks whether FLAG_KEEP_SCREEN_ON is currently set, so repeated add or clear broadcasts
	 * don't touch the window again.
	 */
	boolean blnAdd = false;
	/**
	 * Lock shared by the broadcast repaint and the initial repaint in LoadAD, so both don't update
	 * imgAD at once.
	 */
	Object obj = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String strPackageName = this.getPackageName();
		// The indexOf check keeps the prefix from being added again when a second instance is
		// created, since the static field keeps its prefixed value.
		if (strAdd.indexOf(strPackageName) == -1)
			strAdd = strPackageName + strAdd;
		if (strClear.indexOf(strPackageName) == -1)
			strClear = strPackageName + strClear;
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction(strAdd);
		intentfilter.addAction(strClear);
		registerReceiver(receiver, intentfilter);
		Intent intent1 = new Intent();
		if (NetworkService.isSleep)
			intent1.setAction(BaseActivity.strAdd);
		else
			intent1.setAction(BaseActivity.strClear);
		sendBroadcast(intent1);
	}

	/**
	 * 提供（相对）精确的除法运算。当发生除不尽的情况时，由scale参数指定精度，以后的数字四舍五入。
	 * 
	 * @param v1
	 *            被除数
	 * @param v2
	 *            除数
	 * @param scale
	 *            表示表示需要精确到小数点以后几位。
	 * @return 两个参数的商
	 */
	public double div(double v1, double v2, int scale) {
		if (scale < 0) {
			throw new IllegalArgumentException(
					"The scale must be a positive integer or zero");
		}
		// Double.toString makes BigDecimal take the printed decimal value rather than the exact
		// binary expansion of the double.
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		// Rounds half up at the given scale, e.g. div(2, 3, 5) gives 0.66667; a zero divisor
		// throws ArithmeticException.
		return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();
			if (strAction.equals(strAdd)) {
				if (!blnAdd) {
					BaseMapActivity.this.getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					blnAdd = true;
				}
			} else if (strAction.equals(strClear)) {
				if (blnAdd) {
					BaseMapActivity.this.getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					blnAdd = false;
				}
			}
		}
	};

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A receiver that was never registered makes unregisterReceiver throw, so adreceiver is
		// only unregistered when LoadAD created it.
		if (receiver != null)
			unregisterReceiver(receiver);
		receiver = null;
		if (adreceiver != null)
			unregisterReceiver(adreceiver);
		adreceiver = null;
		blnAdd = false;
	}

	/**
	 * Returns the most recent last-known fix over all providers, or null when none has one.
	 */
	public Location getLocation() {
		LocationManager mlocationmanager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		Location mlocation = null;
		List<String> listProviders = mlocationmanager.getAllProviders();
		Iterator<String> it = listProviders.iterator();
		while (it.hasNext()) {
			String strProvider = it.next();
			try {
				Location location = mlocationmanager
						.getLastKnownLocation(strProvider);
				if (location != null) {
					if (mlocation == null)
						mlocation = location;
					else {
						Date date = new Date(location.getTime());
						Date date2 = new Date(mlocation.getTime());
						// Keeps the later fix by timestamp; ties keep the one found first.
						if (date.getTime() > date2.getTime()) {
							String strDate = new SimpleDateFormat(
									"yyyy/MM/dd HH:mm:ss").format(date);
							String strDate2 = new SimpleDateFormat(
									"yyyy/MM/dd HH:mm:ss").format(date2);
							NetworkService.Log(
									"loc_" + location.getProvider() + ":",
									strDate);
							NetworkService.Log(
									"mloc_" + mlocation.getProvider() + ":",
									strDate2);
							mlocation = location;
						}
					}
				}
			} catch (Exception ex) {
			}
		}
		return mlocation;
	}

	/**
	 * Stays null unless LoadAD(true) ran.
	 */
	protected BroadcastReceiver adreceiver = null;

	public void LoadAD() {
		LoadAD(true);
	}

	public void LoadAD(boolean blnReceiver) {
		dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		imgAD = (ImageView) this.findViewById(R.id.imgAD);
		Drawable ADdrawable = this.getResources().getDrawable(R.drawable.logo);
		ADdrawable = getADDrawable(ADdrawable);
		imgAD.setBackgroundDrawable(ADdrawable);
		if (blnReceiver) {
			adreceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String intentAction = intent.getAction();
					if (intentAction.equals(NetworkService.ADbroadcast)) {
						synchronized (obj) {
							try {
								Drawable drawable = getADDrawable(NetworkService.srcdrawable);
								imgAD.setBackgroundDrawable(drawable);
								imgAD.setOnClickListener(null);
								// The listener is cleared first, so with an empty srcPatch the
								// banner is left without a click action.
								if (!NetworkService.srcPatch.equals("")) {
									imgAD.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											ObjEnable oe = new ObjEnable(v);
											oe.start();
											Intent intent = new Intent();
											intent.setClass(BaseMapActivity.this.getBaseContext(), MyWeb.class);
											// If MyWeb is already in the task, activities above it
											// are closed instead of stacking another copy.
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											Bundle bu = new Bundle();
											bu.putString("uri",NetworkService.srcPatch);
											intent.putExtras(bu);
											startActivity(intent);
										}
									});
								}
							} catch (Exception e) {
							}
						}
					}
				}
			};
			// Paints an ad already fetched before this screen opened, since only later broadcasts
			// reach the receiver.
			if (NetworkService.srcdrawable != null) {
				synchronized (obj) {
					Drawable drawable = getADDrawable(NetworkService.srcdrawable);
					imgAD.setBackgroundDrawable(drawable);
					imgAD.setOnClickListener(null);
					if (!NetworkService.srcPatch.equals("")) {
						imgAD.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								ObjEnable oe = new ObjEnable(v);
								oe.start();
								Intent intent = new Intent();
								intent.setClass(BaseMapActivity.this.getBaseContext(), MyWeb.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								Bundle bu = new Bundle();
								bu.putString("uri",NetworkService.srcPatch);
								intent.putExtras(bu);
								startActivity(intent);
							}
						});
					}
				}
			}
			this.registerReceiver(adreceiver, new IntentFilter(
					NetworkService.ADbroadcast));
		}
	}

	/**
	 * Scales the image to the full screen width while keeping its aspect ratio, e.g. 600×300 gives
	 * h_w 0.5, and a 720-pixel-wide screen yields 720×360. Needs dm from LoadAD; a zero intrinsic
	 * width makes div throw, and a drawable that isn't a BitmapDrawable fails the cast.
	 */
	private Drawable getADDrawable(Drawable ADdrawable) {
		int intOrgW = ADdrawable.getIntrinsicWidth();
		int intOrgH = ADdrawable.getIntrinsicHeight();
		double h_w = div(intOrgH, intOrgW, 5);
		int w = dm.widthPixels;
		// The cast to int drops the fraction, e.g. 480 × 0.66667 = 320.0016 becomes 320.
		int h = (int) (w * h_w);
		Bitmap bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) ADdrawable)
				.getBitmap(), w, h, true);
		Drawable drawable = new BitmapDrawable(bitmap);
		String s = String.valueOf(drawable.getIntrinsicWidth());
		NetworkService.Log("Size", s + ","
				+ String.valueOf(drawable.getIntrinsicHeight()));
		return drawable;
	}
}
