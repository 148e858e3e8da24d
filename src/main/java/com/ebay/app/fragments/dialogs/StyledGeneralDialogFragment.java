/*
 * Builds a reusable styled dialog from arguments: the static newInstance overloads pack texts,
 * flags and listener class names into the fragment's arguments, and onCreateView reads them back
 * into fields and shows or hides the title, message, up to three buttons and an optional custom
 * layout. Every field is filled only in onCreateView, so the click, cancel and key handlers depend
 * on it having run. Listeners are never held as objects; each event resolves one by name through
 * findListener, which searches for a fragment tagged with that class name and otherwise uses the
 * hosting activity. Every callback receives dialogName and the unchanged callbackObject, so one
 * listener can tell several dialogs apart.
 */
package com.ebay.app.fragments.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ebay.app.R;

public class StyledGeneralDialogFragment extends BaseDialogFragment implements View.OnClickListener, DialogInterface.OnKeyListener{
    private View rootView;
    /**
     * Required identifier passed to every callback; onCreateView throws if the arguments lack it.
     */
    private String dialogName = null;
    /**
     * The value -1 means no custom layout, in which case the custom view container is hidden.
     */
    private int customLayout = -1;
    private String customLayoutListener = null;
    private String title = null;
    private String message = null;
    private String positiveButton = null;
    /**
     * Fully qualified class name of the listener, later used as a fragment tag by findListener;
     * the other listener fields work the same way.
     */
    private String positiveListener = null;
    private String negativeButton = null;
    private String negativeListener = null;
    private String neutralButton = null;
    private String neutralListener = null;
    /**
     * Read from the arguments in onCreateView and also checked by onCancel before calling the
     * cancel listener.
     */
    private boolean cancelable = false;
    private String cancelListener = null;
    private String keyListener = null;
    /**
     * Opaque bundle handed back as is to whichever listener fires.
     */
    private Bundle callbackObject = null;


    public static StyledGeneralDialogFragment newInstance(String dialogName, String title, String positiveButton, Class<? extends OnClickListener> positiveListener,
                                                          int customLayout, Class<? extends OnInflateViewListener> customLayoutListener, Bundle callbackObject) {
        // Delegates with cancelable false and no cancel listener, keeping the title, one button
        // and the custom layout.
        return newInstance(dialogName, title, positiveButton, positiveListener, false, null, customLayout, customLayoutListener, callbackObject);
    }

    public static StyledGeneralDialogFragment newInstance(String dialogName, String title, String message, String positiveButton, Class<? extends OnClickListener> positiveListener,
                                                          String negativeButton, Class<? extends OnClickListener> negativeListener) {
        return newInstance(dialogName, title, message, positiveButton, positiveListener, negativeButton, negativeListener, null);
    }

    public static StyledGeneralDialogFragment newInstance(String dialogName, String title, String message, String positiveButton, Class<? extends OnClickListener> positiveListener,
                                                          String negativeButton, Class<? extends OnClickListener> negativeListener, Bundle callbackObject) {
        // Fills the full overload with no neutral button, no custom layout (-1), no key listener
        // and cancelable false.
        return newInstance(dialogName, title, message, positiveButton, positiveListener, negativeButton, negativeListener, null, null, false, null, -1, null, null, callbackObject);
    }

    public static StyledGeneralDialogFragment newInstance(String dialogName, String title, String positiveButton, Class<? extends OnClickListener> positiveListener, boolean cancelable,
                                                          Class<? extends OnCancelListener> cancelListener, int customLayout, Class<? extends OnInflateViewListener> customLayoutListener, Bundle callbackObject) {
        return newInstance(dialogName, title, null, positiveButton, positiveListener, null, null, null, null, cancelable, cancelListener, customLayout, customLayoutListener, null, callbackObject);
    }

    public static StyledGeneralDialogFragment newInstance(String name, int customLayout, Class<? extends OnInflateViewListener> customLayoutListener, Bundle callbackObject) {
        // Only the custom layout and its listener are set, so the dialog shows no title, message
        // or buttons and is not cancelable.
        return newInstance(name, null, null, null, null, null, null, null, null, false, null, customLayout, customLayoutListener, null, callbackObject);
    }

    public static StyledGeneralDialogFragment newInstance(final String dialogName, String title, String message, String positiveButton, Class<? extends OnClickListener> positiveListener,
                                                          Bundle callbackObject){
        return newInstance(dialogName, title, message, positiveButton, positiveListener, null, null, null, null, false, null, -1, null, null, callbackObject);
    }

    public static StyledGeneralDialogFragment newInstance(final String dialogName, String title, String message, String positiveButton, Class<? extends OnClickListener> positiveListener) {
        // Same as the overload above with a null callbackObject.
        return newInstance(dialogName, title, message, positiveButton, positiveListener, null);
    }

