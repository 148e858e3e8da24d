/*
 * Builds a focusable PopupWindow under an anchor view whose content is a ListView with one row per
 * title, each row showing its title with the matching drawable on its left. The constructor only
 * stores its arguments and the layout inflater; show creates a new popup, list and adapter each
 * time it is called. Touching a row darkens its background, and a click waits 200 ms, dismisses
 * the popup and reports the row index to the callback.
 */
package com.ebay.app.widgets.v10;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.util.Utils;

/**
 * Creates a popup to look and function like a spinner.
 * 
 * It's a list view that has rows that have an icon and some text.
 * 
 * This class takes in some info and musters up that window.
 */
public class ActionBarSpinner {

    /**
     * Row background color resource ids: the first is applied to each new row and restored on
     * cancel, and the second is shown while a row is pressed.
     */
    private static final int UNTOUCHED_COLOR_ID = R.color.abs__background_holo_light; 
    private static final int TOUCHED_COLOR_ID = R.color.disabled_gray;
    
    private LayoutInflater inflater;
    private Context context;
    private View anchorView;

    private ActionBarSpinnerCallback callback;

    private String[] titles;
    private int[] imageResourceIds;
    
    private PopupWindow popup;
    private ListView listView; 
    private OptionsAdapter optionAdapter; 
    
    /**
     * Implemented by the caller; the index is the position in the titles array given to the
     * constructor.
     */
    public interface ActionBarSpinnerCallback{
        /**
         * Tells the caller which item on the list was selected.
         * 
         * We'll use the index on the items list.
         *  
         * @param index
         */
        public void onSelection(int index);
    }
    
    /**
     * titles and imageResourceIds are paired by index, so the image array must be at least as long
     * as titles for every row to bind; both arrays are stored as given, not copied.
     */
    public ActionBarSpinner(Context context
            , View anchorView
            , ActionBarSpinnerCallback callback
            , String[] titles
            , int[] imageResourceIds) {
        super();

        this.context = context;
        this.anchorView = anchorView;
        this.callback = callback;
        this.titles = titles;
        this.imageResourceIds = imageResourceIds;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressLint("InflateParams")
    public void show(){
        // With null titles, show does nothing and no popup is created.
        if(titles != null){
            popup = new PopupWindow(context);
       
            // Inflated with no parent because the list becomes the popup's content view rather
            // than a child of a layout.
            listView = (ListView)  inflater.inflate(R.layout.popup_spinner_layout, null);
            optionAdapter = new OptionsAdapter(titles, imageResourceIds);
            listView.setAdapter(optionAdapter);
            
            popup.setContentView(listView);
            // The width is a fixed 200 converted through Utils.getScreenIndependantPixels; the
            // height wraps the list's rows.
            popup.setWidth(Utils.getScreenIndependantPixels(context, 200));
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Focusable so the popup takes input focus while open; showAsDropDown places it below
            // the anchor view.
            popup.setFocusable(true);
            popup.showAsDropDown(anchorView);
        }
        
    }
    
    private class OptionsAdapter extends BaseAdapter{
        private String[] titles;
        private int[] imageResourceIds;
        
        public OptionsAdapter(String[] titles, int[] imageResourceIds){
            this.titles = titles;
            this.imageResourceIds = imageResourceIds;
        }
        
        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Object getItem(int position) {
            return titles[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint({ "ViewHolder", "InflateParams" })
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row; the passed convertView is not used.
            RelativeLayout cell = (RelativeLayout) inflater.inflate(R.layout.popup_spinner_layout_item, null);
            TextView tv = (TextView) cell.findViewById(R.id.itemTextView);
            cell.setBackgroundColor(context.getResources().getColor(UNTOUCHED_COLOR_ID));
            tv.setText(titles[position]);
            // The image goes in the left compound-drawable slot; 0 leaves the top, right and
            // bottom slots empty.
            tv.setCompoundDrawablesWithIntrinsicBounds(imageResourceIds[position], 0, 0, 0);
            
            cell.setOnTouchListener(new View.OnTouchListener() {
                
                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    // ACTION_DOWN sets the pressed color and ACTION_CANCEL restores the normal
                    // one; other actions leave the color unchanged.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            view.setBackgroundColor(context.getResources().getColor(TOUCHED_COLOR_ID));
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            view.setBackgroundColor(context.getResources().getColor(UNTOUCHED_COLOR_ID));
                            break;
                    }
                    
                    // Returning false leaves the event unconsumed, so the row's click listener
                    // below still fires.
                    return false;
                }
            });
            
            cell.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    // The 200 ms delay keeps the pressed color visible before the popup closes.
                    // Dismiss runs first, then the callback, if set, receives this row's position.
                    view.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // popup is the window from the latest show call.
                            popup.dismiss();
                                if (callback != null)
                                    callback.onSelection(position);
                        }
                    }, 200); // Delay before dismissing
                }
            });
            
            return cell;
        }
        
    }

}
