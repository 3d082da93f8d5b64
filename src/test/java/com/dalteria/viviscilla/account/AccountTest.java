/*
 * Drives the account screens under Robolectric against the backend stub: registration through the
 * RegistrationActivity list, login from the LoginFragment in MainActivity, the profile with its
 * banner and reminders, logout, login and registration errors, and password recovery. Each test
 * starts from a reset backend, opens activities through the TestSupport helpers, types into views,
 * then waits on the main looper for the dialog, fragment or started intent the app should produce.
 * The private helpers encode the layout of the registration list and the login form, so a change
 * to either layout must be mirrored in row, filledRegistration and logIn.
 */
package com.dalteria.viviscilla.account;

import static com.dalteria.viviscilla.TestSupport.main;
import static com.dalteria.viviscilla.TestSupport.message;
import static com.dalteria.viviscilla.TestSupport.nextDialog;
import static com.dalteria.viviscilla.TestSupport.nextStarted;
import static com.dalteria.viviscilla.TestSupport.shown;
import static com.dalteria.viviscilla.TestSupport.visibleTexts;
import static com.dalteria.viviscilla.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.TestSupport;
import com.dalteria.viviscilla.activity.MainActivity;
import com.dalteria.viviscilla.activity.PasswordRecoveryActivity;
import com.dalteria.viviscilla.activity.RegistrationActivity;
import com.dalteria.viviscilla.dao.NotificationSetting;
import com.dalteria.viviscilla.dao.Parking;
import com.dalteria.viviscilla.mainFragment.WalletFragment;
import com.dalteria.viviscilla.mainFragment.LoginFragment;
import com.dalteria.viviscilla.mainFragment.UserProfileFragment;
import com.dalteria.viviscilla.model.ScheduleNotification;
import com.dalteria.viviscilla.utils.SharedPreference;
import com.dalteria.viviscilla.utils.local_notification.LocalNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

import backend.BackendStub;
import fr.ganfra.materialspinner.MaterialSpinner;

