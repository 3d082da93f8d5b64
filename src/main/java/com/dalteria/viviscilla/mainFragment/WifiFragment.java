/*
 * Fetches Wi-Fi hotspot parameters from the server, then walks the user through turning Wi-Fi on,
 * finding the hotspot and joining it. getWifiParameters, started from onCreateView, fills
 * wifiParameters asynchronously and picks one screen state: Wi-Fi off, hotspot not in range,
 * already connected, ready to connect, or a redirect to tickets on an error response. A broadcast
 * receiver, live between onResume and onPause, makes the same choice again whenever the Wi-Fi
 * radio changes state. Both paths share the button, text and image fields and rewrite them
 * together, replacing the button listener each time.
 */
package com.dalteria.viviscilla.mainFragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dalteria.viviscilla.DTO.ErrorResponse;
import com.dalteria.viviscilla.DTO.WifiResponse;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.activity.MainActivity;
import com.dalteria.viviscilla.apiCommunication.ApiService;
import com.dalteria.viviscilla.apiCommunication.ServiceGenerator;
import com.dalteria.viviscilla.app.ScillaApplication;
import com.dalteria.viviscilla.model.Wifi;
import com.dalteria.viviscilla.utils.AnalyticsUtils;
import com.dalteria.viviscilla.utils.ApiErrorUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment che si occupa della connessione al wifi
 */


public class WifiFragment extends Fragment{
    /**
     * Shared by the initial fetch and the receiver's delayed check; each new dialog overwrites
     * this reference, so a later dismiss only reaches the most recent dialog.
     */
    ProgressDialog progress;
    /**
     * Null until the server call succeeds; the receiver reads null as "no parameters" and then
     * offers the tickets screen instead of a connection.
     */
    Wifi wifiParameters;
    private Button connect;
    private TextView wifiInfo;
    private ImageView image;

