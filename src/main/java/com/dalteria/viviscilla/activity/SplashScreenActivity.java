package com.dalteria.viviscilla.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dalteria.viviscilla.DTO.ErrorResponse;
import com.dalteria.viviscilla.DTO.GenericResponse;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.apiCommunication.ApiService;
import com.dalteria.viviscilla.apiCommunication.ServiceGenerator;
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
                if (!response.isSuccessful() && response.code() == 412) {
                    ErrorResponse error = ApiErrorUtils.parseError(response);
                    ApiErrorUtils.showDialog(SplashScreenActivity.this, error.getError());
                    return;
                }
                openMain();
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                // senza rete l'app parte lo stesso
                openMain();
            }
        });
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
