// Stand-in for the AdMob SDK (com.google.ads): an ad service is not rebuilt here; no ad is ever served.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {
		NO_FILL
	}
}
