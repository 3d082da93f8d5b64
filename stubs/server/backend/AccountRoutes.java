/*
 * STAND-IN (server sostitutivo, vedi BackendStub): account. Login con email e password (dà un
 * token), registrazione, profilo dell'utente del token, recupero password. Un rifiuto di
 * registrazione o recupero arriva con stato 200 e {"error": ...}, come l'app lo legge; gli endpoint
 * che vogliono un utente rispondono 401 senza un token valido.
 */
package backend;

import com.google.gson.JsonObject;

import static backend.BackendStub.data;
import static backend.BackendStub.error;
import static backend.BackendStub.json;
import static backend.BackendStub.message;
import static backend.BackendStub.refusal;
import static backend.BackendStub.route;
import static backend.BackendStub.state;

class AccountRoutes {

    static final String[] REGISTRATION_FIELDS = {"firstname", "lastname", "email", "password", "password_confirmation", "telephone", "gender", "birthdate"};

    static void register() {
        route("POST", "api/v2/user/login", r -> {
            JsonObject user = state.userByEmail(String.valueOf(r.param("email")));
            if (user == null || !user.get("password").getAsString().equals(r.param("password"))) {
                return error(401, "Email o password non corretti");
            }
            JsonObject body = new JsonObject();
            body.addProperty("token", state.newToken(user));
            body.add("data", profile(user));
            return json(200, body);
        });
        route("POST", "api/v2/user/register", r -> {
            for (String field : REGISTRATION_FIELDS) {
                if (r.param(field) == null || r.param(field).trim().isEmpty()) {
                    return refusal("Compila tutti i campi");
                }
            }
            if (!r.param("password").equals(r.param("password_confirmation"))) {
                return refusal("Le password non coincidono");
            }
            if (state.userByEmail(r.param("email")) != null) {
                return refusal("Esiste già un account con questa email");
            }
            JsonObject user = new JsonObject();
            user.addProperty("id", state.nextUserId());
            for (String field : REGISTRATION_FIELDS) {
                if (!field.equals("password_confirmation")) {
                    user.addProperty(field, r.param(field));
                }
            }
            state.users.add(user);
            return message("Registrazione completata: ora puoi accedere");
        });
        route("POST", "api/v2/user/me", r -> {
            JsonObject user = state.userOf(r);
            return user == null ? unauthorized() : data(profile(user));
        });
        route("POST", "api/v2/user/password-recovery", r -> state.userByEmail(String.valueOf(r.param("email"))) == null
                ? refusal("Nessun account con questa email")
                : message("Ti abbiamo mandato un'email per scegliere una nuova password"));
    }

    static BackendStub.Reply unauthorized() {
        return error(401, "Accesso richiesto");
    }

    /** L'utente come lo legge l'app (model.UserProfile): senza password. */
    static JsonObject profile(JsonObject user) {
        JsonObject p = user.deepCopy();
        p.remove("password");
        return p;
    }
}
