/*
 * Shows the signed-in user's tickets, listing the wallets stored on the device at once and then
 * replacing them with a fresh copy from the server. On each resume the local database is read and
 * shown, and when the device is online getMyWallet calls the API. Its reply is merged with the
 * local wallets through a chained greenDAO async session (load, merge, write, remove), and
 * setupRecycler then rebuilds the list on the UI thread. setupRecycler sorts tickets into status
 * groups and gives the same list to the adapter and to the sticky section headers, so positions
 * match. An advertisement is requested on each resume, and its typology picks a native ad, a
 * banner ad or an image banner, moving the purchase button to fit.
 */
package com.dalteria.viviscilla.mainFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalteria.viviscilla.DTO.ErrorResponse;
import com.dalteria.viviscilla.DTO.MyWalletResponse;
import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.activity.GenericWebViewActivity;
import com.dalteria.viviscilla.activity.MainActivity;
import com.dalteria.viviscilla.activity.PurchaseActivity;
import com.dalteria.viviscilla.activity.TicketDetailActivity;
import com.dalteria.viviscilla.apiCommunication.ApiService;
import com.dalteria.viviscilla.apiCommunication.ServiceGenerator;
import com.dalteria.viviscilla.apiCommunication.services.adv.AdvInteractor;
import com.dalteria.viviscilla.apiCommunication.services.adv.OnAdvReadyCallback;
import com.dalteria.viviscilla.app.ScillaApplication;
import com.dalteria.viviscilla.dao.Wallet;
import com.dalteria.viviscilla.model.Adv;
import com.dalteria.viviscilla.utils.ActivitiesUtils;
import com.dalteria.viviscilla.utils.AdsUtils;
import com.dalteria.viviscilla.utils.AnalyticsUtils;
import com.dalteria.viviscilla.utils.ApiErrorUtils;
import com.dalteria.viviscilla.utils.Connectivity;
import com.dalteria.viviscilla.utils.LocationTracker;
import com.dalteria.viviscilla.utils.RecyclerViewUtils.ItemClickSupport;
import com.dalteria.viviscilla.utils.RecyclerViewUtils.RecyclerSectionItemDecoration;
import com.dalteria.viviscilla.utils.SharedPreference;
import com.dalteria.viviscilla.utils.adapters.TicketsAdapter;
import com.dalteria.viviscilla.utils.custom_tabs.CustomTabActivityHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.greendao.async.AsyncOperation;
import org.greenrobot.greendao.async.AsyncOperationListener;
import org.greenrobot.greendao.async.AsyncSession;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives the advertisement result from AdvInteractor through onAdvSuccess or onAdvServiceError,
 * after the request made in onResume.
 */
public class TicketsFragment extends Fragment implements OnAdvReadyCallback.OnAdvReady {

    /**
     * Image banner used when the advertisement is neither native nor an AdMob banner; it also
     * shows the placeholder image when the advertisement service fails.
     */
    ImageView banner;
    private AdView adView;
    private UnifiedNativeAdView unifiedNativeAdView;
    private FloatingActionButton fab;
    RelativeLayout layoutContainer;
    LinearLayout noTickets;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Created only for loads that are not started by a swipe, so it can still point to a dialog
     * from an earlier load; every dismiss call guards against null.
     */
    ProgressDialog progress;
    RecyclerView recycler;
    private DatabaseManager databaseManager;
    /**
     * Height of one section header in pixels, read in onCreateView and handed to the section
     * decoration in setupRecycler.
     */
    int headerOffset = 0;
    private AdvInteractor advInteractorImpl;
    /**
     * A new tracker is built on every onResume and stopped in onPause, so onPause relies on
     * onResume having run first.
     */
    LocationTracker locationTracker;

    public TicketsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setHasOptionsMenu is what makes onCreateOptionsMenu and onOptionsItemSelected get called
        // for this fragment.
        super.onCreate(savedInstanceState);

        // Si attivano le voci di menu del fragment
        setHasOptionsMenu(true);

