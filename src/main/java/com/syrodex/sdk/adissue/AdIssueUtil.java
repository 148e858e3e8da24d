/*
 * Captures a view hierarchy as a bitmap and keeps one snapshot for each ad kind (banner,
 * interstitial, fullscreen) in static fields, which AdIssueReporter reads when it uploads a
 * report. captureSnapshot copies the view's drawing cache, shrinks large images and stores the
 * result in the slot chosen by the image id. cleanSnapshotMemory empties all three slots.
 */
package com.syrodex.sdk.adissue;

import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.syrodex.util.RFMLog;

public class AdIssueUtil {
	public static final String BANNER_IMG = "banner.png";
	public static final String FULLSCREEN_IMG = "fullscreen.png";
	public static final String INTERSTITIAL_IMG = "interstitial.png";

	private static String logTag = "AdIssueUtil";
	
	private static Bitmap bannerSnapshot;
	private static Bitmap fullscreenSnapshot;
	private static Bitmap interstitialSnapshot;

	private static final int MAX_IMAGE_WIDTH = 800;
	private static final int MAX_IMAGE_HEIGHT = 600;
	
	public static Bitmap getBannerSnapshot() {
		return bannerSnapshot;
	}
	
	public static Bitmap getInterstitialSnapshot() {
		return interstitialSnapshot;
	}
	
	public static Bitmap getFullscreenSnapshot() {
		return fullscreenSnapshot;
	}
	
	/**
	 * Returns true even when no bitmap could be taken; in that case the chosen slot is set to
	 * null, clearing any earlier snapshot. A null imageId makes the slot choice throw, and the
	 * method returns false.
	 */
	public synchronized static boolean captureSnapshot(ViewGroup rootView, String imageId) {
		
		if(RFMLog.canLogVerbose()) {
			RFMLog.v(logTag, "adQuality","Into captureSnapshot for image Id  = " + imageId);
		}
		
		Bitmap b = null;
		
		if(rootView == null) {
			if(RFMLog.canLogVerbose()) {
				RFMLog.v(logTag, "adQuality","No view available for a snapshot");
			}
			return false;
		}
		
		// The cache is read while it is enabled and is always disabled again afterwards, whether
		// or not a bitmap was obtained.
		rootView.setDrawingCacheEnabled(true);
		
		try {
			if(rootView.getDrawingCache(true) != null) {
				b = Bitmap.createBitmap(rootView.getDrawingCache(true));
			}
		} catch (Exception exception) {
			if(RFMLog.canLogVerbose()) {
				exception.printStackTrace();
			}
		}
 
		if(b == null) {
			if(RFMLog.canLogVerbose()) {
				RFMLog.v(logTag, "adQuality","Bitmap is null, running low in memory");
			}
		}
		
		rootView.setDrawingCacheEnabled(false);

		try {
			//scale the image, if larger than max height/width
			try {
				// Scaling applies only when both sides exceed the limits; a 1000x500 image stays
				// as it is. For 1080x1920, the width shrinks by 280/1080 ≈ 0.259, so the height
				// becomes (int)(1920 − 497.8) = 1422, giving 800x1422 with the aspect ratio kept.
				if (b != null && b.getWidth() > MAX_IMAGE_WIDTH && b.getHeight() > MAX_IMAGE_HEIGHT) {
					float changeInWidth = (float)(b.getWidth() - MAX_IMAGE_WIDTH)/b.getWidth();
					int oldHeight = b.getHeight();
					float changeInHeight = changeInWidth * b.getHeight();
					int newHeight = (int) (oldHeight - changeInHeight);
					//If newHeight is not positive, keep the original size
					if(newHeight <= 0) {
						newHeight = b.getHeight();
						b = Bitmap.createScaledBitmap(b, b.getWidth(), newHeight, false);
					} else {
						b = Bitmap.createScaledBitmap(b, MAX_IMAGE_WIDTH, newHeight, false);
					}
					
				}
			} catch (final Exception exception) {
				if(RFMLog.canLogDebug()) {
					exception.printStackTrace();
				}
			}
			// Any id other than the fullscreen and interstitial names, including unknown ones,
			// goes to the banner slot.
			if(imageId.equals(AdIssueUtil.FULLSCREEN_IMG)) {
				fullscreenSnapshot = b;
			} else if(imageId.equals(AdIssueUtil.INTERSTITIAL_IMG)) {
				interstitialSnapshot = b;
			} else {
				bannerSnapshot = b;
			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static void cleanSnapshotMemory() {
		fullscreenSnapshot = null;
		interstitialSnapshot = null;
		bannerSnapshot = null;
	}
}
