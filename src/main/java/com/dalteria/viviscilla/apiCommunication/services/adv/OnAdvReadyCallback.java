/*
 * Contract for loading a banner by position and coordinates; OnAdvReady receives either the Adv or
 * an error string.
 */
package com.dalteria.viviscilla.apiCommunication.services.adv;

import com.dalteria.viviscilla.model.Adv;

public interface OnAdvReadyCallback {

    void getAdv(OnAdvReady listener, String bannerPosition, double latitude, double longitude);

    interface OnAdvReady {
        void onAdvSuccess(Adv adv);

        void onAdvServiceError(String error);
    }
}