    public static StyledGeneralDialogFragment newInstance(final String dialogName, String title, String message,
             String positiveButton, Class<? extends OnClickListener> positiveListener,
             String negativeButton, Class<? extends OnClickListener> negativeListener,
             String neutralButton, Class<? extends OnClickListener> neutralListener,
             boolean cancelable, Class<? extends OnCancelListener> cancelListener,
             int customLayout, Class<? extends OnInflateViewListener> customLayoutListener,
             Class<? extends OnKeyListener> keyListener,
             Bundle callbackObject){
        StyledGeneralDialogFragment dialog =  new StyledGeneralDialogFragment();
        Bundle args = new Bundle();
        // Title and message are stored even when null; getString returns null for them either way,
        // which hides their views.
        args.putString("dialogName", dialogName);
        args.putString("title", title);
        args.putString("message", message);
        // Optional values are stored only when set, and onCreateView restores the defaults through
        // getString returning null, getInt(-1) and getBoolean(false).
        if (positiveButton != null) { args.putString("positiveButton", positiveButton); }
        // Class names rather than instances are stored; a listener fragment is found only if it
        // was added under a tag equal to this exact name.
        if (positiveListener != null) { args.putString("positiveListener", positiveListener.getName());}
        if (negativeButton != null) { args.putString("negativeButton", negativeButton); }
        if (negativeListener != null) { args.putString("negativeListener", negativeListener.getName()); }
        if (neutralButton != null) { args.putString("neutralButton", neutralButton); }
        if (neutralListener != null) { args.putString("neutralListener", neutralListener.getName()); }
        // Only true is written, since an absent key already reads back as false.
        if (cancelable) { args.putBoolean("cancelable", cancelable); }
        if (cancelListener != null) { args.putString("cancelListener", cancelListener.getName()); }
        if (customLayout != -1) { args.putInt("customLayout", customLayout); }
        if (customLayoutListener != null) { args.putString("customLayoutListener", customLayoutListener.getName());}
        if (keyListener != null) { args.putString("keyListener", keyListener.getName());}
        args.putBundle("callbackObject", callbackObject);
        dialog.setArguments(args);
        //Cancelability from the arguments is applied in onCreateView.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here, before the dialog is created, to take effect.
        setStyle(STYLE_NO_TITLE, R.style.ClassifiedsDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        rootView = inflater.inflate(R.layout.styled_general_dialog, container, false);

        // Below Honeycomb the background layout is given an explicit white color.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            LinearLayout content = (LinearLayout)rootView.findViewById(R.id.background);
            content.setBackgroundColor(getResources().getColor(R.color.white));
        }

        Bundle args = getArguments();
        dialogName = args.getString("dialogName");
        // Only null is rejected; an empty name passes this check.
        if (dialogName == null) {
            throw new RuntimeException("Dialog name can't be empty.");
        }
        // Defaults here match the values that the factory leaves out of the arguments.
        customLayout = args.getInt("customLayout", -1);
        customLayoutListener = args.getString("customLayoutListener");
        title = args.getString("title");
        message = args.getString("message");
        positiveButton = args.getString("positiveButton");
        positiveListener = args.getString("positiveListener");
        negativeButton = args.getString("negativeButton");
        negativeListener = args.getString("negativeListener");
        neutralButton = args.getString("neutralButton");
        neutralListener = args.getString("neutralListener");
        cancelable = args.getBoolean("cancelable", false);
        cancelListener = args.getString("cancelListener");
        keyListener = args.getString("keyListener");
        callbackObject = args.getBundle("callbackObject");

        TextView titleView = (TextView) rootView.findViewById(R.id.title);
        // GONE rather than INVISIBLE so an absent title takes no space; the message view is
        // handled the same way.
        if(title == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }

        TextView messageView = (TextView) rootView.findViewById(R.id.message);
        if(message == null){
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }

        Button positiveButtonView = (Button) rootView.findViewById(R.id.dialog_button_positive);
        // A button without a label is hidden and disabled; only shown buttons get this fragment as
        // click listener, so onClick sees only those three ids.
        if(positiveButton == null) {
            positiveButtonView.setVisibility(View.GONE);
            positiveButtonView.setEnabled(false);
        } else {
            positiveButtonView.setVisibility(View.VISIBLE);
            positiveButtonView.setEnabled(true);
            positiveButtonView.setText(positiveButton);
            positiveButtonView.setOnClickListener(this);
        }

        Button negativeButtonView = (Button) rootView.findViewById(R.id.dialog_button_negative);
        if(negativeButton == null) {
            negativeButtonView.setVisibility(View.GONE);
            negativeButtonView.setEnabled(false);
        } else {
            negativeButtonView.setVisibility(View.VISIBLE);
            negativeButtonView.setEnabled(true);
            negativeButtonView.setText(negativeButton);
            negativeButtonView.setOnClickListener(this);
        }

        Button neutralButtonView = (Button) rootView.findViewById(R.id.dialog_button_neutral);
        if(neutralButton == null) {
            neutralButtonView.setVisibility(View.GONE);
            neutralButtonView.setEnabled(false);
        } else {
            neutralButtonView.setVisibility(View.VISIBLE);
            neutralButtonView.setEnabled(true);
            neutralButtonView.setText(neutralButton);
            neutralButtonView.setOnClickListener(this);
        }

        // Applies the real cancelable flag that the factory held back with setCancelable(false).
        setCancelable(cancelable);
        // The key handler is installed only when a key listener class was given, so other dialogs
        // keep default key handling.
        if (keyListener != null) {
            getDialog().setOnKeyListener(this);
        }

        if(customLayout == -1) {
            rootView.findViewById(R.id.dialog_container).setVisibility(View.GONE);
        } else {
            // Inflated without a parent, so the layout params are supplied explicitly when adding
            // it: full width, height wrapping the content.
            View userView = inflater.inflate(customLayout, null);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The inflate listener gets the custom view before it is added to the container, so it
            // can bind data or wire controls first.
            inflateView(userView);
            FrameLayout customViewHolder = (FrameLayout) rootView.findViewById(R.id.dialog_container);
            customViewHolder.setVisibility(View.VISIBLE);
            customViewHolder.addView(userView, lp);
        }
        return rootView;
    }

