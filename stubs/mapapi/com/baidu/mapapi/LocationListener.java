/*
 * Stand-in for the map SDK's location listener.
 */
package com.baidu.mapapi;

import android.location.Location;

public interface LocationListener {
	public void onLocationChanged(Location location);
}
