/*
 * Form screen that adds a vehicle from a name, a plate and a sticker switch. On save,
 * validateFields checks lengths and duplicates against the local vehicles table. If that passes
 * and the device is online, saveVehicle sends the data through VehicleInteractor behind a progress
 * dialog. The success callback stores the returned vehicle locally, makes it the favorite and
 * opens the next screen, chosen by the calling-activity extra of the launching intent. The header
 * and the empty-state message depend on whether any active or archived vehicle already exists.
 */
package com.dalteria.viviscilla.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.apiCommunication.services.vehicles.add.OnVehicleReadyCallback;
import com.dalteria.viviscilla.apiCommunication.services.vehicles.add.VehicleInteractor;
import com.dalteria.viviscilla.app.ScillaApplication;
import com.dalteria.viviscilla.dao.Vehicles;
import com.dalteria.viviscilla.utils.AnalyticsUtils;
import com.dalteria.viviscilla.utils.Connectivity;
import com.dalteria.viviscilla.utils.SharedPreference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewVehicleActivity extends AppCompatActivity {

    /**
     * Set in onCreate and used later by validateFields and the success callback, so it is ready
     * before any save click.
     */
    private DatabaseManager databaseManager;

    private EditText plate;
    private EditText name;
    /**
     * Created anew by each saveVehicle call and dismissed by whichever callback answers that
     * request.
     */
    private ProgressDialog progress;

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtils.trackAnalyticsScreen(this,getString(R.string.new_vehicles_tracker));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_vehicle);

        databaseManager = DatabaseManager.getInstance(this);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);// set drawable icon

        List<Vehicles> listVehicles = databaseManager.getActiveVehicles();
        List<Vehicles> listArchivedVehicles = databaseManager.getArchivedVehicles();
        // Both lists count, so a user with only archived vehicles still gets the normal title
        // instead of the no-vehicle message.
        if (listVehicles.size()>0 || listArchivedVehicles.size()>0) {
            ((TextView) findViewById(R.id.new_vehicle_title)).setVisibility(View.VISIBLE);
            ((RelativeLayout) findViewById(R.id.no_vehicle_message)).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.new_vehicle_title)).setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.no_vehicle_message)).setVisibility(View.VISIBLE);

            // if user reached the activity from subscribe
            Bundle extras = getIntent().getExtras();
            // Only in the empty state: when the caller extra names the subscription purchase
            // screen, the title and message explain that a vehicle is required for the
            // subscription.
            if( extras!=null && extras.containsKey("com.posytron.atam.calling.activity") && extras.getString("com.posytron.atam.calling.activity").contains("SubscriptionsPurchaseActivity") ) {
                ((TextView) findViewById(R.id.main_title)).setText(getString(R.string.new_vehicle));
                ((TextView) findViewById(R.id.no_vehicle_message_text)).setText(getString(R.string.vehicle_required_message_for_subscription));
            }
        }

        plate = findViewById(R.id.plate);
        // setFilters replaces the whole array, so the filters already on the field are copied and
        // AllCaps is appended last. With one existing filter the new array has length 2 and
        // AllCaps sits at index 1. Plate text therefore reaches validation and the server
        // upper-cased.
        InputFilter[] editFilters = plate.getFilters();
        InputFilter[] newFilters = new InputFilter[editFilters.length + 1];
        System.arraycopy(editFilters, 0, newFilters, 0, editFilters.length);
        newFilters[editFilters.length] = new InputFilter.AllCaps();
        plate.setFilters(newFilters);

        name = findViewById(R.id.identification_name);

        Button save =  findViewById(R.id.save);
        Switch hasSticker = findViewById(R.id.Switch);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //validate data
                Map<String, String> output = validateFields(name.getText().toString(), plate.getText().toString());
                // validateFields returns exactly one key; "ko" carries every failure message
                // joined together.
                if(output.containsKey("ko")) showAlert(output.get("ko"));
                else {
                    AnalyticsUtils.logAnalyticsEvent(NewVehicleActivity.this,"vehicle","saveVehicle","saveVehicle");
                    // Connectivity is checked only after validation, so an offline user still sees
                    // field errors first; only the network call is skipped.
                    if(Connectivity.isOnline(ScillaApplication.getAppContext()))
                        saveVehicle(name.getText().toString(), plate.getText().toString(), hasSticker.isChecked());
                    else Toast.makeText(ScillaApplication.getAppContext(),R.string.toast_text_no_internet_connection,Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Appends the text of each failing check to one string, so several problems appear in a single
     * alert. The checks are independent: plate "" with name "Car" adds both the empty-plate and
     * the plate-length message. A plate needs at least 5 characters and a name at least 3.
     */
    private Map<String,String> validateFields(String name, String plate) {
        Map<String,String> output = new HashMap<>();
        String error = "";
        if(plate.isEmpty())error += getString(R.string.empty_plate_error);
        if(name.isEmpty())error += getString(R.string.empty_vehicle_name_error);
        if(plate.length()<5)error += getString(R.string.plate_min_chars_error);
        if(name.length()<3)error += getString(R.string.vehicle_name_min_chars_error);

        //vehicle already added on DB
        List<Vehicles> vehicles = databaseManager.getDaoSession().getVehiclesDao().loadAll();
        for(Vehicles v : vehicles) {
            if(v.getLicensePlate().equals(plate) && v.getName().equals(name)) {
                error += getString(R.string.vehicle_existing);
                break;
            }
        }

        // With no failure the map holds "ok" mapped to an empty string.
        if(!error.isEmpty()){
            output.put("ko", error);
        }else output.put("ok", error);
        return output;
    }

    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void saveVehicle(String name, String plate, boolean hasSticker) {
        final VehicleInteractor vehicleInteractor = new VehicleInteractor();

        // The dialog is cancelable, but nothing ties it to the request, so dismissing it does not
        // stop the call or its callback.
        progress = ProgressDialog.show(this, null, getString(R.string.loading), true, true);

        vehicleInteractor.addVehicle(this, name, plate, hasSticker, new OnVehicleReadyCallback.OnVehicleReady() {
            @Override
            public void OnVehicleSuccess(Vehicles vehicle) {
                progress.dismiss();

                // The event label embeds the id returned for the new vehicle, e.g.
                // "saveVehicle/42/success".
                AnalyticsUtils.logAnalyticsEvent(NewVehicleActivity.this,"vehicle","saveVehicleSuccess","saveVehicle/"+ vehicle.getId()+"/success");

                //Save favorite
                SharedPreference.setFavoriteVehicle(vehicle.getId());

                //Add to DB
                databaseManager.getDaoSession().insertOrReplace(vehicle);

                // The same caller extra used in onCreate picks the destination, with the
                // manage-vehicles screen tested first. FLAG_ACTIVITY_CLEAR_TOP brings an existing
                // instance of the target forward and removes the activities above it, this form
                // included.
                Bundle extras = getIntent().getExtras();
                if(extras!=null && extras.containsKey("com.posytron.atam.calling.activity") && extras.getString("com.posytron.atam.calling.activity").contains("ManageVehiclesActivity") ) {
                    Intent intent = new Intent(NewVehicleActivity.this, ManageVehiclesActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                else if( extras!=null && extras.containsKey("com.posytron.atam.calling.activity") && extras.getString("com.posytron.atam.calling.activity").contains("SubscriptionsPurchaseActivity") ) {
                    // The access token is prefixed with "at=" and Base64-encoded on one line. It
                    // is then URI-encoded because Base64 output may contain '+', '/' and '='.
                    // Finally it is appended as the login_data query to the shop URL taken from
                    // the incoming extras.
                    String loginData = SharedPreference.getUserAccessToken();
                    loginData = "at="+loginData;
                    loginData = Uri.encode(Base64.encodeToString(loginData.getBytes(), Base64.NO_WRAP));
                    Intent intent = new Intent(NewVehicleActivity.this, SubscriptionsPurchaseActivity.class);
                    intent.putExtra("com.posytron.atam.shop.url",extras.getString("com.posytron.atam.shop.url")+"?login_data="+loginData);

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(NewVehicleActivity.this, MainActivity.class);
                    // Default destination: the main screen, with a flag asking it to go to
                    // parking.
                    intent.putExtra("com.posytron.atam.to.parking", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }

            @Override
            public void OnVehicleServiceError(String error) {
                progress.dismiss();

                AnalyticsUtils.logAnalyticsEvent(NewVehicleActivity.this,"vehicle","saveVehicleError","saveVehicle/error");

                String mError = error;
                // A null service message is replaced by the generic error string, so the toast
                // always has text.
                if(mError==null) mError = getString(R.string.error);

                Toast.makeText(NewVehicleActivity.this, mError, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar back arrow closes the form, like the cancel button.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
