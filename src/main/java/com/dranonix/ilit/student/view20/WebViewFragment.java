/*
 * Shows a sign-on web page in a fragment and hands the captured login ticket to the host activity.
 * The host must implement EBInterface: onSuccesEB receives a JSON object holding the page URL and
 * the ticket, and onEBClose is called when the close button is pressed. loadWebPage installs a
 * client that shows a progress layer while pages load. It follows SAML target redirects itself and
 * watches for a URL carrying "ticket=ST-". clearWebViewCache runs before the first load and after
 * each success or close, so no cookies or cache from an earlier session remain.
 */
package com.dranonix.ilit.student.view20;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dranonix.ilit.subview.ILITCustomDialogError;
import com.dranonix.ilit.utility.ILITUtility;
import com.dranonix.ilit.utility.URLType;
import com.dranonix.myeld.student.viewbts2017.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewFragment extends Fragment {
	private String TAG = "WebViewFragment";
	private Context context;
	public WebView webView;
	public Button close;
	ViewGroup webViewcontainer;
	private FrameLayout prg_lay1;
	private ILITCustomDialogError alertDialog;
	/**
	 * Set in onAttach; never null once the fragment is attached.
	 */
	EBInterface listener;

	public interface EBInterface {
		public void onSuccesEB(final String value);
		public void onEBClose();
	}

	@Override
	public void onAttach(Activity activity) {
		context = activity;
		try {
			// A host without EBInterface fails right away with an exception naming the activity.
			listener = (EBInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement EBInterface ");
		}
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.easybridge_webview, container, false);
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		webView = (WebView) v.findViewById(R.id.easyBridgewebview);
		close = (Button) v.findViewById(R.id.webClose);
		// Kept so the close button and a captured ticket can empty the parent container.
		webViewcontainer = container;
		prg_lay1 = (FrameLayout) v.findViewById(R.id.prg_lay1);
		prg_lay1.setVisibility(View.VISIBLE);

		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				webViewcontainer.removeAllViews();
				clearWebViewCache();
				listener.onEBClose();
			}
		});

		// Replaced by the client installed in loadWebPage before the first page loads.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setVerticalScrollBarEnabled(true);
		webView.getSettings().getAllowContentAccess(); // api level 11
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollContainer(true);
		webView.setScrollbarFadingEnabled(false);
		webView.getSettings().setUserAgentString("Android Mozilla/5.0 AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
		webView.setInitialScale(1);
		// Clearing before the first load means sign-on always starts without earlier session
		// cookies.
		clearWebViewCache();
		loadWebPage(URLType.SSO.getUrl());
		return v;
	}

	public void loadWebPage(String finalUrl) {
		try {
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					prg_lay1.setVisibility(View.GONE);
					super.onPageFinished(view, url);
				}

				@Override
				public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
					ILITUtility.log(TAG, "onReceivedSslError ");
					
					// Only OK cancels the certificate handler and restarts sign-on from a cleared
					// state; Yes and Cancel only dismiss the dialog.
					showAlert(getResources().getString(R.string.invalid_cert), ILITCustomDialogError.ALERT_SIMPLE_MESSAGE, 
							new ILITCustomDialogError.ILITCustomDialogErrorListener() {
						
						@Override
						public void OnAlertYesButtonClicked(int value) {
							
							if(alertDialog!=null)
								alertDialog.dismiss();
						}
						
						@Override
						public void OnAlertOkButtonClicked(int value) {
							
							if(alertDialog!=null)
								alertDialog.dismiss();
							handler.cancel();
							clearWebViewCache();
							loadWebPage(URLType.SSO.getUrl());
						}
						
						@Override
						public void OnAlertCancelButtonClicked(int value) {

							if(alertDialog!=null)
								alertDialog.dismiss();
						}
					});
				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					prg_lay1.setVisibility(View.VISIBLE);
					ILITUtility.log(TAG, "onPageStarted " + url);
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					ILITUtility.log(TAG, "onReceivedError " + description);
					super.onReceivedError(view, errorCode, description, failingUrl);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean ret = false;
					ILITUtility.log(TAG, "shouldOverrideUrlLoading " + url);

					if (url.contains("samlTarget=")) {
						String substringsaml = "samlTarget=";
						int samlTargetIndex = url.indexOf(substringsaml);
						String samlTargetUrl = url.substring(samlTargetIndex+ substringsaml.length());
						// Encode '+' as a space for the SAML target URL
						samlTargetUrl = samlTargetUrl.replace("+", "%20");
						
						ILITUtility.log(TAG, "shouldOverrideUrlLoading SAMLURL=> "
								+ samlTargetUrl);

						loadWebPage(samlTargetUrl);
						// The target is loaded instead of the redirect URL.
						ret = true;
					} else if(url.contains("ticket=ST-")){
					
						ILITUtility.log(TAG, "Captured "
								+ url);

						String[] data = url.split("\\?");
						String dataUrl = data[0];
						String token = data[1].split("\\=")[1];
						JSONObject tokendata = new JSONObject();
						try {
							tokendata.put("url",dataUrl);
							tokendata.put("token",token);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The host is notified before the cache and the views are cleared.
						listener.onSuccesEB(tokendata.toString());

						clearWebViewCache();
						webViewcontainer.removeAllViews();
						// The ticket URL itself is left to the default handling.
						ret = super.shouldOverrideUrlLoading(view, url);
					} else {
						ret = super.shouldOverrideUrlLoading(view, url);
					}

					return ret;
				}

				@Override
				public void doUpdateVisitedHistory(WebView view, String url,
						boolean isReload) {
					super.doUpdateVisitedHistory(view, url, isReload);
				}
			});

			webView.loadUrl(finalUrl);
			webView.requestFocus();
		} catch (Exception e) {
			ILITUtility.log(TAG, "Exception " + e);
		}
	}
	/**
	 * Loads a blank page and clears the cache, including disk files. Cookies are removed even when
	 * no web view exists yet.
	 */
	public void clearWebViewCache() {
		if (webView != null) {
			webView.loadUrl("about:blank");
			webView.clearCache(true);
			webView.destroyDrawingCache();
		}
		// Creates the sync manager that older platforms need before CookieManager is used.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}
	
	public void showAlert(String msg, int type, ILITCustomDialogError.ILITCustomDialogErrorListener alertListener) {
		// The dialog is created once and then reused, with the listener of the latest alert.
		if (alertDialog == null) {
			alertDialog = new ILITCustomDialogError(context,R.style.CustomDialogWhiteError, alertListener);
		}
		alertDialog.setListener(alertListener);
		
		alertDialog.setDialogText(getString(R.string.alert_msg_title), msg, type);

		alertDialog.show();
	}
	
}
