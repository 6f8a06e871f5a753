// Stand-in for the AdMob SDK (com.google.ads): an ad service is not rebuilt here; no ad is ever served.
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
	public static final AdSize IAB_BANNER = new AdSize();
	public static final AdSize IAB_LEADERBOARD = new AdSize();
}