    /**
     * Controllo che la rete scelta sia attiva
     */
    private boolean checkAtamNetworkAvailable(){
        // Reads the scan results the system already holds; no scan is started here, so the answer
        // reflects whatever scan ran last.
        WifiManager wifiManager = (WifiManager) ScillaApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final List<ScanResult> results = wifiManager.getScanResults();
        // Null results are treated like an empty list: the hotspot counts as not available.
        if(results!=null){
            for(int i=0; i < results.size(); i++){
                // ScanResult.SSID carries no surrounding quotes, so it is compared directly,
                // unlike getSSID in checkConnectedToAtamNetwork; wifiParameters must already be
                // set.
                if(results.get(i).SSID.equals(wifiParameters.getHotspot_ssid())){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while the fragment is resumed, so the receiver's UI updates run while
        // the views exist; paired with the unregister in onPause.
        ScillaApplication.getAppContext().registerReceiver(broadcastReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Uses the same receiver instance registered in onResume, so the system can find and
        // remove it.
        ScillaApplication.getAppContext().unregisterReceiver(broadcastReceiver);
    }

    /**
     * Broadcast che controlla lo stato del wifi dell'utente
     * Wifi non abilitato: mostro il bottone per abilitarlo
     * Wifi abilitato: controllo che la rete Atam sia disponibile
     * Senza parametri wifi mostro il rimando ai biglietti
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra becomes WIFI_STATE_UNKNOWN; that value and the ENABLING and
            // DISABLING transients match no case and leave the screen unchanged.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            switch (wifiState) {
                // Wi-Fi off: the button becomes an enable action, and the ENABLED broadcast that
                // follows refreshes the screen.
                case WifiManager.WIFI_STATE_DISABLED:
                    connect.setVisibility(View.VISIBLE);
                    connect.setText(getString(R.string.action_enable_wifi));
                    wifiInfo.setText(getString(R.string.no_wifi_phone_info));
                    image.setImageResource(R.drawable.no_wifi_device);
                    connect.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            enabledWifi();
                        }
                    });
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    // The check runs 2500 ms after the broadcast, behind a cancelable progress
                    // dialog, then picks between the not-in-range and ready-to-connect states.
                    if(wifiParameters != null) {
                        // ProgressBar che mostra il caricamento
                        progress = ProgressDialog.show(getContext(), getString(R.string.app_name), getString(R.string.loading), true, true);
                        // Delay di 2.5s prima di mostrare le informazioni sulla connessione
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progress.dismiss();
                                if (!isAdded()) {
                                    return; // l'utente ha lasciato la schermata
                                }
                                if (!checkAtamNetworkAvailable()) {
                                    connect.setVisibility(View.GONE);
                                    connect.setText("");
                                    image.setImageResource(R.drawable.no_wifi_bus);
                                    wifiInfo.setText(getString(R.string.no_wifi_bus_info));
                                    connect.setOnClickListener(null);
                                } else if (checkConnectedToAtamNetwork()) {
                                    // già connessi all'hotspot (broadcast ripetuto al ritorno)
                                    image.setImageResource(R.drawable.connessione_riuscita);
                                    wifiInfo.setText(getString(R.string.wifi_connected));
                                    connect.setVisibility(View.GONE);
                                    connect.setOnClickListener(null);
                                } else {
                                    connect.setVisibility(View.VISIBLE);
                                    connect.setText(getString(R.string.action_connect));
                                    image.setImageResource(R.drawable.ok_wifi_ticket);
                                    wifiInfo.setText(getString(R.string.wifi_info));
                                    connect.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The server sends the password Base64-encoded; it is
                                            // decoded to bytes and turned into a String with the
                                            // platform default charset before being used as the
                                            // key.
                                            wifiConnection(wifiParameters.getHotspot_ssid(), new String(Base64.decode(wifiParameters.getHotspot_password(), Base64.DEFAULT)));
                                        }
                                    });
                                }
                            }
                        }, 2500);
                        // This break sits inside the if; the else branch instead runs to the end
                        // of the switch, with the same result since ENABLED is the last case.
                        break;
                    }else{
                        // No parameters, either because the fetch has not finished or because it
                        // failed: offer navigation to the tickets screen.
                        connect.setVisibility(View.VISIBLE);
                        connect.setText(getString(R.string.go_to_tickets));
                        wifiInfo.setText(getString(R.string.no_tickets_wifi_info));
                        image.setImageResource(R.drawable.no_ticket);
                        connect.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Marks drawer item 2 as selected so the menu matches the
                                // TicketsFragment that replaces this one in R.id.frame.
                                FragmentDrawer.adapter.setItemSelected(2);
                                Fragment fragment = new TicketsFragment();
                                // creazione del nuovo fragment
                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                fragmentTransaction.replace(R.id.frame, fragment);
                                fragmentTransaction.commit();
                            }
                        });
                    }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tracked in onCreate, so once per fragment instance and not on every view recreation.
        AnalyticsUtils.trackAnalyticsScreen(getActivity(),getString(R.string.wifi_fragment_tracker));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View rootView = inflater.inflate(R.layout.fragment_wifi, container, false);
        ((MainActivity) getActivity()).setActionBarTitle(false,getString(R.string.wifi_menu));

        // Prelevo i parametri per la connessione wifi
        getWifiParameters();
        // getWifiParameters was started just above; its callback runs later on the main thread,
        // after these three fields are assigned.
        image = rootView.findViewById(R.id.image);
        wifiInfo = rootView.findViewById(R.id.wifi_info);
        connect = rootView.findViewById(R.id.btn_connect);

        return rootView;
    }


    /**
     * Controlla se il device è connesso a un access point
     * Controllo l'SSID per assicurarmi che la rete sia quella di atam
     */
    private boolean checkConnectedToAtamNetwork(){
        WifiManager wifiManager = (WifiManager) ScillaApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Describes the current connection; when no network is joined, the SSID it reports will
        // not match the hotspot name.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if(wifiInfo != null) {
            String SSID = wifiInfo.getSSID();
            if(SSID != null) {
                // getSSID wraps a UTF-8 name in double quotes, so they are stripped before
                // comparing; for example "\"Net\"" becomes Net and then matches a hotspot_ssid of
                // Net.
                return wifiParameters.getHotspot_ssid().equals(SSID.replace("\"", ""));
            }
        }
        return false;
    }

    /**
     * Connette al wifi con i paramatri passati
     */
    private void wifiConnection(String ssid, String key){
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // WifiConfiguration expects the SSID and a text passphrase inside double quotes; an ssid
        // of Net becomes "\"Net\"".
        wifiConfig.SSID = String.format("\"%s\"", ssid);
        wifiConfig.preSharedKey = String.format("\"%s\"", key);
        WifiManager wifiManager = (WifiManager) ScillaApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Turns the radio on first, so this also works when the button is pressed while Wi-Fi is
        // off.
        wifiManager.setWifiEnabled(true);
        // addNetwork returns the id the system gave the new configuration, or -1 if it rejected
        // it.
        int netId = wifiManager.addNetwork(wifiConfig);
        if (netId == -1) {
            // configurazione rifiutata dal sistema: nessuna connessione da annunciare
            Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            return;
        }
        // Disconnect, then enableNetwork with attemptConnect true, which disables the other saved
        // networks, then reconnect, which moves the device onto the new network.
        wifiManager.disconnect();
        wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();
        // The connected state is shown as soon as the requests are issued; no connection event is
        // awaited here.
        image.setImageResource(R.drawable.connessione_riuscita);
        wifiInfo.setText(getString(R.string.wifi_connected));
        connect.setVisibility(View.GONE);
        connect.setOnClickListener(null);
    }

    /**
     * Controlla se il wifi è abilitato
     */
    private boolean isWifiEnabled(){
        WifiManager wifiManager = (WifiManager) ScillaApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
       // Reflects the radio state right now; while Wi-Fi is still being enabled this returns
       // false.
       return wifiManager.isWifiEnabled();
    }

    /**
     * Abilita il wifi del device
     */
    private void enabledWifi(){
        WifiManager wifiManager = (WifiManager) ScillaApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Only requests the change; the resulting WIFI_STATE_CHANGED broadcast reaches the
        // receiver, which updates the screen.
        wifiManager.setWifiEnabled(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Mi connetto e prendo i parametri per la connessione al wifi
     */

    private void getWifiParameters(){
        //Visualizzo il loader
        progress = ProgressDialog.show(getContext(), getString(R.string.app_name), getString(R.string.loading), true, true);
        // A new service is built for each call; the cancelable dialog shown just before is
        // dismissed in both callbacks.
        ApiService client = ServiceGenerator.createService(ApiService.class);
        Call<WifiResponse> call = client.getWifiParameter();
        call.enqueue(new Callback<WifiResponse>() {
            @Override
            public void onResponse(Call<WifiResponse> call, final Response<WifiResponse> response) {
                // Retrofit delivers callbacks on the Android main thread, so the views are updated
                // directly.
                progress.dismiss();
                if (!isAdded()) {
                    return; // getString e getContext vogliono il fragment ancora attaccato
                }
                connect.setVisibility(View.VISIBLE);
                //Elaboro i dati ricevuti
                if(response.isSuccessful()) {
                    // On success the body holds the hotspot SSID and the Base64 password used by
                    // the connect button.
                    wifiParameters = response.body().getData();
                    // Mirrors the receiver's choices but adds the already-connected check, which
                    // the receiver never makes.
                    if(!isWifiEnabled()){
                        connect.setVisibility(View.VISIBLE);
                        connect.setText(getString(R.string.action_enable_wifi));
                        wifiInfo.setText(getString(R.string.no_wifi_phone_info));
                        image.setImageResource(R.drawable.no_wifi_device);
                        connect.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                enabledWifi();
                            }
                        });
                    }else {
                        // No delay here, unlike the receiver: the scan results are read as soon as
                        // the response arrives.
                        if (!checkAtamNetworkAvailable()) {
                            connect.setVisibility(View.GONE);
                            connect.setText("");
                            image.setImageResource(R.drawable.no_wifi_bus);
                            wifiInfo.setText(getString(R.string.no_wifi_bus_info));
                            connect.setOnClickListener(null);
                        } else {
                            // quando l'utente è effettivamente connesso
                            if(checkConnectedToAtamNetwork()) {
                                image.setImageResource(R.drawable.connessione_riuscita);
                                wifiInfo.setText(getString(R.string.wifi_connected));
                                connect.setVisibility(View.GONE);
                                connect.setOnClickListener(null);
                            }else{
                                connect.setVisibility(View.VISIBLE);
                                connect.setText(getString(R.string.action_connect));
                                image.setImageResource(R.drawable.ok_wifi_ticket);
                                wifiInfo.setText(getString(R.string.wifi_info));
                                connect.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        wifiConnection(wifiParameters.getHotspot_ssid(), new String(Base64.decode(wifiParameters.getHotspot_password(), Base64.DEFAULT)));
                                    }
                                });
                            }
                        }
                    }
                }else{
                    // An error body means the server answered with an error code and the body is
                    // parsed into an ErrorResponse; without one, only a generic toast is shown.
                    if (response.errorBody() != null) {
                        ErrorResponse error = ApiErrorUtils.parseError(response);
                        switch (response.code()) {
                            // 412 shows the server's message in a dialog and leaves the screen as
                            // the layout defines it, apart from the button made visible above.
                            case 412:
                                ApiErrorUtils.showDialog(getContext(), error.getError());
                                break;
                            // Any other error code falls back to the tickets redirect, the same
                            // state the receiver shows when wifiParameters is null.
                            default:
                                connect.setVisibility(View.VISIBLE);
                                connect.setText(getString(R.string.go_to_tickets));
                                wifiInfo.setText(getString(R.string.no_tickets_wifi_info));
                                image.setImageResource(R.drawable.no_ticket);
                                connect.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        FragmentDrawer.adapter.setItemSelected(2);
                                        Fragment fragment = new TicketsFragment();
                                        // creazione del nuovo fragment
                                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                        fragmentTransaction.replace(R.id.frame, fragment);
                                        fragmentTransaction.commit();
                                    }
                                });
                        }
                    } else {
                        progress.dismiss();
                        Toast.makeText(getContext(), getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            @Override
            public void onFailure(Call<WifiResponse> call, Throwable t) {
                // Reached on network or conversion failures, with no HTTP response; the dialog is
                // dismissed first.
                progress.dismiss();
                Log.d("onFailure", t.toString());
                // getContext and getString need the fragment to be attached, so the toast is
                // skipped once it has been removed.
                if (isAdded())
                    Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
