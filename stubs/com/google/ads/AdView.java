// Stand-in for the AdMob SDK (com.google.ads): an ad service is not rebuilt here; no ad is ever served.
package com.google.ads;

import android.app.Activity;
import android.view.View;

/** A plain, empty view that answers every ad request with no ad. */
public class AdView extends View implements Ad {
	private AdListener listener;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	// no ad is ever received, so the banner takes no room under the screen's content
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	public void loadAd(AdRequest request) {
		if (listener != null) {
			listener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
		}
	}
}
