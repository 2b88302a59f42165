/*
 * Stand-in for the map SDK's MKAddrInfo, a type of the search listener that this app leaves unused.
 */
package com.baidu.mapapi;

public class MKAddrInfo {
}
