/*
 * Fills a native ad layout with one ad's assets. Six child views are found by id inside the ad
 * view and wired into its asset slots. The ad's text and icon are then copied into those slots,
 * and any optional asset the ad lacks is hidden. The ad is handed to the view only at the end.
 */
package com.dalteria.viviscilla.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.dalteria.viviscilla.R;

public class AdsUtils {

    /**
     * The layout must hold views with these ids: the headline, call-to-action, price, stars and
     * advertiser must be TextViews and the icon an ImageView, or the casts below throw
     * ClassCastException.
     */
    public static void populateNativeAdView(UnifiedNativeAdView nativeAdView, UnifiedNativeAd nativeAd) {
        nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.ad_headline));
        nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action));
        nativeAdView.setIconView(nativeAdView.findViewById(R.id.ad_icon));
        nativeAdView.setPriceView(nativeAdView.findViewById(R.id.ad_price));
        nativeAdView.setStarRatingView(nativeAdView.findViewById(R.id.ad_stars));
        nativeAdView.setAdvertiserView(nativeAdView.findViewById(R.id.ad_advertiser));

        ((TextView) nativeAdView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) nativeAdView.getCallToActionView()).setText(nativeAd.getCallToAction());
        ((TextView) nativeAdView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
        if (nativeAd.getIcon() == null) {
            nativeAdView.getIconView().setVisibility(View.GONE);
        } else {
            nativeAdView.getIconView().setVisibility(View.VISIBLE);
            ((ImageView) nativeAdView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
        }
        if (nativeAd.getPrice() == null) {
            nativeAdView.getPriceView().setVisibility(View.GONE);
        } else {
            nativeAdView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) nativeAdView.getPriceView()).setText(nativeAd.getPrice());
        }
        // The rating is shown as a whole number of stars, truncated by intValue: 4.7 becomes 4 and
        // the text "4★".
        if (nativeAd.getStarRating() == null) {
            nativeAdView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((TextView) nativeAdView.getStarRatingView()).setText(String.format("%d★", nativeAd.getStarRating().intValue()));
            nativeAdView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        nativeAdView.setNativeAd(nativeAd);
    }
}
