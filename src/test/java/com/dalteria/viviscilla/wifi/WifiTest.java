/*
 * Checks the Wi-Fi screen with the seeded user logged in against a stubbed backend. A ticket
 * marked in use on the stub unlocks the hotspot flow. The screen's info text and button depend on
 * whether phone Wi-Fi is on and whether a scan shows the bus network. WifiManager is driven
 * through Robolectric's shadow, and screen switches check that late server answers, and the
 * delayed check after Wi-Fi turns on, do nothing once the user has left.
 */
package com.dalteria.viviscilla.wifi;

import static com.dalteria.viviscilla.TestSupport.app;
import static com.dalteria.viviscilla.TestSupport.main;
import static com.dalteria.viviscilla.TestSupport.shown;
import static com.dalteria.viviscilla.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.TestSupport;
import com.dalteria.viviscilla.activity.MainActivity;
import com.dalteria.viviscilla.mainFragment.TicketsFragment;
import com.dalteria.viviscilla.mainFragment.WifiFragment;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class WifiTest {

    /**
     * The account the stub's ticket is bought for.
     */
    private static final String EMAIL = "maria.rossi@example.it";
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        TestSupport.logInSeededUser();
        wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    private static void ticketInUse() {
        JsonObject bought = BackendStub.state.buyTicket(EMAIL, 1);
        // The status is set on the object the stub returns, before any screen is opened.
        bought.addProperty("status", "in_use");
    }

    private static WifiFragment open(MainActivity main) {
        // Switches screens directly and casts, so this throws if the shown fragment is not the
        // Wi-Fi one.
        main.displayView(MainActivity.WIFI, null);
        return (WifiFragment) shown(main);
    }

    private static String info(WifiFragment f) {
        return ((TextView) f.getView().findViewById(R.id.wifi_info)).getText().toString();
    }

    @Test
    public void wifiOffAsksToTurnItOn() {
        ticketInUse();
        wifi.setWifiEnabled(false);
        WifiFragment f = open(main());
        // With Wi-Fi off, the info asks to turn it on and the button becomes the enable action.
        waitFor(() -> app().getString(R.string.no_wifi_phone_info).equals(info(f)));
        assertEquals(app().getString(R.string.action_enable_wifi), ((Button) f.getView().findViewById(R.id.btn_connect)).getText().toString());
    }

    @Test
    public void hotspotNotInRange() {
        ticketInUse();
        wifi.setWifiEnabled(true);
        WifiFragment f = open(main());
        // Wi-Fi is on but the scan results hold nothing, so the bus hotspot counts as out of
        // range.
        waitFor(() -> app().getString(R.string.no_wifi_bus_info).equals(info(f)));
    }

    @Test
    public void connectAddsTheHotspotWithTheDecodedPassword() throws Exception {
        ticketInUse();
        wifi.setWifiEnabled(true);
        // ScanResult is built through its no-arg constructor by reflection; only the SSID is set,
        // and it is the single scan result.
        ScanResult bus = ScanResult.class.getConstructor().newInstance();
        bus.SSID = "ViviScilla-Bus";
        shadowOf(wifi).setScanResults(Collections.singletonList(bus));
        WifiFragment f = open(main());
        waitFor(() -> app().getString(R.string.wifi_info).equals(info(f)));
        f.getView().findViewById(R.id.btn_connect).performClick();

        // The click adds one configuration; WifiConfiguration stores SSID and key inside double
        // quotes, hence the quoted expectations.
        WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"ViviScilla-Bus\"", added.SSID);
        assertEquals("\"scilla-wifi-2026\"", added.preSharedKey);
        assertEquals(app().getString(R.string.wifi_connected), info(f));
    }

    @Test
    public void answersArrivingAfterTheUserLeftAreIgnored() {
        ticketInUse();
        wifi.setWifiEnabled(true);
        MainActivity main = main();
        // la risposta del server arriva a schermata lasciata
        TestSupport.switchTo(main, MainActivity.WIFI);
        // The Wi-Fi screen is left before its server answer, which arrives only while NEWS is
        // shown.
        TestSupport.switchTo(main, MainActivity.NEWS);
        TestSupport.waitForIdleNetwork();

        // il Wi-Fi appena acceso: il controllo parte dopo 2,5 s, ma l'utente se ne va prima
        WifiFragment f = open(main);
        waitFor(() -> app().getString(R.string.no_wifi_bus_info).equals(info(f)));
        app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // Idling runs the state broadcast, which starts the 2.5 s check; the user leaves, then 3 s
        // pass so the check fires off-screen and NEWS must remain shown.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.switchTo(main, MainActivity.NEWS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shown(main) instanceof com.dalteria.viviscilla.mainFragment.News.NewsFragment);
    }

    @Test
    public void withoutATicketTheScreenOffersTheTickets() {
        wifi.setWifiEnabled(true);
        MainActivity main = main();
        WifiFragment f = open(main);
        // Without a ticket the button offers tickets, and clicking it must switch to
        // TicketsFragment.
        waitFor(() -> app().getString(R.string.go_to_tickets).contentEquals(((Button) f.getView().findViewById(R.id.btn_connect)).getText()));
        f.getView().findViewById(R.id.btn_connect).performClick();
        assertTrue(shown(main) instanceof TicketsFragment);
        // la sincronizzazione dei biglietti finisce qui, non nel test dopo
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d == null || !d.isShowing();
        });
        long settled = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > settled);
    }
}
