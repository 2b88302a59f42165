/*
 * Stand-in for the map SDK's route plan: one route.
 */
package com.baidu.mapapi;

public class MKRoutePlan {
	private MKRoute mRoute;

	MKRoutePlan(MKRoute route) {
		mRoute = route;
	}

	/**
	 * The index is ignored and the one route comes back, unlike the SDK, which returns the route
	 * at that index.
	 */
	public MKRoute getRoute(int index) {
		return mRoute;
	}
}
