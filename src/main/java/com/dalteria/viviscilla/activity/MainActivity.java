/*
 * Hosts the app's main sections in one frame and switches among fragments chosen from a side
 * drawer. On creation and on each new intent, boolean extras sent by other screens pick the entry
 * to open, and that entry is both marked in the drawer and shown. Entries that need an account
 * show a login fragment instead while no user is logged in. The drawer's adapter is reached
 * statically through FragmentDrawer.adapter, which this activity refreshes on resume and marks on
 * every selection.
 */
package com.dalteria.viviscilla.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.mainFragment.FragmentDrawer;
import com.dalteria.viviscilla.mainFragment.LoginFragment;
import com.dalteria.viviscilla.mainFragment.MapFragment;
import com.dalteria.viviscilla.mainFragment.News.NewsFragment;
import com.dalteria.viviscilla.mainFragment.News.SlidingTabLayout;
import com.dalteria.viviscilla.mainFragment.SearchLinesFragment;
import com.dalteria.viviscilla.mainFragment.TicketsFragment;
import com.dalteria.viviscilla.mainFragment.UserProfileFragment;
import com.dalteria.viviscilla.mainFragment.WalletFragment;
import com.dalteria.viviscilla.mainFragment.WifiFragment;
import com.dalteria.viviscilla.mainFragment.parking.NewParkingFragment;
import com.dalteria.viviscilla.utils.SharedPreference;

public class MainActivity extends AppCompatActivity implements FragmentDrawer.FragmentDrawerListener {

    // voci del menu laterale (vedi FragmentDrawer)
    public static final int HOME = 0;
    /**
     * These positions double as the drawer's item indexes and as the entry handed to
     * LoginFragment.forEntry, so reordering them changes both.
     */
    public static final int SEARCH_LINES = 1;
    public static final int TICKETS = 2;
    public static final int WALLET = 3;
    public static final int PARKING = 4;
    public static final int VEHICLES = 5;
    public static final int SUBSCRIPTIONS = 6;
    public static final int NEWS = 7;
    public static final int WIFI = 8;
    public static final int PROFILE = 9;

    /**
     * Looked up once in onCreate and left public, so code holding this activity reads the same tab
     * strip.
     */
    public SlidingTabLayout tabs;
    private Toolbar toolbar;
    private FragmentDrawer drawerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        tabs = findViewById(R.id.tabs);

        // The entry is computed before the drawer is set up so the drawer starts with that item
        // marked, and the same value then picks the first fragment.
        int entry = entryFromIntent(getIntent());
        // The drawer fragment is declared in the layout, so it already exists once setContentView
        // has run.
        drawerFragment = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        drawerFragment.setUp(R.id.fragment_navigation_drawer, findViewById(R.id.drawer_layout), toolbar, entry);
        drawerFragment.setDrawerListener(this);
        // Extras pass on unchanged, so a parking page or map origin sent by the caller reaches the
        // parking fragment's arguments.
        displayView(entry, getIntent().getExtras());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // una push può aver cambiato il contatore delle notizie mostrato nel menu
        FragmentDrawer.adapter.notifyDataSetChanged();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that first
        // created the activity.
        setIntent(intent);
        int entry = entryFromIntent(intent);
        // Unlike in onCreate, the drawer already exists here, so the selection is marked directly
        // on its adapter.
        FragmentDrawer.adapter.setItemSelected(entry);
        displayView(entry, intent.getExtras());
    }

    /** La voce da aprire secondo gli extra con cui le altre schermate riportano qui. */
    static int entryFromIntent(Intent intent) {
        // Checks run in a fixed order and the first true flag wins: an intent carrying both
        // to.profile and to.tickets opens PROFILE. Absent extras read as false, so an intent with
        // no flags lands on HOME.
        if (intent.getBooleanExtra("com.posytron.atam.to.profile", false)) {
            return PROFILE;
        }
        if (intent.getBooleanExtra("com.posytron.atam.to.tickets", false)) {
            return TICKETS;
        }
        // Three different flags all select PARKING; what sets them apart survives only in the
        // extras handed on to the fragment.
        if (intent.getBooleanExtra("com.posytron.atam.to.parking", false)
                || intent.getBooleanExtra("com.posytron.atam.to.parking_menu", false)
                || intent.getBooleanExtra("com.posytron.atam.from.map", false)) {
            return PARKING;
        }
        return HOME;
    }

    @Override
    public void onDrawerItemSelected(View view, int position) {
        // Drawer taps pass no extras, so PARKING opened this way gets an empty argument Bundle.
        FragmentDrawer.adapter.setItemSelected(position);
        displayView(position, null);
    }

    /**
     * Apre nel contenitore R.id.frame il fragment della voce scelta. Biglietti, portafoglio, sosta e
     * profilo vogliono un utente: senza login mostrano l'accesso, che poi riapre la voce.
     */
    public void displayView(int position, Bundle extras) {
        Fragment fragment;
        // needsUser covers six entries; HOME, SEARCH_LINES, NEWS, WIFI and any unknown position
        // open without login.
        boolean needsUser = position == TICKETS || position == WALLET || position == PARKING || position == PROFILE
                || position == VEHICLES || position == SUBSCRIPTIONS;
        if (needsUser && !SharedPreference.isUserLogged()) {
            // Handing over both the entry and its extras lets the login screen reopen this same
            // entry with the same extras.
            fragment = LoginFragment.forEntry(position, extras);
        } else {
            switch (position) {
                case SEARCH_LINES:
                    fragment = new SearchLinesFragment();
                    break;
                case TICKETS:
                    fragment = new TicketsFragment();
                    break;
                case WALLET:
                    fragment = new WalletFragment();
                    break;
                case PARKING:
                    // The arguments are a copy of the extras, so the fragment does not share the
                    // Bundle held by the intent; null extras become an empty Bundle.
                    fragment = new NewParkingFragment();
                    // pagina d'apertura e provenienza (to.parking_page, from.map) passano come argomenti
                    fragment.setArguments(extras != null ? new Bundle(extras) : new Bundle());
                    break;
                case VEHICLES:
                case SUBSCRIPTIONS:
                    // veicoli e abbonamenti hanno le loro schermate, sopra la mappa
                    startActivity(new Intent(this, position == VEHICLES ? ManageVehiclesActivity.class : ParkingSubscriptionsActivity.class));
                    // The other screen starts on top while the frame still receives the map, so
                    // backing out of that screen shows the map.
                    fragment = new MapFragment();
                    break;
                case NEWS:
                    fragment = new NewsFragment();
                    break;
                case WIFI:
                    fragment = new WifiFragment();
                    break;
                case PROFILE:
                    fragment = new UserProfileFragment();
                    break;
                // HOME and any position outside the constants fall back to the map.
                default:
                    fragment = new MapFragment();
                    break;
            }
        }
        // replace removes whatever fragment was in R.id.frame, and no back-stack entry is added,
        // so Back leaves the activity instead of returning to the previous section.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commit();
    }

    /** true: aspetto della home (mappa), altrimenti il titolo della sezione. */
    public void setActionBarTitle(boolean home, String title) {
        // getSupportActionBar stays null until setSupportActionBar has run in onCreate, hence the
        // check.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(home ? getString(R.string.app_name) : title);
        }
    }
}
