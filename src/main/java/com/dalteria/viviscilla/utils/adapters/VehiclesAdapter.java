/*
 * Shows the user's vehicles as cards whose action icon depends on the vehicle's status and on
 * whether its id equals the favorite vehicle id in SharedPreference. An active non-favorite
 * vehicle gets a close icon that calls DeleteVehicleInteractor, and an inactive one gets a restore
 * icon that calls RestoreVehicleInteractor. The favorite vehicle gets no click action. Each call
 * shows a ProgressDialog, logs analytics events and toasts the server message. On success, the
 * vehicle is written to the local greenDAO database through an async session, and once that
 * finishes, either ManageVehiclesActivity or MainActivity is relaunched with CLEAR_TOP. refresh
 * only rebinds the current list.
 */
package com.dalteria.viviscilla.utils.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.activity.MainActivity;
import com.dalteria.viviscilla.activity.ManageVehiclesActivity;
import com.dalteria.viviscilla.apiCommunication.services.vehicles.delete.DeleteVehicleInteractor;
import com.dalteria.viviscilla.apiCommunication.services.vehicles.delete.OnDeleteVehicleReadyCallback;
import com.dalteria.viviscilla.apiCommunication.services.vehicles.restore.OnRestoreVehicleReadyCallback;
import com.dalteria.viviscilla.apiCommunication.services.vehicles.restore.RestoreVehicleInteractor;
import com.dalteria.viviscilla.dao.Vehicles;
import com.dalteria.viviscilla.utils.AnalyticsUtils;
import com.dalteria.viviscilla.utils.SharedPreference;

import java.util.List;

import org.greenrobot.greendao.async.AsyncOperation;
import org.greenrobot.greendao.async.AsyncOperationListener;
import org.greenrobot.greendao.async.AsyncSession;

