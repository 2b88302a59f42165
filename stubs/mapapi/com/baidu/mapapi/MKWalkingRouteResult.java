/*
 * Stand-in for the map SDK's MKWalkingRouteResult, a type of the search listener that this app leaves unused.
 */
package com.baidu.mapapi;

public class MKWalkingRouteResult {
}
