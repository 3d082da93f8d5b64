/*
 * Lets the user request password recovery for the email they type. The button's click handler
 * checks connectivity, logs an analytics event and calls recoveryPassword. That method shows a
 * progress dialog and enqueues an asynchronous Retrofit call. The callback always dismisses that
 * dialog first, then picks what to show from the response. A message or error in a successful body
 * opens a dialog that closes the activity on OK, a 412 error body is parsed and shown through
 * ApiErrorUtils, and anything else gets a short toast.
 */
package com.dalteria.viviscilla.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dalteria.viviscilla.DTO.ErrorResponse;
import com.dalteria.viviscilla.DTO.GenericResponse;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.apiCommunication.ApiService;
import com.dalteria.viviscilla.apiCommunication.ServiceGenerator;
import com.dalteria.viviscilla.app.ScillaApplication;
import com.dalteria.viviscilla.utils.AnalyticsUtils;
import com.dalteria.viviscilla.utils.ApiErrorUtils;
import com.dalteria.viviscilla.utils.Connectivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PasswordRecoveryActivity extends AppCompatActivity {

    /**
     * Created anew on each recovery request and dismissed in both callback branches; it always
     * refers to the most recent dialog.
     */
    ProgressDialog progress;
    private Call<GenericResponse> call;
    /**
     * Read at click time and read again inside the callbacks, so the analytics labels use whatever
     * the field holds when the response arrives.
     */
    EditText email;

    @Override
    protected void onResume() {
        super.onResume();
        // Records a screen view on every return to the foreground, not only when the activity is
        // first created.
        AnalyticsUtils.trackAnalyticsScreen(PasswordRecoveryActivity.this, getString(R.string.password_recovery_tracker));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_recovery);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.black));
        setSupportActionBar(toolbar);
        // The home arrow enabled here is handled in onOptionsItemSelected, which simply finishes
        // the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        ((TextView)findViewById(R.id.main_title)).setText(getString(R.string.title_activity_password_recovery));

        email = findViewById(R.id.email);
        Button buttonPassword = findViewById(R.id.password_recovery);
        buttonPassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When offline, no request is sent and only a toast appears.
                if (Connectivity.isOnline(ScillaApplication.getAppContext())) {
                    AnalyticsUtils.logAnalyticsEvent(PasswordRecoveryActivity.this, "user", "passwordRecovery",
                            "passwordRecovery" + email.getText().toString());
                    recoveryPassword();
                } else {
                    Toast.makeText(ScillaApplication.getAppContext(), R.string.toast_text_no_internet_connection, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void recoveryPassword() {
        // The last two arguments make the dialog indeterminate and cancelable, so the user can
        // dismiss it while the request keeps running.
        progress = ProgressDialog.show(this, getString(R.string.app_name),
                getString(R.string.loading), true, true);

        ApiService api = ServiceGenerator.createService(ApiService.class);
        // The field text is sent exactly as typed; no trimming or format check happens before the
        // call.
        call = api.passwordRecovery(email.getText().toString());
        call.enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                progress.dismiss();
                // A successful status can still carry an error text. The message is checked first,
                // so when a body holds both, only the message is shown.
                if (response.isSuccessful()) {
                    if (response.body().getMessage() != null) {
                        AnalyticsUtils.logAnalyticsEvent(PasswordRecoveryActivity.this, "user", "passwordRecoverySuccess",
                                "passwordRecovery" + email.getText().toString() + "/success");
                        showDialog(response.body().getMessage());
                    } else if (response.body().getError() != null) {
                        AnalyticsUtils.logAnalyticsEvent(PasswordRecoveryActivity.this, "user", "passwordRecoveryError",
                                "passwordRecovery" + email.getText().toString() + "/error");
                        showDialog(response.body().getError());
                    } else {
                        Toast.makeText(PasswordRecoveryActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                } else if (response.errorBody() != null){
                    AnalyticsUtils.logAnalyticsEvent(PasswordRecoveryActivity.this, "user", "passwordRecoveryError",
                            "passwordRecovery" + email.getText().toString() + "/error");
                    // Only status 412 is parsed into an ErrorResponse and shown as a dialog; any
                    // other non-2xx code with an error body gets the generic toast.
                    if (response.code() != 412){
                        Toast.makeText(PasswordRecoveryActivity.this, getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                    } else {
                        ErrorResponse errorResponse = ApiErrorUtils.parseError(response);
                        ApiErrorUtils.showDialog(PasswordRecoveryActivity.this, errorResponse.getError());
                    }
                } else {
                    Toast.makeText(PasswordRecoveryActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                if (call.isCanceled()) {
                    return; // la schermata è stata chiusa (onDestroy)
                }
                // Reached on network or conversion failures; the progress dialog is dismissed
                // first so it does not stay on screen behind the toast.
                progress.dismiss();
                Log.d("onFailure", t.toString());
                Toast.makeText(PasswordRecoveryActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (call != null) {
            call.cancel(); // la risposta non arriva a una schermata chiusa
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Used for both the success message and a server-reported error, so in either case tapping OK
     * closes this screen.
     */
    private void showDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
