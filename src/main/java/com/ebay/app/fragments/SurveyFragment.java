/*
 * Shows a web survey in a WebView and returns to the About screen when the survey ends, a load
 * fails, or the page closes or confirms. onCreateView picks the survey URL by locale, unless the
 * stored "surveyDone" flag says the survey was already taken and an end URL exists. MySubClient
 * checks each page start for completion URLs, records completion in shared preferences and blocks
 * any later navigation. surveyInProgress decides whether onPause logs a cancel event. The progress
 * bar is shown when a navigation starts and hidden when a page finishes.
 */
package com.ebay.app.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.config.Constants;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;
import com.ebay.app.web.SubClient;

public class SurveyFragment extends BaseFragment {

  private static final String TAG = SurveyFragment.class.getSimpleName();

  private WebView webView;
  /**
   * Set true on each view creation and cleared only by surveyCompleted.
   */
  private boolean surveyInProgress;

  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    surveyInProgress = true;
    View rootView = inflater.inflate(R.layout.survey, container, false);

    SharedPreferences MyPrefs = getActivity().getSharedPreferences(
        "EbayPrefs", 0);
    // Defaults to false, so a user with no stored flag always gets the survey.
    boolean surveyDone = MyPrefs.getBoolean("surveyDone", false);

    ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.TakeOurSurvey);
    webView = (WebView) rootView.findViewById(R.id.SurveyWebView);
    webView.getSettings().setBuiltInZoomControls(true);
    webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    webView.getSettings().setJavaScriptEnabled(true);

    webView.setWebViewClient(new MySubClient(getActivity()));

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onCloseWindow(WebView window) {
        // Called when page script closes the window; the user is taken back to the About fragment.
        clearStackToFragment(AboutFragment.class.getName());
      }

      @Override
      public boolean onJsConfirm(WebView view, String url, String message,
          JsResult result) {
        Log.d(TAG,"onJsConfirm: url '" + url + "' message '" + message + "'");
        // Both clients are detached first so this WebView sends no further callbacks while the
        // back stack is cleared.
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        clearStackToFragment(AboutFragment.class.getName());
        return true;
      }

    });
    webView.requestFocus(View.FOCUS_DOWN);
    webView.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_UP:
          // Focus is requested on touch so the page can take input; returning false lets the
          // WebView still handle the event.
          if (!v.hasFocus()) {
            v.requestFocus();
          }
          break;
        }
        return false;
      }
    });

    // The survey loads when it is not yet done or when there is no end URL to show; otherwise
    // surveyCompleted shows the end page directly.
    if (!surveyDone || (AppConfig.getInstance().SURVEY_URL_END == null)) {
      showProgressBar();
      if (AppConfig.getInstance().getAppLocale() == Constants.AppLocale.LocaleCA) {
        // In the Canadian app locale, any language other than en-CA gets the alternate survey URL.
        if (AppConfig.getInstance().getLocale().equals("en-CA")) {
          webView.loadUrl(AppConfig.getInstance().SURVEY_URL);
        } else {
          webView.loadUrl(AppConfig.getInstance().SURVEY_URL_ALT);
        }
      } else {
        webView.loadUrl(AppConfig.getInstance().SURVEY_URL);
      }
    } else {
      surveyCompleted();
    }

    return rootView;
  }

  /**
   * Tracks a cancel event when the fragment is left while the survey is
   * still in progress.
   */
  @Override
  public void onPause() {
    super.onPause();
    if (surveyInProgress) {
      googleAnalyticsTrackEvent(
          "Feedback",
          "Feedback",
          "FeedbackCancel",
          GoogleAnalyticsWrapper.makeGAStandardLabelValues());
    }
  }

  private void surveyCompleted() {
    surveyInProgress = false;
    // Without an end URL there is nothing more to show, so the fragment leaves at once; with one,
    // the end page is loaded.
    if (AppConfig.getInstance().SURVEY_URL_END == null) {
      hideProgressBar();
      clearStackToFragment(AboutFragment.class.getName());
    } else {
      showProgressBar();
      webView.loadUrl(AppConfig.getInstance().SURVEY_URL_END);
    }
  }

  private void updateSurveyPref(boolean surveyCompleted) {
    SharedPreferences MyPrefs = getActivity().getSharedPreferences(
        "EbayPrefs", 0);
    SharedPreferences.Editor editor = MyPrefs.edit();
    editor.putBoolean("surveyDone", surveyCompleted);
    // commit writes synchronously, so the flag is stored before the fragment is cleared from the
    // stack.
    editor.commit();
  }

  public final class MySubClient extends SubClient {
    /**
     * Counts page starts; the count is only logged.
     */
    private int countOfUrlRespons;
    /**
     * Once set, every later navigation request is swallowed. It is guarded by this client's
     * monitor because onPageStarted also writes it.
     */
    private boolean stopLoadingPages;

    public MySubClient(Context context) {
      super(context);
      countOfUrlRespons = 0;
      stopLoadingPages = false;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {

      hideProgressBar();
      Log.d(TAG,"onPageFinished: " + url);
      super.onPageFinished(view, url);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {

      showProgressBar();
      Log.d(TAG,"shouldOverrideUrlLoading: " + url);

      synchronized (this) {
        if (stopLoadingPages) {
          return true;
        }
      }

      // This one URL is refused, so the WebView does not navigate to it.
      if (url.equals("https://de.surveymonkey.com/pricing/")) {
        return true; 
        // We return true here so the system does not attempt to do anything
        // with the click for 'Pricing Chart'.
      }

      return super
          .shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

      synchronized (this) {
        countOfUrlRespons += 1;
        Log.d(TAG,"count " + countOfUrlRespons + " url '" + url + "'");

        // With an end URL configured, reaching a landing or thank-you page ends the survey and
        // leaves directly. Without one, reaching the main site name ends it through
        // surveyCompleted, which then leaves because the end URL is null.
        if (AppConfig.getInstance().SURVEY_URL_END != null) { 
          if (url.contains("Home_Landing") || url.contains("s_thankyou")) {
            stopLoadingPages = true;
            SurveyFragment.this.updateSurveyPref(true);
            SurveyFragment.this
                .clearStackToFragment(AboutFragment.class.getName());
          }
        } else {
          if ((AppConfig.getInstance().MAIN_SITE_NAME != null)
              && url.contains(AppConfig.getInstance().MAIN_SITE_NAME)) {
            stopLoadingPages = true;
            webView.setWebChromeClient(null);
            SurveyFragment.this.updateSurveyPref(true);
            SurveyFragment.this.surveyCompleted();
          }
        }
      }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
        String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);

      // The error description fills the placeholder in the WebPageLoadError string before the
      // toast is shown.
      final String finalErrorMsg = String.format(
          SurveyFragment.this.getString(R.string.WebPageLoadError), description);

      Toast.makeText(SurveyFragment.this.getActivity(), finalErrorMsg, Toast.LENGTH_LONG).show();

      SurveyFragment.this.clearStackToFragment(AboutFragment.class.getName());
    }
  }
}
