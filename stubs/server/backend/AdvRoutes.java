/*
 * STAND-IN (server sostitutivo, vedi BackendStub): i banner pubblicitari. Sceglie un banner dei dati
 * per posizione (e per luogo, se il banner ne ha uno), ne serve l'immagine e registra i click
 * prima di rimandare al link del banner.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import static backend.BackendStub.data;
import static backend.BackendStub.error;
import static backend.BackendStub.png;
import static backend.BackendStub.redirect;
import static backend.BackendStub.route;
import static backend.BackendStub.state;

class AdvRoutes {

    static void register() {
        route("GET", "api/v2/adv", AdvRoutes::pick);
        route("GET", "api/v2/adv/(\\d+)/image", r -> image(banner(Long.parseLong(r.group(1)))));
        route("GET", "api/v2/adv/tracking/(\\d+)/around", r -> {
            JsonObject banner = banner(Long.parseLong(r.group(1)));
            if (banner == null) {
                return error(404, "Banner inesistente");
            }
            state.bannerClicks.merge(banner.get("id").getAsLong(), 1, Integer::sum);
            return redirect(r.param("redirectTo"));
        });
    }

    private static BackendStub.Reply pick(BackendStub.Request r) {
        String position = r.param("banner_position");
        for (JsonElement e : state.data.getAsJsonArray("banners")) {
            JsonObject banner = e.getAsJsonObject();
            if (banner.get("banner_position").getAsString().equals(position) && near(banner, r)) {
                JsonObject adv = new JsonObject();
                adv.add("id", banner.get("id"));
                adv.add("typology", banner.get("typology"));
                adv.addProperty("bannerImageUrl", BackendStub.baseUrl() + "api/v2/adv/" + banner.get("id").getAsLong() + "/image");
                adv.add("bannerLink", banner.get("bannerLink"));
                return data(adv);
            }
        }
        return error(404, "Nessun banner per " + position);
    }

    /** Un banner con "near" vale solo entro il raggio dal punto dato. */
    private static boolean near(JsonObject banner, BackendStub.Request r) {
        if (!banner.has("near")) {
            return true;
        }
        if (r.param("latitude") == null || r.param("longitude") == null) {
            return false;
        }
        JsonObject near = banner.getAsJsonObject("near");
        double meters = Geo.distance(near.get("latitude").getAsDouble(), near.get("longitude").getAsDouble(),
                Double.parseDouble(r.param("latitude")), Double.parseDouble(r.param("longitude")));
        return meters <= near.get("radius").getAsDouble();
    }

    private static JsonObject banner(long id) {
        for (JsonElement e : state.data.getAsJsonArray("banners")) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** L'immagine del banner: un rettangolo pieno nel colore dei dati. */
    private static BackendStub.Reply image(JsonObject banner) {
        if (banner == null) {
            return error(404, "Banner inesistente");
        }
        BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(banner.get("color").getAsString()));
        g.fillRect(0, 0, 320, 50);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return png(out.toByteArray());
    }
}
