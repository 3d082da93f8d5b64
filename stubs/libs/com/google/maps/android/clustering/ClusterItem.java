/* STAND-IN di android-maps-utils (vedi clustering/ClusterManager.java): solo ciò che l'app chiama. */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
