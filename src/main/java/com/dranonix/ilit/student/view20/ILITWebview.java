/*
 * Wraps a WebView inflated from a layout, sets it up for script-driven pages, and reports finished
 * loads to an optional listener. The one- and two-argument constructors build the view in
 * initialize; the caller then adds getWebView() to its own hierarchy and loads pages with
 * loadWebPage or loadUrl. When a page asks for a fullscreen view, MyWebChromeClient hides the
 * WebView and shows that view in videoViewContainer with a button that runs the activity's back
 * handling. onHideCustomView later restores the page. mCustomView is shared between them and marks
 * whether such a view is showing.
 */
package com.dranonix.ilit.student.view20;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dranonix.ilit.utility.ILITUtility;
import com.dranonix.myeld.student.viewbts2017.R;

public class ILITWebview {
	private static final String TAG = "ILITWebview";

	private View mainView;
	public WebView webView;
	private Context context;
	/**
	 * Non-null only while a page's fullscreen view is shown; a second request during that time is
	 * refused.
	 */
	public View mCustomView;
	public FrameLayout videoViewContainer;
	/**
	 * Saved when the fullscreen view is shown and told when it is hidden again.
	 */
	private WebChromeClient.CustomViewCallback customViewCallback;

	public MyWebChromeClient mWebChromeClient;

	public ILITWebview(Context context) {
		this.context = context;
		initialize();
	}

	public ILITWebview(Context context, ILITWebviewListener listener) {
		this.context = context;
		this.listener = listener;
		initialize();
	}

	private ILITWebviewListener listener;

	public interface ILITWebviewListener {
		public void OnWebViewFinishLoading(String url);
	}

	/**
	 * Stores only the context and does not call initialize, so webView stays null and the
	 * null-guarded methods do nothing.
	 */
	public ILITWebview(Context context, AttributeSet attrs, int defStyle) {
		this.context = context;
	}

	public View getWebView() {
		return mainView;
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void initialize() {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no parent, so it appears only once the caller attaches the view returned
		// by getWebView.
		mainView = inflater.inflate(R.layout.webview_layout, null);
		videoViewContainer = (FrameLayout) mainView
				.findViewById(R.id.videoViewContainer);
		webView = (WebView) mainView.findViewById(R.id.webView);

		mWebChromeClient = new MyWebChromeClient();
		webView.setWebChromeClient(mWebChromeClient);

		webView.setBackgroundColor(Color.WHITE);
		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setVerticalScrollBarEnabled(false);
		webView.getSettings().getAllowContentAccess();

		webView.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.NORMAL);
		// Built-in zoom controls are switched on, but setSupportZoom(false) turns zooming itself
		// off.
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings()
				.setUserAgentString(
						"Android Mozilla/5.0 AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Lets the pages be inspected from a desktop browser's developer tools over USB
			// debugging.
			WebView.setWebContentsDebuggingEnabled(true);
		}
		// The condition admits API 17 and later, which the autoplay setting needs; that setting
		// lets media start without a tap.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
			// The pages may read the content files beside them, but reach the server only through
			// the native bridge, never from a file page straight to another origin.
			webView.getSettings().setAllowFileAccessFromFileURLs(true);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		// Wide viewport, overview mode and an initial scale of 1 percent together start the page
		// zoomed out to fit its width.
		webView.setInitialScale(1);

	}

	/**
	 * Each call installs a new WebViewClient in place of the earlier one, then loads url and
	 * focuses the WebView; any exception is logged and swallowed.
	 */
	public void loadWebPage(String url) {
		try {
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					// about:blank is skipped so the blank load in clearWebViewCache does not reach
					// the listener.
					if (listener != null && !url.equalsIgnoreCase("about:blank")) {
						listener.OnWebViewFinishLoading(url);
					}
					super.onPageFinished(view, url);
				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					ILITUtility.log(TAG, "onPageStarted " + url);
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					ILITUtility.log(TAG, "onReceivedError " + description);
					super.onReceivedError(view, errorCode, description,
							failingUrl);
				}

				@SuppressWarnings("deprecation")
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return super.shouldOverrideUrlLoading(view, url);
				}

