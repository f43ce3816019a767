/*
 * Shows the page given in the uri extra inside a WebView that is added to the layout at run time,
 * with back, forward and close controls, in a window sized to 90% of the screen height. The
 * WebChromeClient progress callback drives two Runnables posted to a Handler. Load hides the page,
 * shows the progress bar and disables navigation on the first progress report of a load. Show
 * reveals the page and sets the back and forward buttons from the history at 100%. The blnLoad
 * flag keeps Load from being posted again until progress reaches 100. Pausing finishes the
 * activity, and onDestroy releases the WebView.
 */
package com.lanrovo.calltaxi;

import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrovo.runnable.ObjEnable;

public class MyWeb extends BaseActivity {

    WebView webview = null;
    ImageButton imgClose = null;
    TextView txtWeb = null;
    ProgressBar proBarWeb = null;
    Button btnWebBack = null;
    Button btnWebNext = null;
    Handler handler = null;
    LinearLayout webLinearlayout = null;
    /**
     * True from the first progress report of a load until progress reaches 100.
     */
    boolean blnLoad = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.weblayout);

	webLinearlayout = (LinearLayout) findViewById(R.id.webLinearlayout);
	imgClose = (ImageButton) findViewById(R.id.imgClose);
	txtWeb = (TextView) findViewById(R.id.txtWeb);
	proBarWeb = (ProgressBar) findViewById(R.id.proBarWeb);
	btnWebBack = (Button) findViewById(R.id.btnWebBack);
	btnWebNext = (Button) findViewById(R.id.btnWebNext);
	txtWeb.setText("網頁資訊");

	// Built in code and added to webLinearlayout, which is why onDestroy removes all views from
	// that layout before destroying it.
	webview = new WebView(this);
	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.FILL_PARENT);
	webview.setLayoutParams(lp);
	webLinearlayout.addView(webview);

	imgClose.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		finish();
	    }
	});

	handler = new Handler();

	Bundle bundle = getIntent().getExtras();
	if (bundle != null && bundle.containsKey("uri")) {

	    String srcpatch = bundle.getString("uri");

	    webview.setWebChromeClient(new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int progress) {

		    NetworkService.Log("progress", String.valueOf(progress));

		    // If the first report is already 100, Load and Show are both posted in that order and
		    // the page ends up visible.
		    if (blnLoad == false) {
			handler.post(Load);
			blnLoad = true;
		    }

		    if (progress == 100) {
			handler.post(Show);
			blnLoad = false;
		    }
		}
	    });

	    webview.setWebViewClient(new WebViewClient() {

		@Override
		public void onPageFinished(WebView view, String url) {

		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {

		    NetworkService.Log("Error", "Error: " + description);

		    Toast.makeText(MyWeb.this, "讀取網頁發生錯誤，請重新操作。",
			    Toast.LENGTH_SHORT).show();

		}
	    });

	    WebSettings websettings = webview.getSettings();
	    // 啟用JavaScript
	    websettings.setJavaScriptEnabled(true);
	    // 清除cache
	    webview.clearCache(true);
	    webview.loadUrl(srcpatch);
	    // The page stays hidden until Show runs at progress 100.
	    webview.setVisibility(View.GONE);

	}

	btnWebBack.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {

		ObjEnable oe = new ObjEnable(v);
		oe.start();

		if (webview.canGoBack()) {
		    webview.goBack();
		}
	    }
	});

	btnWebNext.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		ObjEnable oe = new ObjEnable(v);
		oe.start();

		if (webview.canGoForward()) {
		    webview.goForward();
		}

	    }
	});

	// ----------
	// 設定螢幕寬高
	DisplayMetrics dm = new DisplayMetrics();
	getWindowManager().getDefaultDisplay().getMetrics(dm);
	// Full width by 90% of the height, e.g. a screen 800 px tall gives a 720 px window.
	getWindow().setLayout(dm.widthPixels, (int) (dm.heightPixels * 0.9));

	// 顯示進度列
	getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
		Window.PROGRESS_VISIBILITY_ON);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    // Back walks the page history first and consumes the key; only with no history left does
	    // it close the screen.
	    if (webview.canGoBack()) {
		webview.goBack(); // 回上一頁
		return true;
	    } else {
		finish();
	    }

	}

	return super.onKeyDown(keyCode, event);
    }

    private Runnable Show = new Runnable() {
	public void run() {
	    webview.setVisibility(View.VISIBLE);
	    proBarWeb.setVisibility(View.GONE);
	    btnWebBack.setEnabled(webview.canGoBack());
	    btnWebNext.setEnabled(webview.canGoForward());
	    webview.getSettings().setBuiltInZoomControls(true);
	    webview.invalidate();
	    webview.requestFocusFromTouch();
	}
    };

    private Runnable Load = new Runnable() {
	public void run() {
	    proBarWeb.setVisibility(View.VISIBLE);
	    webview.setVisibility(View.GONE);
	    btnWebBack.setEnabled(false);
	    btnWebNext.setEnabled(false);
	    webview.getSettings().setBuiltInZoomControls(false);
	}
    };

    @Override
    public void onPause() {
	// Finishing on pause ends this screen whenever it leaves the foreground, so it is never
	// resumed from the back stack.
	finish();
	super.onPause();
    }

    @Override
    public void onDestroy() {
	// 回收webview
	webview.stopLoading();
	webview.setWebViewClient(null);
	webLinearlayout.removeAllViews();
	webview.clearCache(true);
	webview.destroy();

	super.onDestroy();
    }

}
