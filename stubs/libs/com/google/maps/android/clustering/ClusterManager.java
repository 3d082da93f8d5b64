/*
 * STAND-IN di android-maps-utils (servito, ma la mappa vera non diventa mai pronta qui): raggruppa
 * gli elementi vicini sullo schermo, li fa disegnare dal renderer dell'app e gira all'app i tocchi
 * sui segnaposto e sulle finestre informative.
 */
package com.google.maps.android.clustering;

import android.content.Context;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    /** I segnaposto degli elementi singoli. */
    public static class MarkerCollection {
        private final List<Marker> markers = new ArrayList<>();

        public Collection<Marker> getMarkers() {
            return Collections.unmodifiableList(markers);
        }

        public void add(Marker marker) {
            markers.add(marker);
        }

        public void clear() {
            markers.clear();
        }
    }

    /** Distanza sullo schermo sotto cui due elementi finiscono nello stesso gruppo. */
    private static final int CLUSTER_DISTANCE_PX = 60;

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private final MarkerCollection markerCollection = new MarkerCollection();
    private ClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> itemClickListener;
    private OnClusterItemInfoWindowClickListener<T> itemInfoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    /**
     * Only swaps the renderer: markers drawn by the old one stay on the map and nothing is
     * re-clustered here, unlike the library, which removes the old renderer, adds the new one and
     * re-clusters.
     */
    public void setRenderer(ClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public MarkerCollection getMarkerCollection() {
        return markerCollection;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        itemInfoWindowClickListener = listener;
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    /** Raggruppa gli elementi per vicinanza sullo schermo e li fa ridisegnare. */
    public void cluster() {
        // Runs at once on the caller's thread and greedily joins each item to the first group
        // whose mean screen position is within 60 px, unlike the library, which clusters on a
        // background task with its own distance algorithm.
        Projection projection = map.getProjection();
        List<SimpleCluster<T>> clusters = new ArrayList<>();
        for (T item : items) {
            Point p = projection.toScreenLocation(item.getPosition());
            SimpleCluster<T> home = null;
            for (SimpleCluster<T> c : clusters) {
                Point q = projection.toScreenLocation(c.getPosition());
                if (Math.hypot(p.x - q.x, p.y - q.y) <= CLUSTER_DISTANCE_PX) {
                    home = c;
                    break;
                }
            }
            if (home == null) {
                home = new SimpleCluster<>();
                clusters.add(home);
            }
            home.items.add(item);
        }
        renderer.onClustersChanged(new LinkedHashSet<>(clusters));
    }

    @Override
    public void onCameraIdle() {
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (renderer instanceof DefaultClusterRenderer) {
            DefaultClusterRenderer<T> r = (DefaultClusterRenderer<T>) renderer;
            Cluster<T> cluster = r.getCluster(marker);
            if (cluster != null) {
                return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
            }
            T item = r.getClusterItem(marker);
            if (item != null) {
                return itemClickListener != null && itemClickListener.onClusterItemClick(item);
            }
        }
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        if (renderer instanceof DefaultClusterRenderer && itemInfoWindowClickListener != null) {
            T item = ((DefaultClusterRenderer<T>) renderer).getClusterItem(marker);
            if (item != null) {
                itemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
            }
        }
    }

    private static class SimpleCluster<T extends ClusterItem> implements Cluster<T> {
        final List<T> items = new ArrayList<>();

        @Override
        public LatLng getPosition() {
            double lat = 0;
            double lng = 0;
            for (T item : items) {
                lat += item.getPosition().latitude;
                lng += item.getPosition().longitude;
            }
            return new LatLng(lat / items.size(), lng / items.size());
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
