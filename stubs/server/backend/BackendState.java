/*
 * STAND-IN: lo stato in memoria del server sostitutivo (vedi BackendStub), caricato dal file
 * di dati stubs/data/backend-data.json a ogni avvio.
 */
package backend;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class BackendState {

    /** Se impostato, ogni endpoint risponde 412 con questo messaggio. */
    public String maintenance;

    final JsonObject data;

    /** Click sui banner, per id. */
    public final Map<Long, Integer> bannerClicks = new HashMap<>();

    private BackendState(JsonObject data) {
        this.data = data;
    }

    static BackendState load() {
        return new BackendState(BackendStub.readJson("/backend-data.json"));
    }
}
