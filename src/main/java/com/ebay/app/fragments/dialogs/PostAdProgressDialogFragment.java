package com.ebay.app.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.model.AdPicture;
import com.ebay.app.model.ClassifiedsApiProgress;
import com.ebay.app.networking.CommonApiBase;
import com.ebay.app.networking.NetworkCallback;
import com.ebay.app.networking.api.PostAdImageRequest;
import com.ebay.app.networking.api.PostAdRequest;
import com.ebay.app.networking.api.progress.ApiProgressRequest;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.Utils;

/**
 * This class represents the progress bar shown when posting as an ad to the site
 */

public class PostAdProgressDialogFragment extends BaseDialogFragment implements NetworkCallback {
	public static interface PostAdProgressListener {
        void onPostAdCancel();
        void onPostAdIgnore(PostAdRequest retryApi);
        void onPostAdRetry(PostAdRequest retryApi);
        void onPostAdAbort(PostAdRequest retryApi);
    };

    private View rootView;

    private String gaLabels;
    private boolean isEditAd;
    private String listener;
    
    private Button okButton;
    private Button cancelButton;
    private Button ignoreButton;
    
    private ProgressBar currentProgress;
    private ProgressBar overallProgress;
    
    private TextView statusText;
    
    private AdPicture picture = null;
    private int dirtyCount;
    
    private LinearLayout progressView;
    private LinearLayout errorView;
    private boolean showProgress = true;

    private boolean cancelEnabled = true;
    private boolean isCancelled = false;
    private boolean isPostingPhoto = false;
    private String statusInfo = null;   

    /**
     * Both requests are static, so they are shared by all instances. failedImageApi holds only the
     * most recent failed image, and the perform methods clear it once used.
     */
    private static PostAdImageRequest failedImageApi;    
    private static PostAdRequest retryApi;
    
    public static PostAdProgressDialogFragment newInstance(String title, PostAdRequest api, String gaLabels, boolean isEdit, int dirtyCount, String listener) {
        PostAdProgressDialogFragment dialog = new PostAdProgressDialogFragment();
        
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("gaLabels", gaLabels);
        args.putBoolean("isEditAd", isEdit);
        args.putInt("dirtyCount", dirtyCount);
        args.putString("listener", listener);
        dialog.setArguments(args);
        retryApi = api;

        return dialog;        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    setStyle(STYLE_NO_TITLE, R.style.ClassifiedsDialogStyle);
	    setCancelable(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // start reciving cancelation and reponse callbacks
		AppHelper.getInstance().getGeneralNetworkManager().addTagObserver(getNetworkTag(), this);
		AppHelper.getInstance().getGeneralNetworkManager().resumeNetwork(getNetworkTag(), true, true, null);
	}

    @Override
    public void onPause() {
        super.onPause();

		// stop receiving cancelation and reponse callbacks
		AppHelper.getInstance().getGeneralNetworkManager().pauseNetwork(getNetworkTag());

        // This must mirror addTagObserver in onResume, or callbacks would reach views of a paused
        // or destroyed fragment.
        AppHelper.getInstance().getGeneralNetworkManager().removeTagObserver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // make sure any pending calls are stopped
		AppHelper.getInstance().getGeneralNetworkManager().cancelAllRequestsForTag(getNetworkTag());
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	rootView = inflater.inflate(R.layout.post_progress_dialog, container, false);
    	
    	Bundle args = getArguments();
        String title = args.getString("title");
        gaLabels = args.getString("gaLabels");
        isEditAd = args.getBoolean("isEditAd");
        dirtyCount = args.getInt("dirtyCount");
        listener = args.getString("listener");
        
        //Restore internal state elements
    	if (savedInstanceState != null) {
	    	showProgress = savedInstanceState.getBoolean("showProgress");
	    	cancelEnabled = savedInstanceState.getBoolean("cancelEnabled");
	    	isCancelled = savedInstanceState.getBoolean("isCancelled");
	    	isPostingPhoto = savedInstanceState.getBoolean("isPostingPhoto");
            statusInfo  = savedInstanceState.getString("statusInfo");
            picture = savedInstanceState.getParcelable("picture");
    	}
	    
	    Dialog d = getDialog();
	    if (d != null){
        	d.setCancelable(false);
	        d.setOnKeyListener(new Dialog.OnKeyListener() {
	            @Override
	            public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
	            	// Disable the search key
	                return keyCode == KeyEvent.KEYCODE_SEARCH;
	            }
	        });
	    }

        progressView = (LinearLayout)rootView.findViewById(R.id.progress_view);
        errorView = (LinearLayout)rootView.findViewById(R.id.error_view);

        statusText = (TextView)rootView.findViewById(R.id.status_text);
        currentProgress = (ProgressBar)rootView.findViewById(R.id.current_progress);
        overallProgress = (ProgressBar)rootView.findViewById(R.id.overall_progress);

        okButton = (Button)rootView.findViewById(R.id.dialog_button_positive);
        ignoreButton = (Button)rootView.findViewById(R.id.dialog_button_neutral);
        cancelButton = (Button)rootView.findViewById(R.id.dialog_button_negative);

        TextView titleBox = (TextView)rootView.findViewById(R.id.title);
        titleBox.setText(title);
	    
    	if (showProgress){
    		showProgressView();
    	} else {
    		showErrorView();
    	}
    	if (statusInfo != null) {
	        statusText.setText(statusInfo);
	    }
    	if (picture != null){
	    	setErrorPicture(picture);  
	    }

    	return rootView;
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("showProgress", showProgress);
        // This reads the button itself rather than the field, because cancelPostAd and the "all
        // images done" step disable the button without updating cancelEnabled.
        savedInstanceState.putBoolean("cancelEnabled", cancelButton.isEnabled());
        savedInstanceState.putBoolean("isCancelled", isCancelled);
        savedInstanceState.putBoolean("isPostingPhoto", isPostingPhoto);
        
        if (statusText != null && statusText.getText() != null) {
            savedInstanceState.putString("statusInfo", statusText.getText().toString());
        }
        if (picture != null){
        	savedInstanceState.putParcelable("picture", picture);
        }
    }
    
