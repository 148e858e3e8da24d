/*
 * Shows the license agreement in a WebView and lets the user accept it. onCreateView inflates the
 * layout, shows a full-screen progress overlay, disables the agree button and loads one of two
 * configured URLs depending on the locale. The inner web client hides the overlay when a page
 * finishes and re-enables the button unless a load error was reported first, using the shared
 * enableButtons flag. Accepting records the accepted version, calls acceptEula on the hosting
 * DrawerActivity and switches to the browse host fragment.
 */
package com.ebay.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ebay.app.R;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.config.AppConfig;
import com.ebay.app.fragments.hosts.BrowseHostFragment;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.Utils;
import com.ebay.app.web.SubClient;

public class InitialTermsAndConditionsFragment extends BaseFragment {
	
    private Button agreeButton;

    private View rootView;

    /**
     * Cleared only by MySubClient.onReceivedError and never set back to true here, so after any
     * load error the agree button stays disabled for the life of this fragment instance.
     */
    private boolean enableButtons = true;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.term_condition, container, false);
        
        Utils.showProgressBarScreen(getActivity().getWindow(), (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        
		LinearLayout titleBar = (LinearLayout) rootView.findViewById(R.id.title_bar);
		if (titleBar != null) {
			titleBar.setVisibility(View.GONE);
		}

		// Initialize Buttons
		agreeButton = (Button) rootView.findViewById(R.id.agreeButton);
		// The button starts disabled so the user cannot agree before the agreement page has
		// loaded; onPageFinished enables it.
		disableButtons();

		WebView webView = (WebView) rootView.findViewById(R.id.webView);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setWebViewClient(new MySubClient(getActivity()));
		String eulaURL = AppConfig.getInstance().EULA_LINK;
		String lang =AppConfig.getInstance().getLocale();
		// For example, a locale of "fr_CA" selects the alternate link, while null or "en_CA" keeps
		// EULA_LINK.
		if (lang != null && lang.startsWith("fr")) {
			eulaURL = AppConfig.getInstance().EULA_LINK_ALT;
		}
		webView.loadUrl(eulaURL);

		agreeButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
                AppHelper.setLatestAcceptedEulaVersionCode();
				// The cast requires the host to be a DrawerActivity; any other host throws
				// ClassCastException here.
				DrawerActivity drawerActivity = (DrawerActivity) getActivity();

                drawerActivity.acceptEula();

				drawerActivity.switchToFragment(BrowseHostFragment.class, true);
			}
		});

        return rootView;
	}
	
	@Override
	public void onResume() {
		turnOffNavigation();
		super.onResume();
		// Pageview of EULA
		super.googleAnalyticsPageView("EULAInstall");
	}

	private void disableButtons() {
		if (agreeButton != null) {
			agreeButton.setEnabled(false);
		}
	}

	private void enableButtons() {
		if (agreeButton != null) {
			agreeButton.setEnabled(true);
		}
	}

	/**
	 * This class will be the internal WebView client by which we try to have
	 * control over webpage behavior. For example, if certain link is clicked, a
	 * new browser should be opened to bring the user to the link rather than
	 * bring the user to a new webpage within the app
	 */
	public final class MySubClient extends SubClient {
		public MySubClient(Context mContext) {
			super(mContext);
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// The callback can arrive after the fragment has lost its activity, when getActivity()
			// returns null; the check then skips both hiding the overlay and enabling the button.
			if (getActivity() != null && getActivity().getWindow() != null) {
				Utils.hideProgressBarScreen(getActivity().getWindow());
				if (enableButtons) {
					enableButtons();
				}
			}
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link followed inside the page goes to an external ACTION_VIEW handler, and
			// returning true stops the WebView from loading it itself. If no activity can take the
			// URI, the exception is logged and the click is dropped.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				startActivity(i);
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "Unable to start activity.", e);
			}

			return true;
		}

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only the flag changes here; a later onPageFinished still hides the overlay but skips
            // enabling the button.
            enableButtons = false;
        }
    }

}
