/*
 * STAND-IN (server sostitutivo, vedi BackendStub): l'hotspot Wi-Fi del bus, dato solo a chi ha un
 * biglietto in uso; la password viaggia in Base64.
 */
package backend;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static backend.BackendStub.data;
import static backend.BackendStub.error;
import static backend.BackendStub.route;
import static backend.BackendStub.state;

class WifiRoutes {

    static void register() {
        route("GET", "api/v2/wifi/user", r -> {
            JsonObject user = state.userOf(r);
            if (user == null) {
                return AccountRoutes.unauthorized();
            }
            for (JsonObject w : state.wallets) {
                if (w.get("user_id").getAsLong() == user.get("id").getAsLong() && w.get("status").getAsString().equals("in_use")) {
                    JsonObject hotspot = state.data.getAsJsonObject("wifi");
                    JsonObject wifi = new JsonObject();
                    wifi.add("hotspot_ssid", hotspot.get("ssid"));
                    wifi.addProperty("hotspot_password", Base64.getEncoder().encodeToString(hotspot.get("password").getAsString().getBytes(StandardCharsets.UTF_8)));
                    return data(wifi);
                }
            }
            return error(403, "Per il Wi-Fi serve un biglietto in corso");
        });
    }
}
