package com.ebay.app.fragments.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ebay.app.R;
import com.ebay.app.adapters.ResolveInfoAdapter;

/**
 * Support dialog for listing apps that can handle the share Intent when the Share button is pressed.
 */
public class ShareDialogFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = ShareDialogFragment.class.getSimpleName();

    private boolean itemClicked = false;
    private boolean shareFromAd = false;
    private String standardLabelValues;


    /**
     * @param i        The Intent that will be used for sharing
     * @param title    The title of the dialog
     * @param tracking Unused
     */
    public static ShareDialogFragment newInstance(Intent i, String title, String tracking) {

        ShareDialogFragment sdf = new ShareDialogFragment();

        // Supply the intent and title as arguments.
        Bundle b = new Bundle();
        b.putParcelable("Intent", i);
        b.putString("Title", title);
        sdf.setArguments(b);

        // cannot be canceled by clicking off it
        sdf.setCancelable(false);

        // The label and source flag come from the share intent's extras. A missing SHARE_FROM_KEY
        // is treated as sharing the app, not an ad.
        String labels = i.getStringExtra("STANDARD_LABEL_KEY");
        sdf.retrieveLabel(labels);
        sdf.setShareFrom(i.getBooleanExtra("SHARE_FROM_KEY", false));
        return sdf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.ClassifiedsDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.share_list_fragment, container, false);

        ListView list = (ListView) root.findViewById(R.id.list);
        PackageManager pm = getActivity().getPackageManager();

        // Set the window title from our argument
        getDialog().setTitle(getArguments().getString("Title"));

        // Set the adapter. The ResolveInfoAdapter and the onItemClick will open the chosen app
        ResolveInfoAdapter adapter = new ResolveInfoAdapter(getActivity(), pm.queryIntentActivities((Intent) getArguments().getParcelable
                ("Intent"), 0));
        // The adapter lists every activity that resolves the share intent with no extra flags. If
        // none match, the list is empty.
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        // When the user hits the back button the dialog doesn't really get canceled, so we need to look for button presses and treat this
        // as a regular close.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only the back key is consumed and dismisses the dialog. Other keys return false
                // so default handling still applies.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    if (!shareFromAd) {
                        googleAnalyticsTrackSocial(null, "ShareAppCancel", null);
                    } else {
                        googleAnalyticsTrackSocial(null, "ShareAdCancel", standardLabelValues);
                    }
                    handled = true;
                }

                return handled;
            }
        });

        // The begin event is logged every time the view is created.
        if (!shareFromAd) {
            googleAnalyticsTrackSocial(null, "ShareAppBegin", null);
        } else {
            googleAnalyticsTrackSocial(null, "ShareAdBegin", standardLabelValues);
        }

        return root;
    }

    private void setShareFrom(boolean from) {
        shareFromAd = from;
    }

    private void retrieveLabel(String labels) {
        standardLabelValues = labels;
        // A null label is only logged; it is still passed on as null to the ad-share analytics
        // calls.
        if (standardLabelValues == null)
            Log.d(TAG, "null label string");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View arg1, int position, long arg3) {

        // retrieve the ResolveInfo
        ResolveInfo info = (ResolveInfo) adapterView.getItemAtPosition(position);

        // get the Intent and update it with the chosen activity
        Intent toLaunch = (Intent) getArguments().getParcelable("Intent");
        // The app name is resolved for analytics before dismiss() is called.
        String appName = info.loadLabel(getActivity().getPackageManager()).toString();

        // close the dialog and start the activity
        dismiss();
        if (!shareFromAd) {
            googleAnalyticsTrackSocial(appName, "ShareAppAttempt", null);
        } else {
            googleAnalyticsTrackSocial(appName, "ShareAdAttempt", standardLabelValues);
        }
        // Setting the class name makes the intent explicit, so it starts exactly the activity the
        // user picked.
        toLaunch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        getActivity().startActivity(toLaunch);
    }
}
