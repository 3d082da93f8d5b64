/*
 * STAND-IN: lo stato in memoria del server sostitutivo (vedi BackendStub), caricato dal file
 * di dati stubs/data/backend-data.json a ogni avvio.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BackendState {

    /** Se impostato, ogni endpoint risponde 412 con questo messaggio. */
    public String maintenance;

    final JsonObject data;

    /** Click sui banner, per id. */
    public final Map<Long, Integer> bannerClicks = new HashMap<>();

    /** Utenti registrati (con la password) e token di accesso dati al login. */
    public final List<JsonObject> users = new ArrayList<>();
    final Map<String, Long> tokens = new HashMap<>();
    /** Biglietti comprati (uno per riga, con il prodotto in "ticket") e credito per utente. */
    final List<JsonObject> wallets = new ArrayList<>();
    final Map<Long, BigDecimal> balances = new HashMap<>();
    /** Veicoli e soste, di tutti gli utenti (con "user_id"). */
    final List<JsonObject> vehicles = new ArrayList<>();
    public final List<JsonObject> parkings = new ArrayList<>();
    /** Richieste del contrassegno, per utente: gli istanti (secondi) in cui sono arrivate. */
    public final Map<Long, List<Long>> stickerRequests = new HashMap<>();
    final List<JsonObject> subscriptions = new ArrayList<>();
    /** Notizie, con la data di pubblicazione e quella dell'ultimo aggiornamento (secondi da adesso nei dati). */
    final List<JsonObject> news = new ArrayList<>();

    private BackendState(JsonObject data) {
        this.data = data;
        for (JsonElement u : data.getAsJsonArray("users")) {
            users.add(u.getAsJsonObject().deepCopy());
        }
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement e : data.getAsJsonArray("news")) {
            JsonObject n = e.getAsJsonObject().deepCopy();
            n.addProperty("date", now - n.remove("days_ago").getAsLong() * 86400);
            n.add("updated_at", n.get("date"));
            n.addProperty("status", "published");
            news.add(n);
        }
    }

    public JsonObject userByEmail(String email) {
        for (JsonObject u : users) {
            if (u.get("email").getAsString().equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    JsonObject userById(long id) {
        for (JsonObject u : users) {
            if (u.get("id").getAsLong() == id) {
                return u;
            }
        }
        return null;
    }

    /** L'utente del token della richiesta, o null se manca o non è valido. */
    JsonObject userOf(BackendStub.Request r) {
        Long id = tokens.get(r.token());
        return id == null ? null : userById(id);
    }

    String newToken(JsonObject user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.get("id").getAsLong());
        return token;
    }

    long nextUserId() {
        long max = 0;
        for (JsonObject u : users) {
            max = Math.max(max, u.get("id").getAsLong());
        }
        return max + 1;
    }

    static BackendState load() {
        return new BackendState(BackendStub.readJson("/backend-data.json"));
    }

    /** Per i test: un token valido per l'utente con questa email, come dopo un login. */
    public String loginToken(String email) {
        return newToken(userByEmail(email));
    }

    /** Per i test: il profilo dell'utente come lo manda il login. */
    public String profileJson(String email) {
        return BackendStub.GSON.toJson(AccountRoutes.profile(userByEmail(email)));
    }

    JsonObject wallet(long id) {
        for (JsonObject w : wallets) {
            if (w.get("id").getAsLong() == id) {
                return w;
            }
        }
        return null;
    }

    JsonObject vehicle(long id) {
        for (JsonObject v : vehicles) {
            if (v.get("id").getAsLong() == id) {
                return v;
            }
        }
        return null;
    }

    BigDecimal balance(long user) {
        return balances.getOrDefault(user, BigDecimal.ZERO.setScale(2));
    }

    /** Solo per i test (il negozio qui non incassa): l'utente ha comprato questo prodotto. */
    public JsonObject buyTicket(String email, long product) {
        JsonObject ticket = null;
        for (JsonElement p : data.getAsJsonArray("products")) {
            if (p.getAsJsonObject().get("id").getAsLong() == product) {
                ticket = p.getAsJsonObject().deepCopy();
            }
        }
        JsonObject wallet = new JsonObject();
        wallet.addProperty("id", 500 + wallets.size());
        wallet.add("user_id", userByEmail(email).get("id"));
        wallet.addProperty("status", "new");
        wallet.addProperty("order_id", 9000 + wallets.size());
        wallet.addProperty("purchased_at", System.currentTimeMillis() / 1000);
        wallet.add("ticket", ticket);
        wallets.add(wallet);
        return wallet;
    }

    /** Per i test: la zona si paga solo in queste fasce ("HH:mm", a coppie), alla sua tariffa di prima. */
    public void paidHours(long zoneId, String... fromTo) {
        JsonObject zone = ZoneRoutes.find(zoneId);
        JsonObject rate = zone.getAsJsonArray("tariff").get(0).getAsJsonObject();
        JsonArray tariff = new JsonArray();
        for (int i = 0; i < fromTo.length; i += 2) {
            JsonObject t = rate.deepCopy();
            t.addProperty("from", fromTo[i]);
            t.addProperty("to", fromTo[i + 1]);
            tariff.add(t);
        }
        zone.add("tariff", tariff);
    }

    /** Solo per i test (la ricarica qui non incassa): aggiunge credito all'utente. */
    public void credit(String email, String amount) {
        long id = userByEmail(email).get("id").getAsLong();
        balances.put(id, balance(id).add(new BigDecimal(amount)));
    }

    /** Per i test: il veicolo con questa targa, se l'app l'ha aggiunto. */
    public JsonObject vehicleByPlate(String plate) {
        for (JsonObject v : vehicles) {
            if (v.get("licensePlate").getAsString().equals(plate)) {
                return v;
            }
        }
        return null;
    }

    /** Per i test: un veicolo già registrato dall'utente. */
    public JsonObject addVehicle(String email, String name, String plate) {
        JsonObject v = new JsonObject();
        v.addProperty("id", 700 + vehicles.size());
        v.add("user_id", userByEmail(email).get("id"));
        v.addProperty("name", name);
        v.addProperty("licensePlate", plate);
        v.addProperty("status", "active");
        vehicles.add(v);
        return v;
    }

    public BigDecimal balanceOf(String email) {
        return balance(userByEmail(email).get("id").getAsLong());
    }

    /** Solo per i test (il negozio qui non incassa): un abbonamento mensile attivo per quel veicolo, col promemoria di scadenza. */
    public JsonObject buySubscription(String email, long vehicleId) {
        long now = System.currentTimeMillis() / 1000;
        long id = 300 + subscriptions.size();
        JsonObject sub = new JsonObject();
        sub.addProperty("id", id);
        sub.add("user_id", userByEmail(email).get("id"));
        sub.addProperty("title", "Abbonamento mensile");
        sub.addProperty("name", "Sosta centro");
        sub.addProperty("color", "#1565C0");
        sub.addProperty("status", "active");
        sub.addProperty("zone", "Z1 Centro");
        sub.addProperty("description", "<p>Sosta libera nella zona <b>Centro</b>.</p>");
        sub.addProperty("validity", "30 giorni");
        sub.addProperty("cost", 25.0);
        sub.addProperty("start_at", now - 86400);
        sub.addProperty("end_at", now + 29 * 86400);
        sub.addProperty("purchased_at", now - 86400);
        sub.addProperty("vehicleId", vehicleId);
        JsonArray reminders = new JsonArray();
        JsonObject reminder = new JsonObject();
        reminder.addProperty("notification_id", "sub-" + id + "-end");
        reminder.addProperty("date", now + 27 * 86400);
        reminder.addProperty("message", "Il tuo abbonamento scade tra due giorni");
        reminders.add(reminder);
        sub.add("schedule_notifications", reminders);
        subscriptions.add(sub);
        return sub;
    }

    JsonObject newsById(long id) {
        for (JsonObject n : news) {
            if (n.get("id").getAsLong() == id) {
                return n;
            }
        }
        return null;
    }

    /** Per i test: la redazione cancella una notizia. */
    public void deleteNews(long id) {
        JsonObject n = newsById(id);
        n.addProperty("status", "deleted");
        n.addProperty("updated_at", System.currentTimeMillis() / 1000);
    }

    /** Per i test: i dati aggiuntivi della push con cui la redazione annuncia una notizia. */
    public String pushData(long id) {
        JsonObject push = new JsonObject();
        push.add("newsDetail", NewsRoutes.asSent(newsById(id)));
        return push.toString();
    }

    /** Per i test: una sosta attiva nella zona 1, cominciata da tanti secondi e pagata al server. */
    public JsonObject parkingStarted(String email, long vehicleId, long secondsAgo, long secondsLeft) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject p = new JsonObject();
        p.addProperty("id", 800 + parkings.size());
        p.add("user_id", userByEmail(email).get("id"));
        p.addProperty("status", "active");
        p.addProperty("startDate", now - secondsAgo);
        p.addProperty("endDate", now + secondsLeft);
        p.addProperty("estimatedCost", ParkingRoutes.cost(1, now - secondsAgo, now + secondsLeft));
        p.addProperty("address", "Piazza Italia");
        p.addProperty("latitude", 38.254);
        p.addProperty("longitude", 15.7155);
        p.addProperty("vehicleId", vehicleId);
        p.addProperty("parkingZoneId", 1L);
        parkings.add(p);
        return p;
    }
}