    public void hideAndShow(Activity activity, FragmentManager fm, String tag) {
        // With a null FragmentManager nothing happens; otherwise any StyledGeneralDialogFragment
        // already under the tag is dismissed before this one is shown under the same tag.
        if(fm != null) {
            Fragment frag = fm.findFragmentByTag(tag);
            if(frag != null && frag instanceof StyledGeneralDialogFragment) {
                ((StyledGeneralDialogFragment)frag).dismiss();
            }
            show(activity, fm, tag);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The cancel listener is called only when the dialog was built as cancelable;
        // super.onCancel runs in every case.
        if(cancelable) {
            OnCancelListener listener = findCancelListener(cancelListener);
            if(listener != null) {
                listener.onCancel(dialogName, callbackObject);
            }
        }
        super.onCancel(dialog);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        String listenerTag = null;
        int which = -1;
        // Every button click dismisses the dialog before the listener is looked up and called.
        dismiss();
        // Example: the positive button gives listenerTag = positiveListener and which =
        // BUTTON_POSITIVE (-1); negative gives -2, neutral -3.
        if(viewId == R.id.dialog_button_positive) {
            listenerTag = positiveListener;
            which = DialogInterface.BUTTON_POSITIVE;
        } else if(viewId == R.id.dialog_button_negative) {
            listenerTag = negativeListener;
            which = DialogInterface.BUTTON_NEGATIVE;
        } else if(viewId == R.id.dialog_button_neutral) {
            listenerTag = neutralListener;
            which = DialogInterface.BUTTON_NEUTRAL;
        }
        // With a null tag findListener still falls back to the activity, so an activity
        // implementing OnClickListener receives clicks from buttons that have no listener class.
        OnClickListener listener = findButtonListener(listenerTag);
        if(listener != null) {
            listener.onClick(dialogName, which, callbackObject);
        }
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        if (keyListener != null) {
            // Back dismisses the dialog here whatever the cancelable setting, and the listener is
            // still given the key afterwards.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialogInterface.dismiss();
            }
            OnKeyListener listener = getKeyListener(keyListener);
            if (listener != null) {
                // The listener's return value decides whether the key counts as handled; with no
                // listener, false lets default handling go on.
                return listener.onKey(dialogName, keyCode, event, callbackObject);
            }
        }
        return false;
    }

    private void inflateView(final View v){
        // Resolves the custom-layout listener by name; if none is found the view is used as
        // inflated.
        String listener = customLayoutListener;
        OnInflateViewListener l = findCustomViewListener(listener);
        if (l != null){
            l.onInflateView(dialogName, v, callbackObject);
        }
    }

    private OnKeyListener getKeyListener(String listenerTag) {
        return findListener(listenerTag, OnKeyListener.class);
    }

    private OnInflateViewListener findCustomViewListener(String tag) {
        return findListener(tag, OnInflateViewListener.class);
    }

    private OnClickListener findButtonListener(String tag) {
        return findListener(tag, OnClickListener.class);
    }

    private OnCancelListener findCancelListener(String tag) {
        return findListener(tag, OnCancelListener.class);
    }

    /**
     * Looks up the listener as a fragment tagged with listenerTag, falling back to the
     * hosting activity if it implements the requested type.
     */
    @SuppressWarnings("unchecked")
    protected <T> T findListener(String listenerTag, Class<T> myClass) {
        Object listener = null;
        if (listenerTag != null) {
            try {
                // The tag searched for is the listener's class name, matched against fragments in
                // this fragment's manager.
                listener = getFragmentManager().findFragmentByTag(listenerTag);
            } catch (ClassCastException e) {}
        }
        // Falls back to the activity only when no fragment was found and the activity's class is
        // the requested type or a subtype; otherwise the result stays null.
        if (listener == null && myClass.isAssignableFrom(getActivity().getClass())) {
            listener = null;
            try {
                listener = getActivity();
            } catch (ClassCastException e) {}
        }
        // A fragment found by tag is returned without checking it against myClass.
        return (T) listener;
    }
}
