/*
 * Lists the user's active and archived vehicles from the local database and offers a button to add
 * one. Each resume first draws the stored rows, then asks the server for the vehicle list. On
 * success the reply replaces the local table and both lists are redrawn; a server error leaves the
 * stored rows on screen untouched.
 */
package com.dalteria.viviscilla.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.apiCommunication.services.vehicles.get.OnVehiclesReadyCallback;
import com.dalteria.viviscilla.apiCommunication.services.vehicles.get.VehiclesInteractor;
import com.dalteria.viviscilla.dao.Vehicles;
import com.dalteria.viviscilla.utils.adapters.VehiclesAdapter;

import java.util.List;

/** I veicoli dell'utente, attivi e archiviati, con l'aggiunta di uno nuovo. */
public class ManageVehiclesActivity extends AppCompatActivity {

    private DatabaseManager databaseManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_vehicles);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.manage_vehicles_menu);
        // Shared database instance, used both to read the two lists and to rewrite the vehicle
        // table.
        databaseManager = DatabaseManager.getInstance(this);

        findViewById(R.id.add_vehicle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ManageVehiclesActivity.this, NewVehicleActivity.class);
                // The caller's class name travels as an extra, telling NewVehicleActivity which
                // screen opened it.
                intent.putExtra("com.posytron.atam.calling.activity", ManageVehiclesActivity.class.getName());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Drawing from the database first shows the stored vehicles at once, before any network
        // reply arrives.
        showVehicles();
        new VehiclesInteractor().getVehicles(this, new OnVehiclesReadyCallback.OnVehiclesReady() {
            @Override
            public void OnVehiclesSuccess(List<Vehicles> vehicles) {
                // Dropping before inserting makes the table mirror the reply: a vehicle missing
                // from it disappears here too, and an empty reply leaves both lists empty.
                databaseManager.dropVehicles();
                databaseManager.openWritableDb();
                for (Vehicles vehicle : vehicles) {
                    // insertOrReplace keys on the row's id, so if the reply repeats an id only the
                    // last row with it is kept.
                    databaseManager.getDaoSession().insertOrReplace(vehicle);
                }
                showVehicles();
            }

            // Errors are ignored; the lists drawn at the start of onResume stay as they were.
            @Override
            public void OnVehiclesServiceError(String error) {
            }
        });
    }

    private void showVehicles() {
        show(R.id.vehicles_active, databaseManager.getActiveVehicles());
        show(R.id.vehicles_archived, databaseManager.getArchivedVehicles());
    }

    /**
     * Each call installs a fresh layout manager and adapter, so a redraw rebuilds the list instead
     * of updating it; the adapter also receives the database manager.
     */
    private void show(int listId, List<Vehicles> vehicles) {
        RecyclerView list = findViewById(listId);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new VehiclesAdapter(this, databaseManager, vehicles));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
