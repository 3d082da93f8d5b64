/*
 * STAND-IN (server sostitutivo, vedi BackendStub): i biglietti dell'utente. La convalida fissa
 * gli orari dalla durata del prodotto, genera il QR e manda il promemoria prima della scadenza;
 * la riconvalida (campo del form o corpo JSON) rinnova il QR. Un biglietto si compra solo dal
 * negozio, che qui non incassa: i test possono aggiungerne uno con BackendState.buyTicket.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.UUID;

import static backend.BackendStub.data;
import static backend.BackendStub.error;
import static backend.BackendStub.refusal;
import static backend.BackendStub.route;
import static backend.BackendStub.state;

class TicketRoutes {

    static void register() {
        route("GET", "api/v2/my-wallet", r -> {
            JsonObject user = state.userOf(r);
            if (user == null) {
                return AccountRoutes.unauthorized();
            }
            JsonArray mine = new JsonArray();
            for (JsonObject w : state.wallets) {
                if (w.get("user_id").getAsLong() == user.get("id").getAsLong()) {
                    mine.add(w);
                }
            }
            return data(mine);
        });
        route("POST", "api/v2/wallet/(\\d+)/validate", r -> {
            JsonObject wallet = owned(r);
            if (wallet == null) {
                return error(404, "Biglietto inesistente");
            }
            if (!wallet.get("status").getAsString().equals("new")) {
                return refusal("Il biglietto è già stato convalidato");
            }
            long now = System.currentTimeMillis() / 1000;
            long expiry = now + wallet.getAsJsonObject("ticket").get("duration_minutes").getAsLong() * 60;
            wallet.addProperty("status", "in_use");
            wallet.addProperty("validated_at", now);
            wallet.addProperty("expired_at", expiry);
            wallet.addProperty("qr_code", UUID.randomUUID().toString());
            JsonObject answer = wallet.deepCopy();
            JsonArray reminders = new JsonArray();
            JsonObject reminder = new JsonObject();
            reminder.addProperty("identificator", wallet.get("id").getAsLong());
            reminder.addProperty("date", expiry - 10 * 60);
            reminder.addProperty("message", "Il tuo biglietto scade tra 10 minuti");
            reminder.addProperty("type", "ticket");
            reminders.add(reminder);
            answer.add("schedule_notification", reminders);
            return data(answer);
        });
        route("POST", "api/v2/wallet/(\\d+)/revalidate", r -> {
            JsonObject wallet = owned(r);
            if (wallet == null) {
                return error(404, "Biglietto inesistente");
            }
            String typology = r.json != null ? r.json.get("typology").getAsString() : r.param("typology");
            if (!wallet.get("status").getAsString().equals("in_use") || typology == null) {
                // 412: l'app mostra il messaggio del server (altri 4xx danno un errore generico)
                return error(412, "Il biglietto non si può riconvalidare");
            }
            wallet.addProperty("qr_code", UUID.randomUUID().toString());
            wallet.addProperty("last_revalidation", typology);
            wallet.remove("suspended_at");
            return data(wallet);
        });
    }

    private static JsonObject owned(BackendStub.Request r) {
        JsonObject user = state.userOf(r);
        JsonObject wallet = state.wallet(Long.parseLong(r.group(1)));
        return user == null || wallet == null || wallet.get("user_id").getAsLong() != user.get("id").getAsLong() ? null : wallet;
    }
}
