/* STAND-IN di android-maps-utils (vedi clustering/ClusterManager.java): solo ciò che l'app chiama. */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
