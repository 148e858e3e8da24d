/*
 * Shows a dialog whose body is inflated from a layout id given to newInstance, and makes every
 * Button anywhere in that layout close the dialog. The listener is held as a fragment tag in the
 * arguments and looked up each time it is needed, so it survives recreation. The listener first
 * gets the inflated view to adjust. Then click handlers are wired, so a click reports the clicked
 * view and then runs finishDialog. A cancel also runs finishDialog, which sends the dismiss
 * callback and dismisses. The optional Parcelable is handed back unchanged in every callback.
 */
package com.ebay.app.fragments.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ebay.app.R;

/*
    MultiButtonDialogFragment displays a dialog built from a layout containing any number of buttons
*/

public class MultiButtonDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Set in onCreateView; finishDialog and the setButton helpers read it, so those need the view
     * to exist first.
     */
    private ViewGroup rootView;
    /**
     * Null when the three-argument newInstance was used, since the "callbackObject" key is then
     * never put.
     */
    private Object callbackObject;
    
	/**
	 * Create is called before buttons are wired, click for any button, and dismiss after a click
	 * or a cancel.
	 */
	public interface MultiButtonDialogListener {
        void onMultiButtonDialogClick(View v, DialogInterface dialog, Object callbackObject);
        void onMultiButtonDialogCreate(MultiButtonDialogFragment frag, View v, Object callbackObject);
        void onMultiButtonDialogDismiss(MultiButtonDialogFragment frag, View v, Object callbackObject);
    }
    
    /**
     * The listener is passed as a fragment tag rather than an object so it can live in the
     * arguments Bundle; null means no fragment listener.
     */
    public static MultiButtonDialogFragment newInstance(int layoutId, String dialogTitle, String listener) {
        MultiButtonDialogFragment mbdf = new MultiButtonDialogFragment();

        Bundle b = new Bundle();
        b.putString("Listener", listener);
        b.putInt("layoutId", layoutId);
        b.putString("dialogTitle", dialogTitle);

        mbdf.setArguments(b);
	    return mbdf;
	}


    /**
     * Adds the callback object to the same arguments Bundle, so it is restored with the fragment.
     */
    public static MultiButtonDialogFragment newInstance(int layoutId, String dialogTitle, String listener, Parcelable callbackObject) {
        MultiButtonDialogFragment mbdf = MultiButtonDialogFragment.newInstance(layoutId, dialogTitle, listener);
		mbdf.getArguments().putParcelable("callbackObject", callbackObject);
		return mbdf;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.ClassifiedsDialogStyle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // attachToRoot is false because the dialog attaches the returned view itself.
	    rootView = (ViewGroup)inflater.inflate(getArguments().getInt("layoutId"), container, false);
	    getDialog().setTitle(getArguments().getString("dialogTitle"));
	    getDialog().setCancelable(true);

    	// get the callback object
		callbackObject = getArguments().getParcelable("callbackObject");
		
		// load the listener
        String listener = getArguments().getString("Listener");
        if (listener != null) {
            // The tagged fragment is cast without a type check, so it must implement
            // MultiButtonDialogListener.
            MultiButtonDialogListener l = (MultiButtonDialogListener)getFragmentManager().findFragmentByTag(listener);
            // Runs before the click handlers are wired, so buttons the listener adds or changes
            // here still get the handler.
            l.onMultiButtonDialogCreate(this, rootView, callbackObject);
        }

        // now that we've let the listener do it's thing, set up the handlers
		setButtonHandlers(rootView);
	
		return rootView;
	}
	
	/*
	 	onClick
	 	fullfills the View.OnClickListener interface
	 	it simply keys out anything clicked on the dialog as an option to exit 
	 */
	public void onClick(View v) {
        // Only the tagged fragment gets click callbacks; the activity is not consulted here,
        // unlike in finishDialog.
        String listener = getArguments().getString("Listener");

        MultiButtonDialogListener l = null;
        if (listener != null) { 
            l = (MultiButtonDialogListener)getFragmentManager().findFragmentByTag(listener);
        }

	    // call the listener for normal processing
        if (l != null) {
            l.onMultiButtonDialogClick(v, this.getDialog(), callbackObject);
        }
		// Every button closes the dialog after the click callback.
		finishDialog();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// A back press or outside touch also goes through finishDialog, so the dismiss callback
		// fires for cancels too.
		finishDialog();
	}

	public void finishDialog() {
        String listener = getArguments().getString("Listener");
        MultiButtonDialogListener l = null;
        
    	// The activity wins; the tagged fragment is used only when the activity is not a listener.
    	if (this.getActivity() instanceof MultiButtonDialogListener) {
    	    l = (MultiButtonDialogListener)this.getActivity();
        }
        
        if (l == null && listener != null) {
            Fragment frag = getFragmentManager().findFragmentByTag(listener);
            if (frag instanceof MultiButtonDialogListener) {
                l = (MultiButtonDialogListener)frag;
            }
    	}
 
        if (l != null) {
            l.onMultiButtonDialogDismiss(this, rootView, callbackObject);
    	}

    	dismiss();
	}
	
	/*
	    setButtonHandlers
	    find all the buttons and make sure clicking on any of them dismisses the dialog
	    also makes sure it recursively scans view groups 
    */
	public void setButtonHandlers(ViewGroup parentView) {
		// Depth-first walk. For example, a layout holding a Button and a nested group with two
		// Buttons gets three listeners. Both checks run, so a Button that is also a ViewGroup
		// would be searched too.
		for (int i=0;i<parentView.getChildCount();i++) {
			View v = parentView.getChildAt(i);
			if (v instanceof Button) {
				v.setOnClickListener(this);
			}
			if (v instanceof ViewGroup) {
				setButtonHandlers((ViewGroup)v);
			}
		}
	}
	
	public void setButtonEnabled(int id, boolean enabled) {
		// findViewById searches the whole inflated tree; an unknown id gives null and is ignored,
		// but a view with that id must be a Button.
		Button button = (Button)rootView.findViewById(id);
		if (button != null) {
			button.setEnabled(enabled);		
		}
	}

	public void setButtonVisibility(int id, int visibility) {
		Button button = (Button)rootView.findViewById(id);
		if (button != null) {
			button.setVisibility(visibility);		
		}
	}

	public void setButtonText(int id, int resId) {
		Button button = (Button)rootView.findViewById(id);
		if (button != null) {
			button.setText(resId);		
		}
	}

	public void setButtonText(int id, String string) {
		Button button = (Button)rootView.findViewById(id);
		if (button != null) {
			button.setText(string);		
		}
	}

}