	public void onSuccess(CommonApiBase<?> api) {
		// See if this is a progress report for the post operation
		if (api instanceof ApiProgressRequest) {
			onProgress((ApiProgressRequest)api);
		}
	}
	
	// Error callbacks are not handled here
	public void onError(CommonApiBase<?> api) {
	}
	
	private void onProgress(ApiProgressRequest api) {
		ClassifiedsApiProgress progress = api.progress;
		
		// This is the overall progress bar, make sure it's synced up with all the things that must happen
		// +1 is to cover the post operation that must also happen with the images
		int imgTotal = progress.completed + progress.failed;
		// The +1 counts the final ad post as one more step, and it also keeps total 0 from
		// dividing by zero. Example: total 4, completed 2, failed 1 gives imgTotal 3 and 3*100/5 =
		// 60.
		int intOverall = (imgTotal * 100) / (progress.total + 1);
		
		Log.d(getClass().getSimpleName(), "onProgress: "+progress);
		
		// Remember that we may be overloading the status field for total process, watch what could be a message
		if (progress.progress >= 0) {
			// The progress message is currentProgress to this image
			overallProgress.setProgress(intOverall);
			// Reset isPostingPhoto once the progress restarts for a new file
			if(progress.progress == 0){
				// A value of 0 marks the start of the next file, which ends the "posting photo"
				// display set by -4.
				isPostingPhoto = false;
			}
			// While cancelling or posting a photo, per-image updates are skipped so that status
			// text stays on screen. imgTotal+1 is the image now in progress, for example "4 of 4".
			if (!isCancelled && !isPostingPhoto){
				statusText.setText(getString(R.string.UploadStatusImages, imgTotal+1, progress.total));
				currentProgress.setProgress(progress.progress);
			}
				
		} else if (progress.progress == -1) {
			// All the images have processed, send a report indicating success if any of the images were handled correctly
			if (dirtyCount > 0){
				// The success event is sent only if the post had changed images, as counted by
				// dirtyCount.
				googleAnalyticsTrackEvent(isEditAd? "EditAdSummary" : "PostAdSummary",
						isEditAd? "EditAdSummary" : "PostAdSummary",
						"AddImageSuccess", gaLabels);
			}
			
			// All images are done, switch to the post
			cancelButton.setEnabled(false);
			statusText.setText(R.string.PostingAd);
			currentProgress.setIndeterminate(true);
			overallProgress.setProgress(100);
			
		} else if (progress.progress == -2){
			// Post with all images is done, close the dialog
			googleAnalyticsTrackEvent(isEditAd? "EditAdSummary" : "PostAdSummary",
					isEditAd? "EditAdSummary" : "PostAdSummary",
					"AddImageCancel", gaLabels);
			dismiss();
			
		} else if (progress.progress == -3){
			// There was a problem with a single image, switch to the error view.
			showImageError(api);
		} else if (progress.progress == -4) {
			// Photo is being posted, retain this state in case of rotation change or api failure
			if (!isCancelled){
				isPostingPhoto = true;
				statusText.setText(R.string.PostingPhoto);
				currentProgress.setProgress(100);
			}
		}
	}
	
	// Handle an image upload failure for a specific image
	private void showImageError(ApiProgressRequest api) {
		ClassifiedsApiProgress progress = api.progress;
		// The progress callback object must be the PostAdImageRequest that failed, or the cast
		// throws.
		PostAdImageRequest request = (PostAdImageRequest)progress.callbackObject;
		
		googleAnalyticsTrackEvent(isEditAd? "EditAdSummary" : "PostAdSummary",
				isEditAd? "EditAdSummary" : "PostAdSummary",
				"AddImageFail", gaLabels);
		
		picture = request.getPicture();
		showErrorView();
        
    	TextView errorText = (TextView) rootView.findViewById(R.id.failure_text);
        String message = progress.message;
        if (message != null && message.length() > 0) {
        	errorText.setVisibility(View.VISIBLE);
        	errorText.setText(message);
        } else {
        	errorText.setVisibility(View.GONE);
        }
        
        setErrorPicture(picture);
        
        // Save this api call, replacing the old one
        failedImageApi = request;
	}
	
