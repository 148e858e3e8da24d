/*
 * Shows keyword suggestions in a drop-down. In each row, the part of the suggestion after the
 * typed keyword is bold, and a category name appears when config allows it and the category
 * differs from the current one. Rows are read straight from the suggestions list. The filter
 * returns that whole list and publishes nothing, so typing never narrows the rows.
 * setDropDownState switches the keyword colour between active and outdated and redraws every row.
 */
package com.ebay.app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.data.workers.CategoryDBWorker;
import com.ebay.app.model.Suggestion;

import java.util.ArrayList;

public class SearchSuggestionAdapter extends ArrayAdapter<Suggestion> implements Filterable {
	
	private Context context;
	private int layoutId;
	private String categoryId;
	private CategoryDBWorker worker;
	private String keyword;
	private ArrayList<Suggestion> suggestions;
	/**
	 * Keyword text colour applied in getView; it starts as the active colour.
	 */
	private int color_2;
	private LayoutInflater inflater;
	
	public SearchSuggestionAdapter(Context context, int layout_res, String categoryId,
			CategoryDBWorker worker, String keyword, ArrayList<Suggestion> suggestions){
		super(context, layout_res, suggestions);
		this.context = context;
		this.layoutId = layout_res;
		this.categoryId = categoryId;
		this.worker = worker;
		this.keyword = keyword;
		this.suggestions = suggestions;
		this.color_2 = context.getResources().getColor(R.color.suggestion_active);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setDropDownState(boolean state) {
		this.color_2 = this.context.getResources().getColor(state ?
				R.color.suggestion_active:
				R.color.suggestion_outdated);
		
		notifyDataSetChanged();
	}
	
	@Override
	public Filter getFilter() {
	    // A new filter is built on each call; it keeps no state of its own.
	    Filter myFilter = new Filter() {
	    	@Override
	        public String convertResultToString(Object resultValue) {
	    		Suggestion sug = (Suggestion) resultValue;
	            // A chosen suggestion becomes its keyword text.
	            return sug.keyword;
	        }

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
	            if (constraint != null) {
	                // Any non-null constraint yields the full list; a null constraint yields empty
	                // results.
	                filterResults.values = suggestions;
	                filterResults.count = suggestions.size();
	            }
	            return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
			}
	    };
	    return myFilter;
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent){
		if(convertView==null){
			convertView = inflater.inflate(layoutId, parent, false);
		}
		
		// Reads from the held list, not from filter results.
		final Suggestion suggestion = suggestions.get(position);

		TextView keywordLabel = ((TextView)convertView.findViewById(R.id.keyword)); 
		keywordLabel.setTextColor(color_2);
		keywordLabel.setText(highlightKeyword(suggestion.keyword));

		// The category line shows only for a non-empty category that differs from the current
		// categoryId and when config supports it. Its name is looked up through the worker.
		if (suggestion.categoryId != null && suggestion.categoryId.length() != 0 && !suggestion.categoryId.equals(categoryId)
                && AppConfig.getInstance().SUPPORTS_KEYWORD_SUGGESTION_CATEGORY) {
			String categoryName = worker.getCategoryName(suggestion.categoryId);
			
			convertView.findViewById(R.id.category).setVisibility(View.VISIBLE);
			((TextView)convertView.findViewById(R.id.category)).setText(
				context.getString(R.string.InCategory, categoryName));
		} 
		else {
			convertView.findViewById(R.id.category).setVisibility(View.GONE);
		}

		return convertView;
	}

	private SpannableString highlightKeyword(String suggestion) {
		SpannableString ss = new SpannableString(suggestion);
		
		// The check is case-sensitive. For example, keyword "bik" and suggestion "bike rack" bold
		// "e rack" (indices 3 to 9). An empty suggestion, or one not starting with the keyword, is
		// left plain.
		if (suggestion.length() != 0 && suggestion.startsWith(keyword)) {
			ss.setSpan(new StyleSpan(Typeface.BOLD), keyword.length(), suggestion.length(), 0);
		}
		
		return ss;
	}
}