				public void doUpdateVisitedHistory(WebView view, String url,
						boolean isReload) {
					super.doUpdateVisitedHistory(view, url, isReload);

				}
			});
			webView.loadUrl(url);
			webView.requestFocus();
		} catch (Exception e) {
			ILITUtility.log(TAG, "Exception " + e);
		}
	}

	public void setVisibility(int visibility) {
		if (mainView != null) {
			mainView.setVisibility(visibility);
		}
	}

	@SuppressLint("NewApi")
	public void loadUrl(String url) {
		// On API 19 and later the version check passes, so every URL is loaded.
		if (webView != null) {
			WebView.HitTestResult result = webView.getHitTestResult();
			// on older WebViews, skip javascript: URLs while a text field is focused
			if (!url.startsWith("javascript:") || result == null
					|| result.getType() != WebView.HitTestResult.EDIT_TEXT_TYPE
					|| Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
				webView.loadUrl(url);
		}
	}

	/**
	 * The bridge object is exposed to page scripts under name, and the WebView makes it available
	 * from the next page load on.
	 */
	public void addJavascriptInterface(ILITStudentActivity.JavascriptBridge object, String name) {
		webView.addJavascriptInterface(object, name);
	}

	/**
	 * True while a fullscreen view is on screen, between onShowCustomView and onHideCustomView.
	 */
	public boolean isVideoViewEnable() {
		return (videoViewContainer.getVisibility() == View.VISIBLE);
	}

	class MyWebChromeClient extends WebChromeClient {

		private View mVideoProgressView;
		private Button btn_minmz;

		@SuppressWarnings("deprecation")
		@Override
		public void onShowCustomView(View view,
				int requestedOrientation,
				CustomViewCallback callback) {
			// The three-argument form ignores the orientation and reuses the two-argument path.
			onShowCustomView(view, callback);

		}

		@Override
		public void onShowCustomView(View view,
				CustomViewCallback callback) {
			// A view already on screen means this request is refused: its callback is told at once
			// and the minimize button slides out.
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				btn_minmz.setAnimation(anim_botom);
				btn_minmz.setVisibility(View.INVISIBLE);
				return;
			}

			// The page is hidden and the fullscreen view takes its place in the container.
			mCustomView = view;
			webView.setVisibility(View.GONE);
			videoViewContainer.setVisibility(View.VISIBLE);
			videoViewContainer.addView(view);

			// A new button is made for each fullscreen view and pinned to the bottom-right corner
			// above it; tapping it runs the activity's back handling.
			btn_minmz = new Button(context);
			btn_minmz.setBackgroundResource(R.drawable.fullscreen);
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			flp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			btn_minmz.setLayoutParams(flp);
			videoViewContainer.addView(btn_minmz);

			btn_minmz.bringToFront();

			// The slide animations are loaded here, so they exist only once a fullscreen view has
			// been shown.
			anim_top = AnimationUtils.loadAnimation(
					context,
					R.anim.slide_in_top);
			anim_botom = AnimationUtils.loadAnimation(
					context,
					R.anim.slide_out_bottom);

			btn_minmz.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((ILITStudentActivity) context).onBackPressed();
				}
			});

			customViewCallback = callback;

		}

		@Override
		public View getVideoLoadingProgressView() {
			// Inflated on first request and reused afterwards.
			if (mVideoProgressView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				mVideoProgressView = inflater.inflate(R.layout.video_progress,
						null);
			}
			return mVideoProgressView;
		}
		

		@Override
		public void onHideCustomView() {

			super.onHideCustomView();

			// Acts only while a fullscreen view is showing. It restores the page, removes that
			// view, tells the saved callback, hides the button and clears mCustomView so the next
			// request is accepted.
			if (mCustomView != null) {

				webView.setVisibility(View.VISIBLE);

				videoViewContainer.setVisibility(View.GONE);
				mCustomView.setVisibility(View.GONE);

				videoViewContainer.removeView(mCustomView);
				customViewCallback.onCustomViewHidden();

				btn_minmz.setAnimation(anim_botom);
				btn_minmz.setVisibility(View.INVISIBLE);

				mCustomView = null;
			}

		}

		private Animation anim_top, anim_botom;

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			// Page console output goes to the debug log with its line and source, and the default
			// result lets normal handling carry on.
			Log.d("MYAPPCONSOL", consoleMessage.message() + "\nLINE:: "
					+ consoleMessage.lineNumber() + "\nsourceID:: "
					+ consoleMessage.sourceId());
			return super.onConsoleMessage(consoleMessage);
		}

	}

	public void clearWebViewCache() {

		if (webView != null) {
			// Loading about:blank first drops the current page; clearCache(true) also removes the
			// cached files on disk.
			webView.loadUrl("about:blank");
			webView.clearCache(true);
			webView.destroyDrawingCache();
		}
	}

	/**
	 * Turns JavaScript off for the WebView; activateJS turns it back on.
	 */
	public void freeze() {
		if (webView != null) {
			webView.getSettings().setJavaScriptEnabled(false);
		}
	}

	public void activateJS() {
		if (webView != null) {
			webView.getSettings().setJavaScriptEnabled(true);
		}
	}

}
