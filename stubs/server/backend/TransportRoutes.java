/*
 * STAND-IN (server sostitutivo, vedi BackendStub): fermate, linee e corse degli autobus. I
 * passaggi sono calcolati dagli orari dei dati (feriali o festivi secondo il giorno) e dall'ora
 * attuale: una corsa parte dal capolinea all'orario di tabella e arriva a ogni fermata dopo i
 * minuti indicati per quella fermata.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static backend.BackendStub.data;
import static backend.BackendStub.error;
import static backend.BackendStub.page;
import static backend.BackendStub.route;
import static backend.BackendStub.state;

class TransportRoutes {

    static final ZoneId ROME = ZoneId.of("Europe/Rome");
    /** Quanto avanti si guardano i passaggi. */
    static final int WINDOW_MINUTES = 120;

    static void register() {
        route("GET", "atam/poles", r -> data(state.data.getAsJsonArray("poles")));
        route("GET", "atam/pole/(\\d+)/lines", r -> {
            JsonArray lines = new JsonArray();
            for (JsonObject line : linesAt(Long.parseLong(r.group(1)))) {
                JsonObject l = new JsonObject();
                l.add("code", line.get("code"));
                lines.add(l);
            }
            return data(lines);
        });
        route("GET", "atam/pole/(\\d+)/next-transit", r -> data(transits(Long.parseLong(r.group(1)), null)));
        route("GET", "atam/route/next-transit", r -> data(transits(Long.parseLong(r.param("pole")), Long.parseLong(r.param("route")))));
        route("GET", "atam/route/(\\d+)/poles", r -> {
            JsonObject line = line(Long.parseLong(r.group(1)));
            return line == null ? error(404, "Linea inesistente") : data(line.get("poles"));
        });
        route("GET", "atam/ride/(\\d+)/route", r -> {
            JsonObject line = line(Long.parseLong(r.group(1)) / 10000);
            if (line == null) {
                return error(404, "Corsa inesistente");
            }
            JsonObject shape = new JsonObject();
            JsonArray points = new JsonArray();
            for (JsonElement p : line.getAsJsonArray("shape")) {
                JsonObject point = new JsonObject();
                point.add("latitude", p.getAsJsonArray().get(0));
                point.add("longitude", p.getAsJsonArray().get(1));
                points.add(point);
            }
            shape.add("points", points);
            return data(shape);
        });
        route("GET", "atam/route/timetables", r -> {
            JsonObject line = line(Long.parseLong(r.param("route")));
            long pole = Long.parseLong(r.param("pole"));
            if (line == null || offset(line, pole) < 0) {
                return error(404, "Nessun orario per questa fermata");
            }
            JsonObject timetable = new JsonObject();
            timetable.add("business", times(line, "business", pole));
            timetable.add("holiday", times(line, "holiday", pole));
            return data(timetable);
        });
        route("GET", "routes/app-search-line", r -> {
            StringBuilder html = new StringBuilder("<h1>Cerca linee</h1><ul>");
            for (JsonElement e : state.data.getAsJsonArray("lines")) {
                JsonObject line = e.getAsJsonObject();
                html.append("<li>Linea ").append(line.get("code").getAsString()).append("<ul>");
                for (JsonElement p : line.getAsJsonArray("poles")) {
                    html.append("<li><a href=\"").append(BackendStub.baseUrl()).append("routes/").append(line.get("route").getAsLong())
                            .append("/line-timetables/").append(p.getAsLong()).append("\">").append(pole(p.getAsLong()).get("name").getAsString()).append("</a></li>");
                }
                html.append("</ul></li>");
            }
            return page("Cerca linee", html.append("</ul>").toString());
        });
    }

    static JsonObject pole(long code) {
        for (JsonElement e : state.data.getAsJsonArray("poles")) {
            if (e.getAsJsonObject().get("code").getAsLong() == code) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject line(long route) {
        for (JsonElement e : state.data.getAsJsonArray("lines")) {
            if (e.getAsJsonObject().get("route").getAsLong() == route) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static List<JsonObject> linesAt(long pole) {
        List<JsonObject> lines = new ArrayList<>();
        for (JsonElement e : state.data.getAsJsonArray("lines")) {
            if (offset(e.getAsJsonObject(), pole) >= 0) {
                lines.add(e.getAsJsonObject());
            }
        }
        return lines;
    }

    /** Minuti dal capolinea alla fermata, o -1 se la linea non ci passa. */
    static int offset(JsonObject line, long pole) {
        JsonArray poles = line.getAsJsonArray("poles");
        for (int i = 0; i < poles.size(); i++) {
            if (poles.get(i).getAsLong() == pole) {
                return line.getAsJsonArray("offsets").get(i).getAsInt();
            }
        }
        return -1;
    }

    private static JsonArray times(JsonObject line, String kind, long pole) {
        JsonArray out = new JsonArray();
        int offset = offset(line, pole);
        for (JsonElement t : line.getAsJsonArray(kind)) {
            out.add(LocalTime.parse(t.getAsString()).plusMinutes(offset).format(DateTimeFormatter.ofPattern("HH:mm")));
        }
        return out;
    }

    /** I prossimi passaggi alla fermata (di una sola linea se route non è null), dal più vicino. */
    static List<JsonObject> transits(long pole, Long route) {
        LocalDateTime now = LocalDateTime.now(ROME);
        boolean holiday = now.getDayOfWeek() == DayOfWeek.SUNDAY;
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject line : linesAt(pole)) {
            if (route != null && line.get("route").getAsLong() != route) {
                continue;
            }
            JsonArray departures = line.getAsJsonArray(holiday ? "holiday" : "business");
            for (int i = 0; i < departures.size(); i++) {
                LocalDateTime arrival = now.toLocalDate().atTime(LocalTime.parse(departures.get(i).getAsString())).plusMinutes(offset(line, pole));
                long minutes = java.time.Duration.between(now, arrival).toMinutes();
                if (minutes < 0 || minutes > WINDOW_MINUTES) {
                    continue;
                }
                JsonObject t = new JsonObject();
                t.add("line", line.get("code"));
                t.add("startTerminal", line.get("start"));
                t.add("terminal", line.get("terminal"));
                t.addProperty("leftTime", minutes);
                t.addProperty("arrivalDateTime", arrival.format(DateTimeFormatter.ofPattern("HH:mm")));
                t.add("route", line.get("route"));
                t.addProperty("ride", line.get("route").getAsLong() * 10000 + i);
                out.add(t);
            }
        }
        out.sort(Comparator.comparingInt(t -> t.get("leftTime").getAsInt()));
        return out;
    }
}
