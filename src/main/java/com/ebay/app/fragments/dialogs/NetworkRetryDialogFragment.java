/*
 * Shows a dialog after a network failure, offering Retry or Cancel. It cannot be closed any other
 * way. The message, a callback Bundle and a listener tag travel in the arguments. The API object
 * is passed through a static field and copied into each instance as it is constructed. Either
 * button finds the listener (the activity first, then the tagged fragment), passes it the API and
 * Bundle through the success or failure callback, and then dismisses.
 */
package com.ebay.app.fragments.dialogs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.networking.api.ClassifiedsApi;

public class NetworkRetryDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Retry leads to onNetworkRetrySuccess and Cancel to onNetworkRetryFailure; both get the same
     * API and Bundle.
     */
    public static interface NetworkRetryDialogListener {
        void onNetworkRetrySuccess(ClassifiedsApi<?> retryApi, Bundle callbackObject);
        void onNetworkRetryFailure(ClassifiedsApi<?> retryApi, Bundle callbackObject);
    };
    
    private Button retryButton;
    private Button cancelButton;
    
    /**
     * Copied from the arguments in onCreate, before onCreateView reads message.
     */
    private String message;
    private String listener;
    
    private Bundle callbackObject;

    /**
     * The API can't go in the arguments, so it is kept here for the next instance, and each
     * instance takes the one that was latest when it was made (a dialog recreated on rotation
     * too).
     */
    private static ClassifiedsApi<?> retryApi;
    private ClassifiedsApi<?> api = retryApi;
    
    public static NetworkRetryDialogFragment newInstance(String message, ClassifiedsApi<?> api, Bundle callbackObject, String listener) {
        // Must be assigned before the constructor runs, because the api field initializer reads
        // retryApi during construction; in the other order the new dialog would get the previous
        // API.
        retryApi = api;
        NetworkRetryDialogFragment dialog = new NetworkRetryDialogFragment();
        
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putBundle("callbackObject", callbackObject);
        args.putString("listener", listener);
        dialog.setArguments(args);
        
        return dialog;        
    }
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE,R.style.ClassifiedsDialogStyle);
        // With cancel disabled, back and outside touches do nothing, so only the two buttons close
        // the dialog.
        setCancelable(false);
        
        message = getArguments().getString("message");
        callbackObject = getArguments().getBundle("callbackObject");
        listener = getArguments().getString("listener");
    }
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.network_retry_dialog_fragment, container, false);

        TextView tv = (TextView)rootView.findViewById(R.id.title);
        tv.setText(R.string.NetworkFailureTitle);
        
        tv = (TextView)rootView.findViewById(R.id.message);
        tv.setText(String.format(getString(R.string.NetworkFailureTitle), getString(R.string.brand_name)));
        
        tv = (TextView)rootView.findViewById(R.id.message);
        
        // A null or empty message keeps the default text set above; only a non-empty one replaces
        // it.
        if (message != null && message.length() > 0) {
            tv.setText(message);
        }

        // The layout's "done" button serves as Retry; onClick tells the buttons apart by id.
        retryButton = (Button)rootView.findViewById(R.id.done);
        retryButton.setText(R.string.Retry);
        retryButton.setOnClickListener(this);

        cancelButton = (Button)rootView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.done) {
            performRetry();
        } else if (v.getId() == R.id.cancel) {
            performCancel();
        }
    }

    private NetworkRetryDialogListener getListener() {
        NetworkRetryDialogListener l = null;
        if (this.getActivity() instanceof NetworkRetryDialogListener) {
            l = (NetworkRetryDialogListener)this.getActivity();
        }

        if (listener != null && l == null) {
            Fragment frag = null;
            FragmentManager fm = getFragmentManager();
            // getFragmentManager can be null when the fragment is not attached, so the tag lookup
            // is skipped then.
            if (fm != null) {
                frag = fm.findFragmentByTag(listener);
            }
            if (frag != null && frag instanceof NetworkRetryDialogListener) {
                l = (NetworkRetryDialogListener)frag;
            }
        }
        
        return l;
    }
    
    private void performRetry() {
        NetworkRetryDialogListener l = getListener();
        
        if (l != null) {
            l.onNetworkRetrySuccess(api, callbackObject);
        }
        // Dismisses even when no listener was found, so the callback Bundle is then dropped.
        dismiss();
    }

    private void performCancel() {
        NetworkRetryDialogListener l = getListener();
        
        if (l != null) {
            l.onNetworkRetryFailure(api, callbackObject);
        }
        dismiss();
    }
}
