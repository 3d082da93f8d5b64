/*
 * STAND-IN (server sostitutivo, vedi BackendStub): notizie e categorie. Le notizie si filtrano per
 * data di aggiornamento (lastUpdateDate, secondi); una notizia cancellata torna con lo stato
 * "deleted" perché l'app la tolga. Ogni notizia ha la sua pagina.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static backend.BackendStub.data;
import static backend.BackendStub.error;
import static backend.BackendStub.page;
import static backend.BackendStub.route;
import static backend.BackendStub.state;

class NewsRoutes {

    static void register() {
        route("GET", "api/v2/news/categories", r -> data(state.data.getAsJsonArray("categories")));
        route("GET", "api/v2/news", r -> {
            long since = r.param("lastUpdateDate") == null ? 0 : Long.parseLong(r.param("lastUpdateDate"));
            JsonArray out = new JsonArray();
            for (JsonObject n : state.news) {
                if (n.get("updated_at").getAsLong() >= since) {
                    out.add(asSent(n));
                }
            }
            return data(out);
        });
        route("GET", "news/(\\d+)", r -> {
            JsonObject n = state.newsById(Long.parseLong(r.group(1)));
            if (n == null) {
                return error(404, "Notizia inesistente");
            }
            return page(n.get("title").getAsString(), "<h1>" + n.get("title").getAsString() + "</h1><p>" + n.get("body").getAsString() + "</p>");
        });
    }

    /** La notizia come la legge l'app (model.NewsWithCategories). */
    static JsonObject asSent(JsonObject n) {
        JsonObject out = new JsonObject();
        out.add("id", n.get("id"));
        out.addProperty("url", BackendStub.baseUrl() + "news/" + n.get("id").getAsLong());
        out.add("title", n.get("title"));
        out.add("date", n.get("date"));
        out.add("status", n.get("status"));
        JsonArray categories = new JsonArray();
        for (JsonElement id : n.getAsJsonArray("categories")) {
            for (JsonElement c : state.data.getAsJsonArray("categories")) {
                if (c.getAsJsonObject().get("id").getAsLong() == id.getAsLong()) {
                    categories.add(c);
                }
            }
        }
        out.add("categories", categories);
        return out;
    }
}
