/*
 * STAND-IN di Google Maps (vedi GoogleMap.java): il fragment crea la superficie della mappa e,
 * appena c'è, chiama onMapReady (senza Google Play services la mappa vera non sarebbe mai pronta).
 * Come quello vero, prende la camera iniziale dagli attributi del layout (map:cameraTargetLat,
 * map:cameraTargetLng, map:cameraZoom).
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    private CameraPosition start;

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        Float lat = null;
        Float lng = null;
        float zoom = 0;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            // Attributes are matched by bare name in any namespace and read only as literal
            // floats.
            if (name.equals("cameraTargetLat")) {
                lat = attrs.getAttributeFloatValue(i, 0);
            } else if (name.equals("cameraTargetLng")) {
                lng = attrs.getAttributeFloatValue(i, 0);
            } else if (name.equals("cameraZoom")) {
                zoom = attrs.getAttributeFloatValue(i, 0);
            }
        }
        if (lat != null && lng != null) {
            start = new CameraPosition(new LatLng(lat, lng), zoom);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout surface = new FrameLayout(inflater.getContext());
        map = new GoogleMap(surface, start);
        for (OnMapReadyCallback callback : pending) {
            post(callback);
        }
        pending.clear();
        return surface;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // No main-thread check here; Google Maps throws IllegalStateException when getMapAsync is
        // called off the main thread.
        if (map == null) {
            pending.add(callback);
        } else {
            post(callback);
        }
    }

    private void post(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isAdded()) {
                callback.onMapReady(map);
            }
        });
    }
}
