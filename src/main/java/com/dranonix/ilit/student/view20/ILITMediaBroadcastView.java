/*
 * Hosts a web view that plays broadcast media and lets page script talk to the activity. The
 * constructor needs an ILITStudentActivity as its context; it inflates the layout, builds a
 * JsHandler and then the web view, and registers a bridge named NativeBridge that is given the
 * handler. Messages reaching the handler carry JSON strings, which it forwards to the activity's
 * parseJSONParams. Finished page loads are also forwarded to the activity.
 */
package com.dranonix.ilit.student.view20;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.dranonix.ilit.utility.CommonResponseCode;
import com.dranonix.ilit.utility.ILITUtility;
import com.dranonix.myeld.student.viewbts2017.R;

import java.lang.ref.WeakReference;

public class ILITMediaBroadcastView extends RelativeLayout 
implements CommonResponseCode, ILITWebview.ILITWebviewListener{

	private static final String TAG = ILITBroadcastView.class.getSimpleName();
	private RelativeLayout containerView;
	private RelativeLayout headerBarLayout;
	private View mainWebView;
	private ILITWebview webView;
	private Context context;
	private ILITStudentActivity mActivity;
	private JsHandler jsHandler;
	private ILITStudentApplication myApp  = null;

	public ILITMediaBroadcastView(Context context) {
		super(context);
		this.context = context;
		mActivity = (ILITStudentActivity) context;
		LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mainView  = mLayoutInflater.inflate(R.layout.ilit_broadcast_layout, this);
		containerView = (RelativeLayout) mainView.findViewById(R.id.broadcastContainerViewID);
		headerBarLayout = (RelativeLayout) mainView.findViewById(R.id.headerViewID);
		myApp = ((ILITStudentApplication)mActivity.getApplication());
		// The handler must exist before createWebView runs, because that method hands it to the
		// bridge.
		if (jsHandler == null) {
			jsHandler = new JsHandler(mActivity);
		}
		createWebView();
	}

	private void createWebView(){
		webView = new ILITWebview(context, this);
		mainWebView = webView.getWebView();
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mainWebView.setLayoutParams(param);
		containerView.addView(mainWebView);
		// The bridge is an inner class of the activity, so it is created through the activity
		// instance; page script reaches it by the name NativeBridge.
		webView.addJavascriptInterface(((ILITStudentActivity) context).
				new JavascriptBridge(jsHandler),"NativeBridge");
	}


	public void loadURL(String url) {
		// The header bar is hidden whenever a URL is loaded, so the page fills the whole panel.
		headerBarLayout.setVisibility(View.GONE);
		webView.loadWebPage(url);
	}
	
	public void hide(){
		setVisibility(View.GONE);
		// Replacing the page unloads its content, so media on it does not keep playing while the
		// view is hidden.
		webView.loadUrl("about:blank");
	}
	
	public void callbackWebView(String url){
		// Does nothing if the web view has not been created.
		if (webView != null) {
			webView.loadUrl(url);	
		}
	}
	
	@Override
	public void OnWebViewFinishLoading(String url) {
		// Any exception from the activity is printed and swallowed, so it does not propagate into
		// the web view callback.
		try {
			mActivity.onWebViewFinishedLoading(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static and holding only a weak reference to the activity, so queued messages do not keep a
	 * destroyed activity in memory. The no-argument Handler constructor binds it to the Looper of
	 * the thread that builds it, which is the UI thread when the view's constructor runs there.
	 */
	private static class JsHandler extends Handler{
		private final WeakReference<ILITStudentActivity> activityWeakReference;

		// Constructs a new JsHandler referenced by the specified activity reference
		public JsHandler(ILITStudentActivity iltStudentActivity) {
			activityWeakReference = new WeakReference<ILITStudentActivity>(iltStudentActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// SUCESS_MESSAGE carries a JSON string in obj, passed to the activity's parser; a
			// collected activity makes get() null and the catch swallows the resulting exception.
			case SUCESS_MESSAGE:
				if (msg != null) {
					try {
						activityWeakReference.get().parseJSONParams(msg.obj.toString());						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			// MEMORY_WARING_MESSAGE is a memory warning; only logs and requests garbage collection.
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
	 * Declares the two callbacks that this class makes on the activity.
	 */
	public interface BroadcastListener{
		
		public void onWebViewFinishedLoading(String url);
		public void parseJSONParams(String jsonString);
	}
}
