/*
 * Holds, on the single Application instance, the map manager and map key that the map screens read
 * and reset, so every screen works with one shared manager.
 */
package com.melsavio.activity;

import android.app.Application;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

/**
 * The application: holds the map manager that the map screens share.
 */
public class BMapApiDemoApp extends Application {

	/** Built by the first map screen; LocationOverlay's onDestroy sets it back to null. */
	public BMapManager mBMapMan = null;

	/** The map key. */
	public String mStrKey = "";

	static class MyGeneralListener implements MKGeneralListener {
	}
}
