// Stand-in for the syrodex ad SDK (not available; nothing in the app calls it): a plain dialog with a title; called members only.
package com.syrodex.sdk.adissue;

import android.app.Dialog;
import android.content.Context;

public class AdIssueReportProgressDialog extends Dialog {

	public AdIssueReportProgressDialog(Context context, int alertType) {
		super(context);
	}

	public AdIssueReportProgressDialog setTitleText(String text) {
		setTitle(text);
		return this;
	}

	public void changeAlertType(int alertType) {
	}
}
