package com.dalteria.viviscilla;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalteria.viviscilla.activity.MainActivity;
import com.dalteria.viviscilla.apiCommunication.ServiceGenerator;
import com.dalteria.viviscilla.utils.local_notification.AlarmReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import backend.BackendStub;
import okhttp3.OkHttpClient;

/** Aiuti comuni ai test: il server sostitutivo, l'attesa delle risposte, i testi a schermo. */
public final class TestSupport {

    private TestSupport() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Avvia (o riporta allo stato iniziale) il server sostitutivo sulla porta di server_url. */
    public static void startBackend() throws Exception {
        BackendStub.start(URI.create(app().getString(R.string.server_url)).getPort());
    }

    /**
     * Fa girare il looper principale finché la condizione vale: le risposte HTTP arrivano da altri
     * thread, e l'orologio simulato avanza a piccoli passi per i compiti in ritardo dell'app.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condizione mai raggiunta");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Aspetta la fine delle richieste in volo e fa girare le loro risposte sul looper principale. */
    public static void waitForIdleNetwork() {
        OkHttpClient http = (OkHttpClient) ServiceGenerator.retrofit().callFactory();
        waitFor(() -> http.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** La voce scelta nel menu, con il fragment cambiato subito: le risposte ancora in volo arrivano dopo. */
    public static void switchTo(MainActivity main, int entry) {
        main.displayView(entry, null);
        main.getSupportFragmentManager().executePendingTransactions();
    }

    /** Un promemoria locale che scatta, come lo consegna AlarmManager. */
    public static void fireAlarm(int date, String message, String type) {
        Intent alarm = new Intent(app(), AlarmReceiver.class);
        alarm.putExtra("com.posytron.atam.notification_date", date);
        alarm.putExtra("com.posytron.atam.notification_message", message);
        alarm.putExtra("com.posytron.atam.notification_type", type);
        app().sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T> T waitForValue(Supplier<T> value) {
        Object[] holder = new Object[1];
        waitFor(() -> (holder[0] = value.get()) != null);
        @SuppressWarnings("unchecked") T result = (T) holder[0];
        return result;
    }

    /** L'importanza del processo dell'app per ActivityManager (primo piano o secondo piano). */
    public static void appProcessImportance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), 1, new String[]{app().getPackageName()});
        process.importance = importance;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** Posizione consentita all'app, e il dispositivo si trova qui (per ogni provider). */
    public static void allowLocationAt(double latitude, double longitude) {
        shadowOf((Application) app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : lm.getAllProviders()) {
            shadowOf(lm).setLastKnownLocation(provider, here);
        }
    }

    /** MainActivity aperta con questi extra (come la riaprono le altre schermate). */
    public static MainActivity main(String... booleanExtras) {
        Intent intent = new Intent(app(), MainActivity.class);
        for (String extra : booleanExtras) {
            intent.putExtra(extra, true);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Il fragment mostrato nel contenitore di MainActivity. */
    public static Fragment shown(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** Il dialogo apparso dopo quello dato (o il primo), quando arriva. */
    public static Dialog nextDialog(Dialog previous) {
        return waitForValue(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d != previous && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
        });
    }

    /** Tocca il pulsante di conferma di un dialogo (android o appcompat). */
    public static void confirm(Dialog dialog) {
        dialog.findViewById(android.R.id.button1).performClick();
    }

    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Login dell'utente dei dati del server sostitutivo, senza passare dallo schermo. */
    public static void logInSeededUser() {
        com.dalteria.viviscilla.utils.SharedPreference.addToSharedPreferencesByKey("USER_ACCESSTOKEN",
                BackendStub.state.loginToken("maria.rossi@example.it"));
        com.dalteria.viviscilla.utils.SharedPreference.addToSharedPreferencesByKey("USER_PROFILE",
                BackendStub.state.profileJson("maria.rossi@example.it"));
    }

    /** L'intent della prossima activity che questa fa partire. */
    public static Intent nextStarted(Activity activity) {
        Intent intent = waitForValue(() -> shadowOf(activity).getNextStartedActivity());
        assertNotNull(intent);
        return intent;
    }

    /** Tocca il banner e restituisce il link che l'app manda al tracciamento (redirectTo). */
    public static String bannerRedirect(Activity activity, View banner) {
        waitFor(banner::hasOnClickListeners);
        banner.performClick();
        return nextStarted(activity).getData().getQueryParameter("redirectTo");
    }

    /** La prima vista sotto root (compresa) che soddisfa la condizione, o null. */
    public static View find(View root, Predicate<View> match) {
        if (match.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** I testi visibili sotto una vista, nell'ordine in cui compaiono. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
