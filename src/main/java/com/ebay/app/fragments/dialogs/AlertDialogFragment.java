/*
 * Builds an alert dialog from values stored in its arguments bundle and routes each button,
 * checkbox and custom view event back to a listener found by tag. The newInstance overloads only
 * fill the bundle, using -1 or an absent key for parts that are left out. onCreateDialog reads the
 * bundle into fields and adds only the parts that are present. Clicks, check changes and custom
 * view inflation each look up a fragment by the tag stored for that event, and fall back to the
 * hosting activity when no fragment matches. The dialog name and callback bundle are passed back
 * unchanged to the click and inflate listeners.
 */
package com.ebay.app.fragments.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ebay.app.R;

public class AlertDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener, DialogInterface.OnKeyListener {            
	
    /**
     * These fields are filled from the arguments in onCreateDialog; -1 and null mean the part is
     * absent, and onClick passes dialogName and callbackObject to the listener.
     */
    private String dialogName = null;
    private int titleId = -1;
    private String titleStr = null;
    private int messageId = -1;
    private int checkboxTextId = -1;
    private String checkboxText = null;
    private String messageStr = null;
    private int positiveButtonId = -1;
    private int negativeButtonId = -1;
    private int customLayout = -1;
    private Bundle callbackObject = null;

    /**
     * This is the only overload that can add a custom layout, and its inflate listener tag is
     * stored only when viewId is not -1. The title and message are strings, but the checkbox text
     * is a resource id, stored even when it is -1.
     */
    public static AlertDialogFragment newInstance(String dialogName, String title, String message, int checkbox, String checkboxListener, int button1, String button1Listener, int button2, String button2Listener, int viewId, String customViewListener, Bundle callbackObject) {
        Bundle args = new Bundle();
        args.putString("dialogName", dialogName);
        args.putString("titleStr", title);
        args.putString("messageStr", message);
        args.putInt("checkboxTextId", checkbox);
        args.putString("checkboxListener", checkboxListener);
        
        // A button and its listener tag are stored only for ids other than -1, so the -1 default
        // read in onCreateDialog leaves that button out.
        if (button1 != -1) {
            args.putInt("positiveButton", button1);
            args.putString("positiveListener", button1Listener);
        }
        if (button2 != -1) {
            args.putInt("negativeButton", button2);
            args.putString("negativeListener", button2Listener);
        }
        if (viewId != -1) {
        	args.putInt("customLayout", viewId);
        	args.putString("customViewListener", customViewListener);
        }
        args.putBundle("callbackObject", callbackObject);
        
        AlertDialogFragment adf = new AlertDialogFragment();
        adf.setArguments(args);
        return adf;
    }
    
    /**
     * The single-button forms pass -1 and null for the negative button, so only a positive button
     * appears.
     */
    public static AlertDialogFragment newInstance(String dialogName, int title, int message, int positiveButton, String positiveListener) {
        return newInstance(dialogName, title, message, positiveButton, positiveListener, -1, null);
    }
    
    public static AlertDialogFragment newInstance(String dialogName, String title, String message, int positiveButton, String positiveListener) {
        return newInstance(dialogName, title, message, positiveButton, positiveListener, -1, null);
    }

    /**
     * Goes through the eight-argument string overload, which adds the callback bundle after
     * building the arguments.
     */
    public static AlertDialogFragment newInstance(String dialogName, String title, String message, int positiveButton, String positiveListener, Bundle callbackObject) {
        return newInstance(dialogName, title, message, positiveButton, positiveListener, -1, null, callbackObject);
    }

