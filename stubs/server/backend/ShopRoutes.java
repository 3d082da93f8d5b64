/*
 * STAND-IN (server sostitutivo, vedi BackendStub) del negozio: qui non si incassa. Le pagine
 * mostrano prodotti e saldo dell'utente di login_data; ogni acquisto o ricarica risponde "non
 * pagato" e non cambia nulla. I link riportano all'app con i suoi indirizzi (atam://...).
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static backend.BackendStub.page;
import static backend.BackendStub.route;
import static backend.BackendStub.state;

class ShopRoutes {

    static void register() {
        route("GET", "shop/?", r -> {
            StringBuilder html = new StringBuilder("<h1>Biglietti</h1><ul>");
            for (JsonElement e : state.data.getAsJsonArray("products")) {
                JsonObject p = e.getAsJsonObject();
                html.append("<li><a href=\"").append(BackendStub.baseUrl()).append("shop/checkout?product=").append(p.get("id").getAsLong())
                        .append("\">").append(p.get("name").getAsString()).append(" ").append(p.get("price").getAsString()).append("</a></li>");
            }
            return page("Negozio", html.append("</ul><a href=\"atam://my-wallet\">I miei biglietti</a>").toString());
        });
        // The product and amount parameters are ignored, so every checkout returns the unpaid page
        // and leaves balances unchanged, unlike the real shop, which takes the payment.
        route("GET", "shop/checkout", r -> unpaid("atam://my-wallet"));
        route("GET", "shop/mio-account/woo-wallet/?", r -> page("Saldo", "<h1>Saldo</h1><p>" + balanceOf(r) + " €</p>"));
        route("GET", "shop/mio-account/woo-wallet/add/?", r -> page("Ricarica",
                "<h1>Ricarica</h1><form action=\"" + BackendStub.baseUrl() + "shop/checkout\"><input name=\"amount\"><button>Ricarica</button></form>"
                        + ("parking".equals(r.param("from")) ? "<a href=\"ATAM://backToNewParking\">Torna alla sosta</a>" : "")));
        route("GET", "shop/mio-account/woo-wallet-transactions/?", r -> page("Movimenti", "<h1>Movimenti</h1><p>" + balanceOf(r) + " €</p>"));
        route("GET", "shop/categoria-prodotto/abbonamenti-sosta/?", r -> page("Abbonamenti",
                "<h1>Abbonamenti sosta</h1><a href=\"" + BackendStub.baseUrl() + "shop/prodotto/abbonamento-mensile\">Abbonamento mensile</a>"
                        + "<a href=\"atam://my-parking-subscriptions\">I miei abbonamenti</a>"));
        route("GET", "shop/prodotto/.*", r -> unpaid("atam://my-parking-subscriptions"));
    }

    private static BackendStub.Reply unpaid(String back) {
        return page("Pagamento", "<h1>Pagamento non disponibile</h1><p>Il pagamento non è andato a buon fine.</p><a href=\"" + back + "\">Torna all'app</a>");
    }

    /** Il saldo dell'utente di login_data (Base64 di "at=<token>"). */
    private static String balanceOf(BackendStub.Request r) {
        String loginData = r.param("login_data");
        if (loginData == null) {
            return "-";
        }
        String decoded = new String(Base64.getMimeDecoder().decode(loginData.trim()), StandardCharsets.UTF_8);
        Long user = decoded.startsWith("at=") ? state.tokens.get(decoded.substring(3)) : null;
        return user == null ? "-" : state.balance(user).toPlainString();
    }
}
