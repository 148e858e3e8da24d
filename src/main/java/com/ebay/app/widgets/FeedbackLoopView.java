/*
 * Shows four smiley choices asking how satisfied the user is. Tapping one records the current time
 * in default shared preferences, sends a Google Analytics event built from the data given to
 * setGAData, and swaps the smileys for a thank-you view. With animation on, onClick sets flags and
 * requests a layout, and onLayout then starts a one-second animator that shrinks this view's
 * height from the smiley row's height to the thank-you view's height before hiding the smileys.
 * The collapsed flag is saved and restored through SavedState, so a recreated view shows the
 * thank-you state. Helper.shouldShow reads the same timestamp key, plus an opt-out flag, to decide
 * whether the view is offered again after twenty days.
 */
package com.ebay.app.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ebay.app.R;
import com.ebay.app.util.Utils;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.Calendar;

/**
 * This is a view that asks the user about their satisfaction with the app
 */
public class FeedbackLoopView extends LinearLayout implements View.OnClickListener {
    private static final String TAG = FeedbackLoopView.class.getSimpleName();

    //Members for google analytics tracking
    private String mGAAction;
    private String mGACategory;

    //Extra standard GA Values
    private String mCategoryId;
    private String mLocationId;
    private String mAdId;

    private View mLayout;
    Context mContext;
    private ViewGroup mSmileyContainer;
    private View mThankYouView;
    /**
     * True once a smiley has been chosen; it is saved in onSaveInstanceState and, when restored as
     * true, hides the smileys and shows the thank-you view.
     */
    private boolean mCollapsed = false;
    /**
     * Set by collapse and cleared by the next onLayout, so only one animator starts even though
     * each height update inside the animation triggers another layout.
     */
    private boolean mAnimating = false;
    /**
     * Read from the use_animation XML attribute in the attribute constructor; the single-argument
     * constructor keeps the default true.
     */
    private boolean mUseAnimation = true;

    private static final boolean DEFAULT_ANIMATION_USAGE = true;

    /**
     * standard constructor called by java
     * @param context
     */
    public FeedbackLoopView(Context context){
        super(context);
        init(context);
    }

    /**
     * Constructor for android which uses attrs.xml defined attributes
     * @param context
     * @param attrs
     */
    public FeedbackLoopView(Context context, AttributeSet attrs){
        super(context, attrs);
        // Reads the use_animation attribute before init so onClick sees the configured value;
        // recycle returns the TypedArray once it has been read.
        TypedArray styleAttributes = context.obtainStyledAttributes(attrs,
                R.styleable.FeedbackLoopView);
        mUseAnimation = styleAttributes.getBoolean(R.styleable.FeedbackLoopView_use_animation,
                DEFAULT_ANIMATION_USAGE);

        //CleanUp
        styleAttributes.recycle();
        init(context);
    }

    /**
     * sets the Google Analytics action and category
     *
     * @param GAAction GA Action
     * @param GACategory GA Category
     */
    public void setGAData(String GAAction, String GACategory) {
        // Only the action and category change; the category, location and ad ids keep their
        // earlier values (null if never set) and still go into the label in onClick.
        mGAAction = GAAction;
        mGACategory = GACategory;
    }

    /**
     * used to set GA Data and category id, location id and ad id
     * @param GAAction
     * @param GACategory
     * @param categoryId
     * @param locationId
     * @param adId
     */
    public void setGAData(String GAAction, String GACategory, String categoryId, String locationId, String adId){
        mGAAction  = GAAction;
        mGACategory = GACategory;
        mCategoryId = categoryId;
        mLocationId = locationId;
        mAdId = adId;
    }

    private void init(Context context) {
        mContext = context;
        setOrientation(VERTICAL);
        // Inflates the layout into this LinearLayout itself, so the smiley container and thank-you
        // view looked up next are children of this view.
        inflate(context, R.layout.feedback_loop_view, this);

        mSmileyContainer = (ViewGroup) findViewById(R.id.feedback_smileys);
        mThankYouView = findViewById(R.id.feedback_thank_you);

        Resources res = getResources();
        int smileyColor = res.getColor(R.color.smiley_color);

        final int[] imageViewIds = {
                R.id.very_dissatisfied,
                R.id.somewhat_dissatisfied,
                R.id.somewhat_satisfied,
                R.id.very_satisfied
        };
        // Each of the four smiley ids gets this view as its click listener; ids missing from the
        // layout are skipped, and the smiley color tint is applied only when the found view is an
        // ImageView.
        for (int i : imageViewIds) {
            View view = findViewById(i);

            if (view != null) {
                view.setOnClickListener(this);
            }

            // Only overlay color on image views
            if (view instanceof ImageView) {
                Utils.overlayColor((ImageView) view, smileyColor);
            }
        }
    }

