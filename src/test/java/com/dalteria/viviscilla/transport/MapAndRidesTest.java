/*
 * Runs the app end to end under Robolectric against a stubbed backend, starting each test from the
 * splash screen and passing the intent it launches to MainActivity. The helpers reach the map
 * through the shown MapFragment's child SupportMapFragment and wait for the asynchronous
 * GoogleMap. They open a stop's info window by clicking the marker view whose content description
 * is the stop name. From there the tests follow departures into PoleDetailActivity and a ride into
 * RideDetailActivity, and follow timetable links from the search-lines web page. They also check
 * that answers arriving after the user left a screen start nothing.
 */
package com.dalteria.viviscilla.transport;

import static com.dalteria.viviscilla.TestSupport.app;
import static com.dalteria.viviscilla.TestSupport.message;
import static com.dalteria.viviscilla.TestSupport.nextDialog;
import static com.dalteria.viviscilla.TestSupport.nextStarted;
import static com.dalteria.viviscilla.TestSupport.shown;
import static com.dalteria.viviscilla.TestSupport.visibleTexts;
import static com.dalteria.viviscilla.TestSupport.waitFor;
import static com.dalteria.viviscilla.TestSupport.waitForValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.TestSupport;
import com.dalteria.viviscilla.activity.MainActivity;
import com.dalteria.viviscilla.activity.PoleDetailActivity;
import com.dalteria.viviscilla.activity.RideDetailActivity;
import com.dalteria.viviscilla.activity.SplashScreenActivity;
import com.dalteria.viviscilla.mainFragment.MapFragment;
import com.dalteria.viviscilla.mainFragment.SearchLinesFragment;
import com.dalteria.viviscilla.model.Transport;
import com.dalteria.viviscilla.utils.adapters.TransportAdapter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MapAndRidesTest {

    /**
     * Built in setUp from the splash intent; the locate-button test replaces it with one built
     * without that intent.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The backend must run and the location must be allowed before the splash is built,
        // because the splash downloads stops and zones as soon as it is set up.
        TestSupport.startBackend();
        // l'utente è lontano (Milano): la mappa si centra su Piazza Italia
        TestSupport.allowLocationAt(45.4642, 9.19);
        // dall'avvio: lo splash scarica fermate e zone, poi apre la mappa
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // nextStarted(splash) returns the intent the splash started, so main gets whatever extras
        // the splash passed on.
        main = Robolectric.buildActivity(MainActivity.class, nextStarted(splash)).setup().get();
    }

    /**
     * Casts the fragment main shows now, so calling this while another screen is shown throws
     * ClassCastException.
     */
    private SupportMapFragment mapFragment() {
        MapFragment map = (MapFragment) shown(main);
        return (SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.map);
    }

    /**
     * getMapAsync hands the map to a callback, so a one-slot array carries it out of the lambda
     * and waitForValue polls until the slot is filled.
     */
    private GoogleMap googleMap() {
        GoogleMap[] holder = new GoogleMap[1];
        mapFragment().getMapAsync(m -> holder[0] = m);
        return waitForValue(() -> holder[0]);
    }

    /**
     * Searches the tree under root for a view whose content description equals the text;
     * String.valueOf turns a missing description into the text "null", so such views match only a
     * search for "null".
     */
    private static View described(View root, String description) {
        return TestSupport.find(root, v -> description.contentEquals(String.valueOf(v.getContentDescription())));
    }

    /** Tocca il segnaposto della fermata e aspetta la sua finestra informativa. */
    private View openInfoWindow(String stop) {
        GoogleMap map = googleMap();
        // Waits for the four markers used throughout these tests, so the marker view being clicked
        // exists.
        waitFor(() -> map.getMarkers().size() == 4);
        described(mapFragment().getView(), stop).performClick();
        // Polls until the info window has a snippet and its title equals the requested stop, then
        // returns the snippet's parent as the clickable window; a window still titled with another
        // stop yields null and the wait goes on.
        return waitForValue(() -> {
            View snippet = mapFragment().getView().findViewById(R.id.snippet);
            return snippet != null && ((TextView) mapFragment().getView().findViewById(R.id.title)).getText().toString().equals(stop) ? (View) snippet.getParent() : null;
        });
    }

    @Test
    public void mapShowsTheStopsAndZonesAndAStopShowsItsLines() {
        GoogleMap map = googleMap();
        waitFor(() -> map.getMarkers().size() == 4);
        // Two polygons are the zones; index 0 is the first one added, whose fill colour is
        // compared as an ARGB int.
        assertEquals(2, map.getPolygons().size());
        // il colore della zona, trasparente come lo vuole MapFragment
        assertEquals(0x331565C0, map.getPolygons().get(0).getFillColor());

        View window = openInfoWindow("Via Umberto");
        // The window fills in asynchronously, so the test first waits for the line "1" to appear
        // and only then checks the stop's number text.
        waitFor(() -> visibleTexts(window).contains("1"));
        assertTrue(visibleTexts(window).contains("Fermata 102"));

        // il link del banner (con la sua query) arriva intero al tracciamento
        ImageView banner = shown(main).getView().findViewById(R.id.banner);
        // The expected redirect keeps the whole query of the shop link, with medium "mappa" for
        // the map screen.
        assertEquals(app().getString(R.string.shop_url) + "?utm_source=app&utm_medium=mappa", TestSupport.bannerRedirect(main, banner));
    }

    @Test
    public void theLocateButtonUsesAPositionKnownOnlyToAnEarlierProvider() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // un terzo provider dopo gps e network
        shadowOf(lm).setProviderProperties("fused", new org.robolectric.shadows.ShadowLocationManager.ProviderProperties(false, false, false, false, false, false, false, Criteria.POWER_LOW, Criteria.ACCURACY_COARSE));
        shadowOf(lm).setProviderEnabled("fused", true);
        String best = lm.getBestProvider(new Criteria(), false);
        List<String> providers = lm.getProviders(new Criteria(), false);
        // With three providers this keeps the one that is neither the best for default criteria
        // nor the last listed; findFirst().get() throws if no such provider exists.
        String early = providers.stream().filter(p -> !p.equals(best) && !p.equals(providers.get(providers.size() - 1))).findFirst().get();
        Location scilla = new Location(early);
        scilla.setLatitude(38.2538);
        scilla.setLongitude(15.7155);
        // Only the early provider has a last known location, and every other provider is set to
        // null, so the locate button can succeed only by looking past the best and last providers.
        for (String p : providers) {
            shadowOf(lm).setLastKnownLocation(p, p.equals(early) ? scilla : null);
        }
        // la mappa aperta adesso vede i tre provider
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        googleMap();
        shown(main).getView().findViewById(R.id.fab).performClick();
        // The test passes only if the click raises no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStopAnswerArrivingAfterTheMapWasLeftIsQuiet() {
        View window = openInfoWindow("Piazza Italia");
        // The stub is set to maintenance before the click, so the stop request gets a failing
        // answer.
        backend.BackendStub.state.maintenance = "Servizio in manutenzione";
        window.performClick();
        TestSupport.switchTo(main, MainActivity.NEWS);
        // The answer is let through only after the user is on NEWS; the check is that NEWS is
        // still the shown fragment.
        TestSupport.waitForIdleNetwork();
        assertTrue(shown(main) instanceof com.dalteria.viviscilla.mainFragment.News.NewsFragment);
    }

    @Test
    public void departuresOpenSortedAndARideShowsItsStopsAndNextRides() {
        View window = openInfoWindow("Piazza Italia");
        window.performClick();
        // Clicking the window starts the departures screen; its "TRANSPORT" extra holds the rides,
        // and later steps reuse this intent with altered lists.
        Intent departures = nextStarted(main);
        PoleDetailActivity pole = Robolectric.buildActivity(PoleDetailActivity.class, departures).setup().get();
        @SuppressWarnings("unchecked")
        List<Transport> transports = (List<Transport>) departures.getExtras().getSerializable("TRANSPORT");
        // At least two rides are needed so that the order check below compares something.
        assertTrue(transports.size() >= 2);
        RecyclerView list = pole.findViewById(R.id.transportList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        assertEquals("Piazza Italia", ((TextView) pole.findViewById(R.id.title)).getText().toString());
        // in ordine di arrivo
        for (int i = 1; i < list.getChildCount(); i++) {
            // Order is checked on the minutes read back from each visible row's text, not on the
            // model.
            assertTrue(minutes(list.getChildAt(i - 1)) <= minutes(list.getChildAt(i)));
        }
        // il pallino è giallo solo se il primo autobus è a 5 minuti o meno; le stesse corse
        // spostate dall'altra parte dei 5 minuti cambiano colore
        int soonest = transports.stream().mapToInt(Transport::getLeftTime).min().getAsInt();
        assertEquals(soonest <= 5 ? R.drawable.yellow_circle : R.drawable.green_circle, statusDot(pole));
        ArrayList<Transport> shifted = new ArrayList<>();
        Gson gson = new Gson();
        for (Transport t : transports) {
            // Each ride is copied through a Gson tree, so a field is changed by its serialized
            // name without setters on Transport.
            JsonObject moved = gson.toJsonTree(t).getAsJsonObject();
            // Example: if soonest is 4, every ride gets leftTime + 12 − 4, so the nearest becomes
            // 12 and the dot must turn green; if soonest is 9, every ride gets + 3 − 9, so the
            // nearest becomes 3 and it must turn yellow. Relative order is unchanged.
            moved.addProperty("leftTime", t.getLeftTime() + (soonest <= 5 ? 12 : 3) - soonest);
            shifted.add(gson.fromJson(moved, Transport.class));
        }
        PoleDetailActivity other = Robolectric.buildActivity(PoleDetailActivity.class, new Intent(departures).putExtra("TRANSPORT", shifted)).setup().get();
        assertEquals(soonest <= 5 ? R.drawable.green_circle : R.drawable.yellow_circle, statusDot(other));
        // una corsa senza minuti (solo l'orario) va in fondo: il pallino guarda la più vicina
        ArrayList<Transport> withUntimed = new ArrayList<>();
        // A copy of the first ride without leftTime is placed before all the others; the dot must
        // still follow the original soonest, so the untimed ride never counts as nearest.
        JsonObject untimed = gson.toJsonTree(transports.get(0)).getAsJsonObject();
        untimed.remove("leftTime");
        withUntimed.add(gson.fromJson(untimed, Transport.class));
        withUntimed.addAll(transports);
        PoleDetailActivity mixed = Robolectric.buildActivity(PoleDetailActivity.class, new Intent(departures).putExtra("TRANSPORT", withUntimed)).setup().get();
        assertEquals(soonest <= 5 ? R.drawable.yellow_circle : R.drawable.green_circle, statusDot(mixed));

        // una riga riciclata da un autobus vicino a uno oltre l'ora perde colore e autobus
        JsonObject near = gson.toJsonTree(transports.get(0)).getAsJsonObject();
        // The near ride has 3 minutes and coordinates; the far one keeps the copied coordinates
        // and gets 75 minutes.
        near.addProperty("leftTime", 3);
        near.addProperty("latitude", 38.2538);
        near.addProperty("longitude", 15.7155);
        JsonObject far = gson.toJsonTree(transports.get(0)).getAsJsonObject();
        far.addProperty("leftTime", 75);
        TransportAdapter rows = new TransportAdapter(Arrays.asList(gson.fromJson(near, Transport.class), gson.fromJson(far, Transport.class)));
        // One ViewHolder is bound first to the near ride, then to the far one, as recycling does;
        // afterwards it must show dark grey time and a hidden bus, so nothing stays from the first
        // binding.
        TransportAdapter.ViewHolder row = rows.onCreateViewHolder(list, 0);
        rows.onBindViewHolder(row, 0);
        rows.onBindViewHolder(row, 1);
        assertEquals(app().getColor(R.color.dark_grey), ((TextView) row.itemView.findViewById(R.id.time_left)).getCurrentTextColor());
        assertTrue(row.itemView.findViewById(R.id.bus).getVisibility() != View.VISIBLE);

        // il link del banner della fermata arriva intero al tracciamento
        ImageView banner = pole.findViewById(R.id.banner);
        assertEquals(app().getString(R.string.shop_url) + "?utm_source=app&utm_medium=fermata", TestSupport.bannerRedirect(pole, banner));

        list.getChildAt(0).performClick();
        Intent rideIntent = nextStarted(pole);
        // una posizione che arriva prima della mappa non la usa ancora
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // An activity that is only created, with no map yet, receives a location; the test
        // requires only that this call does not throw.
        Robolectric.buildActivity(RideDetailActivity.class, rideIntent).create().get().onLocationChanged(here);
        // senza permesso di posizione la corsa mostra comunque fermate e passaggi
        shadowOf((Application) app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        RideDetailActivity ride = Robolectric.buildActivity(RideDetailActivity.class, rideIntent).setup().get();
        RecyclerView poles = ride.findViewById(R.id.pole_list);
        waitFor(() -> poles.getAdapter() != null && poles.getAdapter().getItemCount() > 1);
        Transport first = (Transport) rideIntent.getExtras().getSerializable("TRANSPORT");
        // intestazione più le fermate della linea
        assertEquals("1".equals(first.getLine()) ? 4 : 3, poles.getAdapter().getItemCount());
        RecyclerView next = ride.findViewById(R.id.next_transits_list);
        waitFor(() -> next.getAdapter() != null && next.getAdapter().getItemCount() > 0);
    }

    /**
     * Compares the resource id the status drawable was created from, read through Robolectric's
     * shadow, rather than its pixels.
     */
    private static int statusDot(PoleDetailActivity pole) {
        return shadowOf(((ImageView) pole.findViewById(R.id.status)).getDrawable()).getCreatedFromResId();
    }

    private static int minutes(View row) {
        String text = ((TextView) row.findViewById(R.id.time_left)).getText().toString();
        // Removes every non-digit and parses the rest, so text with no digits counts as 0, and
        // text with several numbers joins them: "1 h 5 min" becomes 15.
        String digits = text.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    @Test
    public void aStopWithoutRidesSaysSo() {
        View window = openInfoWindow("Lungomare");
        window.performClick();
        // Lungomare has no rides, so the click opens a dialog with the no_rides message instead of
        // starting departures.
        assertEquals(app().getString(R.string.no_rides), message(nextDialog(null)));
    }

    @Test
    public void aTimetableLinkFromSearchLinesOpensTheRideInTimetableMode() {
        main.displayView(MainActivity.SEARCH_LINES, null);
        SearchLinesFragment search = (SearchLinesFragment) shown(main);
        WebView web = search.getView().findViewById(R.id.web_view);
        // The search screen loads the search-line page under server_url into its WebView.
        assertEquals(app().getString(R.string.server_url) + "routes/app-search-line", shadowOf(web).getLastLoadedUrl());

        // la pagina apre il link degli orari della linea 1 alla fermata Via Umberto
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, app().getString(R.string.server_url) + "routes/11/line-timetables/4000102");
        Intent rideIntent = nextStarted(main);
        // With the search-line flag the ride shows the business timetable text and keeps the tabs
        // hidden.
        assertTrue(rideIntent.getBooleanExtra("com.posytron.atam.from.searchline", false));
        RideDetailActivity ride = Robolectric.buildActivity(RideDetailActivity.class, rideIntent).setup().get();
        TextView business = ride.findViewById(R.id.business_timetables);
        waitFor(() -> business.getText().length() > 0);
        assertTrue(business.getText().toString().contains("00:04"));
        assertFalse(ride.findViewById(R.id.tabs).isShown());

        // una fermata che il telefono non conosce (aggiunta sul server dopo lo splash) chiude la corsa
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, app().getString(R.string.server_url) + "routes/11/line-timetables/4000999");
        Intent unknown = nextStarted(main);
        // For a stop the phone doesn't know, the ride intent carries no POLE extra, and the ride
        // finishes already in onCreate.
        assertEquals(null, unknown.getSerializableExtra("POLE"));
        assertTrue(Robolectric.buildActivity(RideDetailActivity.class, unknown).create().get().isFinishing());

        // il link toccato e subito lasciata la schermata: la risposta non apre nulla
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, app().getString(R.string.server_url) + "routes/11/line-timetables/4000102");
        TestSupport.switchTo(main, MainActivity.NEWS);
        TestSupport.waitForIdleNetwork();
        // The link was tapped and the screen left before the answer; once the network is idle
        // nothing has been started.
        assertNull(shadowOf(main).getNextStartedActivity());

        // senza server, e lasciata la schermata: il fallimento non mostra nulla
        TestSupport.switchTo(main, MainActivity.SEARCH_LINES);
        // A fresh WebView is fetched because switching screens replaced the fragment that owned
        // the earlier one.
        WebView again = shown(main).getView().findViewById(R.id.web_view);
        // With the backend stopped, the request fails; the failure after leaving must start
        // nothing either.
        BackendStub.stop();
        shadowOf(again).getWebViewClient().shouldOverrideUrlLoading(again, app().getString(R.string.server_url) + "routes/11/line-timetables/4000102");
        TestSupport.switchTo(main, MainActivity.NEWS);
        TestSupport.waitForIdleNetwork();
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
