/*
 * Robolectric tests for tickets and the wallet against BackendStub: syncing bought tickets into
 * the list, validating and revalidating them, the shop and its pop-up windows, refreshing the
 * list, countdowns, reminders and the banner link. setUp starts the stub and logs in the seeded
 * user, and tearDown waits for the network to go idle so that no late response reaches the next
 * test. The helpers build a Wallet from the stub's JSON, open the ticket detail and call the
 * pop-up and refresh callbacks directly. Results are read from views, intent extras, the local
 * database and the JSON objects the stub changes in place.
 */
package com.dalteria.viviscilla.tickets;

import static com.dalteria.viviscilla.TestSupport.app;
import static com.dalteria.viviscilla.TestSupport.confirm;
import static com.dalteria.viviscilla.TestSupport.main;
import static com.dalteria.viviscilla.TestSupport.message;
import static com.dalteria.viviscilla.TestSupport.nextDialog;
import static com.dalteria.viviscilla.TestSupport.nextStarted;
import static com.dalteria.viviscilla.TestSupport.shown;
import static com.dalteria.viviscilla.TestSupport.visibleTexts;
import static com.dalteria.viviscilla.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.TestSupport;
import com.dalteria.viviscilla.activity.MainActivity;
import com.dalteria.viviscilla.activity.PurchaseActivity;
import com.dalteria.viviscilla.activity.TicketDetailActivity;
import com.dalteria.viviscilla.dao.Wallet;
import com.dalteria.viviscilla.mainFragment.TicketsFragment;
import com.dalteria.viviscilla.mainFragment.WalletFragment;
import com.dalteria.viviscilla.utils.SharedPreference;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class TicketsTest {

    /**
     * Account key passed to every BackendStub call in this class.
     */
    private static final String EMAIL = "maria.rossi@example.it";

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        TestSupport.logInSeededUser();
    }

    @After
    public void tearDown() {
        // nessuna risposta ancora in volo arriva al test successivo
        TestSupport.waitForIdleNetwork();
    }

    /** Il biglietto come lo manda il server, per aprirne il dettaglio. */
    private static Wallet asWallet(JsonObject json) {
        // Gson turns the stub's ticket JSON into a Wallet. The ticket id is then set from
        // pickTicket, so the detail has a ticket to act on.
        Wallet wallet = new Gson().fromJson(json, Wallet.class);
        wallet.setTicketId(wallet.pickTicket().getId());
        return wallet;
    }

    /**
     * Opens the ticket detail with the wallet as a serializable extra; the activity is fully set
     * up before it is returned.
     */
    private static TicketDetailActivity detail(Wallet wallet) {
        Intent intent = new Intent(app(), TicketDetailActivity.class);
        intent.putExtra("com.posytron.atam.wallet", wallet);
        return Robolectric.buildActivity(TicketDetailActivity.class, intent).setup().get();
    }

    /** La finestra che la pagina apre (window.open), come la chiede la web view all'app. */
    private static WebView openPopUp(WebView web) {
        // The chrome client is given a transport wrapped in a Message for a main-looper handler,
        // as the platform would on window.open (isDialog false, user gesture true). The client's
        // new WebView is read back from the transport.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message);
        return transport.getWebView();
    }

    /** Il gesto di aggiornamento della lista, come lo chiama SwipeRefreshLayout. */
    private static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // Reads SwipeRefreshLayout's private mListener by reflection and calls onRefresh directly,
        // skipping the touch gesture; renaming that field in the library breaks this.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void aBoughtTicketAppearsAfterTheSyncAndIsValidatedFromItsRow() {
        JsonObject bought = BackendStub.state.buyTicket(EMAIL, 1);
        // Three tickets for the same key: one usable, one not usable today and one expired. Each
        // must show its own label.
        BackendStub.state.buyTicket(EMAIL, 1).addProperty("status", "not_usable_today");
        BackendStub.state.buyTicket(EMAIL, 1).addProperty("status", "expired");
        MainActivity main = main("com.posytron.atam.to.tickets");
        TicketsFragment tickets = (TicketsFragment) shown(main);
        RecyclerView list = tickets.getView().findViewById(R.id.tikets_list);
        waitFor(() -> visibleTexts(list).containsAll(Arrays.asList("Biglietto corsa singola", "Convalida", "Sospeso", "Scaduto")));
        // All three are stored locally, whatever their status.
        assertEquals(3, DatabaseManager.getInstance(app()).listTickets(1L).size());

        // Only the usable ticket has the validate label, so the first view with that text is its
        // row button.
        TestSupport.find(list, v -> v instanceof TextView && "Convalida".contentEquals(((TextView) v).getText())).performClick();
        confirm(nextDialog(null));
        Intent reopened = nextStarted(main);
        // After the confirmation, the stub's ticket is in_use and the app restarts MainActivity
        // from the intent it started.
        assertEquals("in_use", bought.get("status").getAsString());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, reopened).setup().get();
        RecyclerView inUse = shown(again).getView().findViewById(R.id.tikets_list);
        // in corso: niente più "Convalida", il tempo rimanente al posto della durata
        waitFor(() -> visibleTexts(inUse).containsAll(Arrays.asList("Sospeso", "Scaduto")) && !visibleTexts(inUse).contains("Convalida")
                && Collections.frequency(visibleTexts(inUse), "90 min") == 2);
        for (Wallet w : DatabaseManager.getInstance(app()).listTickets(1L)) {
            // Only the bought ticket is constrained: every stored ticket with its id must be
            // in_use.
            assertTrue(w.getId() != bought.get("id").getAsLong() || w.getStatus().equals("in_use"));
        }
    }

    @Test
    public void validatingATicketPutsItInUseWithAQrAndSchedulesItsReminder() {
        JsonObject bought = BackendStub.state.buyTicket(EMAIL, 1);
        TicketDetailActivity detail = detail(asWallet(bought));
        detail.findViewById(R.id.qrCode).performClick();
        confirm(nextDialog(null));

        Intent reopened = nextStarted(detail);
        Wallet validated = (Wallet) reopened.getSerializableExtra("com.posytron.atam.wallet");
        assertEquals("in_use", validated.getStatus());
        // The validated wallet comes back in the restarted intent, carrying a QR code.
        assertNotNull(validated.getQr_code());
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // One reminder, 600 s before expiry, in milliseconds. For expired_at 5400 it fires at
        // (5400 − 600) × 1000 = 4,800,000.
        assertEquals((validated.getExpired_at() - 600) * 1000, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void manualRevalidationGoesAsFormOrAfterASuspensionAsJsonBody() {
        JsonObject bought = BackendStub.state.buyTicket(EMAIL, 1);
        // The ticket is made in use for the next hour but has no QR code, so a tap has to
        // revalidate instead of just showing the code.
        bought.addProperty("status", "in_use");
        bought.addProperty("validated_at", System.currentTimeMillis() / 1000);
        bought.addProperty("expired_at", System.currentTimeMillis() / 1000 + 3600);
        // in uso ma senza QR (perso offline): il tocco chiede una riconvalida manuale

        TicketDetailActivity detail = detail(asWallet(bought));
        detail.findViewById(R.id.qrCode).performClick();
        Wallet form = (Wallet) nextStarted(detail).getSerializableExtra("com.posytron.atam.wallet");
        assertNotNull(form.getQr_code());
        // The stub records this revalidation as manual, and the returned wallet now has a QR code.
        assertEquals("manual", bought.get("last_revalidation").getAsString());

        bought.remove("qr_code");
        Wallet suspended = asWallet(bought);
        // A suspension one minute ago. last_revalidation is cleared just after, so the next
        // assertion proves the second request set it again.
        suspended.setSuspended_at(System.currentTimeMillis() / 1000 - 60);
        bought.addProperty("last_revalidation", "");
        TicketDetailActivity again = detail(suspended);
        again.findViewById(R.id.qrCode).performClick();
        Wallet body = (Wallet) nextStarted(again).getSerializableExtra("com.posytron.atam.wallet");
        // The wallet returned after revalidation has no suspension any more.
        assertNull(body.getSuspended_at());
        assertEquals("manual", bought.get("last_revalidation").getAsString());

        // il server non lo tiene più in uso: la riconvalida rifiutata mostra il suo messaggio
        bought.remove("qr_code");
        Wallet stale = asWallet(bought);
        // The Wallet is built while the JSON still says in_use, then the stub marks it expired.
        // The app's copy and the server now disagree, and the server's refusal message must be
        // shown.
        bought.addProperty("status", "expired");
        TicketDetailActivity refused = detail(stale);
        refused.findViewById(R.id.qrCode).performClick();
        assertEquals("Il biglietto non si può riconvalidare", message(nextDialog(null)));
    }

    @Test
    public void comingBackFromTheShopSyncsTheTickets() {
        // A ticket bought in the stub before the shop opens must be downloaded when the shop hands
        // back to the app.
        BackendStub.state.buyTicket(EMAIL, 2);
        Intent intent = new Intent(app(), PurchaseActivity.class);
        intent.putExtra("com.posytron.atam.shop.url", app().getString(R.string.shop_url) + "?login_data=x");
        PurchaseActivity shop = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        WebView web = shop.findViewById(R.id.web_view);
        // The app's custom-scheme link is intercepted. It starts MainActivity on the tickets page
        // and syncs, leaving one local ticket.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "atam://my-wallet");

        Intent tickets = nextStarted(shop);
        assertEquals(MainActivity.class.getName(), tickets.getComponent().getClassName());
        assertTrue(tickets.getBooleanExtra("com.posytron.atam.to.tickets", false));
        assertEquals(1, DatabaseManager.getInstance(app()).listTickets(1L).size());
    }

    @Test
    public void thePurchaseButtonOpensTheShopWithTheUsersLoginData() {
        MainActivity main = main("com.posytron.atam.to.tickets");
        shown(main).getView().findViewById(R.id.fab).performClick();
        // The floating button starts the shop with its url in an extra.
        String url = nextStarted(main).getStringExtra("com.posytron.atam.shop.url");
        // un indirizzo su una riga, con il Base64 (anche + / =) che arriva intero al negozio
        assertFalse(url.contains("\n"));
        String loginData = Uri.parse(url).getQueryParameter("login_data");
        // login_data decodes to "at=" followed by the stored access token. Base64.DEFAULT would
        // add line breaks, and the assertion above rules any out.
        assertEquals("at=" + SharedPreference.getUserAccessToken(), new String(Base64.decode(loginData, Base64.DEFAULT)));
    }

    @Test
    public void aShopPopUpOpensInTheShopAndBackWorksBeforeAnyPage() {
        // nessuna pagina ancora (indirizzo mancante): indietro e la freccia chiudono il negozio
        PurchaseActivity empty = Robolectric.buildActivity(PurchaseActivity.class, new Intent(app(), PurchaseActivity.class)).setup().get();
        // The home item is clicked through the activity shadow here, rather than by calling the
        // handler directly.
        shadowOf(empty).clickMenuItem(android.R.id.home);
        assertTrue(empty.isFinishing());
        PurchaseActivity back = Robolectric.buildActivity(PurchaseActivity.class, new Intent(app(), PurchaseActivity.class)).setup().get();
        back.onBackPressed();
        assertTrue(back.isFinishing());

        Intent intent = new Intent(app(), PurchaseActivity.class);
        intent.putExtra("com.posytron.atam.shop.url", app().getString(R.string.shop_url));
        PurchaseActivity shop = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        WebView web = shop.findViewById(R.id.web_view);
        // A window opened by the shop page is created through the chrome client.
        WebView popUp = openPopUp(web);
        String checkout = app().getString(R.string.shop_url) + "checkout?product=1";
        shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp, checkout);
        // A navigation inside the pop-up is loaded in the main shop web view.
        assertEquals(checkout, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aRefreshRedrawsOneSetOfSectionsAndAFailedOneStopsTheSpinner() throws Exception {
        BackendStub.state.buyTicket(EMAIL, 1);
        MainActivity main = main("com.posytron.atam.to.tickets");
        TicketsFragment tickets = (TicketsFragment) shown(main);
        RecyclerView list = tickets.getView().findViewById(R.id.tikets_list);
        // The list has loaded once, showing the bought ticket's validate button, before the
        // refresh is triggered.
        waitFor(() -> visibleTexts(list).contains("Convalida"));
        SwipeRefreshLayout swipe = tickets.getView().findViewById(R.id.swipeRefreshLayout);
        RecyclerView.Adapter<?> before = list.getAdapter();
        pullToRefresh(swipe);
        waitFor(() -> list.getAdapter() != before);
        // A refresh replaces the adapter, and the list keeps exactly one item decoration, so
        // section headers are not stacked.
        assertEquals(1, list.getItemDecorationCount());

        // token non più valido: il server rifiuta, l'indicatore si ferma
        SharedPreference.addToSharedPreferencesByKey("USER_ACCESSTOKEN", "scaduto");
        pullToRefresh(swipe);
        // The spinner is on straight after onRefresh and must go off once the refusal arrives.
        assertTrue(swipe.isRefreshing());
        waitFor(() -> !swipe.isRefreshing());

        // il rifiuto arriva quando l'utente ha già lasciato i biglietti
        pullToRefresh(swipe);
        // The tickets page is left before the refusal arrives. After the network is idle, the
        // wallet page must still be the one shown.
        TestSupport.switchTo(main, MainActivity.WALLET);
        TestSupport.waitForIdleNetwork();
        assertTrue(shown(main) instanceof WalletFragment);
    }

    @Test
    public void aLeftCountdownNeitherRewritesNorReopensTheTicket() {
        JsonObject bought = BackendStub.state.buyTicket(EMAIL, 1);
        long now = System.currentTimeMillis() / 1000;
        bought.addProperty("status", "in_use");
        bought.addProperty("qr_code", "QR-1");
        bought.addProperty("validated_at", now - 600);
        // The ticket is in use with a QR code and expires five seconds from now, so the countdown
        // ends within the ten seconds advanced below.
        bought.addProperty("expired_at", now + 5);

        MainActivity main = main("com.posytron.atam.to.tickets");
        RecyclerView list = shown(main).getView().findViewById(R.id.tikets_list);
        // Waits until the adapter holds exactly one item and it is laid out as one row.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);

        Intent intent = new Intent(app(), TicketDetailActivity.class);
        intent.putExtra("com.posytron.atam.wallet", asWallet(bought));
        ActivityController<TicketDetailActivity> detail = Robolectric.buildActivity(TicketDetailActivity.class, intent).setup();
        // The detail goes through pause, stop and destroy, and the main activity switches to the
        // wallet page, so both countdowns have been left before they end.
        detail.pause().stop().destroy();
        main.displayView(MainActivity.WALLET, null);
        shown(main);

        // Advancing the main looper past expiry must neither start any activity nor change the
        // stored status from in_use.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(detail.get()).getNextStartedActivity());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("in_use", DatabaseManager.getInstance(app()).listTickets(1L).get(0).getStatus());
    }

    @Test
    public void theTicketsBannerLinkReachesTheTrackerWhole() {
        // A location is made available before the tickets page opens.
        TestSupport.allowLocationAt(38.2538499, 15.7155074);
        MainActivity main = main("com.posytron.atam.to.tickets");
        ImageView banner = shown(main).getView().findViewById(R.id.banner);
        // The banner's link must reach the shop url with its query string intact.
        assertEquals(app().getString(R.string.shop_url) + "?utm_source=app&utm_medium=banner", TestSupport.bannerRedirect(main, banner));
    }

    @Test
    public void theWalletTabsLoadTheirShopPages() {
        MainActivity main = main();
        main.displayView(MainActivity.WALLET, null);
        WalletFragment wallet = (WalletFragment) shown(main);
        WebView web = wallet.getView().findViewById(R.id.web_view);
        // The first tab loads the wallet page with login data appended.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(app().getString(R.string.shop_url) + "mio-account/woo-wallet/?login_data="));
        TabLayout tabs = wallet.getView().findViewById(R.id.tabs);
        tabs.getTabAt(2).select();
        // The third tab loads the transactions page.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(app().getString(R.string.shop_url) + "mio-account/woo-wallet-transactions/"));

        // la Ricarica toccata nasconde l'aggiorna, che lì non ricaricherebbe nulla
        tabs.getTabAt(1).select();
        // Runs pending main-looper work so the toolbar menu reflects the tab change before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.action_refresh).isVisible());

        // una finestra aperta dalla pagina si apre nella scheda
        WebView popUp = openPopUp(web);
        String checkout = app().getString(R.string.shop_url) + "checkout?product=1";
        shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp, checkout);
        assertEquals(checkout, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aFiredTicketReminderOpensTheTickets() {
        // l'app è in secondo piano
        TestSupport.appProcessImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        // Fired while the process is cached, the reminder has to post a notification.
        TestSupport.fireAlarm(123, "Il tuo biglietto scade tra 10 minuti", "ticket");

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // Index 1 of the PendingIntent's intents is the one that opens MainActivity with the
        // tickets flag set.
        Intent opened = shadowOf(n.contentIntent).getSavedIntents()[1];
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("com.posytron.atam.to.tickets", false));
    }
}
