/*
 * Stand-in for the map SDK's route: the points it passes through.
 */
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKRoute {
	ArrayList<GeoPoint> mPoints;

	MKRoute(ArrayList<GeoPoint> points) {
		mPoints = points;
	}
}
