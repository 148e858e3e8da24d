/*
 * Builds the About screen as a list of tappable rows, each reusing a layout that holds an
 * abouttext label, and routes every tap through onClick by view id. Some rows are hidden by
 * configuration flags or a saved preference. Category names and the app version string are
 * captured while the view is created and feed the two support paths: a prefilled mail draft or a
 * support web page with query parameters. Picking a new country hands the choice to a helper, sets
 * a restart result code and closes the hosting activity.
 */
package com.ebay.app.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.config.Constants;
import com.ebay.app.data.workers.CategoryDBWorker;
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.fragments.dialogs.CountryFilterDialog;
import com.ebay.app.fragments.dialogs.ShareDialogFragment;
import com.ebay.app.model.Location;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.StateUtils;
import com.ebay.app.util.Utils;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;

import java.net.URLEncoder;
import java.util.ArrayList;

public class AboutFragment extends BaseFragment implements View.OnClickListener,
		CountryFilterDialog.CountrySelectionListener {

	private View rootView;
	/**
	 * Filled from the package version name in onCreateView and reused by both support paths; it
	 * stays empty if that lookup throws.
	 */
	private String appVersion = "";
	/**
	 * Created in onCreate and closed in onDestroy; getCategoryName uses it while the view is
	 * built.
	 */
	private CategoryDBWorker categoryDbWorker;
	/**
	 * Display name of the saved post-ad category, or the All Ads string when none is saved; used
	 * only in the support mail body.
	 */
	private String selectedPostCatName;
	private String selectedSearchCatName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		categoryDbWorker = new CategoryDBWorker();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// The page view is recorded every time the view is inflated, not once per fragment
		// instance.
		super.googleAnalyticsPageView("About");
		rootView = inflater.inflate(R.layout.about_fragment, container, false);

		LinearLayout layoutRow = (LinearLayout) rootView.findViewById(R.id.termcondition);
		TextView tv = (TextView) layoutRow.findViewById(R.id.abouttext);
		tv.setText(getResources().getString(R.string.TermsOfUse));

		layoutRow.setOnClickListener(this);

		layoutRow = (LinearLayout) rootView.findViewById(R.id.survey);
		// The survey row is shown only when a survey URL is configured; onResume may still hide it
		// later.
		if (AppConfig.getInstance().SURVEY_URL != null) {
			tv = (TextView) layoutRow.findViewById(R.id.abouttext);
			tv.setText(getResources().getString(R.string.TakeOurSurvey));
			layoutRow.setOnClickListener(this);
		} else {
			layoutRow.setVisibility(View.GONE);
		}
		layoutRow = (LinearLayout) rootView.findViewById(R.id.recommend);
		tv = (TextView) layoutRow.findViewById(R.id.abouttext);
		tv.setText(getResources().getString(R.string.RecommendAppCell));

		layoutRow.setOnClickListener(this);

		layoutRow = (LinearLayout) rootView.findViewById(R.id.contactus);
		tv = (TextView) layoutRow.findViewById(R.id.abouttext);
		tv.setText(getResources().getString(R.string.ContactAppSupport));

		layoutRow.setOnClickListener(this);

		layoutRow = (LinearLayout) rootView.findViewById(R.id.copyright);
		tv = (TextView) layoutRow.findViewById(R.id.abouttext);
		tv.setText(getResources().getString(R.string.Copyright));

		layoutRow.setOnClickListener(this);

		// The change-country row needs both multi-country support and the option to choose a
		// country; otherwise it is hidden and can never be tapped.
		if (AppConfig.getInstance().SUPPORTS_MULTI_COUNTRY && AppConfig.getInstance().CHOOSE_MULTI_COUNTRY) {
			layoutRow = (LinearLayout) rootView.findViewById(R.id.change_country);
			tv = (TextView) layoutRow.findViewById(R.id.abouttext);
			tv.setText(getResources().getString(R.string.ChangeCountry));
			layoutRow.setOnClickListener(this);
		} else {
			rootView.findViewById(R.id.change_country).setVisibility(View.GONE);
		}

		layoutRow = (LinearLayout) rootView.findViewById(R.id.version);
		tv = (TextView) layoutRow.findViewById(R.id.abouttext);
		tv.setText(getResources().getString(R.string.Version));

		try {
			appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			if (AppHelper.getInstance().getDebugFlag()) {
				appVersion += getBuildNumber() + " DEBUG";
			}
			tv = (TextView) layoutRow.findViewById(R.id.aboutversion);
			tv.setText(appVersion);
		} catch (Exception e) {
		}

		// Resolved once here, so a category changed elsewhere is not reflected until the view is
		// created again.
		selectedPostCatName = getSavedCategoryPostAd();
		selectedSearchCatName = getSelectedSearchCategory();

		return rootView;
	}

	@Override
	public void onResume() {
		turnOffNavigation();
		super.onResume();
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.About);

		SharedPreferences prefs = getActivity().getSharedPreferences(
				"EbayPrefs", 0);

		// Checked on every resume, so returning from the survey screen hides the row once the flag
		// has been saved.
		if (prefs.getBoolean("surveyDone", false)) {
			rootView.findViewById(R.id.survey).setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		categoryDbWorker.close();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.contactus) {
			// Support for one country goes to a web page with query parameters; every other
			// country gets a mail draft.
			if (AppConfig.getInstance().COUNTRY_NAME.equals("Australia")) {
				contactUsViaWeb();
			} else {
				contactUs();
			}
		} else if (v.getId() == R.id.copyright) {
			pushToStack(new CopyrightFragment());
		} else if (v.getId() == R.id.survey) {
			// Two events are sent back to back for the same tap before the survey screen is
			// pushed.
			googleAnalyticsTrackEvent("About", "About", "FeedbackBegin",
					GoogleAnalyticsWrapper.makeGAStandardLabelValues());
			googleAnalyticsTrackEvent("About", "About", "FeedbackAttempt",
					GoogleAnalyticsWrapper.makeGAStandardLabelValues());
			pushToStack(new SurveyFragment());
		} else if (v.getId() == R.id.termcondition) {
			// Bring up the policy fragment
			PolicyFragment pf = new PolicyFragment();
            Bundle b = new Bundle();
            pf.setArguments(b);

            // Only the Canadian locale picks between two EULA links, using the main link for en-CA
            // and the alternate for any other language; every other locale uses the main link.
            if (AppConfig.getInstance().getAppLocale() == Constants.AppLocale.LocaleCA) {
                // Need to adjust the EULA
                if (AppConfig.getInstance().getLocale().equals("en-CA")) {
                    b.putString("URL", AppConfig.getInstance().EULA_LINK);
                } else {
                    b.putString("URL", AppConfig.getInstance().EULA_LINK_ALT);
                }
            } else {
                b.putString("URL", AppConfig.getInstance().EULA_LINK);
            }
            
            b.putString("title", getResources().getString(R.string.TermsOfUse));
            pushToStack(pf);
		} else if (v.getId() == R.id.recommend) {
			// The body format receives the brand name and the app hosting URL, in that order.
			String body = String.format(getResources().getString(R.string.RecommendBodyFormat),
					getResources().getString(R.string.brand_name),
					AppConfig.getInstance().APP_HOSTING_URL);

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.RecommendSubjectFormat));
			shareIntent.putExtra(Intent.EXTRA_TEXT, body);
			// Marks the intent for the share dialog; the dialog is shown with the "RecommendApp"
			// tag as its last argument.
			shareIntent.putExtra("SHARE_FROM_KEY",false);

			ShareDialogFragment f = ShareDialogFragment.newInstance(shareIntent,getString(R.string.Select),"RecommendApp");
			f.show(getActivity(),getFragmentManager(),f.getClass().getName());
		} else if (v.getId() == R.id.change_country) {
			SharedPreferences prefs = getActivity().getSharedPreferences(
					"EbayPrefs", 0);
			String country = prefs.getString("SelectedAppCountry", "");
			// With no saved country the dialog is opened with "0" as the current selection.
			if (country.equals("")) {
				country = "0";
			}
			CountryFilterDialog dialog = CountryFilterDialog
					.newInstance(country, true, getClass().getName());
			dialog.show(getActivity(), getFragmentManager(),
					CountryFilterDialog.class.getName());
		}
	}

	private void contactUs() {
		googleAnalyticsTrackEvent("About", "About", "CSEmailBegin",
				GoogleAnalyticsWrapper.makeGAStandardLabelValues());
		String text;
		StringBuilder sbForUri = new StringBuilder();
		// Only the subject text is percent-encoded here; the version and build number are appended
		// unencoded.
		sbForUri.append("mailto:")
				.append(AppConfig.getInstance().SUPPORT_EMAIL_ADDRESS)
				.append("?subject=")
				.append(Uri.encode(AppConfig.getInstance().SUPPORT_SUBJECT)).append(" ")
				.append(appVersion).append(getBuildNumber());
		// The body lists device, OS release and app version, then area and categories are appended
		// below.
		text = Constants.NEW_LINE + Constants.NEW_LINE + "Device: Android"
				+ Constants.NEW_LINE + "OS: " + Build.VERSION.RELEASE
				+ Constants.NEW_LINE + "App: " + appVersion + getBuildNumber() + Constants.NEW_LINE;

		String locationId = LocationDBWorker.getCurrentLocationId();
		LocationDBWorker worker = new LocationDBWorker();
		ArrayList<Location> locationHierarchyList = worker.getLocationHierarchy(locationId);
		worker.close();

		text = text + "Area: " + AppHelper.getInstance().getCountryName();

		// Walks the hierarchy from its last entry to its first, appending each usable name after
		// the area-arrow constant; entries whose name is null or the literal text "null" are
		// skipped.
		for (int i = locationHierarchyList.size(); i > 0; i--) {
			if (locationHierarchyList.get(i - 1).getLocationName() != null
					&& !locationHierarchyList.get(i - 1).getLocationName().equals("null")) {
				text = text + Constants.HOLD_SUPPORT_AREA_ARROW
						+ locationHierarchyList.get(i - 1).getLocationName();

			}
		}
		text = text + Constants.NEW_LINE + "Search Category: " + selectedSearchCatName + Constants.NEW_LINE;
		text = text + "Post Category: " + selectedPostCatName + Constants.NEW_LINE;

		text = text + Constants.NEW_LINE;
		sbForUri.append("&body=");
		sbForUri.append(Uri.encode(text));
		// Spaces left in the unencoded version part, such as the " DEBUG" suffix, become %20 so
		// the mailto URI parses as one address and query.
		Uri uri = Uri.parse(sbForUri.toString().replace(" ", "%20"));

		Intent intent = new Intent(Intent.ACTION_SENDTO);
		// ACTION_SENDTO with a mailto URI is offered through a chooser whose title is the Select
		// string.
		intent.setType("message/rfc822");
		intent.setData(uri);

		Intent mailIntent = Intent
				.createChooser(intent, getResources().getString(R.string.Select));
		startActivity(mailIntent);

	}

	private void contactUsViaWeb() {
		googleAnalyticsTrackEvent("About", "About", "CSEmailBegin",
				GoogleAnalyticsWrapper.makeGAStandardLabelValues());

		String osName = "Android";
		String osVersion = Build.VERSION.RELEASE;
		String currentLocationId = LocationDBWorker.getCurrentLocationId();
		LocationDBWorker worker = new LocationDBWorker();
		String currentLocationName = worker.getLocationName(currentLocationId);
		worker.close();

		// Each value is form-encoded separately; the search category is sent but the post category
		// is not.
		String queryStr = "device=" + URLEncoder.encode(osName) +
				"&os=" + URLEncoder.encode(osVersion) +
				"&appVersion=" + URLEncoder.encode(appVersion + getBuildNumber()) +
				"&area=" + URLEncoder.encode(currentLocationName) +
				"&searchCategory=" + URLEncoder.encode(selectedSearchCatName);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The configured support URL is joined with "&", so the query string is appended as extra
		// parameters.
		intent.setData(Uri.parse(AppConfig.getInstance().SUPPORT_URL + "&" + queryStr));

		startActivity(intent);
	}

	/**
	 * A null saved id means nothing was saved and yields All Ads; an empty id is still looked up,
	 * as the root category.
	 */
	private String getSavedCategoryPostAd() {
		String postCategory = StateUtils.getSavedPostAdCategoryId();

		if (postCategory != null) {
			return getCategoryName(postCategory);
		} else {
			//Return the default for the PostAd category which is All Ads
			return getString(R.string.AllAds);
		}
	}

	private String getSelectedSearchCategory() {
		String searchCategory = StateUtils.getSavedSearchCategoryId();

		if (searchCategory != null) {
			return getCategoryName(searchCategory);
		} else {
			return getString(R.string.AllAds);
		}
	}

	private String getCategoryName(String categoryId){

		//An empty id stands for the root category
		if(categoryId.equals("")){
			categoryId = CategoryDBWorker.rootCategoryId;
		}

		return categoryDbWorker.getCategoryName(categoryId);
	}

	private String getBuildNumber() {
		String[] versionParts = appVersion.split("\\.");
		return (versionParts.length > 3 || AppHelper.BUILD_NUMBER == null) ? "" : "." +
				AppHelper.BUILD_NUMBER;
	}

	@Override
	public void onCountrySelected(String countryId) {
		// The hosting activity is closed with RESTART_LOCALE_CHANGE as its result so that whatever
		// started it can react to the country change.
		Utils.changeCountry(getActivity(), countryId);
		getActivity().setResult(Constants.RESTART_LOCALE_CHANGE);
		getActivity().finish();
	}

	@Override
	public void onCountrySelectionCancel() {
	}

}
