/*
 * Hosts a web page inside this layout and connects it to the student activity that owns the view.
 * The constructor inflates the layout and builds a message handler, then creates the web view and
 * exposes the activity's JavascriptBridge to page scripts under the name NativeBridge. Bridge
 * messages come back through the handler to the activity's parseJSONParams, and finished page
 * loads are forwarded to its onWebViewFinishedLoading. Callers drive the view with loadURL,
 * callbackWebView and hide.
 */
package com.dranonix.ilit.student.view20;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.dranonix.ilit.network.callservice.ClassStatus;
import com.dranonix.ilit.utility.CommonResponseCode;
import com.dranonix.ilit.utility.ILITUtility;
import com.dranonix.myeld.student.viewbts2017.R;

import java.lang.ref.WeakReference;

public class ILITAssignmentBroadcastView extends RelativeLayout implements
		CommonResponseCode, ILITWebview.ILITWebviewListener {

	private Context context;
	private RelativeLayout containerView, headerBarLayout;
	private ILITStudentApplication myApp = null;
	private ClassStatus broadcastedInfo = null;
	private ILITWebview webView;
	private View mainWebView;
	private JsHandler jsHandler;
	private ILITStudentActivity mActivity;
	private static final String TAG = ILITAssignmentBroadcastView.class
			.getSimpleName();

	public ILITAssignmentBroadcastView(Context context) {
		super(context);
		this.context = context;
		// The context must be an ILITStudentActivity; any other context makes this cast throw
		// ClassCastException.
		mActivity = (ILITStudentActivity) this.context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.ilit_broadcast_layout, this);
		containerView = (RelativeLayout) view
				.findViewById(R.id.broadcastContainerViewID);
		headerBarLayout = (RelativeLayout) view
				.findViewById(R.id.headerViewID);

		myApp = (ILITStudentApplication) mActivity.getApplication();
		// The handler has to exist before createWebView runs, because the bridge is constructed
		// with it.
		if (jsHandler == null) {
			jsHandler = new JsHandler(mActivity);
		}
		createWebView();
	}

	/**
	 * creating and loading webview with jsBridge which is SubClass of
	 * ILITStudentActivity
	 */
	private void createWebView() {
		webView = new ILITWebview(context, this);
		mainWebView = webView.getWebView();
		LayoutParams param = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mainWebView.setLayoutParams(param);
		containerView.addView(mainWebView);
		// The bridge is an inner-class instance bound to the activity and carries this view's
		// handler, so its messages reach JsHandler.
		webView.addJavascriptInterface(((ILITStudentActivity) this.context)
				.new JavascriptBridge(jsHandler), "NativeBridge");
	}

	/**
	 * load url to webview
	 * 
	 * @param url
	 */
	public void loadURL(String url) {
		headerBarLayout.setVisibility(View.GONE);
		webView.loadWebPage(url);
	}

	/**
	 * make the webview blank and hide the webview visibility
	 */
	public void hide() {
		this.setVisibility(View.GONE);
		// Loading about:blank after hiding replaces the current page with an empty one.
		webView.loadUrl("about:blank");
	}

	public void callbackWebView(String callback) {
		if (webView != null) {
			webView.loadUrl(callback);
		}
	}

	@Override
	public void OnWebViewFinishLoading(String url) {
		try {
			mActivity.onWebViewFinishedLoading(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the broadcastedInfo
	 */
	public ClassStatus getBroadcastedInfo() {
		return broadcastedInfo;
	}

	/**
	 * @param broadcastedInfo
	 *            the broadcastedInfo to set
	 */
	public void setBroadcastedInfo(ClassStatus broadcastedInfo) {
		this.broadcastedInfo = broadcastedInfo;
	}

	/**
	 * The handler is static and holds the activity only weakly, so queued messages do not keep the
	 * activity alive. If the activity has been collected, get() returns null, and the resulting
	 * exception is caught and printed.
	 */
	private static class JsHandler extends Handler {

		private final WeakReference<ILITStudentActivity> activityWeakReference;

		public JsHandler(ILITStudentActivity activity) {
			activityWeakReference = new WeakReference<ILITStudentActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// message from the javascript bridge
			case SUCESS_MESSAGE:
				if (msg != null) {
					try {
						activityWeakReference.get().parseJSONParams(
								msg.obj.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			// memory warning
			case MEMORY_WARING_MESSAGE:
				ILITUtility.log(TAG, "MEMORY_WARING_MESSAGE");
				System.gc();
				Runtime.getRuntime().gc();
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	}

	/**
	 * this interface will listen while javascript function call
	 * 
	 */
	public interface AssignmrntBroadcastListener {
		void parseJSONParams(String jsonString);

		void onWebViewFinishedLoading(String url);
	}
}
