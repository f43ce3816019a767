/*
 * Base class for the second version's screens. A broadcast receiver toggles keep-screen-on.
 * RequestThread sends one command to the dispatch centre and keeps reading replies until the
 * subclass's handleResponse reports the reply handled, a deadline passes or three transport errors
 * occur. All exchanges lock the second-version NetworkService class, so only one command and its
 * replies are on the shared socket at a time. Background threads reach the UI only through the
 * main-looper handler or runOnUiThread. The class also provides dialogs, progress display, a
 * rating form, image decoding and small utilities; the no-op hooks and RequestThread subclasses
 * only add names.
 */
package com.lanrovo.calltaxi.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.service.NetworkService;
import com.lanrovo.calltaxi.util.AddrMemoWatcher;
import com.lanrovo.calltaxi.util.ConfirmClickListener;

import java.util.ArrayList;
import java.util.List;

/** 第二版各畫面的基底: 與派車中心往來的指令執行緒、對話框與進度, 以及共用的工具; 同一成員的幾個名稱都是各畫面所用的 */
public class BaseActivity extends FragmentActivity {
	/**
	 * Broadcast actions for keep-screen-on; the receiver sets the flag for the ON action and
	 * clears it for any other action it receives.
	 */
	public static String ACTION_SCREEN_MODE_ON = "com.lanrovo.calltaxi.Add";
	public static String ACTION_SCREEN_MODE_OFF = "com.lanrovo.calltaxi.Clear";

	/**
	 * The activity itself, captured so inner classes and runnables can use it as their Context.
	 */
	Activity context = this;
	/**
	 * Bound to the main looper so RequestThread can post dialog and progress work from its
	 * background thread.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	View rootView = null;
	String fleetSeparator = " ";

	// 回應的分段 (以 $ 分開) 與要去除的字元
	String packetEnd = "\\$", packetStart = "%";

	/**
	 * Distinct codes from 101 to 109, one per kind of request or result.
	 */
	int permissionRequestCode = 101, cameraRequestCode = 102, historyRequestCode = 103, payReasonRequestCode = 104,
			requestCode = 105, locusRequestCode = 106, registerRequestCode = 107, websiteRequestCode = 108,
			mapRequestCode = 109;