/**
 * The fixed screen size matters for row(): findViewHolderForAdapterPosition returns null for a
 * position that is not laid out, so all eight registration rows the tests touch have to fit on
 * this screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
// lo spinner del sesso dentro la lista fa ripartire la selezione a ogni passata: con il looper in
// pausa idle() non finirebbe mai, con quello LEGACY i frame aspettano il loro tempo
@LooperMode(LooperMode.Mode.LEGACY)
public class AccountTest {

    /**
     * Runs before every test, so each test sees the backend in its starting state: accounts
     * registered by an earlier test are gone, and the seeded account that
     * knownEmailIsRefusedAtRegistration and wrongPasswordShowsTheServerError rely on is present.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
    }

    /**
     * Returns the item view bound at an adapter position; throws NullPointerException if that
     * position has not been laid out yet.
     */
    private static View row(RegistrationActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.registration_list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Writes into the EditText with id key inside a row; passing an empty string is how a test
     * clears a row.
     */
    private static void type(View row, String text) {
        ((EditText) row.findViewById(R.id.key)).setText(text);
    }

    /**
     * Builds a fresh RegistrationActivity and fills all rows with valid data, only the email
     * varying, so the same helper serves both a new account and a refused duplicate.
     */
    private static RegistrationActivity filledRegistration(String email) {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // A condition that is already true still makes waitFor idle the main looper for 50 ms
        // once, which lets the list bind its rows before row() looks them up.
        TestSupport.waitFor(() -> true);
        // Positions 0 to 5 take these texts in order; the two equal passwords sit at positions 3
        // and 4, and clearing position 5 is what the disabled-button test uses.
        String[] values = {"Luca", "Bianchi", email, "segreta1", "segreta1", "3339876543"};
        for (int i = 0; i < values.length; i++) {
            type(row(activity, i), values[i]);
        }
        ((MaterialSpinner) row(activity, 6).findViewById(R.id.spinner_gender)).setSelection(1);
        // Typed in day/month/year form, the same text the profile later shows at the end of the
        // registration test.
        type(row(activity, 7), "02/03/1990");
        // Lets work the input posted to the main looper run, so the button state is settled before
        // the caller checks it.
        TestSupport.waitFor(() -> true);
        return activity;
    }

    /**
     * Fills whatever fragment MainActivity shows, so the caller must have a LoginFragment on
     * screen; it only taps the button and leaves the waiting to the caller.
     */
    private static void logIn(MainActivity main, String email, String password) {
        View login = shown(main).getView();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /**
     * The steps depend on one another: login uses the account just registered, and the logout
     * check needs the alarms scheduled just before it.
     */
    @Test
    public void registerLogInSeeTheProfileAndLogOut() {
        // registrazione dal link della schermata di accesso
        MainActivity main = main("com.posytron.atam.to.profile");
        // With the to.profile extra and no token stored, the login screen appears instead of the
        // profile.
        assertTrue(shown(main) instanceof LoginFragment);
        shown(main).getView().findViewById(R.id.go_to_registration).performClick();
        // nextStarted only captures the intent; Robolectric does not launch it, so the
        // registration screen is built separately by filledRegistration.
        assertEquals(RegistrationActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        RegistrationActivity registration = filledRegistration("luca.bianchi@example.it");
        // l'email ha la tastiera da email, di testo
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                ((EditText) row(registration, 2).findViewById(R.id.key)).getInputType());
        registration.findViewById(R.id.registration).performClick();
        // Passing null accepts the first showing dialog that is not a ProgressDialog.
        Dialog done = nextDialog(null);
        assertEquals("Registrazione completata: ora puoi accedere", message(done));
        // Checked on the backend record rather than on screen: spinner selection 1 must arrive as
        // gender m.
        assertEquals("m", BackendStub.state.userByEmail("luca.bianchi@example.it").get("gender").getAsString());

        // accesso con il nuovo utente: si apre il profilo richiesto, riempito dal server
        logIn(main, "luca.bianchi@example.it", "segreta1");
        // The login response comes back on another thread, so the fragment switch is polled rather
        // than asserted right after the tap.
        waitFor(() -> shown(main) instanceof UserProfileFragment);
        assertTrue(SharedPreference.isUserLogged());
        View profile = shown(main).getView();
        // The profile rows are filled from a later server response, hence a second wait before
        // reading them.
        waitFor(() -> visibleTexts(profile.findViewById(R.id.user_profile_list)).contains("Bianchi"));
        assertTrue(visibleTexts(profile.findViewById(R.id.user_profile_list)).contains("02/03/1990"));
        // lo spazio pubblicitario mostra il banner del server
        ImageView banner = profile.findViewById(R.id.banner);
        // The banner counts as loaded once its drawable is a BitmapDrawable.
        waitFor(() -> banner.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // il link del banner (con la sua query) arriva intero al tracciamento
        assertEquals(main.getString(R.string.shop_url) + "?utm_source=app&utm_medium=profilo", TestSupport.bannerRedirect(main, banner));

        // una sosta attiva con i suoi promemoria: l'uscita li cancella
        long now = System.currentTimeMillis() / 1000;
        // Seeds an active parking directly in the local database, with times in seconds: id 999,
        // started 600 s ago, ending 3600 s from now.
        DatabaseManager db = DatabaseManager.getInstance(main);
        db.openWritableDb();
        db.getDaoSession().insertOrReplace(new Parking(999L, "active", now - 600, now + 3600, 1f, 0f, 0f, "Piazza Italia", 38.254, 15.7155, 1L, 1L));
        List<ScheduleNotification> reminders = new ArrayList<>();
        for (NotificationSetting setting : db.getDaoSession().loadAll(NotificationSetting.class)) {
            // One reminder per stored setting, with id 999 plus the minutes and a time that many
            // minutes before the end; a 10 minute setting gives id 1009 at now plus 3600 minus
            // 600.
            reminders.add(new ScheduleNotification(999L + setting.getMissingMinutes(), now + 3600 - setting.getMissingMinutes() * 60, "La sosta sta per scadere", "parking"));
        }
        LocalNotification.scheduledNotification(main, reminders);
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // Precondition for the logout check: with no NotificationSetting rows nothing would be
        // scheduled and the later emptiness assertion would prove nothing.
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // uscita: token cancellato, si torna all'accesso
        profile.findViewById(R.id.logout).performClick();
        // Asserted before any waiting, so the alarms must already be cancelled when the logout
        // click returns.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        Intent back = nextStarted(main);
        // The restart intent carries the to.profile extra, and with the token gone, MainActivity
        // rebuilt from it must open on the login screen.
        assertTrue(back.getBooleanExtra("com.posytron.atam.to.profile", false));
        assertFalse(SharedPreference.isUserLogged());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        assertTrue(shown(again) instanceof LoginFragment);
    }

    /**
     * Overrides the class's LEGACY looper so responses queue on the paused main looper; the
     * expired token makes the profile request fail only after the wallet has replaced the profile.
     */
    @Test
    @LooperMode(LooperMode.Mode.PAUSED)
    public void aProfileErrorAfterLeavingTheScreenIsQuiet() {
        TestSupport.logInSeededUser();
        MainActivity main = main();
        // il token non vale più: il profilo risponde con un errore quando l'utente è già altrove
        SharedPreference.addToSharedPreferencesByKey("USER_ACCESSTOKEN", "scaduto");
        TestSupport.switchTo(main, MainActivity.PROFILE);
        TestSupport.switchTo(main, MainActivity.WALLET);
        // Waits until OkHttp has no running calls and then idles, so the late error callback has
        // run before the check; the test fails if that callback throws or changes the screen.
        TestSupport.waitForIdleNetwork();
        assertTrue(shown(main) instanceof WalletFragment);
    }

    @Test
    public void wrongPasswordShowsTheServerError() {
        MainActivity main = main("com.posytron.atam.to.profile");
        logIn(main, "maria.rossi@example.it", "sbagliata");
        // The server's error text is shown verbatim, the login screen stays, and no token is
        // stored.
        assertEquals("Email o password non corretti", message(nextDialog(null)));
        assertTrue(shown(main) instanceof LoginFragment);
        assertFalse(SharedPreference.isUserLogged());
    }

    @Test
    public void registrationButtonStaysDisabledUntilEveryRowIsFilled() {
        RegistrationActivity activity = filledRegistration("anna@example.it");
        // registration is a static field of the activity, read here without going through the view
        // tree.
        assertTrue(RegistrationActivity.registration.isEnabled());
        // Clearing a single row is enough to disable the button again.
        type(row(activity, 5), "");
        assertFalse(RegistrationActivity.registration.isEnabled());
    }

    @Test
    public void knownEmailIsRefusedAtRegistration() {
        RegistrationActivity activity = filledRegistration("maria.rossi@example.it");
        activity.findViewById(R.id.registration).performClick();
        assertEquals("Esiste già un account con questa email", message(nextDialog(null)));
        // After the refusal the form stays open so the user can change the email.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void passwordRecoveryForKnownAndUnknownEmail() {
        MainActivity main = main("com.posytron.atam.to.profile");
        shown(main).getView().findViewById(R.id.go_to_password_recovery).performClick();
        Intent intent = nextStarted(main);
        PasswordRecoveryActivity recovery = Robolectric.buildActivity(PasswordRecoveryActivity.class, intent).setup().get();

        ((EditText) recovery.findViewById(R.id.email)).setText("maria.rossi@example.it");
        recovery.findViewById(R.id.password_recovery).performClick();
        Dialog first = nextDialog(null);
        assertEquals("Ti abbiamo mandato un'email per scegliere una nuova password", message(first));
        // Dismissing the first dialog and passing it to nextDialog ensures the message read next
        // belongs to the second request.
        first.dismiss();

        ((EditText) recovery.findViewById(R.id.email)).setText("nessuno@example.it");
        recovery.findViewById(R.id.password_recovery).performClick();
        assertEquals("Nessun account con questa email", message(nextDialog(first)));
    }
}
