/*
 * Binds a list of ResolveInfo entries to rows showing an icon and a label, both loaded through the
 * PackageManager taken from the context at construction.
 */
package com.ebay.app.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ebay.app.R;

import java.util.List;

/**
 * Lists activities (icon and label) that can handle an intent, e.g. the apps to share with.
 */
public class ResolveInfoAdapter extends ArrayAdapter<ResolveInfo> {

    private PackageManager packageManager;

    public ResolveInfoAdapter(Context context, List<ResolveInfo> items) {
        super(context, R.layout.resolve_info_item, items);
        packageManager = context.getPackageManager();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflated with attachToRoot false so the list, not the inflater, adds the row; a
            // recycled convertView is reused as it is, and only its icon and label are set again.
            view = LayoutInflater.from(getContext()).inflate(R.layout.resolve_info_item, parent, false);
        }
        // Icon and label are loaded from the package manager on every bind, on the calling thread;
        // nothing is cached between calls.
        ResolveInfo info = getItem(position);
        ((ImageView) view.findViewById(R.id.resolveIcon)).setImageDrawable(info.loadIcon(packageManager));
        ((TextView) view.findViewById(R.id.resolveLabel)).setText(info.loadLabel(packageManager));
        return view;
    }
}
