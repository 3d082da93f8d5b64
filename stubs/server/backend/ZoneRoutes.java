/*
 * STAND-IN (server sostitutivo, vedi BackendStub): le zone di sosta blu, con il loro poligono e i
 * periodi delle 24 ore da adesso (a pagamento secondo la tariffa della zona, liberi fra l'uno e l'altro).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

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

    /**
     * I periodi fra adesso e 24 ore dopo, senza buchi: quelli a pagamento della tariffa e, fra
     * uno e l'altro, quelli liberi (costo 0).
     */
    static JsonArray periods(JsonObject zone, ZonedDateTime now) {
        List<JsonObject> paid = new ArrayList<>();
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
                paid.add(period(zone, ++id, start, end, t));
            }
        }
        paid.sort(Comparator.comparingLong(p -> p.get("startDate").getAsLong()));
        JsonArray periods = new JsonArray();
        long cursor = from;
        for (JsonObject p : paid) {
            if (p.get("startDate").getAsLong() > cursor) {
                periods.add(period(zone, ++id, cursor, p.get("startDate").getAsLong(), FREE));
            }
            periods.add(p);
            cursor = p.get("endDate").getAsLong();
        }
        if (cursor < to) {
            periods.add(period(zone, ++id, cursor, to, FREE));
        }
        return periods;
    }

    /** La tariffa dei tratti liberi fra un periodo a pagamento e l'altro. */
    private static final JsonObject FREE = new JsonObject();

    static {
        FREE.addProperty("description", "Sosta libera");
        FREE.addProperty("costPerMinute", 0);
        FREE.addProperty("costPerMinuteAfterFirstHour", 0);
    }

    /** Un periodo come lo legge l'app (dao.NextPaymentPeriod), con descrizione e costi della tariffa. */
    private static JsonObject period(JsonObject zone, long id, long start, long end, JsonObject tariff) {
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        p.addProperty("startDate", start);
        p.addProperty("endDate", end);
        p.add("description", tariff.get("description"));
        p.add("costPerMinute", tariff.get("costPerMinute"));
        p.add("costPerMinuteAfterFirstHour", tariff.get("costPerMinuteAfterFirstHour"));
        p.add("zoneIdForNextPaymentPeriod", zone.get("id"));
        return p;
    }
}
