/*
 * Exercises the news section of MainActivity against the backend stub: category tabs, the list of
 * each tab, opening a news item, a second sync that drops deleted items, the category switches in
 * NewsSettingsActivity, and leaving the screen while a tap or a request is still pending. Lists
 * are read through shownList, which polls the pages hosted by NewsFragment's child fragment
 * manager. Two tests read or reset the static recycler field of NewsListFragment by reflection,
 * since it outlives a single screen.
 */
package com.dalteria.viviscilla.news;

import static com.dalteria.viviscilla.TestSupport.app;
import static com.dalteria.viviscilla.TestSupport.main;
import static com.dalteria.viviscilla.TestSupport.nextStarted;
import static com.dalteria.viviscilla.TestSupport.shown;
import static com.dalteria.viviscilla.TestSupport.visibleTexts;
import static com.dalteria.viviscilla.TestSupport.waitFor;
import static com.dalteria.viviscilla.TestSupport.waitForValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.TestSupport;
import com.dalteria.viviscilla.activity.MainActivity;
import com.dalteria.viviscilla.activity.NewsDetailActivity;
import com.dalteria.viviscilla.dao.News;
import com.dalteria.viviscilla.mainFragment.News.Fragment.NewsListFragment;
import com.dalteria.viviscilla.mainFragment.News.NewsFragment;
import com.dalteria.viviscilla.utils.SharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class NewsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
    }

    /**
     * Several tab pages can exist at once; only the one currently shown and already holding rows
     * is returned, polling until one qualifies.
     */
    private static RecyclerView shownList(NewsFragment news) {
        return waitForValue(() -> {
            for (Fragment page : news.getChildFragmentManager().getFragments()) {
                RecyclerView list = page.getView() == null ? null : page.getView().findViewById(R.id.news_list);
                if (list != null && list.isShown() && list.getChildCount() > 0) {
                    return list;
                }
            }
            return null;
        });
    }

    @Test
    public void tabsShowTheCategoriesAndOpeningANewsMarksItRead() {
        // non è il primo scaricamento (che segnerebbe tutto come letto)
        SharedPreference.setFirstNews();
        MainActivity main = main();
        main.displayView(MainActivity.NEWS, null);
        NewsFragment news = (NewsFragment) shown(main);
        // The tab titles must appear in this exact order, one per stored category.
        waitFor(() -> main.tabs.isShown() && visibleTexts(main.tabs).equals(Arrays.asList("Avvisi", "Eventi")));

        RecyclerView list = shownList(news);
        waitFor(() -> visibleTexts(list).containsAll(Arrays.asList("Deviazione della linea 1", "Nuovi orari estivi")));
        // The first tab lists only its own category; this item must not appear in it.
        assertTrue(!visibleTexts(list).contains("Festa di San Rocco"));

        list.getChildAt(0).performClick();
        // Intents without a component are skipped, because the map also starts activities when
        // MainActivity opens.
        Intent detail = waitForValue(() -> {
            Intent i = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
            return i != null && i.getComponent() != null ? i : null;
        });
        assertEquals(NewsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Avvisi", detail.getStringExtra("com.posytron.atam.news.maintitle"));
        // Only the opened item, id 1, is recorded as read.
        assertEquals(Arrays.asList(1L), SharedPreference.getNewsRead());
    }

    @Test
    public void leavingTheNewsClosesItsPagesAndDropsAPendingTapOrError() throws Exception {
        SharedPreference.setFirstNews();
        MainActivity main = main();
        main.displayView(MainActivity.NEWS, null);
        RecyclerView list = shownList((NewsFragment) shown(main));
        waitFor(() -> visibleTexts(list).contains("Deviazione della linea 1"));

        // il tocco apre il dettaglio dopo 250 ms: l'utente se ne va prima
        while (shadowOf(main).getNextStartedActivity() != null) {
            // le richieste fatte dalla mappa all'avvio
        }
        // The tap schedules the detail 250 ms later; switching at once leaves that delay pending.
        list.getChildAt(0).performClick();
        TestSupport.switchTo(main, MainActivity.WALLET);
        // Idling 300 ms runs past the 250 ms delay; no detail must start once the news screen is
        // gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(shadowOf(main).getNextStartedActivity());
        // le pagine erano del fragment delle notizie: chiuse con lui, senza vista trattenuta
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            assertTrue(!(f instanceof NewsListFragment));
        }
        // The static list reference must be cleared when the pages close, or it would keep a
        // destroyed view alive.
        Field recycler = NewsListFragment.class.getDeclaredField("recycler");
        recycler.setAccessible(true);
        assertNull(recycler.get(null));

        // prima visita (nessuna categoria salvata) lasciata prima che le categorie falliscano
        MainActivity fresh = main();
        // Setting the stub's maintenance text makes the categories request fail, and with no
        // categories stored this counts as a first visit.
        BackendStub.state.maintenance = "Servizio in manutenzione";
        DatabaseManager.getInstance(app()).getDaoSession().getCategoryDao().deleteAll();
        TestSupport.switchTo(fresh, MainActivity.NEWS);
        TestSupport.switchTo(fresh, MainActivity.WALLET);
        // Passes if the late failure, arriving after the wallet is shown, throws nothing.
        TestSupport.waitForIdleNetwork();
    }

    @Test
    public void aFirstVisitWithTheBannerAnsweringBeforeTheCategoriesShowsTheList() throws Exception {
        // come in un processo nuovo: nessuna lista di notizie creata finora
        Field recycler = NewsListFragment.class.getDeclaredField("recycler");
        recycler.setAccessible(true);
        // A null static field matches a process where no news list has been created yet.
        recycler.set(null, null);
        MainActivity main = main();
        main.displayView(MainActivity.NEWS, null);
        NewsFragment news = (NewsFragment) shown(main);
        // le risposte arrivano a looper fermo: il banner passa prima che la lista sia costruita
        Thread.sleep(500);
        waitFor(() -> news.getView().findViewById(R.id.banner).isShown());
        RecyclerView list = shownList(news);
        waitFor(() -> visibleTexts(list).contains("Nuovi orari estivi"));
        assertEquals(Arrays.asList("Avvisi", "Eventi"), visibleTexts(main.tabs));
    }

    @Test
    public void aSecondSyncDropsANewsTheServerDeleted() {
        MainActivity main = main();
        main.displayView(MainActivity.NEWS, null);
        // The first sync stores three news items.
        waitFor(() -> DatabaseManager.getInstance(app()).listNews("").size() == 3);
        // la lista è ricostruita con le notizie scaricate prima di lasciare la schermata
        RecyclerView first = shownList((NewsFragment) shown(main));
        waitFor(() -> visibleTexts(first).contains("Nuovi orari estivi"));

        BackendStub.state.deleteNews(3);
        main.displayView(MainActivity.HOME, null);
        // Leaving and reopening the screen triggers a second sync, which must remove the deleted
        // item from the database.
        main.displayView(MainActivity.NEWS, null);
        waitFor(() -> DatabaseManager.getInstance(app()).listNews("").size() == 2);
        for (News n : DatabaseManager.getInstance(app()).listNews("")) {
            assertTrue(n.getId() != 3);
        }
    }

    @Test
    public void mutingACategoryInTheSettingsRecordsIt() {
        DatabaseManager db = DatabaseManager.getInstance(app());
        db.openWritableDb();
        // le categorie come le ha salvate la sincronizzazione delle notizie
        db.getDaoSession().insertOrReplace(new com.dalteria.viviscilla.dao.Category(1L, "Avvisi", "avvisi", 1, false));
        // Two categories differing in order and in the final flag; the settings screen must list
        // exactly one switch, for Eventi, checked.
        db.getDaoSession().insertOrReplace(new com.dalteria.viviscilla.dao.Category(2L, "Eventi", "eventi", 2, true));

        com.dalteria.viviscilla.activity.NewsSettingsActivity settings =
                org.robolectric.Robolectric.buildActivity(com.dalteria.viviscilla.activity.NewsSettingsActivity.class).setup().get();
        ViewGroup list = settings.findViewById(R.id.categories);
        assertEquals(1, list.getChildCount());
        CompoundButton events = (CompoundButton) list.getChildAt(0);
        assertEquals("Eventi", events.getText().toString());
        assertTrue(events.isChecked());

        // The first click mutes the category and removes id 2 from the active set; the second adds
        // it back.
        events.performClick();
        assertTrue(!SharedPreference.getCategoryNotificationActive().contains(2L));
        events.performClick();
        assertTrue(SharedPreference.getCategoryNotificationActive().contains(2L));
    }
}
