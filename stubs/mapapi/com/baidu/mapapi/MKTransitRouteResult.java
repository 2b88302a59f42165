/*
 * Stand-in for the map SDK's MKTransitRouteResult, a type of the search listener that this app leaves unused.
 */
package com.baidu.mapapi;

public class MKTransitRouteResult {
}
