/*
 * Stand-in for the map SDK's manager, written for this app: it checks no key and hands out the
 * location manager.
 */
package com.baidu.mapapi;

import android.app.Application;

public class BMapManager {
	private MKLocationManager mLocationManager;

	public BMapManager(Application app) {
		mLocationManager = new MKLocationManager(app);
	}

	public boolean init(String key, MKGeneralListener listener) {
		return true;
	}

	/**
	 * Does nothing and returns true, unlike the SDK, whose start starts its map engine.
	 */
	public boolean start() {
		return true;
	}

	public boolean stop() {
		return true;
	}

	public void destroy() {
	}

	public MKLocationManager getLocationManager() {
		return mLocationManager;
	}
}
