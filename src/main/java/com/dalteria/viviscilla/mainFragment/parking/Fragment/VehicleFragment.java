/*
 * Shows the user's vehicles inside a parent parking screen, or a form to add the first vehicle
 * when none are stored. The screen is always drawn from the local database through setupView,
 * which picks the filled or empty layout. When online, onCreateView then fetches the server list,
 * stores it, picks a favorite and redraws the same view. The add form and the sticker request each
 * call a service, with a progress dialog kept in one shared field. Choosing a favorite is stored
 * in SharedPreference and reported to the parent fragment.
 */
package com.dalteria.viviscilla.mainFragment.parking.Fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.activity.MainActivity;
import com.dalteria.viviscilla.activity.NewVehicleActivity;
import com.dalteria.viviscilla.apiCommunication.services.parking.sticker.OntStickerReadyCallback;
import com.dalteria.viviscilla.apiCommunication.services.parking.sticker.StickerInteractor;
import com.dalteria.viviscilla.apiCommunication.services.vehicles.add.OnVehicleReadyCallback;
import com.dalteria.viviscilla.apiCommunication.services.vehicles.add.VehicleInteractor;
import com.dalteria.viviscilla.apiCommunication.services.vehicles.get.OnVehiclesReadyCallback;
import com.dalteria.viviscilla.apiCommunication.services.vehicles.get.VehiclesInteractor;
import com.dalteria.viviscilla.app.ScillaApplication;
import com.dalteria.viviscilla.dao.Vehicles;
import com.dalteria.viviscilla.mainFragment.parking.NewParkingFragment;
import com.dalteria.viviscilla.mainFragment.parking.OnButtonClick;
import com.dalteria.viviscilla.utils.ActivitiesUtils;
import com.dalteria.viviscilla.utils.AnalyticsUtils;
import com.dalteria.viviscilla.utils.Connectivity;
import com.dalteria.viviscilla.utils.HtmlUtils;
import com.dalteria.viviscilla.utils.RecyclerViewUtils.ItemClickSupport;
import com.dalteria.viviscilla.utils.SharedPreference;
import com.dalteria.viviscilla.utils.adapters.VehiclesAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.greendao.async.AsyncOperation;
import org.greenrobot.greendao.async.AsyncOperationListener;
import org.greenrobot.greendao.async.AsyncSession;

public class VehicleFragment extends Fragment {

    /**
     * Comes from the parent fragment; receives onButtonClicked(1) after an active vehicle is
     * picked as favorite.
     */
    private OnButtonClick.OnButtonClickListener mOnButtonClickListener;
    private VehiclesInteractor vehiclesInteractorImpl;
    private DatabaseManager databaseManager;
    /**
     * Shared by the vehicle fetch, the save and the sticker request; each call replaces it, and
     * each callback dismisses whatever dialog the field holds at that moment.
     */
    private ProgressDialog progress;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        databaseManager = DatabaseManager.getInstance(getContext());
        // The parent fragment must be a NewParkingFragment, or the cast throws ClassCastException.
        mOnButtonClickListener = (NewParkingFragment) getParentFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is kept final so the async callbacks below can redraw this same view with
        // setupView.
        final View view = inflater.inflate(R.layout.fragment_vehicle, container, false);
        // Draws the cached database content first, so the screen is usable offline and while the
        // fetch runs.
        setupView(view);
        if(Connectivity.isOnline(getContext())) {
            vehiclesInteractorImpl = new VehiclesInteractor();

            // Indeterminate and cancelable, so the user can dismiss it before the service answers.
            progress = ProgressDialog.show(getContext(), getString(R.string.app_name), getString(R.string.loading), true, true);

            vehiclesInteractorImpl.getVehicles(getContext(), new OnVehiclesReadyCallback.OnVehiclesReady() {
                @Override
                public void OnVehiclesSuccess(final List<Vehicles> vehiclesList) {
                    progress.dismiss();
                    // The server list is written through a greenDAO async session; the listener
                    // fires once the write finishes, and the redraw waits for it so setupView
                    // reads the new rows.
                    AsyncSession asyncSession = databaseManager.getDaoSession().startAsyncSession();
                    asyncSession.setListener(new AsyncOperationListener() {
                        @Override
                        public void onAsyncOperationCompleted(AsyncOperation operation) {
                            // The write can finish after the fragment is detached; without this
                            // check getActivity() could be null.
                            if (isAdded()) {
                                // The redraw touches views, so it is posted to the UI thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Zero means no favorite is stored yet. Example: stored 0
                                        // and list [id 4 archived, id 7 active, id 9 active] makes
                                        // 7 the favorite; a stored non-zero id is left unchanged.
                                        long favoriteVehicleId = SharedPreference.getFavoriteVehicle();
                                        for (Vehicles v : vehiclesList) {
                                            if ((favoriteVehicleId == 0L) && v.getStatus().equals("active")) {
                                                SharedPreference.setFavoriteVehicle(v.getId());
                                                favoriteVehicleId = v.getId(); // il primo attivo resta il preferito
                                            }
                                        }

                                        // Re-runs the layout choice with the stored data, so a
                                        // first-time user whose server list is not empty moves
                                        // from the form to the lists.
                                        setupView(view);
                                    }
                                });
                            }
                        }
                    });
                    asyncSession.insertOrReplaceInTx(Vehicles.class, vehiclesList);
                }

