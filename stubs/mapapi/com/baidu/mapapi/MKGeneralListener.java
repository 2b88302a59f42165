/*
 * Stand-in for the map SDK's general listener: an interface that the app implements.
 */
package com.baidu.mapapi;

public interface MKGeneralListener {
}
