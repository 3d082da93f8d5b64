/*
 * Contract for looking up a zone by id, code and coordinates; latitude and longitude are boxed
 * Double, so callers may pass null.
 */
package com.dalteria.viviscilla.apiCommunication.services.zone.get.zones;

import android.content.Context;
import com.dalteria.viviscilla.dao.Zone;

public interface OnZoneReadyCallback {

    void getZone(Context context, OnZoneReady listener, long id, String code, Double latitude, Double longitude);

    interface OnZoneReady {
        void OnZoneSuccess(Zone zone);

        void OnZoneServiceError(String error);
    }
}
