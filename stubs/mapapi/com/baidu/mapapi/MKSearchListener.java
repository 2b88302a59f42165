/*
 * Stand-in for the map SDK's search listener.
 */
package com.baidu.mapapi;

public interface MKSearchListener {
	public void onGetPoiResult(MKPoiResult res, int type, int error);

	public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error);

	public void onGetTransitRouteResult(MKTransitRouteResult res, int error);

	public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error);

	public void onGetBusDetailResult(MKBusLineResult result, int error);

	public void onGetAddrResult(MKAddrInfo res, int error);
}
