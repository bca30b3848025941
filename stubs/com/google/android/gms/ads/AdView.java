/*
 * Stand-in for Google Mobile Ads, which is not served here: a plain, empty view in the banner's
 * place, as wide as its slot and as high as a smart banner, that loads and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    /** A smart banner is 32 dp high on screens up to 400 dp high, 50 dp up to 720 dp, else 90 dp. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float screenHeight = metrics.heightPixels / metrics.density;
        int bannerHeight = screenHeight <= 400 ? 32 : screenHeight <= 720 ? 50 : 90;
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                resolveSize(Math.round(bannerHeight * metrics.density), heightMeasureSpec));
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
