/*
 * Hosts a WebView that loads the URL from its arguments, keeps followed links inside the same
 * view, and shows or hides the base progress bar as pages load. The menu listener and parent tags
 * must be set before the fragment is created, and they are carried through saved state. Each
 * options menu callback looks up its listener again through findMenuInterface, so the listener can
 * change or disappear between calls. A retry dialog, guarded by a flag, reports back through
 * onClick, which reloads the URL or clears the stack.
 */
package com.ebay.app.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ebay.app.R;
import com.ebay.app.fragments.dialogs.BaseDialogFragment;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;

/**
 * A fragment that shows a web page and lets a listener fragment, optionally found in a parent fragment, provide its options menu.
 *
 */
public class WebViewFragment extends BaseFragment implements BaseDialogFragment.OnClickListener {
    
	/**
	 * Implemented by the fragment named by the listener tag; findMenuInterface casts the found
	 * fragment to this type, so the tagged fragment must implement it or the cast throws.
	 */
	public static interface WebViewMenuInterface {
		public void onWebViewPrepareOptionsMenu(Menu menu);
		public void onWebViewOptionsMenuClosed(Menu menu);
		public void onWebViewCreateOptionsMenu(Menu menu, MenuInflater inflater);
		public boolean onWebViewOptionsItemSelected(MenuItem item);

	}
	
    /**
     * Arguments key for the page address read back in onCreate.
     */
    public static final String URL = "WebViewFragment.url";
	/**
	 * Serves both as the fragment tag of the retry dialog and as the dialog name compared in
	 * onClick.
	 */
	public static final String WEBVIEW_RETRY = "webViewRetry";
	protected WebView webView;
	private String listener;
	private String listenerParent;
	private String toastMsg;
	protected String url;
	protected boolean isRetryDialogShowing = false;
	private StyledGeneralDialogFragment webViewRetryDialog;
	/**
	 * True while the progress bar is shown, so progress updates below 100 show it once rather than
	 * on every callback.
	 */
	private boolean spinning = false;
	
	/**
	 * The URL goes into the arguments bundle so that it is still there when the fragment is
	 * re-created.
	 */
	public static WebViewFragment newInstance(String url) {
		Bundle b = new Bundle();
		b.putString(WebViewFragment.URL, url);
		WebViewFragment w = new WebViewFragment();
		w.setArguments(b);
		return w;
	}

	public void setStartupToastMessage(String msg) {
		toastMsg = msg;
	}
	
	/**
	 * Before the fragment is created, set the options listener.  This allows to add menus / options to the web view frame
	 */
	public void setOptionsMenuCallback(String tag) {
		listener = tag;
		// Menu callbacks are enabled only when a tag is given; a null tag turns them off.
		setHasOptionsMenu(listener != null);
	}
	
	public void setOptionsListenerParent(String tag) {
		listenerParent = tag;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
        	url = b.getString(WebViewFragment.URL);
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		webView = (WebView)inflater.inflate(R.layout.web_view_fragment, container, false);
		initWebView();

		// Without a URL argument nothing is loaded.
		if (url != null) {
		    webView.loadUrl(url);
		}

		// The listener and parent tags are saved and restored; the toast message is not.
		if (savedInstanceState != null) {
			listener = savedInstanceState.getString("listener");
			listenerParent = savedInstanceState.getString("listenerParent");
		}

		// Shown on every view creation, not only the first, while a message is set.
		if (toastMsg != null) {
			Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_LONG).show();
		}
		
		return webView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("listener", listener);
		savedInstanceState.putString("listenerParent", listenerParent);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    WebViewMenuInterface menuInterface = findMenuInterface();
	    if (menuInterface != null) {
            menuInterface.onWebViewCreateOptionsMenu(menu, inflater);
        }
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		WebViewMenuInterface menuInterface = findMenuInterface();
		if (menuInterface != null) {
			menuInterface.onWebViewPrepareOptionsMenu(menu);
		}
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    WebViewMenuInterface menuInterface = findMenuInterface();
	    // When no listener is found this returns false, so the item is left for other handlers.
	    return menuInterface != null ? menuInterface.onWebViewOptionsItemSelected(item) : false;
	}
	
	protected void initWebView() {
	    webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        
        webView.setWebChromeClient(new WebChromeClient() {
            
            // Example: progress 10 shows the bar and sets spinning, 60 does nothing, and 100 hides
            // the bar and clears the flag so that the next page load shows it again.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {            
                if ((newProgress != 100) && (!spinning)) {
                    showProgressBar();
                    spinning = true;
                } else if (newProgress == 100) {
                    hideProgressBar();
                    spinning = false;
                }
            }
            
        });
        
        webView.setWebViewClient(new WebViewClient() {
            // Loads every followed link in this same WebView and returns true, so navigation stays
            // in the fragment instead of being handed to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
              view.loadUrl(url);
              return true;
            }
        }); 
	}
	
	protected WebViewMenuInterface findMenuInterface() {
	    WebViewMenuInterface menuInterface = null;
	    FragmentManager fm;
        // An empty parent tag counts as unset, so the listener is looked up in this fragment's own
        // manager.
        if(listenerParent != null && listenerParent.length() > 0) {
            Fragment parentFragment = getFragmentManager().findFragmentByTag(listenerParent);
            fm = parentFragment.getChildFragmentManager();
        }
        else
            fm = getFragmentManager();
        
	    // With no listener tag the result is null, and every menu callback then does nothing.
	    if (listener != null && listener.length() > 0) {
	        menuInterface = (WebViewMenuInterface)fm.findFragmentByTag(listener);
	    }
	    
	    return menuInterface;
	}
	
	protected void showWebviewRetryDialog() {
    	// The flag keeps repeated failures from stacking several retry dialogs; onClick clears it.
    	if (!isRetryDialogShowing) {
			webViewRetryDialog = StyledGeneralDialogFragment.newInstance(WEBVIEW_RETRY,
    			getString(R.string.NetworkFailureTitle), getString(R.string.io_error), 
    			getString(R.string.Retry), getClass(), getString(R.string.Cancel), getClass());
    				
        	isRetryDialogShowing = true;
        	webViewRetryDialog.hideAndShow(getActivity(), getFragmentManager(), WEBVIEW_RETRY);
    	}
	}
	
	@Override
	public void onClick(String dialogName, int which, Bundle object) {
			// The progress bar is hidden and the flag is cleared for any dialog reply, whatever
			// the dialog name.
			hideProgressBar();
			if (dialogName.equals(WEBVIEW_RETRY)) {
				// Retry reloads the original argument URL, not the page last followed; any other
				// button clears the stack.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					webView.loadUrl(url);
				} else {
					clearStack();
				}
			}
			isRetryDialogShowing = false;
	}
	
}
