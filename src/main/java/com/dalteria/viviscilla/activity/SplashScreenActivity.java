/*
 * Runs a chain of three server calls before opening the main screen: a startup check, then a
 * download of poles, then one of zones. Each call starts only from the previous call's callback,
 * so they run in that order. Poles and zones are written into the local database when their
 * replies succeed, and a failed download still moves on to the next step. A network failure of the
 * startup check goes straight to the main screen, skipping both downloads. A 412 stops the chain
 * and shows the server's message instead.
 */
package com.dalteria.viviscilla.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dalteria.viviscilla.DTO.ErrorResponse;
import com.dalteria.viviscilla.DTO.GenericResponse;
import com.dalteria.viviscilla.DTO.PoleResponse;
import com.dalteria.viviscilla.DTO.ZonesResponse;
import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.apiCommunication.ApiService;
import com.dalteria.viviscilla.apiCommunication.ServiceGenerator;
import com.dalteria.viviscilla.dao.DaoSession;
import com.dalteria.viviscilla.dao.PointDao;
import com.dalteria.viviscilla.dao.Zone;
import com.dalteria.viviscilla.utils.ApiErrorUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        startupCheck();
    }

    /** Chiede al server se l'app può partire: un 412 porta il messaggio da mostrare (es. manutenzione). */
    private void startupCheck() {
        ApiService api = ServiceGenerator.createService(ApiService.class);
        api.startupCheck().enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                // Only 412 blocks startup: any other error status, such as 500, still proceeds to
                // the pole sync as if the check had passed.
                if (!response.isSuccessful() && response.code() == 412) {
                    ErrorResponse error = ApiErrorUtils.parseError(response);
                    // Returning here leaves the splash on screen under the dialog; nothing in this
                    // class opens the main screen afterwards.
                    ApiErrorUtils.showDialog(SplashScreenActivity.this, error.getError());
                    return;
                }
                syncPoles();
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                // senza rete l'app parte lo stesso, con le fermate e le zone già salvate
                openMain();
            }
        });
    }

    /** Le fermate nella tabella Pole, che la mappa e le corse leggono. */
    private void syncPoles() {
        ServiceGenerator.createService(ApiService.class).getPoles().enqueue(new Callback<PoleResponse>() {
            @Override
            public void onResponse(Call<PoleResponse> call, Response<PoleResponse> response) {
                if (response.isSuccessful()) {
                    DatabaseManager databaseManager = DatabaseManager.getInstance(SplashScreenActivity.this);
                    // The Pole rows are written in one transaction; insertOrReplace updates rows
                    // whose ids are already stored and adds new ones, but poles missing from the
                    // reply stay in the table.
                    databaseManager.openWritableDb();
                    databaseManager.getDaoSession().getPoleDao().insertOrReplaceInTx(response.body().getData());
                }
                // Called whether or not the reply succeeded, so a failed pole download never
                // blocks the zones.
                syncZones();
            }

            @Override
            public void onFailure(Call<PoleResponse> call, Throwable t) {
                syncZones();
            }
        });
    }

    /** Le zone di sosta, con i loro punti e periodi a pagamento, per la mappa e la sosta. */
    private void syncZones() {
        ServiceGenerator.createService(ApiService.class).getZones().enqueue(new Callback<ZonesResponse>() {
            @Override
            public void onResponse(Call<ZonesResponse> call, Response<ZonesResponse> response) {
                if (response.isSuccessful()) {
                    DaoSession session = DatabaseManager.getInstance(SplashScreenActivity.this).getDaoSession();
                    for (Zone zone : response.body().getData()) {
                        session.insertOrReplace(zone);
                        // The zone's old points are deleted first so stale ones don't linger;
                        // executeDeleteWithoutDetachingEntities removes them in SQL only and
                        // leaves any Point objects cached in the session as they are.
                        session.getPointDao().queryBuilder().where(PointDao.Properties.ZoneId.eq(zone.getId())).buildDelete().executeDeleteWithoutDetachingEntities();
                        // Plain insertInTx relies on the delete above having cleared this zone's
                        // points.
                        session.getPointDao().insertInTx(zone.getPoints());
                        // Payment periods are upserted but never cleared, so periods absent from
                        // the reply remain stored.
                        session.getNextPaymentPeriodDao().insertOrReplaceInTx(zone.getNextPaymentPeriods());
                    }
                }
                // openMain runs after every outcome of the zones call, ending the chain.
                openMain();
            }

            @Override
            public void onFailure(Call<ZonesResponse> call, Throwable t) {
                openMain();
            }
        });
    }

    /**
     * finish removes the splash, so Back from the main screen does not return to it.
     */
    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