	ProgressDialog progressDialog = null;
	/**
	 * Idempotent: it dismisses and clears the field, so running it again does nothing. It is
	 * posted from RequestThread and called directly in onDestroy.
	 */
	Runnable dismissProgressRunnable = new Runnable() {
		@Override
		public void run() {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	};

	BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_SCREEN_MODE_ON.equals(intent.getAction())) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_SCREEN_MODE_ON);
		filter.addAction(ACTION_SCREEN_MODE_OFF);
		// Registered here and unregistered in onDestroy; subclasses overriding either method must
		// call super to keep the pair balanced.
		registerReceiver(screenReceiver, filter);
		// Applies the stored setting at creation; later changes arrive as broadcasts.
		if (isScreenModeOpen()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(screenReceiver);
		// Closes a progress dialog left open by a request still running when the screen is
		// destroyed.
		dismissProgressRunnable.run();
	}

	public boolean isScreenModeOpen() {
		// Reads "ScreenMode" from the "SystemSetup" preferences, defaulting to false.
		return getSharedPreferences("SystemSetup", Context.MODE_PRIVATE).getBoolean("ScreenMode", false);
	}

	// ---- 共用標題列: 標題為畫面名稱, 右側按鈕預設隱藏 ----

	private void setupTitleBar() {
		// Must run after setContentView. Each toolbar view may be absent from a layout, hence the
		// null checks.
		rootView = findViewById(android.R.id.content);
		TextView title = (TextView) findViewById(R.id.toolbar_title);
		if (title != null) {
			title.setText(getTitle());
		}
		View right = findViewById(R.id.txtToolbarRight);
		if (right != null) {
			right.setVisibility(View.GONE);
		}
		right = findViewById(R.id.imgToolbarRight);
		if (right != null) {
			right.setVisibility(View.GONE);
		}
	}

	void initToolbar() { setupTitleBar(); }

	// ---- 伺服器回應: 子畫面覆寫它; isBreak=true 表示已處理 ----

	public Bundle handleResponse(String response, String act, String request, boolean unused) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("isBreak", false);
		return bundle;
	}

	/**
	 * No-op hooks that subclasses may override.
	 */
	void finishRequest(String request) { }
	void setHeader(String request) { }
	void setTitleText(String request) { }
	void updateKey(String request) { }
	void storeSession(String request) { }
	void setPendingKey(String request) { }

	/** "%Act=X^K=V...$" 轉成 Bundle */
	Bundle parseCommand(String command) {
		// Strips one leading "%" and one trailing "$", splits on "^", and cuts each item at its
		// first "=". For example, "%Act=Login^Result=0^Msg=a=b$" gives Act "Login", Result "0" and
		// Msg "a=b". Items without "=" are dropped, and a repeated key keeps its last value.
		Bundle bundle = new Bundle();
		for (String item : command.replaceAll("^%|\\$$", "").split("\\^")) {
			int index = item.indexOf("=");
			if (index != -1) {
				bundle.putString(item.substring(0, index), item.substring(index + 1));
			}
		}
		return bundle;
	}

	// ---- 送出指令: 顯示進度, 等待指定 Act 的回應, 斷線時重新連線登入 ----

	public class RequestThread extends Thread {
		String command, title, message;

		public RequestThread(Context context, String command, String title, String message) {
			// Every command ends with the "$" terminator whether or not the caller added it. The
			// context argument is ignored; the outer activity is used.
			this.command = command.endsWith("$") ? command : command + "$";
			this.title = title;
			this.message = message;
		}

		public RequestThread(Context context, String command) {
			this(context, command, "", "");
		}

		@Override
		public void run() {
			// An empty title means no progress dialog is shown.
			if (!title.equals("")) {
				handler.post(new ProgressDialogRunnable(context, title, message));
			}
			// Removes the "^chkpoint=false" marker before the command is sent or parsed.
			String send = command.replace("^chkpoint=false", "");
			String act = parseCommand(send).getString("Act", "");
			long needMillis = 10 * 1000;
			// Any Act starting with "Dispatch", such as "DispatchDetail", is matched as "Dispatch"
			// and waits 90 seconds instead of 10.
			if (act.startsWith("Dispatch")) {
				act = "Dispatch";
				needMillis = 90 * 1000;
			}
			// One deadline covers the first send, every read and any resends after errors.
			long end = System.currentTimeMillis() + needMillis;
			boolean done = false;
			// The same class lock that JobPollingTask takes, so one exchange's send and reads
			// cannot interleave with another's on the shared socket.
			synchronized (NetworkService.class) {
				boolean sent = false;
				int errors = 0;
				// Stops when a reply is handled, after three transport errors, or once the
				// deadline passes.
				while (!done && errors < 3 && System.currentTimeMillis() < end) {
					try {
						// Sends once per connection. After an error, sent is reset so the command
						// is resent; NetworkService.send then reconnects and logs in again first.
						if (!sent) {
							NetworkService.send(send);
							NetworkService.logError("Send", send);
							sent = true;
						}
						// Waits only for the remaining time, at least 1 ms because a socket
						// timeout of 0 would block forever. For example, a 10 second deadline with
						// 3.2 seconds used allows 6800 ms.
						String read = NetworkService.read((int) Math.max(1, end - System.currentTimeMillis()));
						NetworkService.logError("Read", read);
						// A reply the screen does not claim leaves done false, so the loop reads
						// again within the same deadline.
						done = handleResponse(read, act, send, false).getBoolean("isBreak", false);
					} catch (Exception e) {
						NetworkService.logError("RequestThread", String.valueOf(e));
						// Closing forces the next send to reconnect; each failure counts toward
						// the limit of three.
						NetworkService.close();
						sent = false;
						errors++;
					}
				}
			}
			// The progress dialog is dismissed whatever the outcome.
			handler.post(dismissProgressRunnable);
			if (!done) {
				// Shown only when no reply was handled before the deadline or the third error.
				showMessage("網路傳輸異常，請關開網路功能一次後再試。");
			}
		}
	}

	/**
	 * These subclasses add nothing but names; they behave exactly like RequestThread.
	 */
	public class RequestTask extends RequestThread {
		public RequestTask(Context context, String command, String title, String message) { super(context, command, title, message); }
		public RequestTask(Context context, String command) { super(context, command); }
	}

	public class SendRequestTask extends RequestThread {
		public SendRequestTask(Context context, String command, String title, String message) { super(context, command, title, message); }
	}

	public class SendTask extends RequestThread {
		public SendTask(Context context, String command) { super(context, command); }
	}

	public class SendThread extends RequestThread {
		public SendThread(Context context, String command) { super(context, command); }
	}

	public class BindCardTask extends RequestThread {
		public BindCardTask(Context context, String command, String title, String message) { super(context, command, title, message); }
	}

	/**
	 * Dismisses any current dialog before showing a new one, so the field references at most one.
	 * A finishing activity gets none.
	 */
	public class ProgressDialogRunnable implements Runnable {
		Context context;
		String title, message;

		public ProgressDialogRunnable(Context context, String title, String message) {
			this.context = context;
			this.title = title;
			this.message = message;
		}

		@Override
		public void run() {
			dismissProgressRunnable.run();
			if (!isFinishing()) {
				progressDialog = ProgressDialog.show(context, title, message);
			}
		}
	}

	void showProgress(String title, String message) {
		handler.post(new ProgressDialogRunnable(context, title, message));
	}

	void hideProgress() {
		handler.post(dismissProgressRunnable);
	}

	// ---- 對話框: 圖示、標題、訊息與一到兩個按鈕; 任何執行緒皆可呼叫 ----

	void showDialog(final int icon, final String title, final String message, final String button1, final String button2,
			final ConfirmClickListener listener1, final ConfirmClickListener listener2) {
		// Runs on the UI thread, so any thread, including a RequestThread, may call it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) return;
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				if (icon != 0) builder.setIcon(icon);
				if (!title.equals("")) builder.setTitle(title);
				if (!message.equals("")) builder.setMessage(message);
				// Buttons are added with a null listener, which dismisses on click. bindButton
				// then replaces that click handler for each button given a listener and passes
				// that listener the dialog.
				if (!button1.equals("")) builder.setNegativeButton(button1, null);
				if (!button2.equals("")) builder.setPositiveButton(button2, null);
				// Not cancelable: the back key and outside taps do not close it, only its buttons.
				builder.setCancelable(false);
				AlertDialog dialog = builder.show();
				// getButton returns null for a button that was not added, and bindButton ignores
				// null.
				bindButton(dialog, dialog.getButton(AlertDialog.BUTTON_NEGATIVE), listener1);
				bindButton(dialog, dialog.getButton(AlertDialog.BUTTON_POSITIVE), listener2);
			}
		});
	}

	private void bindButton(AlertDialog dialog, Button button, ConfirmClickListener listener) {
		if (button != null && listener != null) {
			listener.setDialog(dialog);
			button.setOnClickListener(listener);
		}
	}

	void showDialog(int icon, String title, String message, ConfirmClickListener listener) {
		// A single "確定" button in the positive slot.
		showDialog(icon, title, message, "", "確定", null, listener);
	}

	void showDialog(int icon, String title, String message) { showDialog(icon, title, message, null); }

	void showMessageDialog(String title, String message, ConfirmClickListener listener) { showDialog(0, title, message, listener); }

	void showNotice(int icon, String message) { showDialog(icon, "", message, null); }

	void showMessage(String message) { showDialog(0, "", message, null); }

	// ---- 評分: 與 ScoreActivity 相同的畫面, 送出 JobScore ----

	public void showScoreForm(final String fleet, String callNo, final String jobId, String appointDT, final int notificationId) {
		View view = LayoutInflater.from(context).inflate(R.layout.activity_score, null);
		final EditText commentEdit = (EditText) view.findViewById(R.id.editDriverComment);
		final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.driverRatingBar);
		commentEdit.addTextChangedListener(new AddrMemoWatcher(context, commentEdit));
		((TextView) view.findViewById(R.id.txtDriverScore)).setText("請幫 " + fleet + " 司機 " + callNo + " 評分");
		ratingBar.setNumStars(5);
		ratingBar.setRating(5);
		final AlertDialog dialog = new AlertDialog.Builder(context).setView(view).show();
		Button cancelButton = (Button) view.findViewById(R.id.btnDriverScoreCancel);
		cancelButton.setText(getString(R.string.close));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing without rating records a score of "-1" for the job and cancels its
				// notification.
				saveLastJobScore(jobId, "-1", notificationId);
				dialog.dismiss();
			}
		});
		view.findViewById(R.id.btnDriverScoreEnter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The rating is truncated to an integer and raised to at least 1: 3.5 gives 3 and
				// 0 gives 1.
				String score = String.valueOf((int) Math.max(1, ratingBar.getRating()));
				saveLastJobScore(jobId, score, notificationId);
				// The comment text goes into the command as typed.
				String send = "%Act=JobScore^Fleet=" + fleet + "^JobID=" + jobId + "^Score=" + score
						+ "^Comment=" + commentEdit.getText().toString() + "$";
				// The reply is passed to this activity's handleResponse, like any other
				// RequestThread.
				new RequestThread(context, send, "請稍後", "評分送出中...").start();
			}
		});
	}

	private void saveLastJobScore(String jobId, String score, int notificationId) {
		SharedPreferences prefs = getSharedPreferences("LastJob", MODE_PRIVATE);
		// The score is stored only when LastJob still holds this job, so rating an older job
		// leaves the latest job's record alone.
		if (prefs.getString("JobID", "").equals(jobId)) {
			prefs.edit().putString("Score", score).apply();
		}
		// -1 means there is no notification to cancel.
		if (notificationId != -1) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(notificationId);
		}
	}

	// ---- 圖片 ----

	/** 下載圖片, 失敗時為 null (在背景執行緒呼叫) */
	byte[] getImageBytes(String url) {
		// Uses the first-version downloader with 20 second timeouts; the network I/O runs on the
		// calling thread.
		return com.lanrovo.calltaxi.NetworkService.getBytes(url, 20 * 1000, 20 * 1000);
	}

	/** 依需要的大小取樣解碼 */
	Bitmap decodeBitmap(byte[] data, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image size, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int sampleSize = 1;
		// Doubles the sample size while halving again still meets both targets. For 2000x1500
		// scaled toward 400x300, the size goes 1 to 2 to 4, then stops because 2000/8 = 250 < 400;
		// the decoded result is 500x375.
		while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/** width, height 為 -1 時保持原大小 */
	Drawable bytesToDrawable(byte[] data, int width, int height) {
		Drawable drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(data, 0, data.length));
		// If either dimension is -1, the decoded size is kept.
		return width == -1 || height == -1 ? drawable : resizeDrawable(drawable, width, height);
	}

	Drawable resizeDrawable(Drawable drawable, int width, int height) {
		// Expects a BitmapDrawable, which is what bytesToDrawable produces.
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		return new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, width, height, true));
	}

	// ---- 其他 ----

	void CloseSoftKeybord(View view) {
		// A null view is ignored.
		if (view != null) {
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	void ShowSoftKeybord(View view) {
		if (view != null) {
			view.requestFocus();
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	Location getLastLocation() {
		// Returns null without fine-location permission.
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// Prefers the last GPS fix and falls back to the network fix; either may be null.
		return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	boolean isPackageInstalled(Context context, String packageName) {
		try {
			// A lookup that succeeds means the package is installed; NameNotFoundException means
			// it is not.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** 每一列的第一欄 */
	List<String> queryStrings(SQLiteDatabase database, String sql) {
		// Runs the SQL without bind arguments and collects column 0 of each row as a string; the
		// cursor is closed before returning.
		List<String> list = new ArrayList<String>();
		Cursor cursor = database.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			list.add(cursor.getString(0));
		}
		cursor.close();
		return list;
	}
}
