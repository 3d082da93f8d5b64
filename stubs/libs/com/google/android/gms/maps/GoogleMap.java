/*
 * STAND-IN di Google Maps (play-services-maps non diventa mai pronta senza Google Play services).
 * Solo ciò che l'app chiama. La mappa tiene segnaposto, poligoni, linee e camera; mostra ogni
 * segnaposto, e la sua finestra informativa, come una vista toccabile sulla superficie del
 * SupportMapFragment; chiama i listener che l'app imposta; trasforma un tocco sulla superficie in
 * un LatLng con una proiezione di Mercatore semplice. Non disegna alcuna mappa.
 */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap implements Marker.Host {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private static final int DEFAULT_WIDTH = 320;
    private static final int DEFAULT_HEIGHT = 470;

    private final FrameLayout surface;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private Marker infoWindowMarker;
    private boolean myLocationEnabled;

    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnMapClickListener mapClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    /** start: la camera iniziale data dal layout, o null per la vista del mondo. */
    GoogleMap(FrameLayout surface, CameraPosition start) {
        this.surface = surface;
        if (start != null) {
            camera = start;
        }
        surface.setOnTouchListener((v, event) -> {
            // Any ACTION_UP counts as a map click, even after a drag, and touches never pan, zoom
            // or close an open info window as Google Maps does; REASON_GESTURE is never reported.
            if (event.getAction() == MotionEvent.ACTION_UP && mapClickListener != null) {
                mapClickListener.onMapClick(getProjection().fromScreenLocation(new Point((int) event.getX(), (int) event.getY())));
            }
            return true;
        });
        surface.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l != or - ol || b - t != ob - ot) {
                handler.post(this::redraw);
            }
        });
    }

    int width() {
        return surface.getWidth() > 0 ? surface.getWidth() : DEFAULT_WIDTH;
    }

    int height() {
        return surface.getHeight() > 0 ? surface.getHeight() : DEFAULT_HEIGHT;
    }

    // --- oggetti sulla mappa ---

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        redraw();
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygons.add(polygon);
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /** I segnaposto, i poligoni e le linee sulla mappa, in ordine di aggiunta. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public List<Polygon> getPolygons() {
        return Collections.unmodifiableList(polygons);
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    @Override
    public void markerChanged(Marker marker) {
        redraw();
    }

    @Override
    public void showInfoWindow(Marker marker) {
        infoWindowMarker = marker;
        redraw();
    }

    @Override
    public void hideInfoWindow(Marker marker) {
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
            redraw();
        }
    }

    @Override
    public boolean isInfoWindowShown(Marker marker) {
        return infoWindowMarker == marker;
    }

    @Override
    public void removeMarker(Marker marker) {
        markers.remove(marker);
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
        }
        redraw();
    }

    // --- listener ---

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /**
     * Only stores the flag; Google Maps throws SecurityException here when location permission is
     * missing.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // --- camera ---

    public Projection getProjection() {
        return new Projection(camera, width(), height());
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /** La camera si sposta subito; fine movimento e "ferma" arrivano dopo, come sulla mappa vera. */
    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        camera = update.move.apply(this, camera);
        redraw();
        // onCancel is never called: each callback gets onFinish even if a later animateCamera
        // overtakes it, whereas Google Maps cancels the earlier animation.
        handler.post(() -> {
            if (callback != null) {
                callback.onFinish();
            }
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        });
    }

    // --- disegno: una vista per segnaposto, più la finestra informativa ---

    private void redraw() {
        surface.removeAllViews();
        Projection projection = getProjection();
        int size = (int) (32 * surface.getResources().getDisplayMetrics().density);
        for (final Marker marker : new ArrayList<>(markers)) {
            Point p = projection.toScreenLocation(marker.getPosition());
            ImageView icon = new ImageView(surface.getContext());
            if (marker.getIcon() != null && marker.getIcon().getResource() != 0) {
                icon.setImageResource(marker.getIcon().getResource());
            } else {
                icon.setImageResource(android.R.drawable.star_on);
            }
            icon.setContentDescription(marker.getTitle());
            icon.setOnClickListener(v -> markerTapped(marker));
            surface.addView(icon, place(p.x - size / 2, p.y - size, size, size));
        }
        if (infoWindowMarker != null) {
            View window = infoWindow(infoWindowMarker);
            if (window != null) {
                final Marker marker = infoWindowMarker;
                Point p = projection.toScreenLocation(marker.getPosition());
                window.setOnClickListener(v -> {
                    if (infoWindowClickListener != null) {
                        infoWindowClickListener.onInfoWindowClick(marker);
                    }
                });
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // Placed at fixed offsets that ignore the marker's info-window anchor, and added
                // as a live view, whereas Google Maps draws the window as a static image, so child
                // views stay clickable here.
                params.leftMargin = Math.max(0, p.x - width() / 4);
                params.topMargin = Math.max(0, p.y - size * 3);
                surface.addView(window, params);
            }
        }
    }

    private View infoWindow(Marker marker) {
        if (infoWindowAdapter != null) {
            View view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                // The contents view is shown bare, without the default frame Google Maps wraps
                // around it.
                view = infoWindowAdapter.getInfoContents(marker);
            }
            if (view != null) {
                return view;
            }
        }
        if (marker.getTitle() == null) {
            return null;
        }
        TextView text = new TextView(surface.getContext());
        text.setBackgroundColor(0xFFFFFFFF);
        text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
        return text;
    }

    private static FrameLayout.LayoutParams place(int left, int top, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        return params;
    }

    /** Un tocco su un segnaposto: prima il listener dell'app, altrimenti apre la sua finestra. */
    private void markerTapped(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        // Unlike Google Maps, the default only opens the info window and does not also centre the
        // camera on the marker.
        marker.showInfoWindow();
    }
}
