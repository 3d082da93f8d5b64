/*
 * STAND-IN (server sostitutivo, vedi BackendStub): le pagine informative che l'app apre in
 * GenericWebViewActivity. Il testo viene dalla sezione "pages" dei dati.
 */
package backend;

import com.google.gson.JsonObject;

import static backend.BackendStub.error;
import static backend.BackendStub.page;
import static backend.BackendStub.route;
import static backend.BackendStub.state;

class PageRoutes {

    static void register() {
        route("GET", "(privacy-policy|info-paline|info-linee|tickets/info)", r -> {
            JsonObject pages = state.data.getAsJsonObject("pages");
            if (!pages.has(r.group(1))) {
                return error(404, "Pagina inesistente");
            }
            JsonObject p = pages.getAsJsonObject(r.group(1));
            return page(p.get("title").getAsString(), "<h1>" + p.get("title").getAsString() + "</h1><p>" + p.get("body").getAsString() + "</p>");
        });
    }
}
