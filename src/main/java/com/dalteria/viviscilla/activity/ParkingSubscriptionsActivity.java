/*
 * Lists the user's parking subscriptions from the local database and refreshes them from the
 * remote service. onResume first draws what is stored through setupRecycler, then, if online,
 * calls getMySubscriptionsFromApi. That call replaces all stored subscriptions with the server's
 * list, saves linked vehicles and notifications, and schedules a local notification for each
 * notification id not seen before. It redraws the list once the asynchronous insert completes.
 * Rows are grouped as active, purchased, then the rest, each newest start first, with a section
 * header wherever status changes, and a tap opens the detail screen with the row's id. The
 * floating button opens the shop with an encoded access token, and pull-to-refresh runs the same
 * sync with the spinner instead of a dialog.
 */
package com.dalteria.viviscilla.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.apiCommunication.services.parkingSubscriptions.get.OnSubscriptionsReadyCallback;
import com.dalteria.viviscilla.apiCommunication.services.parkingSubscriptions.get.SubscriptionsInteractor;
import com.dalteria.viviscilla.app.ScillaApplication;
import com.dalteria.viviscilla.dao.ParkingSubscription;
import com.dalteria.viviscilla.dao.ParkingSubscriptionNotification;
import com.dalteria.viviscilla.dao.Vehicles;
import com.dalteria.viviscilla.model.ScheduleNotification;
import com.dalteria.viviscilla.utils.AnalyticsUtils;
import com.dalteria.viviscilla.utils.Connectivity;
import com.dalteria.viviscilla.utils.RecyclerViewUtils.ItemClickSupport;
import com.dalteria.viviscilla.utils.RecyclerViewUtils.RecyclerSectionItemDecoration;
import com.dalteria.viviscilla.utils.SharedPreference;
import com.dalteria.viviscilla.utils.adapters.ParkingSubscriptionsAdapter;
import com.dalteria.viviscilla.utils.local_notification.LocalNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.greendao.async.AsyncOperation;
import org.greenrobot.greendao.async.AsyncOperationListener;
import org.greenrobot.greendao.async.AsyncSession;

public class ParkingSubscriptionsActivity extends AppCompatActivity {

    RecyclerView recycler;
    RelativeLayout layoutContainer;
    LinearLayout noSubscriptions;
    /**
     * Pixel height of the section headers, read in onCreate and handed to each new section
     * decoration.
     */
    int headerOffset = 0;
    /**
     * Blocking dialog shown only for loads that are not swipe-driven; whichever callback runs
     * dismisses it.
     */
    ProgressDialog progress;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Shared database access, opened writable in onCreate. setupRecycler reads through it and the
     * sync callback writes through it.
     */
    private DatabaseManager databaseManager;
    /**
     * Replaced by a new adapter on each non-empty redraw; the previous one is cleared first.
     */
    private ParkingSubscriptionsAdapter adapter;

