/*
 * Renders single clustered items with the icon and title already stored in each MarkerItem's
 * options. Cluster bubbles keep the default rendering of the parent class.
 */
package com.dalteria.viviscilla.utils.MapUtils;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/** Disegna ogni fermata con l'icona e il titolo del suo MarkerItem. */
public class ClusterRenderer extends DefaultClusterRenderer<MarkerItem> {

    public ClusterRenderer(Context context, GoogleMap map, ClusterManager<MarkerItem> clusterManager) {
        super(context, map, clusterManager);
    }

    @Override
    protected void onBeforeClusterItemRendered(MarkerItem item, MarkerOptions markerOptions) {
        // Only icon and title are copied. Position comes through the item's getPosition, and any
        // other setting on the stored options is not carried over.
        markerOptions.icon(item.getMarkerOptions().getIcon()).title(item.getMarkerOptions().getTitle());
    }
}