	private void setErrorPicture(AdPicture picture){
        ImageView iv = (ImageView)rootView.findViewById(R.id.image);
        // A missing thumbnail leaves the ImageView unchanged.
        String subDirectory = getString(R.string.app_name);
        BitmapDrawable photoBitmap = Utils.getThumbnailBitmap(getActivity(), picture.getPath(), subDirectory);
        if (photoBitmap != null) {
        	iv.setImageDrawable(photoBitmap);
        }
	}

	private void setupButton(Button button, int textId, int visibility, View.OnClickListener clickListener) {
		if (button != null) {
			button.setText(textId);
			button.setVisibility(visibility);
			// A button is enabled exactly when it is visible, so hidden buttons cannot fire.
			button.setEnabled(visibility == View.VISIBLE);
			button.setOnClickListener(clickListener);
		}
	}
	
	private void showProgressView(){
		showProgress = true;
		progressView.setVisibility(View.VISIBLE);
		errorView.setVisibility(View.GONE);
		setupButton(okButton, R.string.OK, View.GONE, null);
		setupButton(ignoreButton, R.string.Ignore, View.GONE, null);
        setupButton(cancelButton, R.string.Cancel, View.VISIBLE, new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		cancelPostAd();
        	}
        });
        // This runs after setupButton has enabled the button, so an earlier disable, whether
        // restored or from a cancel, still holds.
        cancelButton.setEnabled(cancelEnabled);
	}
	
	
	private void showErrorView(){
		showProgress = false;
		progressView.setVisibility(View.GONE);
		errorView.setVisibility(View.VISIBLE);
        setupButton(okButton, R.string.Retry, View.VISIBLE, new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		retryPhotoUpload();
        	}
        });
        setupButton(cancelButton, R.string.Cancel, View.VISIBLE, new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		abortPostAd();
        	}
        });
        setupButton(ignoreButton, R.string.Ignore, View.VISIBLE, new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		ignorePhotoUploadFail();
        	}
        });
	}
	

	
	private PostAdProgressListener getListener(){
		PostAdProgressListener l = null;
		
		// Two points of notification: first the parent activity
    	if (getActivity() instanceof PostAdProgressListener) {
    	    l = (PostAdProgressListener)getActivity();
        }
    	
    	// Or a specific listener, especially for fragments
    	if (listener != null && l == null) {
    		Fragment frag = getFragmentManager().findFragmentByTag(listener);
    		if (frag instanceof PostAdProgressListener) {
    			l = (PostAdProgressListener)frag;
    		}
    	}
    	
    	return l;
	}
	
	// Cancel the ad post, call the listener to attempt to cancel the API call in flight
	private void cancelPostAd(){
		// isCancelled suppresses later progress text. The dialog stays open until the listener's
		// cancellation produces a -2 report or a dismissal.
		isCancelled = true;
		cancelButton.setEnabled(false);
		statusText.setText(R.string.CancelPostAd);
		
		PostAdProgressListener l = getListener();
    	if (l != null) {
    	    l.onPostAdCancel();
        }
	}
	
	public void performRetryPhotoUpload(){
		// Retry the failed image upload and continue with the post
		showProgressView();
		retryApi.retryUploadFailure(failedImageApi);
		failedImageApi = null;
	}
	
	// Restart the image sync operation, call the listener to restart
	private void retryPhotoUpload(){
		PostAdProgressListener l = getListener();
    	if (l != null) {
    	    l.onPostAdRetry(retryApi);
        }
	}
	
	public void performIgnorePhotoUploadFail(){
		// Ignore the failed image upload and continue with the post
		showProgressView();
		retryApi.ignoreUploadFailure(failedImageApi);
		failedImageApi = null;
	}
	
	// Ignore the image error, let the listener decide how to proceed
	private void ignorePhotoUploadFail(){
		PostAdProgressListener l = getListener();
    	if (l != null) {
    	    l.onPostAdIgnore(retryApi);
        }
	}
	
	// Abort the post, close the dialog and notify the listener
	private void abortPostAd(){
		// The analytics event and the listener still run after dismiss().
		dismiss();
        googleAnalyticsTrackEvent(isEditAd? "EditAdSummary" : "PostAdSummary",
        		isEditAd? "EditAdSummary" : "PostAdSummary",
				"AddImageCancel", gaLabels);
		PostAdProgressListener l = getListener();
    	if (l != null) {
    	    l.onPostAdAbort(retryApi);
        }
	}
}