    @Override
    public void onClick(View view) {
        boolean shouldTrack = false;
        boolean shouldCollapse = false;
        String gaResponse = null;

        // Each of the four ids sets the same two flags and a distinct response name; any other id
        // leaves both flags false and gaResponse null, yet still falls through to the visibility
        // switch and collapse below.
        int id = view.getId();
        if (id == R.id.very_dissatisfied) {
            gaResponse = "VeryDissatisfied";
            shouldTrack = true;
            shouldCollapse = true;
        }
        else if (id == R.id.somewhat_dissatisfied) {
            gaResponse = "SomewhatDissatisfied";
            shouldTrack = true;
            shouldCollapse = true;
        }
        else if (id == R.id.somewhat_satisfied) {
            gaResponse = "SomewhatSatisfied";
            shouldTrack = true;
            shouldCollapse = true;
        }
        else if (id == R.id.very_satisfied) {
            gaResponse = "VerySatisfied";
            shouldTrack = true;
            shouldCollapse = true;
        }

        if (shouldCollapse) {
            //Write to shared preferences that "today" is the "last" date shown so we control how often this pops up
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            Calendar current = Calendar.getInstance();
            long UTimeNow = current.getTimeInMillis();
            // Stored as epoch milliseconds under the key Helper.shouldShow reads, which restarts
            // its twenty-day wait from this tap.
            editor.putLong("FeedbackLoopLastShown", UTimeNow);
            editor.commit();
        }
	    
        // Track which opinion was chosen.
        if (shouldTrack) {
            // The label is the standard label values for the category, location and ad ids
            // followed by, for example, response=VerySatisfied; the event value is always 0.
            GoogleAnalyticsWrapper.getInstance(mContext).eventTracker(
                    mGACategory, // category
                    mGAAction, // action
                    GoogleAnalyticsWrapper.makeGAStandardLabelValues(mCategoryId, mLocationId, mAdId) + "response=" + gaResponse,
                    0L // value
            );
        }
        
        // INVISIBLE rather than GONE keeps the smiley row's height in layout, so onLayout can
        // still read it as the animation's starting height.
        mSmileyContainer.setVisibility(INVISIBLE);
        mThankYouView.setVisibility(VISIBLE);
        // Without animation the smileys become GONE at once and mCollapsed is set, so saved
        // state restores the thank-you view.
        if (mUseAnimation) {
            collapse();
        } else {
            mCollapsed = true;
            mSmileyContainer.setVisibility(GONE);
        }
    }

    /**
     * Does not animate directly: requestLayout makes the framework call onLayout, where the
     * children's heights are current.
     */
    private void collapse() {
        mAnimating = true;
        mCollapsed = true;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mAnimating) {
            mAnimating = false;
            // For example, a 120-pixel smiley row and a 40-pixel thank-you view give an animator
            // that drives this view's own height from 120 down to 40.
            int start = mSmileyContainer.getHeight();
            int end = mThankYouView.getHeight();
            ValueAnimator mAnimator = slideAnimator(start, end);
            mAnimator.start();
        }
    }

    /**
     * Builds, without starting, an animator that interpolates an int height from start to end over
     * 1000 ms with acceleration. Each update writes the value into this view's layout params, and
     * on end the smiley container becomes GONE so it no longer takes space.
     */
    private ValueAnimator slideAnimator(int start, int end) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.height = value;
                setLayoutParams(layoutParams);
            }
        });
        animator.addListener(new Animator.AnimatorListener(){
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mSmileyContainer.setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        return animator;
    }

    /**Overridden methods for state saving and restoring*/
    @Override
    protected Parcelable onSaveInstanceState() {
        // Wraps the parent state so the framework's own saved data is kept and only the collapsed
        // flag is added.
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.collapsed = mCollapsed;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State not produced by this class's onSaveInstanceState is passed straight to the parent.
        if (!(state instanceof SavedState)){
            super.onRestoreInstanceState(state);
            return ;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        mCollapsed = ss.collapsed;
        // Restores the end state without animation; a false flag leaves the inflated layout as it
        // was.
        if (mCollapsed){
            mSmileyContainer.setVisibility(GONE);
            mThankYouView.setVisibility(VISIBLE);
        }
    }

    /**
     * Parcelable wrapper that carries the collapsed flag beside the superclass state; CREATOR
     * rebuilds it from a Parcel in the same order that writeToParcel writes it.
     */
    static class SavedState extends BaseSavedState {
        boolean collapsed;

        SavedState(Parcelable superState){
            super(superState);
        }

        private SavedState(Parcel source) {
            super(source);
            // writeValue boxes the boolean as a Boolean, so readValue returns a Boolean that is
            // cast back and unboxed.
            collapsed = (Boolean) source.readValue(null);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeValue(collapsed);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Static check used before showing the view; it only reads preferences and never writes them.
     */
    public static class Helper {
        /**
         * Helps determine if the Feedback Loop should be shown
         */
        public static boolean shouldShow(Context context){
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

             //Check to see if the UserOptedOut
            boolean UserOptedOut = sharedPrefs.getBoolean("FeedbackLoopOptOut", false);
            //Check to see if 20days have passed, if so then show
            boolean TimeToShow  = true;
            Calendar current = Calendar.getInstance();
            long UTimeNow = current.getTimeInMillis();
            // Defaults to 0 when the view has never been answered, so the difference is the whole
            // current epoch time and passes the twenty-day check.
            long UTimeLastShowed = sharedPrefs.getLong("FeedbackLoopLastShown", 0);
            long MillisDiff = UTimeNow - UTimeLastShowed;
            // 1000*60*60*24*20 = 1,728,000,000 ms, which fits in an int before it is widened to
            // long.
            long twentydays = 1000 * 60 * 60 * 24 * 20;
            // A difference equal to twenty days still counts as too soon. For example, an answer
            // ten days ago gives 864,000,000 ms, so the view is not shown.
            if (MillisDiff <= twentydays) TimeToShow = false;

            // Showing needs both no opt-out and more than twenty days since the last answer.
            if (UserOptedOut == true || TimeToShow == false){
                return false;
            }
            return true;
        }

    }

}
