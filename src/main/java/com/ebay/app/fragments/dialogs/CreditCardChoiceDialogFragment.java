/*
 * Dialog listing the credit cards that AppConfig reports as available, one clickable row each with
 * its name and image, separated by divider images. Each row's tag holds its CreditCardDisplayInfo,
 * so a click hands that card to the listener fragment named by the "listener" argument and then
 * dismisses the dialog. hideAndShow first dismisses any dialog of this type already under the tag,
 * then shows this one through BaseDialogFragment's show, which checks the activity state.
 */
package com.ebay.app.fragments.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.model.purchases.CreditCardDisplayInfo;

import java.util.ArrayList;

public class CreditCardChoiceDialogFragment extends BaseDialogFragment {
	private LinearLayout rootView;
	private ArrayList<CreditCardDisplayInfo> cardInfo = null;

	public static CreditCardChoiceDialogFragment newInstance(String listener) {
		Bundle args = new Bundle();
		args.putString("listener", listener);

		CreditCardChoiceDialogFragment dialog = new CreditCardChoiceDialogFragment();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// the classifieds dialog style is set after creation
		setStyle(STYLE_NO_TITLE, R.style.ClassifiedsDialogStyle);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (LinearLayout) inflater.inflate(R.layout.promote_credit_card_choice_dialog, container, false);
		cardInfo = AppConfig.getInstance().getAvailableCreditCards();
	
		
		// Separators go only between rows: three cards give three rows and two dividers, and an
		// empty list leaves the layout without rows.
		for (int i = 0; i < cardInfo.size(); i++) {
			CreditCardDisplayInfo card = cardInfo.get(i);
			
			RelativeLayout cardRow = (RelativeLayout) inflater.inflate(R.layout.promote_credit_card_choice_dialog_row, null);
			
			TextView cardTypeName = (TextView) cardRow.findViewById(R.id.card_type_name);
			cardTypeName.setText(card.displayStringResource);
			
			ImageView cardTypeImage = (ImageView) cardRow.findViewById(R.id.card_type_image);
			cardTypeImage.setImageResource(card.cardDrawableResource);
			
			// The tag is how returnResult later recovers which card was clicked.
			cardRow.setTag(card);
			cardRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					returnResult(v);
				}
			});
			
			rootView.addView(cardRow);
			
			// If it is not the last element, add the row separator graphic to the view.
			if (i != (cardInfo.size() - 1))
			{
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				ImageView iv = new ImageView(getActivity());
				iv.setLayoutParams(lp);
				iv.setBackgroundResource(R.drawable.rowseparator);
				rootView.addView(iv);
			}
		}
		return rootView;
	}
	
	/**
	 * Dismisses any existing dialog with the given tag, then shows this one.
	 */
	public void hideAndShow(final Activity activity, final FragmentManager manager, final String tag) {
		
		if (manager != null) {
			final Fragment frag = manager.findFragmentByTag(tag);
			
			// A fragment of another type under the same tag is left in place;
			// BaseDialogFragment.dismiss only logs when the activity is not resumed, so the old
			// dialog can remain.
			if (frag != null && frag instanceof CreditCardChoiceDialogFragment) {
				final CreditCardChoiceDialogFragment dialog = (CreditCardChoiceDialogFragment)frag;
				dialog.dismiss();
			}
			
			// Shown even when nothing was dismissed; with a null manager nothing happens at all.
			show(activity, manager, tag);
		}
	}

	/**
	 * Passes the card of the clicked row to the listener and dismisses the dialog.
	 */
	private void returnResult(View v) {
		String listener = getArguments().getString("listener");
		CreditCardChoiceDialogListener l = null;
		
		// The tagged fragment must implement CreditCardChoiceDialogListener for this cast; a
		// missing argument or fragment skips the callback but still dismisses.
		if (listener != null)
			l = (CreditCardChoiceDialogListener)getFragmentManager().findFragmentByTag(listener);
		
		if (l != null) {
			l.onCardChosen((CreditCardDisplayInfo)v.getTag());
		}
		dismiss();
	}

	public interface CreditCardChoiceDialogListener {
		void onCardChosen(CreditCardDisplayInfo card);
	}
}