    public static AlertDialogFragment newInstance(String dialogName, int title, int message, int positiveButton, String positiveListener, int negativeButton, String negativeListener) {
        Bundle args = new Bundle();
        args.putString("dialogName", dialogName);
        args.putInt("titleId", title);
        args.putInt("messageId", message);
        
        if (positiveButton != -1) {
            args.putInt("positiveButton", positiveButton);
            args.putString("positiveListener", positiveListener);
        }
        if (negativeButton != -1) {
            args.putInt("negativeButton", negativeButton);
            args.putString("negativeListener", negativeListener);
        }
        
        AlertDialogFragment adf = new AlertDialogFragment();
        adf.setArguments(args);
        return adf;
    }
    
    /**
     * Resource id variant with a checkbox; titleId and messageId take precedence over the string
     * forms in onCreateDialog.
     */
    public static AlertDialogFragment newInstance(String dialogName, int title, int message, int checkbox, String checkboxListener, int positiveButton, String positiveListener, int negativeButton, String negativeListener) {
        Bundle args = new Bundle();
        args.putString("dialogName", dialogName);
        args.putInt("titleId", title);
        args.putInt("messageId", message);
        args.putInt("checkboxTextId", checkbox);
        args.putString("checkboxListener", checkboxListener);
        
        if (positiveButton != -1) {
            args.putInt("positiveButton", positiveButton);
            args.putString("positiveListener", positiveListener);
        }
        if (negativeButton != -1) {
            args.putInt("negativeButton", negativeButton);
            args.putString("negativeListener", negativeListener);
        }
        
        AlertDialogFragment adf = new AlertDialogFragment();
        adf.setArguments(args);
        return adf;
    }

    /**
     * String variant with a checkbox; the text goes under checkboxText, which onCreateDialog uses
     * only when no checkbox resource id is set.
     */
    public static AlertDialogFragment newInstance(String dialogName, String title, String message, String checkbox, String checkboxListener, int positiveButton, String positiveListener, int negativeButton, String negativeListener) {
        Bundle args = new Bundle();
        args.putString("dialogName", dialogName);
        args.putString("titleStr", title);
        args.putString("messageStr", message);
        args.putString("checkboxText", checkbox);
        args.putString("checkboxListener", checkboxListener);
        
        if (positiveButton != -1) {
            args.putInt("positiveButton", positiveButton);
            args.putString("positiveListener", positiveListener);
        }
        if (negativeButton != -1) {
            args.putInt("negativeButton", negativeButton);
            args.putString("negativeListener", negativeListener);
        }
        
        AlertDialogFragment adf = new AlertDialogFragment();
        adf.setArguments(args);
        return adf;
    }
    
    public static AlertDialogFragment newInstance(String dialogName, String title, String message, int positiveButton, String positiveListener, int negativeButton, String negativeListener) {
        Bundle args = new Bundle();
        args.putString("dialogName", dialogName);
        args.putString("titleStr", title);
        args.putString("messageStr", message);
        
        if (positiveButton != -1) {
            args.putInt("positiveButton", positiveButton);
            args.putString("positiveListener", positiveListener);
        }
        if (negativeButton != -1) {
            args.putInt("negativeButton", negativeButton);
            args.putString("negativeListener", negativeListener);
        }
        
        AlertDialogFragment adf = new AlertDialogFragment();
        adf.setArguments(args);
        return adf;
    }
    
    public static AlertDialogFragment newInstance(String dialogName, String title, String message, int positiveButton, String positiveListener, int negativeButton, String negativeListener, Bundle callbackObject) {
        AlertDialogFragment adf = newInstance(dialogName, title, message, positiveButton, positiveListener, negativeButton, negativeListener);
        // getArguments returns the bundle just set by the base overload, so the callback bundle
        // joins the same arguments.
        adf.getArguments().putBundle("callbackObject", callbackObject);
        return adf;
    }
    

    public static AlertDialogFragment newInstance(String dialogName, int title, int message, int positiveButton, String positiveListener, int negativeButton, String negativeListener, Bundle callbackObject) {
        AlertDialogFragment adf = newInstance(dialogName, title, message,  positiveButton, positiveListener, negativeButton, negativeListener);
        adf.getArguments().putBundle("callbackObject", callbackObject);
        return adf;
    }
    