public class VehiclesAdapter extends RecyclerView.Adapter<VehiclesAdapter.ViewHolder> {
    private List<Vehicles> vehicles;
    private Context context;
    /**
     * Supplies the DaoSession used to persist a vehicle after a successful delete or restore call.
     */
    private DatabaseManager databaseManager;
    /**
     * A single field for all rows: it references the dialog of the most recent action, and each
     * callback dismisses whatever dialog it references when it fires.
     */
    private ProgressDialog progress;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public TextView name;
        public ImageView action;
        public ViewHolder(View v) {
            super(v);
            cardView = v.findViewById(R.id.cardView);
            name = v.findViewById(R.id.name);
            action = v.findViewById(R.id.action);
        }
    }

    //constructor
    public VehiclesAdapter(Context context, DatabaseManager databaseManager, List<Vehicles> vehicles) {
        this.vehicles = vehicles;
        this.context = context;
        this.databaseManager = databaseManager;
    }

    //creo la vista con il layout
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflateVehiclesTypesLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.vehicle_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(inflateVehiclesTypesLayout);
        return viewHolder;
    }

    //imposto i dati
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final Vehicles vehicle = vehicles.get(position);
        // Label is plate and name joined by a bar, for example a plate AB123CD and name Car give
        // "AB123CD | Car".
        holder.name.setText(vehicle.getLicensePlate()+" | "+vehicle.getName());
        // Only the exact status "active" takes this branch; any other value goes to the restore
        // branch, and a null status throws NullPointerException.
        if(vehicle.getStatus().equals("active")){ //il veicolo e' attivo
            if (vehicle.getId() == SharedPreference.getFavoriteVehicle()) { //e' stato scelto come predefinito
                //solo il veicolo predefinito possiede questa icona
                holder.action.setImageResource(R.drawable.veicolo_scelto);
                //rimuove il click e quindi l'azione di eliminazione
                holder.action.setOnClickListener(null);
                // Card and text colours are set in each branch so a recycled holder does not keep
                // the favorite's white-on-dark styling.
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.background_parking_list));
                holder.name.setTextColor(ContextCompat.getColor(context, R.color.white));
            }else{ //non e' stato impostato come predefinito
                holder.name.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.background_tickets_list));
                holder.action.setImageResource(R.drawable.close);
                holder.action.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AnalyticsUtils.logAnalyticsEvent(context, "vehicle","deleteVehicle", "deleteVehicle/"+vehicle.getId());
                        // Indeterminate and cancelable, so the user can dismiss the spinner before
                        // the callback arrives.
                        progress = ProgressDialog.show(context, null, context.getString(R.string.loading), true, true);
                        DeleteVehicleInteractor deleteVehicle = new DeleteVehicleInteractor();
                        deleteVehicle.deleteVehicle(context, vehicle.getId(), new OnDeleteVehicleReadyCallback.OnDeleteVehicleReady() {
                            @Override
                            public void OnDeleteVehicleSuccess(String message) {
                                progress.dismiss();
                                AnalyticsUtils.logAnalyticsEvent(context, "vehicle", "deleteVehicleSuccess", "deleteVehicle/"+vehicle.getId()+"/success");
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                // The listener is attached before the insert is queued so it is
                                // already in place when the async operation completes.
                                AsyncSession asyncSession = databaseManager.getDaoSession().startAsyncSession();
                                asyncSession.setListener(new AsyncOperationListener() {
                                    @Override
                                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                                        // The host is detected by the context's class name. Inside
                                        // ManageVehiclesActivity, that screen is relaunched to
                                        // reload its list; from anywhere else, MainActivity is
                                        // opened with the parking extras and page 0. The refreshed
                                        // list comes from relaunching the screen, not from
                                        // changing this adapter's list.
                                        if (context.getClass().getName().contains("ManageVehiclesActivity")) {
                                            Intent intent = new Intent(context, ManageVehiclesActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            context.startActivity(intent);
                                        } else {
                                            Intent intent = new Intent(context, MainActivity.class);
                                            intent.putExtra("com.posytron.atam.to.parking", true);
                                            intent.putExtra("com.posytron.atam.to.parking_page", 0);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            context.startActivity(intent);
                                        }
                                    }
                                });
                                // Writes the same vehicle object back with insert-or-replace,
                                // keyed by its id, and this write is what fires the completion
                                // listener above.
                                asyncSession.insertOrReplaceInTx(Vehicles.class, vehicle);
                            }

                            @Override
                            public void OnDeleteVehicleReadyServiceError(String error) {
                                progress.dismiss();
                                AnalyticsUtils.logAnalyticsEvent(context, "vehicle", "deleteVehicleError", "deleteVehicle/"+vehicle.getId()+"/error");
                                // A null error falls back to the generic error string so the Toast
                                // always has text.
                                if (error == null) {
                                    error = context.getString(R.string.error);
                                }
                                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        }else{ //veicolo non attivo -> ripristino
            // Inactive rows are greyed and offer restore instead of delete, even if the id matches
            // the favorite vehicle.
            holder.name.setTextColor(ContextCompat.getColor(context, R.color.dark_grey));
            holder.action.setImageResource(R.drawable.ripristina_veicolo);
            holder.action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsUtils.logAnalyticsEvent(context, "vehicle", "restoreVehicle", "restoreVehicle/"+vehicle.getId());
                    progress = ProgressDialog.show(context, null, context.getString(R.string.loading), true, true);
                    RestoreVehicleInteractor restoreVehicle = new RestoreVehicleInteractor();
                    // The restore flow mirrors delete: dismiss the dialog, log, toast, persist
                    // asynchronously, then relaunch the hosting screen.
                    restoreVehicle.restoreVehicle(context, vehicle.getId(), new OnRestoreVehicleReadyCallback.OnRestoreVehicleReady() {
                        @Override
                        public void OnRestoreVehicleSuccess(String message) {
                            progress.dismiss();
                            AnalyticsUtils.logAnalyticsEvent(context, "vehicle", "restoreVehicleSuccess", "restoreVehicle/"+vehicle.getId()+"/success");
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            // As in delete, the listener is set before the insert so the relaunch
                            // runs after the local write completes.
                            AsyncSession asyncSession = databaseManager.getDaoSession().startAsyncSession();
                            asyncSession.setListener(new AsyncOperationListener() {
                                @Override
                                public void onAsyncOperationCompleted(AsyncOperation operation) {
                                    if(context.getClass().getName().contains("ManageVehiclesActivity")) {
                                        Intent intent = new Intent(context, ManageVehiclesActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        context.startActivity(intent);
                                    }else{
                                        Intent intent = new Intent(context, MainActivity.class);
                                        intent.putExtra("com.posytron.atam.to.parking", true);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("com.posytron.atam.to.parking_page", 0);
                                        context.startActivity(intent);
                                    }
                                }
                            });
                            asyncSession.insertOrReplaceInTx(Vehicles.class, vehicle);
                        }

                        @Override
                        public void OnRestoreVehicleReadyServiceError(String error) {
                            progress.dismiss();
                            AnalyticsUtils.logAnalyticsEvent(context, "vehicle", "restoreVehicleError", "restoreVehicle/"+vehicle.getId()+"/error");
                            // Same null fallback as delete so the Toast never receives null text.
                            if (error == null) {
                                error = context.getString(R.string.error);
                            }
                            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }

    //ritorno la dimensione della lista
    @Override
    public int getItemCount() {
        // Counts every vehicle in the list, active or not.
        return vehicles.size();
    }

    /**
     * Rebinds every row from the shared list; changes to which vehicles are listed must be made on
     * that list by its owner first.
     */
    public void refresh() {
        notifyDataSetChanged();
    }
}
