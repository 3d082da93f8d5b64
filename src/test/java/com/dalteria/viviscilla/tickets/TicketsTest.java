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

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.TestSupport;
import com.dalteria.viviscilla.activity.MainActivity;
import com.dalteria.viviscilla.activity.PurchaseActivity;
import com.dalteria.viviscilla.activity.TicketDetailActivity;
import com.dalteria.viviscilla.dao.Wallet;
import com.dalteria.viviscilla.mainFragment.TicketsFragment;
import com.dalteria.viviscilla.mainFragment.WalletFragment;
import com.dalteria.viviscilla.utils.local_notification.AlarmReceiver;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class TicketsTest {

    private static final String EMAIL = "maria.rossi@example.it";

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        TestSupport.logInSeededUser();
    }

    /** Il biglietto come lo manda il server, per aprirne il dettaglio. */
    private static Wallet asWallet(JsonObject json) {
        Wallet wallet = new Gson().fromJson(json, Wallet.class);
        wallet.setTicketId(wallet.pickTicket().getId());
        return wallet;
    }

    private static TicketDetailActivity detail(Wallet wallet) {
        Intent intent = new Intent(app(), TicketDetailActivity.class);
        intent.putExtra("com.posytron.atam.wallet", wallet);
        return Robolectric.buildActivity(TicketDetailActivity.class, intent).setup().get();
    }

    @Test
    public void aBoughtTicketAppearsAfterTheSyncAndIsValidatedFromItsRow() {
        JsonObject bought = BackendStub.state.buyTicket(EMAIL, 1);
        BackendStub.state.buyTicket(EMAIL, 1).addProperty("status", "not_usable_today");
        BackendStub.state.buyTicket(EMAIL, 1).addProperty("status", "expired");
        MainActivity main = main("com.posytron.atam.to.tickets");
        TicketsFragment tickets = (TicketsFragment) shown(main);
        RecyclerView list = tickets.getView().findViewById(R.id.tikets_list);
        waitFor(() -> visibleTexts(list).containsAll(Arrays.asList("Biglietto corsa singola", "Convalida", "Sospeso", "Scaduto")));
        assertEquals(3, DatabaseManager.getInstance(app()).listTickets(1L).size());

        TestSupport.find(list, v -> v instanceof android.widget.TextView && "Convalida".contentEquals(((android.widget.TextView) v).getText())).performClick();
        confirm(nextDialog(null));
        Intent reopened = nextStarted(main);
        assertEquals("in_use", bought.get("status").getAsString());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, reopened).setup().get();
        RecyclerView inUse = shown(again).getView().findViewById(R.id.tikets_list);
        // in corso: niente più "Convalida", il tempo rimanente al posto della durata
        waitFor(() -> visibleTexts(inUse).containsAll(Arrays.asList("Sospeso", "Scaduto")) && !visibleTexts(inUse).contains("Convalida")
                && java.util.Collections.frequency(visibleTexts(inUse), "90 min") == 2);
        for (Wallet w : DatabaseManager.getInstance(app()).listTickets(1L)) {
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
        assertNotNull(validated.getQr_code());
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals((validated.getExpired_at() - 600) * 1000, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void manualRevalidationGoesAsFormOrAfterASuspensionAsJsonBody() {
        JsonObject bought = BackendStub.state.buyTicket(EMAIL, 1);
        bought.addProperty("status", "in_use");
        bought.addProperty("validated_at", System.currentTimeMillis() / 1000);
        bought.addProperty("expired_at", System.currentTimeMillis() / 1000 + 3600);
        // in uso ma senza QR (perso offline): il tocco chiede una riconvalida manuale

        TicketDetailActivity detail = detail(asWallet(bought));
        detail.findViewById(R.id.qrCode).performClick();
        Wallet form = (Wallet) nextStarted(detail).getSerializableExtra("com.posytron.atam.wallet");
        assertNotNull(form.getQr_code());
        assertEquals("manual", bought.get("last_revalidation").getAsString());

        bought.remove("qr_code");
        Wallet suspended = asWallet(bought);
        suspended.setSuspended_at(System.currentTimeMillis() / 1000 - 60);
        bought.addProperty("last_revalidation", "");
        TicketDetailActivity again = detail(suspended);
        again.findViewById(R.id.qrCode).performClick();
        Wallet body = (Wallet) nextStarted(again).getSerializableExtra("com.posytron.atam.wallet");
        assertNull(body.getSuspended_at());
        assertEquals("manual", bought.get("last_revalidation").getAsString());

        // il server non lo tiene più in uso: la riconvalida rifiutata mostra il suo messaggio
        bought.remove("qr_code");
        Wallet stale = asWallet(bought);
        bought.addProperty("status", "expired");
        TicketDetailActivity refused = detail(stale);
        refused.findViewById(R.id.qrCode).performClick();
        assertEquals("Il biglietto non si può riconvalidare", message(nextDialog(null)));
    }

    @Test
    public void comingBackFromTheShopSyncsTheTickets() {
        BackendStub.state.buyTicket(EMAIL, 2);
        Intent intent = new Intent(app(), PurchaseActivity.class);
        intent.putExtra("com.posytron.atam.shop.url", app().getString(R.string.shop_url) + "?login_data=x");
        PurchaseActivity shop = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        WebView web = shop.findViewById(R.id.web_view);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "atam://my-wallet");

        Intent tickets = nextStarted(shop);
        assertEquals(MainActivity.class.getName(), tickets.getComponent().getClassName());
        assertTrue(tickets.getBooleanExtra("com.posytron.atam.to.tickets", false));
        assertEquals(1, DatabaseManager.getInstance(app()).listTickets(1L).size());
    }

    @Test
    public void theWalletTabsLoadTheirShopPages() {
        MainActivity main = main();
        main.displayView(MainActivity.WALLET, null);
        WalletFragment wallet = (WalletFragment) shown(main);
        WebView web = wallet.getView().findViewById(R.id.web_view);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(app().getString(R.string.shop_url) + "mio-account/woo-wallet/?login_data="));
        TabLayout tabs = wallet.getView().findViewById(R.id.tabs);
        tabs.getTabAt(2).select();
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(app().getString(R.string.shop_url) + "mio-account/woo-wallet-transactions/"));
    }

    @Test
    public void aFiredTicketReminderOpensTheTickets() {
        // l'app è in secondo piano
        TestSupport.appProcessImportance(android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        Intent alarm = new Intent(app(), AlarmReceiver.class);
        alarm.putExtra("com.posytron.atam.notification_date", 123);
        alarm.putExtra("com.posytron.atam.notification_message", "Il tuo biglietto scade tra 10 minuti");
        alarm.putExtra("com.posytron.atam.notification_type", "ticket");
        new AlarmReceiver().onReceive(app(), alarm);

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        Intent opened = shadowOf(n.contentIntent).getSavedIntents()[1];
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("com.posytron.atam.to.tickets", false));
    }
}