                @Override
                public void OnVehiclesServiceError(String errorMessage) {
                    progress.dismiss();
                    // Falls back to the generic error text when the service gives no message.
                    String mensaje = errorMessage == null ? getString(R.string.error) : errorMessage;
                    Toast.makeText(getContext(), mensaje, Toast.LENGTH_SHORT).show();
                }
            });
        }

        return view;
    }

    /**
     * Chooses between the lists and the add form by what the database holds now, and wires the
     * listeners of whichever layout is shown. It can run more than once on the same view.
     */
    private void setupView(View view) {
        final List<Vehicles> activeVehicles = databaseManager.getActiveVehicles();
        final List<Vehicles> archivedVehicles = databaseManager.getArchivedVehicles();

        // The list layout is shown if either list has any vehicle; only with both empty does the
        // add form appear.
        if ((activeVehicles.size() > 0) || (archivedVehicles.size() > 0)) {
            view.findViewById(R.id.filledContent).setVisibility(View.VISIBLE);
            view.findViewById(R.id.emptyContent).setVisibility(View.GONE);


            RelativeLayout sendStickerContainer = view.findViewById(R.id.send_sticker);
            sendStickerContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showStickerComfirm();
                }
            });

            // Each section hides when its own list is empty, so a user with only archived vehicles
            // sees just the archived section.
            if (activeVehicles.size() <= 0) {
                view.findViewById(R.id.activedContainer).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.activedContainer).setVisibility(View.VISIBLE);
            }
            if (archivedVehicles.size() <= 0) {
                view.findViewById(R.id.archivedContainer).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.archivedContainer).setVisibility(View.VISIBLE);
            }

            ImageView addVehicle = view.findViewById(R.id.add_vehicle);

            addVehicle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logs the tap before opening the full vehicle creation screen.
                    AnalyticsUtils.logAnalyticsEvent(getContext(), "vehicle", "newVehicle", "newVehicle");
                    Intent intent = new Intent(getContext(), NewVehicleActivity.class);
                    startActivity(intent);
                }
            });

            RecyclerView recyclerViewActive = view.findViewById(R.id.vehicles_active);
            RecyclerView recyclerViewArchived = view.findViewById(R.id.vehicles_archived);

            recyclerViewActive.setHasFixedSize(false);
            recyclerViewActive.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerViewActive.setItemAnimator(new DefaultItemAnimator());

            recyclerViewArchived.setHasFixedSize(false);
            recyclerViewArchived.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerViewArchived.setItemAnimator(new DefaultItemAnimator());

            // AdapterVehicles
            final VehiclesAdapter activeVehiclesAdapter = new VehiclesAdapter(getActivity(), databaseManager, activeVehicles);
            final VehiclesAdapter archivedVehiclesAdapter = new VehiclesAdapter(getActivity(), databaseManager, archivedVehicles);

            recyclerViewActive.setAdapter(activeVehiclesAdapter);

            // Tapping an active vehicle makes it the favorite one
            ItemClickSupport.addTo(recyclerViewActive).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                    // The position indexes the list captured when setupView ran, which is the list
                    // this adapter was built from.
                    SharedPreference.setFavoriteVehicle(activeVehicles.get(position).getId());
                    // Redraws the rows after the favorite changes in SharedPreference.
                    activeVehiclesAdapter.refresh();
                    // Tells the parent fragment that a vehicle was chosen; the value 1 is what the
                    // parent receives.
                    mOnButtonClickListener.onButtonClicked(1);
                }
            });

            recyclerViewArchived.setAdapter(archivedVehiclesAdapter);
        } else {
            // No vehicle is stored yet, so an inline form to create the first one is shown
            // instead.
            view.findViewById(R.id.emptyContent).setVisibility(View.VISIBLE);
            view.findViewById(R.id.filledContent).setVisibility(View.GONE);

            final EditText plate = view.findViewById(R.id.plate);
            final EditText name = view.findViewById(R.id.identification_name);
            final Switch withSticker = view.findViewById(R.id.Switch);
            Button save = view.findViewById(R.id.save);
            Button cancel = view.findViewById(R.id.cancel);

            // Keep the plate's existing filters and force upper case
            InputFilter[] currentFilters = plate.getFilters();
            // One extra slot is added for AllCaps, so existing filters, such as a length limit set
            // in the layout, stay active.
            InputFilter[] newFilters = new InputFilter[currentFilters.length + 1];
            System.arraycopy(currentFilters, 0, newFilters, 0, currentFilters.length);
            newFilters[currentFilters.length] = new InputFilter.AllCaps();
            plate.setFilters(newFilters);

            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result map holds exactly one key: "ko" with the joined error text, or
                    // "ok" with an empty string.
                    Map response = validateFields(name.getText().toString(), plate.getText().toString());
                    if (response.containsKey("ko")) {
                        showAlert((String) response.get("ko"));
                    } else {
                        AnalyticsUtils.logAnalyticsEvent(getContext(), "vehicle", "saveVehicle", "saveVehicle");
                        // Connectivity is checked after validation, so field errors are shown even
                        // offline.
                        if(Connectivity.isOnline(ScillaApplication.getAppContext())) {
                            saveVehicle(name.getText().toString(), plate.getText().toString(), withSticker.isChecked());
                        } else {
                            Toast.makeText(ScillaApplication.getAppContext(), R.string.toast_text_no_internet_connection, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the extras of the activity that hosts this fragment to tell how the
                    // user got here.
                    Bundle extras = getActivity().getIntent().getExtras();
                    Intent i = new Intent(getContext(), MainActivity.class);
                    // Unless the host was opened with the from-map extra, MainActivity is asked to
                    // open the parking menu.
                    if (extras == null || !extras.containsKey("com.posytron.atam.from.map")) {
                        i.putExtra("com.posytron.atam.to.parking_menu", true);
                    }
                    // CLEAR_TOP finishes any activities above an existing MainActivity instead of
                    // stacking a new one.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            });
        }
    }

    /**
     * Runs every check and joins all failing messages rather than stopping at the first. Example:
     * plate "" and name "Ab" yields the empty plate, plate length and name length messages in that
     * order, since an empty plate also fails the five-character minimum.
     */
    private Map validateFields(String name, String plate) {
        Map<String, String> response = new HashMap<String, String>();

        String errorMessage = "";

        if (plate.isEmpty()) {
            errorMessage += getString(R.string.empty_plate_error);
        }

        if (name.isEmpty()) {
            errorMessage += getString(R.string.empty_vehicle_name_error);
        }

        if (plate.length() < 5) {
            errorMessage += getString(R.string.plate_min_chars_error);
        }

        if (name.length() < 3) {
            errorMessage += getString(R.string.vehicle_name_min_chars_error);
        }

        // Loads every stored vehicle; a duplicate needs both plate and name to match exactly and
        // case-sensitively, so a new name with an existing plate passes.
        for (Vehicles v : databaseManager.getDaoSession().getVehiclesDao().loadAll()) {
            if (v.getLicensePlate().equals(plate) && v.getName().equals(name)) {
                errorMessage += getString(R.string.vehicle_existing);
                // One duplicate is enough; the message is added only once.
                break;
            }
        }

        // The key chosen tells the caller whether any check failed.
        response.put(errorMessage.isEmpty() ? "ok" : "ko", errorMessage);
        return response;
    }

    /**
     * Shows a plain dialog with the given text and one OK button that closes it.
     */
    private void showAlert(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.app_name);
        builder.setMessage(text);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }


    /**
     * Creates the vehicle on the server, saves the returned one locally, makes it the favorite and
     * returns to MainActivity once the local write is done.
     */
    private void saveVehicle(String name, String plate, boolean withSticker) {
        final VehicleInteractor vehicleInteractor = new VehicleInteractor();
        // No title, unlike the other progress dialogs here; it replaces the dialog held in the
        // shared field.
        progress = ProgressDialog.show(getContext(), null, getString(R.string.loading), true, true);

        vehicleInteractor.addVehicle(getContext(), name, plate, withSticker, new OnVehicleReadyCallback.OnVehicleReady() {

            @Override
            public void OnVehicleSuccess(Vehicles vehicles) {
                progress.dismiss();
                // The event label carries the id the server gave the new vehicle.
                AnalyticsUtils.logAnalyticsEvent(getContext(), "vehicle", "saveVehicleSuccess", "saveVehicle/" + vehicles.getId() + "/success");

                AsyncSession asyncSession = databaseManager.getDaoSession().startAsyncSession();
                // The favorite is set before the local write starts, so it holds the new id even
                // if the write or the navigation never finishes.
                SharedPreference.setFavoriteVehicle(vehicles.getId());

                asyncSession.setListener(new AsyncOperationListener() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                        if (!isAdded()) {
                            return; // l'utente ha lasciato la schermata
                        }
                        // Navigation waits for the write, so the parking screen finds the new
                        // vehicle in the database.
                        Intent intent = new Intent(getContext(), MainActivity.class);
                        // Tells MainActivity to open the parking section.
                        intent.putExtra("com.posytron.atam.to.parking", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
                asyncSession.insertOrReplaceInTx(Vehicles.class, vehicles);
            }

            @Override
            public void OnVehicleServiceError(final String errorMessage) {
                progress.dismiss();
                AnalyticsUtils.logAnalyticsEvent(getContext(), "vehicle", "saveVehicleError", "saveVehicle/success");
                // Same fallback as the fetch error: the generic text replaces a null message.
                String mensaje = errorMessage == null ? getString(R.string.error) : errorMessage;
                Toast.makeText(getContext(), mensaje, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks the server for a sticker through a confirm dialog that reuses the start parking layout.
     */
    private void showStickerComfirm() {
        final View stickerConfirmView = getLayoutInflater().inflate(R.layout.alert_start_parking, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(stickerConfirmView);
        final AlertDialog dialog = builder.create();
        // Must be called before show(), since window features cannot change once the content is
        // installed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();


        // Fixed size of 360 by 540 dp, converted to pixels for this screen's density.
        int alertWidth = (int) (ActivitiesUtils.convertDpToPixel(360.0F));
        int alertHeight = (int) (ActivitiesUtils.convertDpToPixel(540.0F));

        // Applied after show() so the size set by the dialog's own layout does not replace it.
        dialog.getWindow().setLayout(alertWidth, alertHeight);

        TextView t = stickerConfirmView.findViewById(R.id.start_parking_message);
        // The message string holds HTML markup, rendered through HtmlUtils.
        t.setText(HtmlUtils.fromHtml(getString(R.string.start_parking_message)));

        Switch withSticker = stickerConfirmView.findViewById(R.id.Switch);
        // The shared layout has a switch this dialog does not use, so it is hidden.
        withSticker.setVisibility(View.GONE);

        Button cancel = stickerConfirmView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        final Button confirm = stickerConfirmView.findViewById(R.id.confirm);
        // The shared layout's confirm button gets the request label here.
        confirm.setText(R.string.request);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progress = ProgressDialog.show(getContext(), getString(R.string.app_name), getString(R.string.loading), true, true);

                StickerInteractor stickerInteractor = new StickerInteractor();

                stickerInteractor.getSticker(getContext(), new OntStickerReadyCallback.OnStickerReady() {
                    @Override
                    public void OnStickerSuccess(String messsage) {
                        // On success both dialogs close and the server message stays on screen
                        // longer than an error toast.
                        dialog.dismiss();
                        progress.dismiss();
                        Toast.makeText(getContext(), messsage, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void OnStickerServiceError(String errorMessage) {
                        // Only the progress dialog closes on error; the confirm dialog stays open
                        // so the user can try again.
                        progress.dismiss();
                        String mensaje = errorMessage == null ? getString(R.string.error) : errorMessage;
                        Toast.makeText(getContext(), mensaje, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
