// Stand-in for the Google Mobile Ads banner view: ads are not rebuilt, so this view shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(GONE);
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
