/*
 * Robolectric tests that drive the parking flows end to end against the in-process BackendStub:
 * archiving and restoring a vehicle, the new-parking wizard, reminders, the receipt, stopping a
 * parking, the top-up page and extending a parking. Before every test, setUp starts the stub and
 * logs in the seeded user. Each test then builds real activities and checks both the views and the
 * stub's JSON objects, which the app's requests change in place. The private helpers send
 * synthetic taps on views and on map coordinates, and they confirm a dialog when one appears. One
 * helper walks the wizard up to the duration page, and two tests start from that page.
 */
package com.dalteria.viviscilla.parking;

import static com.dalteria.viviscilla.TestSupport.app;
import static com.dalteria.viviscilla.TestSupport.message;
import static com.dalteria.viviscilla.TestSupport.nextDialog;
import static com.dalteria.viviscilla.TestSupport.nextStarted;
import static com.dalteria.viviscilla.TestSupport.shown;
import static com.dalteria.viviscilla.TestSupport.waitFor;
import static com.dalteria.viviscilla.TestSupport.waitForValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.TestSupport;
import com.dalteria.viviscilla.activity.MainActivity;
import com.dalteria.viviscilla.activity.ManageVehiclesActivity;
import com.dalteria.viviscilla.activity.NewVehicleActivity;
import com.dalteria.viviscilla.activity.ParkingDetailActivity;
import com.dalteria.viviscilla.activity.SplashScreenActivity;
import com.dalteria.viviscilla.dao.Parking;
import com.dalteria.viviscilla.dao.Vehicles;
import com.dalteria.viviscilla.mainFragment.parking.NewParkingFragment;
import com.dalteria.viviscilla.utils.GeoCoderManager;
import com.dalteria.viviscilla.utils.SharedPreference;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import backend.BackendStub;
import me.mitador.circularslider.CircularSlider;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ParkingTest {

    /**
     * Account key passed to every BackendStub call in this class, so vehicles, credit and parkings
     * all belong to the same stub user.
     */
    private static final String EMAIL = "maria.rossi@example.it";

    /**
     * Runs before each test, so every test begins from the stub state and login produced by these
     * two calls.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        TestSupport.logInSeededUser();
    }

    /**
     * Sends a DOWN and an UP at the same point with the same timestamp, a zero-length tap.
     * Coordinates are in the view's own pixels, so callers compute them from the view's width and
     * height.
     */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void addArchiveAndRestoreAVehicle() {
        Intent intent = new Intent(app(), NewVehicleActivity.class);
        // The extra names ManageVehiclesActivity as the caller, and the save click is then
        // expected to start exactly that activity.
        intent.putExtra("com.posytron.atam.calling.activity", ManageVehiclesActivity.class.getName());
        NewVehicleActivity add = Robolectric.buildActivity(NewVehicleActivity.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.plate)).setText("ab123cd");
        ((EditText) add.findViewById(R.id.identification_name)).setText("Panda");
        add.findViewById(R.id.save).performClick();
        assertEquals(ManageVehiclesActivity.class.getName(), nextStarted(add).getComponent().getClassName());
        // The plate is typed in lowercase but looked up as AB123CD, so the stub must have received
        // it upper-cased. The returned JSON is the stub's live object, which later status checks
        // read.
        JsonObject saved = waitForValue(() -> BackendStub.state.vehicleByPlate("AB123CD"));

        // un secondo veicolo diventa il preferito: il primo si può archiviare
        SharedPreference.setFavoriteVehicle(999);
        // With another id marked as favourite, the saved car is the only active row, and its
        // action button archives it rather than being blocked.
        ManageVehiclesActivity manage = Robolectric.buildActivity(ManageVehiclesActivity.class).setup().get();
        RecyclerView active = manage.findViewById(R.id.vehicles_active);
        waitFor(() -> active.getChildCount() == 1);
        active.getChildAt(0).findViewById(R.id.action).performClick();
        confirmIfAsked();
        // Archiving is observed in the stub: the same JSON object's status changes to deleted.
        waitFor(() -> "deleted".equals(saved.get("status").getAsString()));

        // A fresh activity reloads both lists, so the car now appears as the single archived row,
        // and its action button restores it to active.
        ManageVehiclesActivity again = Robolectric.buildActivity(ManageVehiclesActivity.class).setup().get();
        RecyclerView archived = again.findViewById(R.id.vehicles_archived);
        waitFor(() -> archived.getChildCount() == 1);
        archived.getChildAt(0).findViewById(R.id.action).performClick();
        confirmIfAsked();
        waitFor(() -> "active".equals(saved.get("status").getAsString()));
    }

    /**
     * Clicks the positive button only when the latest dialog is showing and has one. Otherwise it
     * does nothing, so the same call works whether or not the action asks for confirmation.
     */
    private static void confirmIfAsked() {
        // Runs TestSupport.waitFor with a condition that is already true before the dialog lookup,
        // so whatever that helper does before returning has happened first.
        TestSupport.waitFor(() -> true);
        Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && d.findViewById(android.R.id.button1) != null) {
            d.findViewById(android.R.id.button1).performClick();
        }
    }

    /** Dall'avvio alla pagina della durata, con un'ora scelta sul cerchio. */
    private static MainActivity toDuration() {
        // The vehicle is created in the stub before the splash runs, so the vehicle list the app
        // downloads contains it and it becomes the favourite.
        JsonObject car = BackendStub.state.addVehicle(EMAIL, "Panda", "AB123CD");
        // dall'avvio: lo splash scarica le zone
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent toParking = new Intent(app(), MainActivity.class);
        toParking.putExtra("com.posytron.atam.to.parking", true);
        // Takes the splash's started intent without using it; MainActivity is built from the
        // intent above, which carries the flag to open the parking page.
        nextStarted(splash);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toParking).setup().get();
        NewParkingFragment parking = (NewParkingFragment) shown(main);

        // pagina veicolo: la lista arriva dal server, si sceglie la Panda
        waitFor(() -> SharedPreference.getFavoriteVehicle() == car.get("id").getAsLong());
        // Returns null until the list has at least one row. Since the stub holds only this car,
        // the first row is the Panda.
        RecyclerView vehicles = waitForValue(() -> {
            RecyclerView r = parking.getView().findViewById(R.id.vehicles_active);
            return r != null && r.getChildCount() > 0 ? r : null;
        });
        vehicles.getChildAt(0).performClick();
        TestSupport.waitFor(() -> true);

        // pagina posizione: un tocco fuori dalle zone non fa continuare, uno dentro sì
        View position = waitForValue(() -> {
            View v = parking.getView().findViewById(R.id.go_continue);
            return v != null && v.isShown() ? (View) v.getParent().getParent().getParent() : null;
        });
        // Searches the wizard's child fragments for the page whose continue button is visible,
        // then returns the map fragment nested inside that page.
        SupportMapFragment mapFragment = (SupportMapFragment) waitForValue(() -> {
            for (Fragment f : parking.getChildFragmentManager().getFragments()) {
                if (f.getView() != null && f.getView().findViewById(R.id.go_continue) != null && f.getView().findViewById(R.id.go_continue).isShown()) {
                    return f.getChildFragmentManager().findFragmentById(R.id.map);
                }
            }
            return null;
        });
        // A one-element array lets the map callback lambda store the map, since a lambda cannot
        // assign a local variable.
        GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(m -> map[0] = m);
        // Two polygons on the map means the zones downloaded by the splash have been drawn.
        waitFor(() -> map[0] != null && map[0].getPolygons().size() == 2);
        View goContinue = position.findViewById(R.id.go_continue);
        TextView zoneName = position.findViewById(R.id.zone);
        // This point lies outside both polygons. The continue button must stay disabled, and its
        // label names the spot as outside any zone.
        tapMap(mapFragment, map[0], new LatLng(38.2600, 15.7300));
        assertFalse(goContinue.isEnabled());
        assertEquals("Zona libera", ((TextView) goContinue).getText().toString());
        tapMap(mapFragment, map[0], new LatLng(38.2515, 15.7175));
        waitFor(() -> goContinue.isEnabled() && "Z2".contentEquals(zoneName.getText()));
        // la scheda torna visibile (come dal pager): la zona resta quella del segnaposto
        mapFragment.getParentFragment().setUserVisibleHint(true);
        TestSupport.waitFor(() -> true);
        assertEquals("Z2", zoneName.getText().toString());
        // un indirizzo cercato in Z1 sposta il segnaposto: tornata visibile, la scheda resta su Z1
        // (il Geocoder di Robolectric non risolve un nome: qui lo fa il test)
        ReflectionHelpers.setField(mapFragment.getParentFragment(), "geoCoderManager", new GeoCoderManager(app()) {
            @Override
            public LatLng getLatLngFromAddress(String addressName) {
                return new LatLng(38.2540, 15.7155);
            }
        });
        ((SearchView) position.findViewById(R.id.address)).setQuery("Via Umberto", true);
        waitFor(() -> "Z1".contentEquals(zoneName.getText()));
        mapFragment.getParentFragment().setUserVisibleHint(true);
        TestSupport.waitFor(() -> true);
        assertEquals("Z1", zoneName.getText().toString());
        // Tapping the same coordinates the search produced keeps Z1 selected and enables continue.
        tapMap(mapFragment, map[0], new LatLng(38.2540, 15.7155));
        waitFor(() -> goContinue.isEnabled() && "Z1".contentEquals(zoneName.getText()));

        // durata: due ore sul cerchio, poi avvio
        goContinue.performClick();
        // The slider is used only once it is laid out (width above zero) and shows zone Z1. The
        // tap below lands 40% of the size from the centre at 22.5 degrees above horizontal. For a
        // 400-pixel square, that is x = 200 + 160 × 0.924 ≈ 348 and y = 200 − 160 × 0.383 ≈ 139.
        CircularSlider slider = waitForValue(() -> {
            View v = parking.getView().findViewById(R.id.circularSlider);
            TextView zone = parking.getView().findViewById(R.id.zoneCode);
            return v != null && v.isShown() && v.getWidth() > 0 && "Z1".contentEquals(zone.getText()) ? (CircularSlider) v : null;
        });
        // un'ora: poco sopra le tre del quadrante
        tap(slider, slider.getWidth() / 2f + 0.4f * slider.getWidth() * (float) Math.cos(Math.PI / 8),
                slider.getHeight() / 2f - 0.4f * slider.getHeight() * (float) Math.sin(Math.PI / 8));
        return main;
    }

    @Test
    public void startAParkingInsideAZoneWithCreditAndGetItsReminders() throws Exception {
        // Credit is added first so that the duration page offers the start button rather than the
        // top-up.
        BackendStub.state.credit(EMAIL, "20");
        // Z1 si paga solo fra 15 e 45 minuti da adesso: la sosta comincia in un periodo libero
        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
        LocalTime now = LocalTime.now(ZoneId.of("Europe/Rome"));
        String from = now.plusMinutes(15).format(hhmm);
        String to = now.plusMinutes(45).format(hhmm);
        // Zero-padded HH:mm strings sort the same way as clock times, so this compare finds a
        // window that crosses midnight. At 23:30, from is 23:45 and to is 00:15, so the window is
        // split into 23:45–23:59 and 00:00–00:15. At 23:50 both ends fall after midnight
        // (00:05–00:35), so one window is enough.
        if (to.compareTo(from) > 0) {
            BackendStub.state.paidHours(1, from, to);
        } else {
            BackendStub.state.paidHours(1, from, "23:59", "00:00", to);
        }
        MainActivity main = toDuration();
        // una sosta di prima, già finita, non ne impedisce una nuova
        JsonObject lapsed = BackendStub.state.parkingStarted(EMAIL, BackendStub.state.vehicleByPlate("AB123CD").get("id").getAsLong(), 3 * 3600, -3600);
        NewParkingFragment parking = (NewParkingFragment) shown(main);
        View start = parking.getView().findViewById(R.id.start_parking);
        waitFor(start::isShown);
        // The estimated cost is read before the clock moves, to compare later with what the stub
        // charged.
        String shownCost = ((TextView) parking.getView().findViewById(R.id.expected_cost)).getText().toString();
        // più di un minuto sulla pagina: il rinfresco sposta inizio e fine della sosta
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        String shownEnd = ((TextView) parking.getView().findViewById(R.id.end_date)).getText().toString();
        start.performClick();
        Dialog confirm = nextDialog(null);
        confirm.findViewById(R.id.confirm).performClick();

        Intent detail = nextStarted(main);
        assertEquals(ParkingDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The parking kept locally as active must be the new one, with id 801, while the earlier
        // stub parking has been ended.
        Parking active = DatabaseManager.getInstance(app()).getActiveParking();
        assertEquals(Long.valueOf(801), active.getId());
        assertEquals("terminated", lapsed.get("status").getAsString());
        // il server addebita quanto mostrato e finisce all'ora mostrata
        JsonObject charged = BackendStub.state.parkings.get(1);
        // The text is turned into a number by dropping the euro suffix and changing the decimal
        // comma to a dot. For example, "1,50 €" becomes 1.50. compareTo ignores scale, so 1.50
        // equals a charged 1.5.
        assertEquals(0, new BigDecimal(shownCost.replace(" \u20AC", "").replace(",", ".")).compareTo(charged.get("estimatedCost").getAsBigDecimal()));
        // endDate is in seconds. It is multiplied by 1000 for Date and formatted as HH:mm in the
        // default zone, to match the end shown on the page.
        assertEquals(shownEnd, new SimpleDateFormat("HH:mm").format(new Date(charged.get("endDate").getAsLong() * 1000)));
        assertTrue(BackendStub.state.balanceOf(EMAIL).signum() > 0);
        // i due promemoria predefiniti (15 e 5 minuti prima della fine)
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        // The earliest alarm is the 15-minute one, in milliseconds. For an endDate of 36000 s it
        // fires at (36000 − 900) × 1000 = 35,100,000.
        assertEquals((active.getEndDate() - 15 * 60) * 1000, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);

        // il dettaglio: fermare la sosta prima di un'ora non si può
        ParkingDetailActivity detailActivity = Robolectric.buildActivity(ParkingDetailActivity.class, detail).setup().get();
        detailActivity.findViewById(R.id.stop_parking).performClick();
        // A parking started moments ago is refused at once, with the termination_not_possible text
        // as the dialog message.
        assertEquals(app().getString(R.string.termination_not_possible), message(nextDialog(null)));
    }

    @Test
    public void aParkingReminderIsPostedEvenWhenItsDetailCannotBeFetched() {
        // Epoch seconds, the unit of the timestamps stored on Parking.
        long now = System.currentTimeMillis() / 1000;
        // una sosta salvata che il server non conosce: il dettaglio risponde con un errore
        DatabaseManager db = DatabaseManager.getInstance(app());
        db.openWritableDb();
        // The stored parking's two timestamps straddle now, 600 seconds before and 900 after. The
        // id 999 is unknown to the stub, so the detail request fails.
        db.getDaoSession().insertOrReplace(new Parking(999L, "active", now - 600, now + 900, 1f, 0f, 0f, "Piazza Italia", 38.254, 15.7155, 1L, 1L));
        // The process is reported as cached, so the alarm must reach the user through a
        // notification rather than an open screen.
        TestSupport.appProcessImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        TestSupport.fireAlarm(456, "La sosta scade tra 15 minuti", "parking");

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null until some notification has been posted, then the first one.
        Notification n = waitForValue(() -> shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0));
        // The notification's PendingIntent holds several activity intents; index 1 is the second,
        // which opens the parking detail.
        Intent opened = shadowOf(n.contentIntent).getSavedIntents()[1];
        assertEquals(ParkingDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(999L, opened.getLongExtra("com.posytron.atam.parking_id", 0));
    }

    /**
     * Converts the coordinates to screen pixels through the live map projection and taps the map
     * fragment's view there, then runs TestSupport.waitFor with a condition that is already true
     * before returning.
     */
    private static void tapMap(SupportMapFragment fragment, GoogleMap map, LatLng where) {
        Point p = map.getProjection().toScreenLocation(where);
        tap(fragment.getView(), p.x, p.y);
        TestSupport.waitFor(() -> true);
    }

    @Test
    public void aParkingOverAnHourOldStopsWithARefundAndSendsItsReceipt() {
        JsonObject car = BackendStub.state.addVehicle(EMAIL, "Panda", "AB123CD");
        JsonObject started = BackendStub.state.parkingStarted(EMAIL, car.get("id").getAsLong(), 2 * 3600, 3600);
        // la sosta come l'app l'ha salvata all'avvio
        DatabaseManager db = DatabaseManager.getInstance(app());
        db.openWritableDb();
        // Gson maps the stub's JSON straight into the DAO entity, so the local row matches the
        // server's record field for field.
        Parking stored = new Gson().fromJson(started, Parking.class);
        db.getDaoSession().insertOrReplace(new Vehicles(car.get("id").getAsLong(), "Panda", "AB123CD", "active"));
        db.getDaoSession().insertOrReplace(new com.dalteria.viviscilla.dao.Zone(1L, "Z1", "Centro", "#1565C0"));
        db.getDaoSession().insertOrReplace(stored);

        Intent intent = new Intent(app(), ParkingDetailActivity.class);
        intent.putExtra("com.posytron.atam.parking_id", stored.getId());
        // The detail is opened by id only, so it has to find the parking, vehicle and zone rows
        // inserted above.
        ParkingDetailActivity detail = Robolectric.buildActivity(ParkingDetailActivity.class, intent).setup().get();

        detail.findViewById(R.id.request_receipt).performClick();
        Dialog ask = nextDialog(null);
        ask.findViewById(R.id.confirm).performClick();
        Dialog receipt = nextDialog(ask);
        // The confirm dialog is followed by a second dialog whose message begins with the
        // parking's own id.
        assertTrue(message(receipt).startsWith("La ricevuta della sosta " + stored.getId()));

        detail.findViewById(R.id.stop_parking).performClick();
        Dialog confirm = nextDialog(receipt);
        confirm.findViewById(R.id.confirm).performClick();
        // Stopping reopens the detail activity. The stub's parking becomes terminated, and so does
        // the local row, checked by reloading it from the DAO.
        Intent reopened = nextStarted(detail);
        assertEquals(ParkingDetailActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals("terminated", started.get("status").getAsString());
        assertTrue(BackendStub.state.balanceOf(EMAIL).signum() > 0);
        assertEquals("terminated", db.getDaoSession().getParkingDao().load(stored.getId()).getStatus());
    }

    @Test
    public void shortCreditHidesTheStartAndOffersTheTopUpPage() {
        // No credit is added in this test, so the wizard reaches the duration page with too small
        // a balance.
        MainActivity main = toDuration();
        NewParkingFragment parking = (NewParkingFragment) shown(main);
        View recharge = parking.getView().findViewById(R.id.recharge);
        waitFor(recharge::isShown);
        assertFalse(parking.getView().findViewById(R.id.start_parking).isShown());
        recharge.performClick();
        // sopra la finestra della ricarica c'è la rotella di caricamento
        WebView web = waitForValue(() -> {
            for (Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.findViewById(R.id.web_view) != null) {
                    return (WebView) d.findViewById(R.id.web_view);
                }
            }
            return null;
        });
        // The top-up page is the shop wallet-add path with login_data appended; only the prefix is
        // checked.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(app().getString(R.string.shop_url) + "mio-account/woo-wallet/add/?login_data="));
    }

    @Test
    public void anActiveParkingIsExtendedFromTheDurationPage() {
        BackendStub.state.credit(EMAIL, "20");
        JsonObject car = BackendStub.state.addVehicle(EMAIL, "Panda", "AB123CD");
        // Credit, car and a running parking all exist in the stub before the app starts. The local
        // row is copied from that parking's JSON below.
        JsonObject started = BackendStub.state.parkingStarted(EMAIL, car.get("id").getAsLong(), 600, 3000);
        long oldEnd = started.get("endDate").getAsLong();
        // dall'avvio (zone e periodi nel database), con la sosta salvata come dopo l'avvio
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        nextStarted(splash);
        DatabaseManager db = DatabaseManager.getInstance(app());
        db.openWritableDb();
        db.getDaoSession().insertOrReplace(new Vehicles(car.get("id").getAsLong(), "Panda", "AB123CD", "active"));
        db.getDaoSession().insertOrReplace(new Gson().fromJson(started, Parking.class));

        Intent toParking = new Intent(app(), MainActivity.class);
        toParking.putExtra("com.posytron.atam.to.parking", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toParking).setup().get();
        NewParkingFragment parking = (NewParkingFragment) shown(main);
        CircularSlider slider = waitForValue(() -> {
            View v = parking.getView().findViewById(R.id.circularSlider);
            return v != null && v.isShown() && v.getWidth() > 0 ? (CircularSlider) v : null;
        });
        // A tap at the right edge, half-way down, hits the three o'clock point on the circle.
        tap(slider, slider.getWidth() - 1, slider.getHeight() / 2f);
        View extend = parking.getView().findViewById(R.id.start_parking);
        waitFor(extend::isShown);
        // With an active parking for the car, the start button is relabelled with the
        // extension_parking text.
        assertEquals(app().getString(R.string.extension_parking), ((TextView) extend).getText().toString());
        extend.performClick();
        Intent detail = nextStarted(main);
        assertEquals(ParkingDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The extension is checked in the stub: the same JSON object's endDate must now be later
        // than it was before the click.
        assertTrue(started.get("endDate").getAsLong() > oldEnd);
    }
}
