/*
 * Starts the app as the launcher does, against a local backend stub, and follows two paths. In the
 * first, the splash screen hands off to the main screen and the drawer shows its entries, even
 * after rows are reused. In the second, a maintenance message from the backend appears in a
 * dialog, and its OK button restarts the splash screen as a fresh task.
 */
package com.dalteria.viviscilla;

import static com.dalteria.viviscilla.TestSupport.app;
import static com.dalteria.viviscilla.TestSupport.nextStarted;
import static com.dalteria.viviscilla.TestSupport.visibleTexts;
import static com.dalteria.viviscilla.TestSupport.waitForValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.viviscilla.activity.MainActivity;
import com.dalteria.viviscilla.activity.SplashScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test. The maintenance test changes the stub's state only after this.
        TestSupport.startBackend();
    }

    private SplashScreenActivity launch() {
        // Resolves the launch intent from the manifest instead of naming the activity, so the
        // assert also checks that the splash screen is the declared entry point.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(SplashScreenActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() drives the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
    }

    @Test
    public void launcherReachesMainWithTheDrawerEntries() {
        Intent next = nextStarted(launch());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RecyclerView drawer = main.findViewById(R.id.drawerList);
        // Ten adapter items but seven visible texts.
        assertEquals(10, drawer.getAdapter().getItemCount());
        // le voci linee, biglietti e wi-fi restano nascoste come vuole l'adapter
        assertEquals(Arrays.asList("Mappa", "Portafoglio", "Sosta blu", "I miei veicoli", "Abbonamenti sosta", "Notizie", "Profilo"), visibleTexts(drawer));

        // dopo qualche scelta le righe riciclate restano visibili con la loro altezza
        for (int i = 0; i < 3; i++) {
            for (String entry : Arrays.asList("Notizie", "Mappa")) {
                // Clicks the direct drawer child whose visible text contains the entry.
                // Alternating news and map three times makes rows rebind and get reused.
                TestSupport.find(drawer, v -> v.getParent() == drawer && visibleTexts(v).contains(entry)).performClick();
                // Advances the main looper by 100 ms so work posted by the click runs before the
                // next one.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }
        for (int row = 0; row < drawer.getChildCount(); row++) {
            View child = drawer.getChildAt(row);
            // A row marked visible but with zero height would pass the text check without being
            // seen, so every visible row must have some height.
            assertTrue(child.getVisibility() != View.VISIBLE || child.getHeight() > 0);
        }
        // The same seven labels in the same order after all the clicks.
        assertEquals(Arrays.asList("Mappa", "Portafoglio", "Sosta blu", "I miei veicoli", "Abbonamenti sosta", "Notizie", "Profilo"), visibleTexts(drawer));
    }

    @Test
    public void maintenanceMessageIsShownAndOkRestartsTheSplash() {
        // Set before launch so the splash screen's backend request already sees the maintenance
        // text.
        BackendStub.state.maintenance = "Servizio in manutenzione";
        SplashScreenActivity splash = launch();

        // Polls for the latest alert dialog instead of reading it at once.
        AlertDialog dialog = waitForValue(ShadowAlertDialog::getLatestAlertDialog);
        assertTrue(dialog.isShowing());
        // The dialog shows the backend text unchanged.
        assertEquals("Servizio in manutenzione", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent restart = nextStarted(splash);
        assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK means the restarted splash replaces the existing task instead
        // of being stacked on it.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
