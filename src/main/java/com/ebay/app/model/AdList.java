/*
 * Groups a list of ads with a total count and a string histogram. The constructor starts both
 * collections empty, so the getters return non-null values until a setter replaces them.
 */
package com.ebay.app.model;

import java.util.ArrayList;
import java.util.Hashtable;

public class AdList {
	/**
	 * Stored separately from adList and never derived from its size, so it can report more ads
	 * than the list holds.
	 */
	private int totalAds = 0;
	private ArrayList<Ad> adList;
	private Hashtable<String,String> histogram;
	
	public AdList(){
		adList = new ArrayList<Ad>();
		histogram = new Hashtable<String, String>();
	}
	
	public int getTotalAds() {
		return totalAds;
	}

	public void setTotalAds(int totalAds) {
		this.totalAds = totalAds;
	}

	public ArrayList<Ad> getAdList() {
		return adList;
	}

	public void setAdList(ArrayList<Ad> adList) {
		this.adList = adList;
	}

	public Hashtable<String, String> getHistogram() {
		return histogram;
	}

	public void setHistogram(Hashtable<String, String> histogram) {
		this.histogram = histogram;
	}

}
