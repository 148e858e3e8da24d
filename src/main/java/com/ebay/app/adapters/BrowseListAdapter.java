/*
 * Shows category rows from a Cursor. newView inflates browse_row and attaches a Cache holding its
 * views, and bindView has that Cache read the current cursor row. Each row gets the category
 * title, an icon found by reflection from the category id, a locale-formatted ad count, and a
 * chevron when the category has children.
 */
package com.ebay.app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.Utils;

import java.lang.reflect.Field;
import java.text.NumberFormat;

public class BrowseListAdapter extends CursorAdapter {
	public static final int COLUMN_INDEX_ONE = 1;
	public static final int COLUMN_INDEX_THREE = 3;
	public static final int COLUMN_INDEX_TWO = 2;
	
	public BrowseListAdapter(Context context, Cursor c) {	
		super(context, c);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Cache cached = (Cache) view.getTag();
		cached.apply(cursor);
	}
	
	/**
	 * Reads a static int field named cat plus the id from the configured drawable class, e.g. id
	 * 25 looks for cat25; any failure is logged and yields -1.
	 */
	public static int findImageResource(String categoryId){
		int icon = -1;
		Field f;
		
		try{
			Class<?> res = AppConfig.getInstance().getDrawableResources();
			f = res.getField("cat"+categoryId);
			icon = f.getInt(null);
		}
		catch(Exception e){
			Log.w(BrowseListAdapter.class.getSimpleName(),"unable to find category icon 'cat"+categoryId+"'");
		}
		
		return icon;
	}
	
	private class Cache {
		private View root;
		private ImageView icon;
		private TextView title;
		private TextView child;
		private ImageView chevron;
		/**
		 * Values from the last cursor row bound to this view.
		 */
		public String categoryId;
		public int childCount;
		public String adCount;
		public String categoryName;
		public String idName;
		
		public Cache(View v) {
			root = v;
			icon = (ImageView)root.findViewById(R.id.row_icon);
			title = (TextView)root.findViewById(R.id.title);
            // The count view comes from one of two layout ids depending on config, and it is
            // hidden when histograms are not supported.
            if ( AppConfig.getInstance().USE_ALT_HISTOGRAM_VIEW )
            {
                child = (TextView)root.findViewById(R.id.alt_child_count);
            }
            else
            {
			    child = (TextView)root.findViewById(R.id.child_count);
            }
			chevron = (ImageView)root.findViewById(R.id.chevron);
			child.setVisibility(AppConfig.getInstance().SUPPORTS_HISTOGRAM ? View.VISIBLE : View.GONE);
		}
		public void apply(Cursor c) {
			categoryId = c.getString(c.getColumnIndex("category_id"));
			idName = c.getString(c.getColumnIndex("id_name"));
			categoryName = c.getString(c.getColumnIndex("category_name"));
			// child_count and the ad count must be decimal integer strings, because parseInt
			// throws otherwise.
			childCount = Integer.parseInt(c.getString(c.getColumnIndex("child_count")));
            adCount = AppHelper.getInstance().getAdCountForCategory(categoryId);
			Utils.setInternalNameTextView(title, categoryName, idName);
			// Stores the category id and name on the row view under these keys so they can be read
			// back from the view.
			root.setTag(R.id.category, categoryId);
			root.setTag(R.id.category_item, categoryName);
			int iconId = findImageResource(categoryId);
			if(iconId != -1){
				icon.setImageResource(iconId);
				icon.setVisibility(View.VISIBLE);
			}
			else{
				icon.setVisibility(View.GONE);
			}
			// Counts above zero use the default locale's grouping, e.g. 12345 shows as 12,345 in a
			// US locale; zero or less leaves the text empty.
			int adCountNumber = Integer.parseInt(adCount);
            if (adCountNumber > 0) {
                child.setText(NumberFormat.getInstance().format(adCountNumber));
            }
            else {
            	child.setText("");
            }
			// INVISIBLE keeps the chevron's space, so rows without children stay aligned with rows
			// that have them.
			chevron.setVisibility(childCount > 0 ? View.VISIBLE : View.INVISIBLE);
		}
	}
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.browse_row, parent, false);
		v.setTag(new Cache(v));
		return v; 
	}
                                
}
