/*
 * Serves a pager with one ImageView per URL in a list: instantiateItem builds the view, tags it
 * with its URL, loads it through ImageCache and adds it to the container, and destroyItem removes
 * it. setImages and clearImages replace the list, reset currentURL and stop pending fetches.
 * getItemPosition keeps only the view whose tag equals currentURL, so every other page is rebuilt
 * after a data change. A click maps the tapped view's URL tag back to its list index for
 * OnImageClickListener. saveState and restoreState carry only the URL list, in a Bundle.
 */
package com.ebay.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ebay.app.util.ImageCache;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter implements View.OnClickListener {
    private final static String TAG = ImagePagerAdapter.class.getSimpleName();

    private Context context;
    private ArrayList<String> imageList = new ArrayList<String>();
    private ImageCache imageCache;
    /**
     * Holds the URL of the item instantiated most recently, which with neighbour pages may not be
     * the one on screen; it is null after setImages or clearImages, so getItemPosition then
     * reports no view as unchanged.
     */
    private String currentURL;
    private OnImageClickListener listener;

    public ImagePagerAdapter(Activity context) {
        super();
        this.context = context;
        this.imageCache = new ImageCache(context);
    }

    @Override
    public int getCount() {
        return imageList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches by identity, so only the exact ImageView returned from instantiateItem counts.
        return object instanceof ImageView && view == object;
    }

    public void setImages(ArrayList<String> imageList) {
        Log.d(TAG, "setImages: size " + imageList.size());
        // The caller's list is kept by reference, not copied, and the pager shows the new list
        // only once notifyDataSetChanged is called.
        this.imageList = imageList;
        currentURL = null;
        clearImageFetching();
    }

    public void clearImages() {
        Log.d(TAG, "clearImages");
        imageList = new ArrayList<String>();
        currentURL = null;

        clearImageFetching();
    }

    public void clearImageFetching() {
        if (imageCache != null) {
            imageCache.clearImageFetching();
        }
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        this.listener = listener;
    }

    public Parcelable saveState() {
        Log.d(TAG, "saveState");
        Bundle bundle = new Bundle();
        // The "imageList" key must match the one read back in restoreState.
        bundle.putStringArrayList("imageList", imageList);

        return bundle;
    }

    public void restoreState(Parcelable state, ClassLoader loader) {
        Log.d(TAG, "restoreState");
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(loader);
        imageList = bundle.getStringArrayList("imageList");
    }

    public void onClick(View view) {
        Object tag = view.getTag();
        if (tag != null && tag instanceof String) {
            String url = (String) tag;
            // indexOf returns the first match, so a duplicated URL always reports its first
            // position, and a URL no longer in the list gives -1, which is ignored below.
            int position = imageList.indexOf(url);
            Log.d(TAG, "onImageClick: position " + position + " url " + url);
            if (position != -1 && listener != null) {
                listener.onImageClick(position);
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(this);
        // The URL tag is what onClick and getItemPosition use to find this view again.
        currentURL = imageList.get(position);
        imageView.setTag(currentURL);
        imageCache.setImage(imageView, currentURL);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public int getItemPosition(Object object) {
        ImageView imageView = (ImageView) object;
        Object tag = imageView.getTag();
        if (tag != null && tag instanceof String) {
            String url = (String) tag;
            // Example: with the list [a, b, c], creating b and then c leaves currentURL as c, so
            // after notifyDataSetChanged the view for c is kept and the views for a and b are
            // recreated.
            if (url.equals(currentURL)) {
                return POSITION_UNCHANGED;
            }
        }

        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ImageView) object);
    }

    public interface OnImageClickListener {
        public void onImageClick(int position);
    }
}
