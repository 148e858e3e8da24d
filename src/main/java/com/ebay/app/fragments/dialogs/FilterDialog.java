package com.ebay.app.fragments.dialogs;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.util.Utils;

import junit.framework.Assert;

/**
 * Base for dialogs that browse a tree of ids one level at a time. The current node's ancestors
 * appear as breadcrumb headers above a list of its children.
 */
public abstract class FilterDialog extends BaseDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	protected static final String ROOT_ID = "rootId";
	protected static final String MUST_BE_LEAF = "mustBeLeaf";
	protected static final String LISTENER_TAG = "listenerTag";
	
	protected String currentId;
	
	protected View rootView;
	private ViewGroup headers;
	private ListView list;
	private Button done;
	private Button cancel;
	
	/**
	 * The cursor containing the children of the current selection
	 */
	protected Cursor selectionCursor;
	
	// constants
	protected static final int TITLE = 0;
	/**
	 * Logical column codes, not cursor indexes; subclasses turn them into real indexes through
	 * mapField.
	 */
	protected static final int CHILDCOUNT = 2;
	protected static final int ID = 1;
	protected static final int ID_NAME = 3;
	protected static final int DISTANCE = 4;
	
	public void init(String rootId, boolean mustBeLeaf, String listenerTag) {
		Bundle b = new Bundle();
		b.putString(ROOT_ID, rootId);
		b.putBoolean(MUST_BE_LEAF, mustBeLeaf);
		b.putString(LISTENER_TAG, listenerTag);
		setArguments(b);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // A restored instance resumes at the node it was showing, not at the root it was opened
	    // with.
	    if (savedInstanceState != null) {
	    	currentId = savedInstanceState.getString("currentId");
	    } else {
	    	currentId = getArguments().getString(ROOT_ID);
	    }
	    setStyle(STYLE_NO_TITLE, R.style.ClassifiedsDialogStyle);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.filter_dialog, container, false);
		
		// this contains all views above the list to be shown
		headers = (ViewGroup) rootView.findViewById(R.id.header_views);

		// the list to be chosen from
		list = (ListView) rootView.findViewById(R.id.list);
		list.setOnItemClickListener(this);
		
		// the 'done' button
		done = (Button) rootView.findViewById(R.id.done);
		done.setOnClickListener(this);

		// the 'cancel' button
		cancel = (Button) rootView.findViewById(R.id.cancel);
		cancel.setOnClickListener(this);

		// the 'title' button
		if (showTitleButton()) {
			Button titleButton = (Button) rootView.findViewById(R.id.title_button);
			titleButton.setText(getTitleButtonText());
			titleButton.setOnClickListener(this);
		} else {
			rootView.findViewById(R.id.title_button).setVisibility(View.GONE);
		}
		
		// the title
		((TextView) rootView.findViewById(R.id.title)).setText(getTitle());
	
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("currentId", currentId);
	}
	
    @Override
    public void onResume() {
        super.onResume();
        
        setSelection(currentId);
    }
    
    /**
     * Called in order to get the data cursor
     */
    protected abstract Cursor getCursor(String id);
    
    /**
     * Called in order to get the children cursor
     */
	protected abstract Cursor getChildCursor(String id);
	
	/**
	 * @return whether this item has children
	 */
	protected abstract boolean hasChildren(String id);
	
	/**
	 * @return gets the parent id
	 */
	protected abstract String getParentId(String id);
	
	/**
	 * Perform the selection
	 */
	protected abstract void returnResult(String lastSelection);
	
	/**
	 * @return map the column type into an actual column index
	 */
	protected abstract int mapField(Cursor c, int column);
	
	/**
	 * @return the title of this filter
	 */
	protected abstract int getTitle();
	
	/**
	 * @return whether the title button should be made visible
	 */
	protected abstract boolean showTitleButton();
	
	/**
	 * @return the title of the title button
	 */
	protected abstract String getTitleButtonText();
	
	/**
	 * @return true if a leaf is not required or this item has no children
	 */
	protected boolean canBeDone(String id) {
		// When a leaf is required, Done stays disabled on any node that still has children.
		return !getArguments().getBoolean(MUST_BE_LEAF) || !hasChildren(id);
	}
	
	/**
	 * Handle the clicking of the title button
	 */
	protected abstract void onTitleButtonClicked();
	
	/**
	 * @return whether this headerItem should respond to touches/clicks
	 */
	protected abstract boolean isHeaderClickable(String id);
	
	/**
	 * @return whether you show child counts on here
	 */
	protected abstract boolean supportsSubtext();
	
	/**
	 * @return the sub text for the id's item
	 */
	protected abstract String getSubtext(String id);
    
    protected void setCursor(Cursor c) {
		// update the children List
		if (c != null) {
			// selectionCursor now belongs to this dialog and is closed on the next selection or in
			// onDestroy. When c is null it stays null, because setSelection has already cleared
			// it.
			selectionCursor = c;
			list.setVisibility(View.VISIBLE);
			list.setAdapter(new FilterAdapter(getActivity(), c));
		} else {
			list.setVisibility(View.GONE);
		}
		
		// clear the headers
		headers.removeAllViews();
    }
    
    protected void setDoneEnabled() {
    	done.setEnabled(canBeDone(currentId));
    }
    
	protected void setSelection(String id) {
		// update the state var
		currentId = id;
		
		// Close the previous children cursor before the new one replaces it, or it would never be
		// closed.
		if (selectionCursor != null) {
			selectionCursor.close();
			selectionCursor = null;
		}
		
		Cursor c = getChildCursor(id);
		setCursor(c);
		
		// set the headers up to this id
		setUpHeader(id, true);
		
		setDoneEnabled();
	}
    
	/**
	 * Adds the breadcrumb headers for this id and its ancestors; closes the cursor it opens
	 */
	private void setUpHeader (String id, boolean first) {
		if (id != null) {
			Cursor thisOne = getCursor(id);
			if (thisOne != null) {
				if (thisOne.getCount() > 0) {
					thisOne.moveToFirst();
					
					int iIdx = mapField(thisOne, ID);
					int tIdx = mapField(thisOne, TITLE);
					int cIdx = mapField(thisOne, CHILDCOUNT);
					int nIdx = mapField(thisOne, ID_NAME);
					int dIdx = mapField(thisOne, DISTANCE);
					
					String myId = thisOne.getString(iIdx);
					// Recurse to the parent before adding this node, so the headers read from the
					// root down to the current node. The walk stops when getParentId returns null
					// or the lookup finds no row.
					setUpHeader (getParentId(myId), false);
					
					// now update me
					int i = (first && canBeDone(id)) ? R.layout.filter_list_item_selected : R.layout.filter_list_item_breadcrumb;
					
					View header = getActivity().getLayoutInflater().inflate(i, null);
					Cache c = new Cache(header);
					c.apply(thisOne, iIdx, tIdx, cIdx, nIdx, dIdx);
					header.setTag(c);
					// A header with no listener cannot be clicked. When clickable, onClick sends
					// it to the last branch, which reads the id from its Cache tag.
					if (isHeaderClickable(myId)) header.setOnClickListener(this);
					
					// add it
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
					headers.addView(header, lp);
					
					// add separator
					ImageView iv = new ImageView(getActivity());
					iv.setBackgroundResource(R.drawable.filter_divider_breadcrumb);
					headers.addView(iv, lp);
				}
			
				// this we opened
				thisOne.close();
			}
		}
	}
	
	private class Cache {
		protected TextView title;
		protected TextView children;
		protected ImageView icon;
		protected ImageView chevron;
		
		/** Values bound from the current cursor row. */
		public String id_2;
		public String name;
		public String id_name;
		public String distance;
		
		public Cache(View v) {
			title = (TextView) v.findViewById(R.id.title);
			children = (TextView) v.findViewById(R.id.child_count);
			icon = (ImageView) v.findViewById(R.id.icon);
			// Always show icon
			icon.setVisibility(View.VISIBLE);
			
			chevron = (ImageView) v.findViewById(R.id.chevron);
			// Remove arrows
			chevron.setVisibility(View.GONE);
		}
		
		public void apply(Cursor c, int iIdx, int tIdx, int cIdx, int nIdx, int dIdx) {
			name = c.getString(tIdx);
			id_name = c.getString(nIdx);
			String distance = null;
			// mapField may return -1 for the distance column, so it is read only when present.
			if (dIdx != -1) {
				distance = c.getString(dIdx);
			    Log.d(getClass().getSimpleName(), "id_name " + id_name +" distance " + distance);
			}
			Utils.setInternalNameTextView(title, name, id_name);
			id_2 = c.getString(iIdx);
			if (FilterDialog.this.supportsSubtext()) {
				// Subtext is looked up by id rather than read from the cursor row.
				children.setText(FilterDialog.this.getSubtext(id_2));
			}
		}
	}

	/**
	 * Handle the done, cancel, title and header clicks
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.done) {
			// Returns the node being shown, not a clicked row. Rows only navigate.
			returnResult(currentId);
			dismiss();
		} else if (v.getId() == R.id.cancel) {
			dismiss();
		} else if (v.getId() == R.id.title_button) {
			onTitleButtonClicked();
		} else {
			// Any other click comes from a breadcrumb header, tagged with its Cache in
			// setUpHeader.
			setSelection(((Cache) v.getTag()).id_2);
		}
	}

	/**
	 * Navigate to the selection
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		setSelection(((Cache) view.getTag()).id_2);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (selectionCursor != null) {
			selectionCursor.close();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		FragmentManager fm = getFragmentManager();
		// Read the arguments before super so the replacement dialog can be built with the same
		// settings.
		boolean mustBeLeaf = getArguments().getBoolean(MUST_BE_LEAF);
		String listenerTag = getArguments().getString(LISTENER_TAG);		
		
		super.onConfigurationChanged(newConfig);
		
		// Only one of the following will be non-null
		FilterDialog dialog = (FilterDialog)fm.findFragmentByTag(CategoryFilterDialog.class.getName());
		if (dialog != null) {
			try {
				// A fragment transaction after state is saved throws IllegalStateException. That
				// failure is only logged, and the old dialog may already be gone.
				dialog.dismissAllowingStateLoss();
				dialog = CategoryFilterDialog.newInstance(currentId, mustBeLeaf, listenerTag);
				dialog.show(getActivity(), fm, CategoryFilterDialog.class.getName());
			} catch (IllegalStateException e) {
				Log.e(this.getClass().getSimpleName(), "Problem rotating CategoryFilter dialog.", e);
			}			
		} else {
			dialog = (FilterDialog)fm.findFragmentByTag(LocationFilterDialog.class.getName());
			if (dialog != null) {
				try {
					dialog.dismissAllowingStateLoss();
					dialog = LocationFilterDialog.newInstance(currentId, mustBeLeaf, listenerTag);
					dialog.show(getActivity(), fm, LocationFilterDialog.class.getName());
				} catch (IllegalStateException e) {
					Log.e(this.getClass().getSimpleName(), "Problem rotating LocationFilter dialog.", e);
				}
			} else {
				dialog = (FilterDialog)fm.findFragmentByTag(CountryFilterDialog.class.getName());
				if (dialog != null) {
					try {
						dialog.dismissAllowingStateLoss();
						dialog = CountryFilterDialog.newInstance(currentId, mustBeLeaf, listenerTag);
						dialog.show(getActivity(), fm, CountryFilterDialog.class.getName());
					} catch (IllegalStateException e) {
						Log.e(this.getClass().getSimpleName(), "Problem rotating CountryFilter dialog.", e);
					}
				} else {
					// Reached when none of the three known tags is present.
					Assert.fail("Config changed for unrecognized FilterDialog subclass");
				}				
			}			
		}
	}

	public class FilterAdapter extends CursorAdapter {
		private LayoutInflater inflater;
		
		private int titleIdx;
		private int idIdx;
		private int childCountIdx;
		private int idNameIdx;
		private int distanceIdx;
		
		public FilterAdapter(Context context, Cursor c) {
			super(context, c);
			
			// Column indexes are resolved once per cursor. Every bindView reuses them, so a new
			// cursor needs a new adapter, which setCursor creates.
			titleIdx = mapField(c, TITLE);
			idIdx = mapField(c, ID);
			childCountIdx = mapField(c, CHILDCOUNT);
			idNameIdx = mapField(c, ID_NAME);
			distanceIdx = mapField(c, DISTANCE);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			 View v = inflater.inflate(R.layout.filter_list_item, parent, false);
			 // always hide the icon
			 v.findViewById(R.id.icon).setVisibility(View.GONE);
			 v.setTag(new Cache(v));
			 return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			((Cache) view.getTag()).apply(cursor, idIdx, titleIdx, childCountIdx, idNameIdx, distanceIdx);
		}
	}

}
