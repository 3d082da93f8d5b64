/*
 * STAND-IN (server sostitutivo, vedi BackendStub): le zone di sosta blu, con il loro poligono e i
 * prossimi periodi a pagamento, calcolati dalla tariffa della zona per le 24 ore da adesso.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;

import static backend.BackendStub.data;
import static backend.BackendStub.error;
import static backend.BackendStub.route;
import static backend.BackendStub.state;

class ZoneRoutes {

    static void register() {
        route("GET", "api/v2/parking/zones", r -> {
            JsonArray zones = new JsonArray();
            for (JsonElement e : state.data.getAsJsonArray("zones")) {
                zones.add(zone(e.getAsJsonObject()));
            }
            return data(zones);
        });
        route("GET", "api/v2/parking/zone", r -> {
            JsonObject z = find(Long.parseLong(r.param("id")));
            return z == null ? error(404, "Zona inesistente") : data(zone(z));
        });
    }

    static JsonObject find(long id) {
        for (JsonElement e : state.data.getAsJsonArray("zones")) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** La zona come la legge l'app (dao.Zone): punti e periodi a pagamento da adesso. */
    static JsonObject zone(JsonObject data) {
        JsonObject zone = new JsonObject();
        for (String key : new String[]{"id", "code", "name", "color"}) {
            zone.add(key, data.get(key));
        }
        JsonArray points = new JsonArray();
        for (JsonElement p : data.getAsJsonArray("points")) {
            JsonObject point = new JsonObject();
            point.add("latitude", p.getAsJsonArray().get(0));
            point.add("longitude", p.getAsJsonArray().get(1));
            point.add("zoneId", data.get("id"));
            points.add(point);
        }
        zone.add("points", points);
        zone.add("nextPaymentPeriods", periods(data, ZonedDateTime.now(TransportRoutes.ROME)));
        return zone;
    }

    /** I periodi a pagamento della tariffa che cadono fra adesso e 24 ore dopo. */
    static JsonArray periods(JsonObject zone, ZonedDateTime now) {
        JsonArray periods = new JsonArray();
        long from = now.toEpochSecond();
        long to = now.plusHours(24).toEpochSecond();
        long id = zone.get("id").getAsLong() * 100;
        for (int day = 0; day <= 1; day++) {
            LocalDate date = now.toLocalDate().plusDays(day);
            for (JsonElement e : zone.getAsJsonArray("tariff")) {
                JsonObject t = e.getAsJsonObject();
                long start = date.atTime(LocalTime.parse(t.get("from").getAsString())).atZone(TransportRoutes.ROME).toEpochSecond();
                long end = date.atTime(LocalTime.parse(t.get("to").getAsString())).atZone(TransportRoutes.ROME).toEpochSecond();
                start = Math.max(start, from);
                end = Math.min(end, to);
                if (end <= start) {
                    continue;
                }
                JsonObject p = new JsonObject();
                p.addProperty("id", ++id);
                p.addProperty("startDate", start);
                p.addProperty("endDate", end);
                p.add("description", t.get("description"));
                p.add("costPerMinute", t.get("costPerMinute"));
                p.add("costPerMinuteAfterFirstHour", t.get("costPerMinuteAfterFirstHour"));
                p.add("zoneIdForNextPaymentPeriod", zone.get("id"));
                periods.add(p);
            }
        }
        return periods;
    }
}
