/*
 * Contract for a sticker request that takes a Context; OnStickerReady receives a message string on
 * success or an error string.
 */
package com.dalteria.viviscilla.apiCommunication.services.parking.sticker;

import android.content.Context;

public interface OntStickerReadyCallback {

    void getSticker(Context context, OnStickerReady listener);

    interface OnStickerReady {
        void OnStickerSuccess(String message);

        void OnStickerServiceError(String error);
    }
}
