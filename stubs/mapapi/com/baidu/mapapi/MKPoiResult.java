/*
 * Stand-in for the map SDK's POI search result; a multi search holds one result a key.
 */
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKPoiResult {
	private ArrayList<MKPoiInfo> mPois;
	private ArrayList<MKPoiResult> mMultiResults;

	MKPoiResult(ArrayList<MKPoiInfo> pois, ArrayList<MKPoiResult> multiResults) {
		mPois = pois;
		mMultiResults = multiResults;
	}

	public ArrayList<MKPoiInfo> getAllPoi() {
		return mPois;
	}

	public ArrayList<MKPoiResult> getMultiPoiResult() {
		return mMultiResults;
	}

	public MKPoiInfo getPoi(int index) {
		return (index >= 0 && index < mPois.size()) ? mPois.get(index) : null;
	}
}