    @SuppressLint("NewApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder and any custom layout are inflated with this themed context so they pick up
        // the dialog style; the checkbox view instead uses the activity's base context.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.DialogBaseTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        int checkBoxTextColor;
        
        // API level 11 and above get black checkbox text; older levels get white.
        if (Build.VERSION.SDK_INT > 10) { 
            checkBoxTextColor = getResources().getColor(R.color.black);
        } else {
           checkBoxTextColor = getResources().getColor(R.color.white);
        }
        
        Bundle args = getArguments();
        String customViewListener = null;
        
        // Without arguments each field keeps its current value, which on a new instance is -1 or
        // null, giving a dialog with no title, message, checkbox or buttons.
        if (args != null) {            
            dialogName = args.getString("dialogName");
            titleId = args.getInt("titleId", -1);
            titleStr = args.getString("titleStr");
            messageId = args.getInt("messageId", -1);
            checkboxTextId = args.getInt("checkboxTextId", -1);
            checkboxText = args.getString("checkboxText");
            messageStr = args.getString("messageStr");
            positiveButtonId = args.getInt("positiveButton", -1);
            negativeButtonId = args.getInt("negativeButton", -1);
            customLayout = args.getInt("customLayout", -1);
            callbackObject = args.getBundle("callbackObject");
            customViewListener = args.getString("customViewListener");
        }

        // A title resource id wins over a title string, and the message follows the same order.
        if (titleId != -1) {
            builder.setTitle(titleId);
        } else if (titleStr != null) {
            builder.setTitle(titleStr);
        }
        
        if (messageId != -1) {
            builder.setMessage(messageId);
        } else if (messageStr != null) {
            builder.setMessage(messageStr);
        }
        
        // The checkbox is shown when either a resource id or a text is given, and the resource id
        // is preferred for its label.
        if ((checkboxTextId != -1) || (checkboxText != null)) {
            View checkBoxView = View.inflate(getActivity().getBaseContext(), R.layout.checkbox, null);
            CheckBox checkBox = (CheckBox)checkBoxView.findViewById(R.id.checkbox);
            // Each check change goes to onCheckedChanged, which forwards it to the listener named
            // in the arguments.
            checkBox.setOnCheckedChangeListener(this);
            
            if (checkboxTextId != -1) {
                checkBox.setText(checkboxTextId);
            } else {
                checkBox.setText(checkboxText);
            }
            
            checkBox.setTextColor(checkBoxTextColor);
            builder.setView(checkBoxView);
        }
        
        // Both buttons report to this fragment's onClick, which dismisses the dialog and forwards
        // the press.
        if (positiveButtonId != -1) {
            builder.setPositiveButton(positiveButtonId, this);
        }
        
        if (negativeButtonId != -1) {
            builder.setNegativeButton(negativeButtonId, this);
        }
        
        // The inflate listener receives the view, the dialog name and the callback bundle before
        // the view is set on the builder. AlertDialog.Builder holds a single view, so when a
        // checkbox is also requested this view takes its place.
        if (customLayout != -1) {
            LayoutInflater inflater = LayoutInflater.from(wrapper);
            View view = inflater.inflate(customLayout, null);
            BaseDialogFragment.OnInflateViewListener inflateListener = findCustomViewListener(customViewListener);
            if (inflateListener != null) {
                inflateListener.onInflateView(dialogName, view, callbackObject);
            }
            builder.setView(view);            
        }
        
        Dialog dialog = builder.create();
        // Registered as key listener; onKey returns false, so keys keep their default handling.
        dialog.setOnKeyListener(this);
        return dialog;
    }
    
