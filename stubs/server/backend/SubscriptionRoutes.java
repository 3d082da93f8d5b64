/*
 * STAND-IN (server sostitutivo, vedi BackendStub): gli abbonamenti di sosta dell'utente, con i
 * loro veicoli e le date dei promemoria. Si comprano solo dal negozio, che qui non incassa: i test
 * possono aggiungerne uno con BackendState.buySubscription.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import static backend.BackendStub.data;
import static backend.BackendStub.route;
import static backend.BackendStub.state;

class SubscriptionRoutes {

    static void register() {
        route("GET", "api/v2/parking/subscriptions", r -> {
            JsonObject user = state.userOf(r);
            if (user == null) {
                return AccountRoutes.unauthorized();
            }
            JsonArray mine = new JsonArray();
            for (JsonObject s : state.subscriptions) {
                if (s.get("user_id").getAsLong() == user.get("id").getAsLong()) {
                    JsonObject out = s.deepCopy();
                    out.remove("user_id");
                    JsonArray vehicles = new JsonArray();
                    JsonObject v = state.vehicle(s.get("vehicleId").getAsLong()).deepCopy();
                    v.remove("user_id");
                    vehicles.add(v);
                    out.add("vehicles", vehicles);
                    mine.add(out);
                }
            }
            return data(mine);
        });
    }
}
