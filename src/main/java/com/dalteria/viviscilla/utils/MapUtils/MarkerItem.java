/*
 * Adapts a prepared MarkerOptions and its Pole to the clustering library's item interface.
 * Position, title and snippet are all read from the stored options, so the marker built up front
 * decides where and how the item appears. The Pole is returned unchanged to whoever handles the
 * item.
 */
package com.dalteria.viviscilla.utils.MapUtils;

import com.dalteria.viviscilla.dao.Pole;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;

/** Una fermata sulla mappa, con il segnaposto già preparato. */
public class MarkerItem implements ClusterItem {

    private final MarkerOptions markerOptions;
    private final Pole pole;

    public MarkerItem(MarkerOptions markerOptions, Pole pole) {
        this.markerOptions = markerOptions;
        this.pole = pole;
    }

    public MarkerOptions getMarkerOptions() {
        return markerOptions;
    }

    public Pole getPole() {
        return pole;
    }

    @Override
    public LatLng getPosition() {
        return markerOptions.getPosition();
    }

    @Override
    public String getTitle() {
        return markerOptions.getTitle();
    }

    @Override
    public String getSnippet() {
        return markerOptions.getSnippet();
    }
}