    /**
	 * Dismiss any alert dialog already shown under the tag, then show this one as non-cancelable
	 */
    public void hideAndShow(Activity activity, FragmentManager manager, String tag) {
    	// With a null manager the dialog is neither dismissed nor shown. Only an
    	// AlertDialogFragment under the tag is dismissed; another fragment type with the same tag
    	// stays.
    	if (manager != null) {
    		Fragment frag = manager.findFragmentByTag(tag);
    		if (frag != null) {
    			if (frag instanceof AlertDialogFragment) {
    				((AlertDialogFragment)frag).dismiss();
    			}
    		}

    		// Set before showing, so back presses and outside touches do not close the dialog.
    		this.setCancelable(false);
    		this.show(activity, manager, tag);
    	}
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        String listenerTag = null;
        int buttonCode = -1;
        
        // Dismissed before any listener runs, including when no listener is found.
        dismiss();
        
        // Any other which value leaves the tag null and the code -1, so the activity, if it
        // implements the interface, receives -1 as the button.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            listenerTag = getArguments().getString("positiveListener");
            buttonCode = DialogInterface.BUTTON_POSITIVE;
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            listenerTag = getArguments().getString("negativeListener");
            buttonCode = DialogInterface.BUTTON_NEGATIVE;
        }
        
        BaseDialogFragment.OnClickListener listener = findListener(listenerTag);
        if (listener != null) {
            listener.onClick(dialogName, buttonCode, callbackObject);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	// The checkbox listener tag is read from the arguments on each change rather than kept in
    	// a field.
    	String listenerTag = getArguments().getString("checkboxListener");
    	CompoundButton.OnCheckedChangeListener listener = findCheckedListener(listenerTag);
  
        if (listener != null) {
            listener.onCheckedChanged(buttonView, isChecked);
        }
    }
    
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning false marks no key as handled.
        return false;
    }
    
    /**
     * All three finders share one rule: a non-null tag is looked up in the fragment manager that
     * holds this dialog, and the activity is used when that lookup finds nothing. A fragment found
     * under the tag must implement the expected interface, since the cast throws otherwise.
     */
    private CompoundButton.OnCheckedChangeListener findCheckedListener(String listenerTag) {
    	CompoundButton.OnCheckedChangeListener listener = null;
        if (listenerTag != null) {
            listener = (CompoundButton.OnCheckedChangeListener)getFragmentManager().findFragmentByTag(listenerTag);
        }
        
        // if the fragment manager does not know about the listener, let the activity handle it
        if ((listener == null) && (getActivity() instanceof CompoundButton.OnCheckedChangeListener)) {
            listener = (CompoundButton.OnCheckedChangeListener)getActivity();
        }
        
        return listener;
    } 
       
    /**
     * A null tag, as for a press with no stored listener, goes straight to the activity check.
     */
    private BaseDialogFragment.OnClickListener findListener(String listenerTag) {
    	BaseDialogFragment.OnClickListener listener = null;
        if (listenerTag != null) {
            listener = (BaseDialogFragment.OnClickListener)getFragmentManager().findFragmentByTag(listenerTag);
        }
        
        // if the fragment manager does not know about the listener, let the activity handle it
        if ((listener == null) && (getActivity() instanceof BaseDialogFragment.OnClickListener)) {
            listener = (BaseDialogFragment.OnClickListener)getActivity();
        }
        
        return listener;
    }
    
    /**
     * Called only when a custom layout is set; when the inflate listener tag is null, only the
     * activity can receive the view.
     */
    private BaseDialogFragment.OnInflateViewListener findCustomViewListener(String listenerTag) {
    	BaseDialogFragment.OnInflateViewListener listener = null;
        if (listenerTag != null) {
            listener = (BaseDialogFragment.OnInflateViewListener)getFragmentManager().findFragmentByTag(listenerTag);
        }
        
        // if the fragment manager does not know about the listener, let the activity handle it
        if ((listener == null) && (getActivity() instanceof BaseDialogFragment.OnInflateViewListener)) {
            listener = (BaseDialogFragment.OnInflateViewListener)getActivity();
        }
        
        return listener;
    }
}
