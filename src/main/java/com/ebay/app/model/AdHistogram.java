/*
 * Holds a string-to-string histogram table behind a plain getter and setter; the table starts null
 * until it is set.
 */
package com.ebay.app.model;

import java.util.Hashtable;

public class AdHistogram {
	private Hashtable<String,String> histogram;
	
	public Hashtable<String, String> getHistogram() {
		return histogram;
	}

	public void setHistogram(Hashtable<String, String> histogram) {
		this.histogram = histogram;
	}

}
