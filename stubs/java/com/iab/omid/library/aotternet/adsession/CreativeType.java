// Stand-in for the IAB Open Measurement SDK (partner build com.iab.omid.library.aotternet), which the
// registry does not serve. A plain stand-in: it keeps the session state the ad code drives and measures nothing.
package com.iab.omid.library.aotternet.adsession;

public enum CreativeType { DEFINED_BY_JAVASCRIPT, HTML_DISPLAY, NATIVE_DISPLAY, VIDEO, AUDIO }
