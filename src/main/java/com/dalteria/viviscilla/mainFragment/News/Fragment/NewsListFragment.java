/*
 * Shows a list of news items in a RecyclerView, or an empty-state view when the list given to the
 * constructor is null or empty. onCreateView inflates the layout, stores the list view in a static
 * field and, only when there are items, calls setupRecycler to bind a NewsAdapter and a click
 * listener. A tap waits 250 ms, then, if the fragment is still attached and the device is online,
 * looks up the item's first category, logs an analytics event, records the item id in shared
 * preferences and opens NewsDetailActivity. The static padding helpers and onDestroyView share the
 * static recycler field across instances.
 */
package com.dalteria.viviscilla.mainFragment.News.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.activity.NewsDetailActivity;
import com.dalteria.viviscilla.dao.Category;
import com.dalteria.viviscilla.dao.News;
import com.dalteria.viviscilla.utils.ActivitiesUtils;
import com.dalteria.viviscilla.utils.AnalyticsUtils;
import com.dalteria.viviscilla.utils.Connectivity;
import com.dalteria.viviscilla.utils.RecyclerViewUtils.ItemClickSupport;
import com.dalteria.viviscilla.utils.SharedPreference;
import com.dalteria.viviscilla.utils.adapters.NewsAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class NewsListFragment extends Fragment {

    /**
     * Starts as an empty adapter so onResume can call refresh even when the list was empty and
     * setupRecycler never replaced it.
     */
    private NewsAdapter adapter = new NewsAdapter(new ArrayList<>());
    private DatabaseManager databaseManager;
    private List<News> news;
    Date currentDate;
    /**
     * Static so the padding helpers can reach the list without an instance; it holds the list of
     * whichever instance most recently created its view, and onDestroyView clears it only for the
     * fragment that owns it.
     */
    static RecyclerView recycler;

    /**
     * setPadding replaces all four sides, so this gives a 6 dp top and clears any bottom padding
     * left by addRecyclerPadding.
     */
    public static void removeRecyclerPadding() {
        // the ad can answer before the first list is made
        if (recycler == null) return;
        recycler.setPadding(0, (int) ActivitiesUtils.convertDpToPixel(6), 0, 0);
    }

    /**
     * Sets a 56 dp bottom padding and clears the top one, undoing removeRecyclerPadding; returns
     * silently when no list view exists.
     */
    public static void addRecyclerPadding() {
        if (recycler == null) return;
        recycler.setPadding(0, 0, 0, (int) ActivitiesUtils.convertDpToPixel(56));
    }

    public NewsListFragment() {
    }

    /**
     * Only this constructor sets the list and databaseManager; with the no-argument one the list
     * stays null, so onCreateView shows the empty view and setupRecycler never runs.
     */
    public NewsListFragment(List<News> news) {

        databaseManager = DatabaseManager.getInstance(getContext());
        this.news = news;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_atam_news, container, false);
        // Hour, minute and second are zeroed on the current Rome time, so 15:42:10 on a day
        // becomes 00:00:00 of that day; milliseconds are not cleared.
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("Europe/Rome"));

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        currentDate = calendar.getTime();

        recycler = v.findViewById(R.id.news_list);

        // A list with at least one item gets the adapter and click handling; otherwise the list is
        // hidden, the empty view is shown, and only the initial empty adapter exists.
        if (news != null && news.size() > 0) {
            recycler.setVisibility(View.VISIBLE);
            v.findViewById(R.id.emptyContent).setVisibility(View.GONE);
            setupRecycler();
        } else {
            recycler.setVisibility(View.GONE);
            v.findViewById(R.id.emptyContent).setVisibility(View.VISIBLE);

        }


        return v;
    }

    private void setupRecycler() {

        recycler.setHasFixedSize(false);

        // Set linear layout manager
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        recycler.setLayoutManager(llm);

        recycler.setItemAnimator(new DefaultItemAnimator());

        // Replaces the initial empty adapter, so later onResume refreshes act on this list.
        adapter = new NewsAdapter(news);
        recycler.setAdapter(adapter);

        ItemClickSupport itemClickSupport = ItemClickSupport.addTo(recycler);

        itemClickSupport.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(final RecyclerView recyclerView, final int position, View v) {

                // The Handler is bound to the thread handling the click, the main thread for touch
                // callbacks, so the runnable runs there 250 ms later.
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // getContext, getString and startActivity need an attached fragment, and
                        // the delay leaves time for it to be detached.
                        if (!isAdded()) {
                            return; // l'utente ha lasciato la schermata
                        }
                        if (Connectivity.isOnline(getContext())) {
                            // position was captured at click time and indexes the same list the
                            // adapter was built from.
                            final News selectedNews = news.get(position);

                            List<Long> list = databaseManager.getCategoriesOfNews(selectedNews.getId());
                            // A news item with no category does nothing: no event, no record and
                            // no navigation; only the first category id is used.
                            if (list != null && list.size() > 0) {

                            Category category = databaseManager.getDaoSession().getCategoryDao().load(list.get(0));
                            // Event name and path both use the category slug, e.g. slug "events"
                            // and id 12 give "eventsDetail" and "news/events/12".
                            AnalyticsUtils.logAnalyticsEvent(getActivity(), "news",category.getSlug()+"Detail", "news/" + category.getSlug() + "/" + selectedNews.getId());

                                SharedPreference.addNews(news.get(position).getId());

                            // The detail screen gets the item's URL and the category name as its
                            // title.
                            Intent intent = new Intent(getContext(), NewsDetailActivity.class);
                            intent.putExtra("com.posytron.atam.news.url", selectedNews.getUrl());
                            intent.putExtra("com.posytron.atam.news.maintitle", category.getName());
                            startActivity(intent);

                        }}else {
                            if (isAdded()) {
                                Toast.makeText(getContext(), getString(R.string.toast_text_no_internet_connection), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, 250L);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the static field only when it still points at this fragment's own list, so
        // destroying an older instance doesn't null the list of a newer one.
        if (recycler != null && recycler == getView().findViewById(R.id.news_list)) {
            recycler = null; // niente riferimenti alla vista (e all'activity) di una pagina chiusa
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes whichever adapter is current: the initial empty one when the list was empty,
        // otherwise the one built in setupRecycler.
        adapter.refresh();
    }
}
