/*
 * Empty class with no fields, constructors or methods of its own.
 */
package com.zentetor.sdk.cgi.devices.deviceswithvideo.Analytics;

public class AnalyticItemList {
}