    private FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_subscriptions);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        headerOffset = getResources().getDimensionPixelSize(R.dimen.recycler_section_header_height);
        databaseManager = DatabaseManager.getInstance(this);
        // Opened here so the reads and writes that start in onResume find a writable database.
        databaseManager.openWritableDb();

        layoutContainer = findViewById(R.id.container);
        recycler = findViewById(R.id.subscription_list);

        recycler.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recycler.setLayoutManager(layoutManager);

        // With no animator, the adapter swap on each redraw appears at once, without change
        // animations.
        recycler.setItemAnimator(null);

        noSubscriptions = findViewById(R.id.no_subscriptions);
        fab = findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only when online does it log the shop event and build the shop URL; offline it
                // shows a toast.
                if (Connectivity.isOnline(ScillaApplication.getAppContext())) {
                    AnalyticsUtils.logAnalyticsEvent(ParkingSubscriptionsActivity.this, "parkingSubscriptionShop",
                            "catalog", "list");

                    // The token gets an "at=" prefix, is Base64-encoded without line breaks, then
                    // URL-encoded so '+', '/' and '=' survive in the query. For example, "at=ab"
                    // becomes "YXQ9YWI=" and then "YXQ9YWI%3D".
                    String login_token = "at=" + SharedPreference.getUserAccessToken();
                    String encoded_token = Uri.encode(Base64.encodeToString(login_token.getBytes(), Base64.NO_WRAP));
                    String shopUrl = getString(R.string.shop_url) + "categoria-prodotto/abbonamenti-sosta/?login_data=" + encoded_token;
                    Intent intent = new Intent(ParkingSubscriptionsActivity.this, SubscriptionsPurchaseActivity.class);
                    intent.putExtra("com.posytron.atam.shop.url", shopUrl);
                    startActivity(intent);
                } else {
                    Toast.makeText(ParkingSubscriptionsActivity.this, getString(R.string.toast_text_no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });


        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Offline, the spinner is turned off at once and no request or toast follows.
                if (Connectivity.isOnline(ParkingSubscriptionsActivity.this)) {
                    swipeRefreshLayout.setRefreshing(true);
                    getMySubscriptionsFromApi(true);
                } else
                    swipeRefreshLayout.setRefreshing(false);
            }
        });

        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.trackAnalyticsScreen(this, getString(R.string.parking_subscriptions_tracker));

        // Draws stored data first, so the list appears even offline or before the server answers.
        // Because this runs on every resume, changes made in other screens show up when the user
        // returns.
        setupRecycler();

        if (Connectivity.isOnline(ParkingSubscriptionsActivity.this)) {
            getMySubscriptionsFromApi(false);
        }
    }

    /**
     * API CALL
     */

    private void getMySubscriptionsFromApi(final boolean isSwipe) {
        if (Connectivity.isOnline(this)) {

            // Only the resume path shows the dialog. Its last argument makes it cancelable by the
            // user.
            if (!isSwipe)
                progress = ProgressDialog.show(this, this.getString(R.string.app_name),
                        this.getString(R.string.loading), true, true);

            new SubscriptionsInteractor().getSubscriptions(this, new OnSubscriptionsReadyCallback.OnSubscriptionsReady() {
                @Override
                public void OnSubscriptionsSuccess(List<ParkingSubscription> subscriptions) {
                    // Stops whichever indicator this load started. The dialog is dismissed only
                    // while the activity is not finishing.
                    if (isSwipe) {
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                            swipeRefreshLayout.destroyDrawingCache();
                            swipeRefreshLayout.clearAnimation();
                        }
                    } else {
                        if (!isFinishing())
                            progress.dismiss();
                    }

                    // Every stored subscription is deleted before the new list is written, so
                    // subscriptions gone from the server vanish locally. Vehicles and
                    // notifications are only inserted or replaced here, never deleted.
                    databaseManager.getDaoSession().deleteAll(ParkingSubscription.class);
                    for (ParkingSubscription sub : subscriptions) {
                        // Each vehicle is saved and its id is set on the subscription, so with
                        // several vehicles the last one's id is the one kept.
                        for (Vehicles v : sub.getVehicles()) {
                            sub.setVehicleId(v.getId());
                            databaseManager.getDaoSession().insertOrReplace(v);
                        }

                        // Ties each notification to its subscription. The active flag is copied
                        // from the stored record with the same notification id, and is false when
                        // no record exists or its flag is null.
                        for (ParkingSubscriptionNotification n : sub.getSchedule_notifications()) {
                            n.setParkingSubscriptionId(sub.getId());
                            ParkingSubscriptionNotification notification = databaseManager.getDaoSession().getParkingSubscriptionNotificationDao()
                                    .load(n.getNotification_id());
                            n.setActive(notification != null && notification.getActive() != null ? notification.getActive() : false);

                            // A notification id not yet in shared preferences is recorded, forced
                            // active and scheduled once as a local notification. Ids already
                            // recorded are not scheduled again on later syncs, so repeated fetches
                            // do not duplicate alarms.
                            if (!SharedPreference.getNotifications().contains(n.getNotification_id())) {
                                SharedPreference.addNotification(n.getNotification_id());
                                n.setActive(true);
                                List<ScheduleNotification> notificationsList = new ArrayList<>();
                                notificationsList.add(new ScheduleNotification(n.getDate(), n.getDate(), n.getMessage(), "parking_subscription"));
                                LocalNotification.scheduledNotification(ParkingSubscriptionsActivity.this, notificationsList);
                            }

                            databaseManager.getDaoSession().insertOrReplace(n);
                        }
                    }

                    // Subscriptions are written in one transaction on an async session. The
                    // listener moves to the UI thread and rebuilds the list from the database, so
                    // the list shows the new data only after the insert completes.
                    AsyncSession as = databaseManager.getDaoSession().startAsyncSession();
                    as.setListener(new AsyncOperationListener() {
                        @Override
                        public void onAsyncOperationCompleted(AsyncOperation operation) {
                            ParkingSubscriptionsActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isFinishing())
                                        setupRecycler();
                                }
                            });

                        }
                    });
                    as.insertOrReplaceInTx(ParkingSubscription.class, subscriptions);

                }

                @Override
                public void OnSubscriptionsServiceError(String errorMsg) {
                    if (isSwipe) {
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                            swipeRefreshLayout.destroyDrawingCache();
                            swipeRefreshLayout.clearAnimation();
                        }
                    } else {
                        if (!isFinishing())
                            progress.dismiss();
                    }

                    // A null message is replaced by the generic error string before the toast.
                    if (errorMsg == null) {
                        errorMsg = getString(R.string.error);
                    }

                    Toast.makeText(ParkingSubscriptionsActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                }
            });
        } else
            Toast.makeText(this, getString(R.string.toast_text_no_internet_connection), Toast.LENGTH_SHORT).show();
    }

    /**
     * RECYCLEVIEW
     **/

    private void setupRecycler() {
        // Loads every stored subscription in the order sortSubscriptions gives. The click listener
        // and the section callback both capture this list, so positions map to the same rows.
        final List<ParkingSubscription> finalSubscriptions = sortSubscriptions(databaseManager.getDaoSession().getParkingSubscriptionDao().loadAll());

        if (finalSubscriptions.size() > 0) {
            if (adapter != null) {
                adapter.clear();
            }

            recycler.setVisibility(View.VISIBLE);
            RecyclerSectionItemDecoration sectionItemDecoration =
                    new RecyclerSectionItemDecoration(headerOffset,
                            true, getSectionCallback(finalSubscriptions));
            // Only this method adds a decoration, and it removes one before each add, so index 0
            // always holds the one previous section decoration.
            if (recycler.getItemDecorationCount() > 0) {
                recycler.removeItemDecorationAt(0); // le sezioni della lista precedente
            }
            recycler.addItemDecoration(sectionItemDecoration);
            noSubscriptions.setVisibility(View.GONE);
            adapter = new ParkingSubscriptionsAdapter(ParkingSubscriptionsActivity.this, finalSubscriptions);
            recycler.setAdapter(adapter);

            // Each click maps the position into the captured list and passes that row's id under
            // the key the detail screen reads.
            ItemClickSupport.addTo(recycler).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                    Intent intent = new Intent(ParkingSubscriptionsActivity.this, ParkingSubscriptionDetailActivity.class);
                    intent.putExtra("com.posytron.atam.subscription", finalSubscriptions.get(position).getId());
                    startActivity(intent);
                }
            });
        } else {
            // With no stored subscriptions, the empty-state view replaces the list.
            noSubscriptions.setVisibility(View.VISIBLE);
            recycler.setVisibility(View.GONE);
        }
    }

    /**
     * Splits the list by lowercased status against the subscription_status array: entry 0 counts
     * as active, entry 1 as purchased, and anything else goes to the expired bucket. Each bucket
     * is sorted newest start first, then the buckets are joined as active, purchased, expired. For
     * example, statuses [expired, active, purchased] come out as [active, purchased, expired].
     */
    private List<ParkingSubscription> sortSubscriptions(List<ParkingSubscription> subscriptions) {
        List<ParkingSubscription> subscriptionsActive = new ArrayList<>();
        List<ParkingSubscription> subscriptionsPurchased = new ArrayList<>();
        List<ParkingSubscription> subscriptionsExpired = new ArrayList<>();


        String[] status = getResources().getStringArray(R.array.subscription_status);
        for (ParkingSubscription subscription : subscriptions) {
            String status_s = subscription.getStatus().toLowerCase();
            if (status_s.equals(status[0])) {
                subscriptionsActive.add(subscription);
            } else if (status_s.equals(status[1])) {
                subscriptionsPurchased.add(subscription);
            } else {
                subscriptionsExpired.add(subscription);
            }
        }

        sortSubscriptionsByActivationDate(subscriptionsActive);
        sortSubscriptionsByActivationDate(subscriptionsPurchased);
        sortSubscriptionsByActivationDate(subscriptionsExpired);

        subscriptionsActive.addAll(subscriptionsPurchased);
        subscriptionsActive.addAll(subscriptionsExpired);
        return subscriptionsActive;
    }

    /**
     * Orders descending by the start_at value, so starts 200, 100, 300 become 300, 200, 100.
     * Collections.sort is stable, so equal starts keep their loaded order.
     */
    private void sortSubscriptionsByActivationDate(List<ParkingSubscription> subscriptionList) {
        Collections.sort(subscriptionList, new Comparator<ParkingSubscription>() {
            @Override
            public int compare(ParkingSubscription m1, ParkingSubscription m2) {
                return m2.getStart_at().compareTo(m1.getStart_at());
            }
        });
    }

    /**
     * A header goes on row 0 and on every row whose raw status string, case included, differs from
     * the row before. Positions past the end get no header and empty text. The header text is
     * chosen from the lowercased status with the same array entries as sortSubscriptions.
     */
    private RecyclerSectionItemDecoration.SectionCallback getSectionCallback(final List<ParkingSubscription> subscriptions) {
        return new RecyclerSectionItemDecoration.SectionCallback() {
            @Override
            public boolean isSection(int position) {
                if (position >= subscriptions.size()) {
                    return false;
                } else if (position == 0 || !subscriptions.get(position).getStatus().equals(subscriptions.get(position - 1).getStatus())) {
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public CharSequence getSectionHeader(int position) {
                if (position >= subscriptions.size()) {
                    return "";
                }

                String[] status = getResources().getStringArray(R.array.subscription_status);

                String status_s = subscriptions.get(position).getStatus();
                if (status_s.toLowerCase().equals(status[0])) {
                    return getString(R.string.subscriptions_active);
                } else if (status_s.toLowerCase().equals(status[1])) {
                    return getString(R.string.subscriptions_purchase);
                } else {
                    return getString(R.string.subscriptions_expired);
                }
            }
        };

    }

    /**
     * The toolbar up arrow finishes this screen; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
