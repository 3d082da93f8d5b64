/*
 * STAND-IN (server sostitutivo, vedi BackendStub): veicoli, credito e soste. Il costo di una
 * sosta viene dai periodi a pagamento della zona (prima ora a una tariffa, il resto all'altra);
 * l'inizio scala il costo previsto dal credito, il termine rimborsa la parte non usata; passata la
 * fine, la sosta risulta terminata. La richiesta del contrassegno resta registrata sull'utente. Il credito
 * si ricarica solo dal negozio, che qui non incassa: i test possono usare BackendState.credit.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import static backend.BackendStub.data;
import static backend.BackendStub.error;
import static backend.BackendStub.message;
import static backend.BackendStub.route;
import static backend.BackendStub.state;

class ParkingRoutes {

    static final long HOUR = 3600;

    static void register() {
        route("GET", "api/v2/user/balance", r -> {
            JsonObject user = state.userOf(r);
            return user == null ? AccountRoutes.unauthorized() : data(state.balance(id(user)).toPlainString());
        });
        route("GET", "api/v2/user/vehicles", r -> {
            JsonObject user = state.userOf(r);
            if (user == null) {
                return AccountRoutes.unauthorized();
            }
            JsonArray mine = new JsonArray();
            for (JsonObject v : state.vehicles) {
                if (v.get("user_id").getAsLong() == id(user)) {
                    mine.add(vehicle(v));
                }
            }
            return data(mine);
        });
        route("POST", "api/v2/user/vehicles", r -> {
            JsonObject user = state.userOf(r);
            if (user == null) {
                return AccountRoutes.unauthorized();
            }
            if (r.param("name") == null || r.param("licensePlate") == null) {
                return error(422, "Nome e targa sono obbligatori");
            }
            JsonObject v = new JsonObject();
            v.addProperty("id", 700 + state.vehicles.size());
            v.addProperty("user_id", id(user));
            v.addProperty("name", r.param("name"));
            v.addProperty("licensePlate", r.param("licensePlate").toUpperCase());
            v.addProperty("status", "active");
            v.addProperty("sticker", Boolean.parseBoolean(r.param("sticker")));
            state.vehicles.add(v);
            return data(vehicle(v));
        });
        route("POST", "api/v2/user/vehicle/(\\d+)/(delete|restore)", r -> {
            JsonObject v = ownedVehicle(r);
            if (v == null) {
                return error(404, "Veicolo inesistente");
            }
            boolean delete = r.group(2).equals("delete");
            v.addProperty("status", delete ? "deleted" : "active");
            return message(delete ? "Veicolo archiviato" : "Veicolo ripristinato");
        });
        route("GET", "api/v2/parking/sendSticker", r -> {
            JsonObject user = state.userOf(r);
            if (user == null) {
                return AccountRoutes.unauthorized();
            }
            List<Long> requests = state.stickerRequests.computeIfAbsent(id(user), k -> new ArrayList<>());
            requests.add(now());
            return message("Richiesta " + requests.size() + " del contrassegno registrata: sarà spedito a "
                    + user.get("firstname").getAsString() + " " + user.get("lastname").getAsString());
        });
        route("GET", "api/v2/parking", r -> {
            JsonObject user = state.userOf(r);
            if (user == null) {
                return AccountRoutes.unauthorized();
            }
            JsonArray mine = new JsonArray();
            for (JsonObject p : state.parkings) {
                if (p.get("user_id").getAsLong() == id(user)) {
                    settle(p);
                    mine.add(parking(p));
                }
            }
            return data(mine);
        });
        route("POST", "api/v2/parking/start", ParkingRoutes::start);
        route("POST", "api/v2/parking/(\\d+)/extend", r -> {
            JsonObject p = ownedParking(r);
            if (p == null || !p.get("status").getAsString().equals("active")) {
                return error(404, "Nessuna sosta attiva");
            }
            long end = Long.parseLong(r.param("endDate"));
            long start = p.get("startDate").getAsLong();
            if (end - p.get("endDate").getAsLong() < HOUR || end - now() > 24 * HOUR) {
                return error(422, "Il prolungamento deve durare da un'ora a 24 ore");
            }
            BigDecimal cost = cost(p.get("parkingZoneId").getAsLong(), start, end);
            BigDecimal more = cost.subtract(p.get("estimatedCost").getAsBigDecimal());
            long user = p.get("user_id").getAsLong();
            if (state.balance(user).compareTo(more) < 0) {
                return error(422, "Credito insufficiente");
            }
            state.balances.put(user, state.balance(user).subtract(more));
            p.addProperty("endDate", end);
            p.addProperty("estimatedCost", cost);
            return data(parking(p));
        });
        route("POST", "api/v2/parking/(\\d+)/terminate", r -> {
            JsonObject p = ownedParking(r);
            if (p == null || !p.get("status").getAsString().equals("active")) {
                return error(404, "Nessuna sosta attiva");
            }
            long now = now();
            if (now - p.get("startDate").getAsLong() < HOUR) {
                return error(422, "La sosta si può terminare solo dopo un'ora");
            }
            BigDecimal actual = cost(p.get("parkingZoneId").getAsLong(), p.get("startDate").getAsLong(), now);
            BigDecimal refund = p.get("estimatedCost").getAsBigDecimal().subtract(actual).max(BigDecimal.ZERO);
            long user = p.get("user_id").getAsLong();
            state.balances.put(user, state.balance(user).add(refund));
            p.addProperty("status", "terminated");
            p.addProperty("endDate", now);
            p.addProperty("actualCost", actual);
            p.addProperty("refund", refund);
            return data(parking(p));
        });
        route("GET", "api/v2/parking/(\\d+)/detail", r -> {
            JsonObject p = ownedParking(r);
            return p == null ? error(404, "Sosta inesistente") : data(parking(p));
        });
        route("GET", "api/v2/parking/(\\d+)/invoice", r -> {
            JsonObject p = ownedParking(r);
            return p == null ? error(404, "Sosta inesistente")
                    : message("La ricevuta della sosta " + p.get("id").getAsLong() + " è stata inviata a " + state.userOf(r).get("email").getAsString());
        });
    }

    private static BackendStub.Reply start(BackendStub.Request r) {
        JsonObject user = state.userOf(r);
        if (user == null) {
            return AccountRoutes.unauthorized();
        }
        for (JsonObject p : state.parkings) {
            if (p.get("user_id").getAsLong() == id(user) && settle(p).get("status").getAsString().equals("active")) {
                return error(422, "Hai già una sosta attiva");
            }
        }
        long start = now();
        long end = Long.parseLong(r.param("endDate"));
        if (end - start < HOUR - 60 || end - start > 24 * HOUR + 60) {
            return error(422, "La sosta deve durare da un'ora a 24 ore");
        }
        long zone = Long.parseLong(r.param("zone"));
        if (ZoneRoutes.find(zone) == null) {
            return error(422, "Zona inesistente");
        }
        BigDecimal cost = cost(zone, start, end);
        if (state.balance(id(user)).compareTo(cost) < 0) {
            return error(422, "Credito insufficiente");
        }
        state.balances.put(id(user), state.balance(id(user)).subtract(cost));
        JsonObject p = new JsonObject();
        p.addProperty("id", 800 + state.parkings.size());
        p.addProperty("user_id", id(user));
        p.addProperty("status", "active");
        p.addProperty("startDate", start);
        p.addProperty("endDate", end);
        p.addProperty("estimatedCost", cost);
        p.addProperty("address", r.param("address"));
        p.addProperty("latitude", Double.parseDouble(r.param("latitude")));
        p.addProperty("longitude", Double.parseDouble(r.param("longitude")));
        p.addProperty("vehicleId", Long.parseLong(r.param("vehicle")));
        p.addProperty("parkingZoneId", zone);
        state.parkings.add(p);
        return data(parking(p));
    }

    /** Una sosta è attiva fino alla sua fine: dopo è terminata, al costo già pagato. */
    static JsonObject settle(JsonObject p) {
        if (p.get("status").getAsString().equals("active") && p.get("endDate").getAsLong() <= now()) {
            p.addProperty("status", "terminated");
            p.add("actualCost", p.get("estimatedCost"));
        }
        return p;
    }

    /** Costo fra due istanti: i minuti a pagamento, la prima ora a costPerMinute e il resto all'altra tariffa. */
    static BigDecimal cost(long zone, long from, long to) {
        BigDecimal total = BigDecimal.ZERO;
        long paidMinutes = 0;
        for (JsonElement e : ZoneRoutes.periods(ZoneRoutes.find(zone), java.time.Instant.ofEpochSecond(from).atZone(TransportRoutes.ROME))) {
            JsonObject period = e.getAsJsonObject();
            if (period.get("costPerMinute").getAsBigDecimal().signum() == 0) {
                continue;
            }
            long a = Math.max(from, period.get("startDate").getAsLong());
            long b = Math.min(to, period.get("endDate").getAsLong());
            for (long m = 0; m < (b - a) / 60; m++, paidMinutes++) {
                total = total.add(period.get(paidMinutes < 60 ? "costPerMinute" : "costPerMinuteAfterFirstHour").getAsBigDecimal());
            }
        }
        return total.setScale(2, RoundingMode.HALF_UP);
    }

    /** La sosta come la legge l'app (dao.Parking), con veicolo e zona dentro. */
    private static JsonObject parking(JsonObject p) {
        JsonObject out = p.deepCopy();
        out.remove("user_id");
        out.add("vehicle", vehicle(state.vehicle(p.get("vehicleId").getAsLong())));
        out.add("parkingZone", ZoneRoutes.zone(ZoneRoutes.find(p.get("parkingZoneId").getAsLong())));
        return out;
    }

    private static JsonObject vehicle(JsonObject v) {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"id", "name", "licensePlate", "status"}) {
            out.add(key, v.get(key));
        }
        return out;
    }

    private static JsonObject ownedVehicle(BackendStub.Request r) {
        JsonObject user = state.userOf(r);
        JsonObject v = state.vehicle(Long.parseLong(r.group(1)));
        return user == null || v == null || v.get("user_id").getAsLong() != id(user) ? null : v;
    }

    private static JsonObject ownedParking(BackendStub.Request r) {
        JsonObject user = state.userOf(r);
        for (JsonObject p : state.parkings) {
            if (user != null && p.get("id").getAsLong() == Long.parseLong(r.group(1)) && p.get("user_id").getAsLong() == id(user)) {
                return settle(p);
            }
        }
        return null;
    }

    private static long id(JsonObject user) {
        return user.get("id").getAsLong();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