        // Tracking utils
        AnalyticsUtils.trackAnalyticsScreen(getActivity(), getString(R.string.tickets_fragment_tracker));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tickets, container, false);

        // Si modifica il titolo della activity
        ((MainActivity) getActivity()).setActionBarTitle(false, getString(R.string.my_tickets));

        // Offset relativo all'altezza del titolo di ogni sezione
        headerOffset = getResources().getDimensionPixelSize(R.dimen.recycler_section_header_height);

        // Si istanziano gli oggetti necessari a visualizzare i dati provenienti dalla chiamata api
        databaseManager = DatabaseManager.getInstance(getActivity());

        // Container e widget per gli ADV
        layoutContainer = view.findViewById(R.id.container);
        banner = view.findViewById(R.id.banner);
        adView = view.findViewById(R.id.adView);
        unifiedNativeAdView = view.findViewById(R.id.native_ad_view);

        recycler = view.findViewById(R.id.tikets_list);
        recycler.setHasFixedSize(false);
        // A vertical list that is not reversed, so the sort order from sortTickets is shown top to
        // bottom.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recycler.setLayoutManager(mLayoutManager);
        recycler.setItemAnimator(null); // Disattiva le animazioni degli elementi
        noTickets = view.findViewById(R.id.no_tickets);

        fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, no shop screen opens and only a short toast is shown.
                if (Connectivity.isOnline(ScillaApplication.getAppContext())) {
                    // Google Analytics
                    AnalyticsUtils.logAnalyticsEvent(getContext(), "shop", "catalog", "list");

                    // Si costruisce il parametro login_data da passare come parametro GET al servizio shop
                    String loginData = "at=" + SharedPreference.getUserAccessToken();
                    // The token string is Base64-encoded with NO_WRAP so no line break ends up in
                    // the URL. Uri.encode then escapes the '+', '/' and '=' characters Base64 may
                    // produce, which are reserved in a query string. For example "at=abc" becomes
                    // "YXQ9YWJj".
                    byte[] data = loginData.getBytes();
                    String base64 = Uri.encode(Base64.encodeToString(data, Base64.NO_WRAP));

                    // Si costruisce la url dello shop
                    final String shopUrl = getString(R.string.shop_url) + "?login_data=" + base64;

                    Intent i = new Intent(getContext(), PurchaseActivity.class);
                    // PurchaseActivity receives the full shop URL, token included, under this
                    // extra key.
                    i.putExtra("com.posytron.atam.shop.url", shopUrl);
                    startActivity(i);
                } else {
                    Toast.makeText(ScillaApplication.getAppContext(), getString(R.string.toast_text_no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Gesture di aggiornamento della lista dei biglietti
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh loads in swipe mode, so the spinner is the only loading indicator and no
        // ProgressDialog opens.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if (Connectivity.isOnline(getContext())) {
                    swipeRefreshLayout.setRefreshing(true);
                    getMyWallet(true);
                } else {
                    // When offline the spinner is stopped at once and no request or message
                    // follows.
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        // Colori della ProgressBar
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Starts an async Retrofit call whose callbacks run on the main thread. isSwipe decides which
     * indicator to close: the swipe spinner or the ProgressDialog created here. A successful reply
     * starts the database merge. An error field in the body, a non-2xx code or a network failure
     * closes the indicators and shows a dialog or toast when the fragment is still attached.
     */
    private void getMyWallet(final boolean isSwipe) {
        // Viene mostrata un ProgressDialog
        if(!isSwipe){
            // Indeterminate and cancelable, so the user can close it with back while the request
            // keeps running.
            progress = ProgressDialog.show(getContext(), getString(R.string.app_name), getString(R.string.loading), true, true);
        }

        // Si recupera il servizio che esegue la chiamata getMyWallet
        ApiService service = ServiceGenerator.createService(ApiService.class);
        Call<MyWalletResponse> call = service.getMyWallet();

        call.enqueue(new Callback<MyWalletResponse>() {
            @Override
            public void onResponse(Call<MyWalletResponse> call, Response<MyWalletResponse> response) {
                // Only 2xx codes get here; response.body() is then read without a null check.
                if (response.isSuccessful()) {

                    // Nasconde la progress bar del pull to refresh
                    if (isSwipe) {
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                            swipeRefreshLayout.destroyDrawingCache();
                            swipeRefreshLayout.clearAnimation();
                        }
                    } else {
                        // When the fragment is detached or the activity is finishing, the dialog
                        // is left alone so nothing touches a dead window.
                        if (isAdded() && !getActivity().isFinishing()) {  // Evita crash in caso si torni alla precedente activity
                            // Si arresta l'indicatore di caricamento
                            progress.dismiss();
                        }
                    }

                    // La risposta è opportunamente salvata all'interno di un body
                    if (response.body().getData() != null) {

                        // walletIds keeps the id of every wallet the server returned and is later
                        // handed to removeTicket.
                        final List<Long> walletIds = new ArrayList<>();
                        final List<Wallet> remoteWallets = new ArrayList<>();
                        for (Wallet wallet : response.body().getData()) {
                            walletIds.add(wallet.getId());

                            // Recupera l'id dell'oggetto innestato
                            wallet.setTicketId(wallet.pickTicket().getId());
                            databaseManager.insertOrUpdateTicket(wallet.pickTicket());
                            remoteWallets.add(wallet);
                        }

                        // The session runs its steps one after another. loadAll's result goes to
                        // the first listener, which merges and queues the write. The write's
                        // completion then goes to the second listener, which removes tickets and
                        // redraws.
                        AsyncSession asyncSession = databaseManager.getDaoSession().startAsyncSession();
                        asyncSession.setListener(new AsyncOperationListener() {
                            @Override
                            public void onAsyncOperationCompleted(AsyncOperation operation) {
                                // loadAll returns every wallet row in the local table, not only
                                // those of the current user.
                                List<Wallet> localWallets = (List<Wallet>) operation.getResult();

                                // Confronto tra wallet remoti e locali
                                for (Wallet remoteWallet : remoteWallets) {
                                    for (Wallet localWallet : localWallets) {
                                        if (localWallet.getId().equals(remoteWallet.getId())) {

                                            // Nel caso il ticket sia scaduto si aggiorna lo stato a scaduto, altrimenti si procegue al salvataggio su db
                                            if (localWallet.getStatus().equals("expired")) {
                                                remoteWallet.setStatus(localWallet.getStatus());
                                            }

                                            // The suspension and revalidation times and the QR
                                            // code always come from the local copy, even when it
                                            // holds null, so these three fields are never taken
                                            // from the server for wallets that already exist.
                                            remoteWallet.setSuspended_at(localWallet.getSuspended_at());
                                            remoteWallet.setRevalidated_at(localWallet.getRevalidated_at());
                                            remoteWallet.setQr_code(localWallet.getQr_code());
                                        }
                                    }
                                }


                                // Cancellazione dei wallet scaduti presenti solo localmente
                                asyncSession.setListener(new AsyncOperationListener() {
                                    @Override
                                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                                        // Runs on the async session's worker thread, after the
                                        // merged wallets have been written.
                                        databaseManager.removeTicket(walletIds);

                                        // When the fragment has been detached, getActivity is null
                                        // and the list is not redrawn.
                                        if (getActivity() != null) {
                                            // setupRecycler changes views, so it is posted to the
                                            // UI thread instead of running on the database worker
                                            // thread.
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setupRecycler();
                                                }
                                            });
                                        }
                                    }
                                });
                                // All merged wallets are written in one transaction, replacing
                                // rows that have the same key.
                                asyncSession.insertOrReplaceInTx(Wallet.class, remoteWallets);
                            }
                        });
                        // Starts the chain; everything after the load happens in the listeners
                        // above.
                        asyncSession.loadAll(Wallet.class);

                    } else if (response.body().getError() != null) {
                        if (progress != null) {
                            progress.dismiss();
                        }
                        if (isAdded()) {
                            showDialog(response.body().getError());
                        }
                    } else {
                        if (progress != null) {
                            progress.dismiss();
                        }
                        if (isAdded()) {
                            Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                        }
                    }

                } else {
                    // Any non-2xx code stops the swipe spinner, whatever the load mode.
                    swipeRefreshLayout.setRefreshing(false);
                    // Once detached, only the dialog is closed and no message is shown, because
                    // getContext and getResources need an attached fragment.
                    if (!isAdded()) { // Evita crash in caso si torni alla precedente activity
                        if (progress != null) {
                            progress.dismiss();
                        }
                    } else if (response.errorBody() != null) {
                        // Nasconde la progress bar
                        if (progress != null) {
                            progress.dismiss();
                        }

                        // Si recupera il messaggio di errore
                        ErrorResponse error = ApiErrorUtils.parseError(response);

                        // Si mostra il messaggio all'utente
                        if (response.code() == 412) {
                            ApiErrorUtils.showDialog(getContext(), error.getError());
                        } else {
                            Toast.makeText(getContext(), getResources().getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (progress != null) {
                            progress.dismiss();
                        }
                        Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<MyWalletResponse> call, Throwable t) {
                // Network or parsing failure: the spinner stops, and the dialog is closed only
                // while it is showing and the fragment is attached.
                swipeRefreshLayout.setRefreshing(false);
                if (progress != null && progress.isShowing()) {
                    if (isAdded()) { // Evita crash in caso si torni alla precedente activity
                        progress.dismiss();
                    }
                }
                Log.d("onFailure", t.toString());

                if (isAdded()) { // Evita crash in caso si torni alla precedente activity
                    Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Aggiorna la lista dei biglietti a partire dal database locale
     */
    private void setupRecycler() {

        long userId = 0;
        if (SharedPreference.getUserProfile() != null) {
            userId = SharedPreference.getUserProfile().getId();
        }

        final List<Wallet> filteredTickets = sortTickets(databaseManager.listTickets(userId));

        if (filteredTickets.size() > 0) {
            recycler.setVisibility(View.VISIBLE);

            // Creazione dei titoli delle sezioni
            final RecyclerSectionItemDecoration sectionItemDecoration =
                    new RecyclerSectionItemDecoration(headerOffset,
                            true, // true for sticky, false for not
                            getSectionCallback(filteredTickets));
            // Only the decoration at index 0 is removed before the new one is added, so repeated
            // redraws keep one set of headers and not a stack of them.
            if (recycler.getItemDecorationCount() > 0) {
                recycler.removeItemDecorationAt(0); // le sezioni della lista precedente
            }
            recycler.addItemDecoration(sectionItemDecoration);

            noTickets.setVisibility(View.GONE);

            // A new adapter is built on every redraw, using the list just read from the database.
            RecyclerView.Adapter adapter = new TicketsAdapter(getActivity(), filteredTickets);

            recycler.setAdapter(adapter);

            ItemClickSupport.addTo(recycler).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                public void onItemClicked(RecyclerView recyclerView, int position, View v) {

                    Intent i = new Intent(getContext(), TicketDetailActivity.class);
                    Bundle b = new Bundle();
                    // The clicked Wallet is passed whole as a Serializable extra, taken from the
                    // same list the adapter shows.
                    b.putSerializable("com.posytron.atam.wallet", filteredTickets.get(position));
                    i.putExtras(b);
                    startActivity(i);
                }
            });

        } else {
            // An empty result, which includes the case where sortTickets ran while the fragment
            // was detached, shows the no-tickets view.
            noTickets.setVisibility(View.VISIBLE);
            recycler.setVisibility(View.GONE);
        }
    }

    /**
     * Metodo che esegue l'ordinamento dei biglietti ricevuti
     *
     * @param tickets da ordinare
     * @return ordinati
     */
    private List<Wallet> sortTickets(List<Wallet> tickets) {
        // Inizializzazione dei biglietti validi
        List<Wallet> pending = new ArrayList<>();
        List<Wallet> activeAndPaused = new ArrayList<>();
        List<Wallet> outprogress = new ArrayList<>();
        List<Wallet> inSuspension = new ArrayList<>();
        List<Wallet> terminated = new ArrayList<>();
        if (isAdded()) {
            // Si recuperano le costanti utilizzate per filtrare i biglietti
            String[] ticketStatus = getResources().getStringArray(R.array.ticket_status);

            // Suddivisione dei biglietti in base allo stato
            for (Wallet wallet : tickets) {
                if (wallet.getStatus().equals(ticketStatus[0])) { // ACQUISTATO
                    pending.add(wallet);
                } else if (wallet.getStatus().equals(ticketStatus[1])) { // IN CORSO
                    activeAndPaused.add(wallet);
                } else if (wallet.getStatus().equals(ticketStatus[2])) { // ALTRO DISPOSITIVO
                    outprogress.add(wallet);
                } else if (wallet.getStatus().equals(ticketStatus[3])) { // IN SOSPENSIONE
                    inSuspension.add(wallet);
                } else { // CONCLUSO
                    // Any status not among the four known ones is renamed to the expired label on
                    // this object only, so every ended ticket falls under one section header.
                    wallet.setStatus(getString(R.string.expired));
                    terminated.add(wallet);
                }
            }

            // Ordinamento
            sortTicketsByTypology(pending);
            sortTicketsByExpirationDate(terminated);

            // Merge
            activeAndPaused.addAll(inSuspension);
            activeAndPaused.addAll(outprogress);
            activeAndPaused.addAll(pending);
            activeAndPaused.addAll(terminated);
        }
        // After the merges, activeAndPaused holds every group in display order.
        return activeAndPaused;
    }

    /**
     * Ottiene le informazioni per aggiungere le sezioni nella recyclerView
     *
     * @param avaivableTickets lista di biglietti da dividere in sottogruppi
     * @return sottoliste riferite ad ogni sottogruppo identificate da nome dello stato
     */
    private RecyclerSectionItemDecoration.SectionCallback getSectionCallback(final List<Wallet> avaivableTickets) {

        // The list is already grouped by status, so a header goes at position 0 and at each status
        // change. For example, statuses [x, x, y] put headers at 0 and 2. Positions past the end
        // get no header and an empty title.
        return new RecyclerSectionItemDecoration.SectionCallback() {
            @Override
            public boolean isSection(int position) {
                // True if position is first position of list or if the item before his section is different from its one,
                // false otherwise
                if (position >= avaivableTickets.size()) {
                    return false;
                } else {
                    return position == 0 || !avaivableTickets.get(position).getStatus().equals(avaivableTickets.get(position - 1).getStatus());
                }
            }

            @Override
            public CharSequence getSectionHeader(int position) {
                // Check if the position is not out of bound
                if (position >= avaivableTickets.size()) {
                    return "";
                } else {
                    // Header titles follow the same status order as sortTickets; any other status
                    // gets the terminated title.
                    String[] ticketStatus = getResources().getStringArray(R.array.ticket_status);
                    String title = avaivableTickets.get(position).getStatus();
                    if (title.equals(ticketStatus[0])) { // ACQUISTATO
                        return getString(R.string.to_be_validated);
                    } else if (title.equals(ticketStatus[1])) { // IN CORSO
                        return getString(R.string.in_progress);
                    } else if (title.equals(ticketStatus[2])) { // ALTRO DISPOSITIVO
                        return getString(R.string.in_other_device);
                    } else if (title.equals(ticketStatus[3])) { // IN SOSPENSIONE
                        return getString(R.string.in_suspension);
                    } else { // CONCLUSO
                        return getString(R.string.terminated);
                    }
                }
            }
        };
    }

    /**
     * Ordinamento alfabetico dei biglietti in ordine crescente
     *
     * @param tickets da ordinare
     */
    private void sortTicketsByTypology(List<Wallet> tickets) {
        // Typology is compared case-insensitively, so "Bus" and "bus" tie and the ticket id
        // decides their order.
        Collections.sort(tickets, new Comparator<Wallet>() {
            @Override
            public int compare(Wallet o1, Wallet o2) {
                int result = o1.getTicket().getTypology().compareToIgnoreCase(o2.getTicket().getTypology());
                if (result == 0) {
                    result = o1.getTicket().getId().compareTo(o2.getTicket().getId());
                }
                return result;
            }
        });
    }

    /**
     * Ordinamento per data di scadenza dei biglietti in ordine decrescente
     *
     * @param tickets da ordinare
     */
    private void sortTicketsByExpirationDate(List<Wallet> tickets) {
        Collections.sort(tickets, new Comparator<Wallet>() {
            @Override
            public int compare(Wallet o1, Wallet o2) {
                // o2 is compared with o1, which gives descending order: the ticket with the latest
                // expiry comes first.
                return o2.getExpired_at().compareTo(o1.getExpired_at());
            }
        });
    }

    /**
     * A plain dialog with a single OK button that only closes it.
     */
    private void showDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.app_name);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Get the device current location.
        locationTracker = new LocationTracker(getContext());

        // ADV
        advInteractorImpl = new AdvInteractor();
        // The advertisement request sends the screen tracker name and the tracker's current
        // latitude and longitude; the result arrives in onAdvSuccess or onAdvServiceError.
        advInteractorImpl.getAdv(this, getString(R.string.tickets_fragment_tracker), locationTracker.getLatitude(), locationTracker.getLongitude());

        // Si mostrano subito i biglietti salvati localmente
        setupRecycler();

        // Note: Only update the tickets list in case there is connectivity
        if (Connectivity.isOnline(getActivity())) {
            // Vengono richiesti i biglietti ed al termine viene invocato l'aggiornamento
            // della RecyclerView.
            getMyWallet(false);
        }
    }

    /**
     * Inflate del menu nella schermata dei biglietti
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Rimuove le voci di menu esistenti
        menu.clear();

        // Si inizializza il menu associato al fragment
        inflater.inflate(R.menu.purchase, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Intercetta il click sulle voci del menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.action_info:
                // Apre la pagina informativa dei biglietti
                if (Connectivity.isOnline(ScillaApplication.getAppContext())) {

                    Intent intent = new Intent(getContext(), GenericWebViewActivity.class);
                    intent.putExtra("com.posytron.atam.webview.title", getString(R.string.info));
                    // The info page URL is the server base URL followed by "tickets/info".
                    intent.putExtra("com.posytron.atam.webview.url", getString(R.string.server_url) + "tickets/info");
                    intent.putExtra("com.posytron.atam.webview.tracker", "privacyPolicy");
                    startActivity(intent);
                } else {
                    Toast.makeText(ScillaApplication.getAppContext(), getResources().getString(R.string.toast_text_no_internet_connection), Toast.LENGTH_SHORT).show();
                }

                // The info item counts as handled even when offline and only the toast appears.
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the tracker created in onResume.
        locationTracker.stopUsingTracker();
        recycler.setAdapter(null); // ferma i conti alla rovescia delle righe; onResume rifà la lista
    }

    @Override
    public void onAdvSuccess(final Adv adv) {

        if (isAdded()) {
            // Google Analytics
            AnalyticsUtils.logAnalyticsEvent(getContext(), "adv", "view", "myTicketsAdvView" + adv.getId());

            // The typology picks one of three layouts: a native ad, an AdMob banner, or anything
            // else as an image banner. Each branch hides the views of the other two.
            if (adv.getTypology().equals("nativeAdmob")) {
                // Floating button
                float marginButton = getResources().getDimension(R.dimen.fab_margin);
                // The margin is read in pixels and turned into dp by dividing by the screen
                // density before convertDpToPixel. For example, 32 px at density 2.0 gives 16.
                float marginButtonDpi = marginButton / getResources().getDisplayMetrics().density;
                float marginButtonPx = ActivitiesUtils.convertDpToPixel(marginButtonDpi);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fab.getLayoutParams();
                params.setMargins((int) marginButtonPx, (int) marginButtonPx, (int) marginButtonPx, (int) marginButtonPx);
                fab.setLayoutParams(params);

                banner.setVisibility(View.GONE);
                adView.setVisibility(View.GONE);

                // AdMob
                AdLoader adLoader = new AdLoader.Builder(getContext(), getString(R.string.ad_native_unit_id))
                        .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                            @Override
                            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {

                                // When the ad arrives after the fragment has been detached, the
                                // native view is destroyed instead of filled.
                                if (!isAdded()) {
                                    unifiedNativeAdView.destroy();
                                } else {
                                    unifiedNativeAdView.setVisibility(View.VISIBLE);
                                    AdsUtils.populateNativeAdView(unifiedNativeAdView, unifiedNativeAd);
                                }
                            }

                        }).withAdListener(new AdListener() {

                            // A failed native load is ignored; the native view keeps whatever
                            // visibility it had before.
                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                            }
                        }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();

                adLoader.loadAd(new AdRequest.Builder().build());
            } else if (adv.getTypology().equals("admob")) {
                // Per non far coprire il floating button che permette l'acquisto al banner AdMob
                RelativeLayout.LayoutParams fabParams = (RelativeLayout.LayoutParams) fab.getLayoutParams();
                // Lifts the purchase button 66 dp from the bottom and pads the list by 50 dp, so
                // the AdMob banner covers neither the button nor the last ticket.
                fabParams.setMargins(fabParams.leftMargin, fabParams.topMargin, fabParams.rightMargin, (int) ActivitiesUtils.convertDpToPixel(66));
                recycler.setPadding(0, 0, 0, (int) ActivitiesUtils.convertDpToPixel(50));
                fab.setLayoutParams(fabParams);

                unifiedNativeAdView.setVisibility(View.GONE);
                banner.setVisibility(View.GONE);
                adView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } else {
                // Floating button
                float marginButton = getResources().getDimension(R.dimen.fab_margin);
                float marginButtonDpi = marginButton / getResources().getDisplayMetrics().density;
                float marginButtonPx = ActivitiesUtils.convertDpToPixel(marginButtonDpi);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fab.getLayoutParams();
                params.setMargins((int) marginButtonPx, (int) marginButtonPx, (int) marginButtonPx, (int) marginButtonPx);
                fab.setLayoutParams(params);

                unifiedNativeAdView.setVisibility(View.GONE);
                adView.setVisibility(View.GONE);
                // Clears any bottom padding left from an earlier AdMob banner.
                recycler.setPadding(0, 0, 0, 0);
                Glide.with(getContext()).load(adv.getBannerImageUrl())
                        .error(R.drawable.ads_placeholder)
                        .into(banner);
                banner.setVisibility(View.VISIBLE);

                // With no link, the listener is cleared so a click listener from an earlier
                // advertisement cannot fire.
                if (!TextUtils.isEmpty(adv.getBannerLink())) {
                    banner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (Connectivity.isOnline(ScillaApplication.getAppContext())) {
                                // Google Analytics
                                AnalyticsUtils.logAnalyticsEvent(getContext(), "adv", "click", "myTicketsAdvClick" + adv.getId());

                                // Redirect utils
                                String redirectUrl = getString(R.string.server_url) + String.format("api/v2/adv/tracking/%s/around?redirectTo=%s&udid=%s",
                                        adv.getId(), Uri.encode(adv.getBannerLink()),
                                        Settings.Secure.getString(ScillaApplication.getAppContext().getContentResolver(),
                                                Settings.Secure.ANDROID_ID));
                                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                                builder.setToolbarColor(ContextCompat.getColor(getContext(), R.color.white));
                                builder.addDefaultShareMenuItem();

                                CustomTabsIntent customTabsIntent = builder.build();
                                // Opens the link in a Custom Tab; when none can be used, the
                                // fallback sends a plain ACTION_VIEW intent.
                                CustomTabActivityHelper.openCustomTab(
                                        getActivity(), customTabsIntent, Uri.parse(redirectUrl),
                                        new CustomTabActivityHelper.CustomTabFallback() {
                                            @Override
                                            public void openUri(Activity activity, Uri uri) {
                                                // Fallback
                                                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                            }
                                        });
                            } else {
                                Toast.makeText(ScillaApplication.getAppContext(), R.string.toast_text_no_internet_connection, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    banner.setOnClickListener(null);
                }
            }
        }
    }

    @Override
    public void onAdvServiceError(String code) {
        if (isAdded()) {
            banner.setVisibility(View.VISIBLE);
            banner.setImageResource(R.drawable.ads_placeholder);
        }
    }
}
