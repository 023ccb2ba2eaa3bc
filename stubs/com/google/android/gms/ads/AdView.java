/*
 * Stand-in for AdMob's banner view (no registry serves Google Mobile Ads here): a plain placeholder
 * view that the layout holds. It shows no ad; loadAd only keeps the request.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdRequest mRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        mRequest = request;
    }
}
