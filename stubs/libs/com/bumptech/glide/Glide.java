/*
 * STAND-IN di Glide (non servito dal registro): solo le chiamate che l'app fa,
 * Glide.with(context).load(url).error(drawable).into(imageView). Scarica davvero l'immagine via HTTP
 * su un thread a parte, la decodifica e la mostra; se non riesce mostra il drawable d'errore.
 */
package com.bumptech.glide;

import android.content.Context;

public class Glide {

    public static RequestManager with(Context context) {
        return new RequestManager(context);
    }
}
