/*
 * Base preference activity that reports creation, resume, pause, stop and destruction to the
 * analytics wrapper. It also brackets each visible period with comScore's foreground enter and
 * exit calls.
 */
package com.ebay.app.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.comscore.analytics.comScore;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;

public class BasePreferenceActivity extends ActionBarActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
   
        super.onCreate(savedInstanceState);		
    
        GoogleAnalyticsWrapper.getInstance(this).activityCreated();
	}
	
	 @Override
	 protected void onResume() {
	   super.onResume();
	   GoogleAnalyticsWrapper.getInstance(this).activityResumed();	   
       comScore.onEnterForeground();
 	 }

    @Override
    protected void onPause() {
      super.onPause();
      GoogleAnalyticsWrapper.getInstance(this).activityPaused();      
      comScore.onExitForeground();
   }
    
    @Override
    protected void onStop() {
      super.onStop();

      // The most recently recorded page-view name is passed to activityStopped, so the stop is
      // reported against the last page this wrapper tracked.
      String pageScreen = GoogleAnalyticsWrapper.getInstance(this).getRecentPageViewName();
      GoogleAnalyticsWrapper.getInstance(this).activityStopped(pageScreen);
    }
    
    @Override
    protected void onDestroy() {
    	
        super.onDestroy();
        GoogleAnalyticsWrapper.getInstance(this).activityDestroyed();
    }

}
