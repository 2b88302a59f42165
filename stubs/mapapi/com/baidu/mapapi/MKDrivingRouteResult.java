/*
 * Stand-in for the map SDK's driving route result: its start and one plan.
 */
package com.baidu.mapapi;

public class MKDrivingRouteResult {
	private MKPlanNode mStart;
	private MKRoutePlan mPlan;

	MKDrivingRouteResult(MKPlanNode start, MKRoutePlan plan) {
		mStart = start;
		mPlan = plan;
	}

	public MKPlanNode getStart() {
		return mStart;
	}

	/**
	 * The index is ignored and the one plan comes back, unlike the SDK, which returns the plan at
	 * that index.
	 */
	public MKRoutePlan getPlan(int index) {
		return mPlan;
	}
}
