// Stand-in for the AdMob SDK (com.google.ads): no ad service can be reached here, so every load
// request is answered with a failure (no fill) and the view stays empty.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The ad banner view, inflated from a layout. */
public class AdView extends FrameLayout implements Ad {
	private AdListener adListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public void loadAd(AdRequest request) {
		if (adListener != null)
			adListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
	}
}
