/* STAND-IN di Google Maps (vedi GoogleMap.java): solo ciò che l'app chiama. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** Un movimento della camera: dalla posizione attuale (e dalla mappa) alla nuova. */
public final class CameraUpdate {

    interface Move {
        CameraPosition apply(GoogleMap map, CameraPosition current);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
