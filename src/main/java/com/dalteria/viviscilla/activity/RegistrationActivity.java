/*
 * Shows the registration form as a RecyclerView with one row per label in the registration_labels
 * array, plus a privacy-policy link. The registration button works only when online. It reads the
 * rows by position, converts gender and birth date, and posts everything through ApiService. The
 * reply becomes a dialog or a toast, and only a success message closes the screen when its dialog
 * is confirmed. The adapter and the button are held in static fields that onDestroy clears.
 */
package com.dalteria.viviscilla.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.viviscilla.DTO.ErrorResponse;
import com.dalteria.viviscilla.DTO.GenericResponse;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.apiCommunication.ApiService;
import com.dalteria.viviscilla.apiCommunication.ServiceGenerator;
import com.dalteria.viviscilla.app.ScillaApplication;
import com.dalteria.viviscilla.utils.AnalyticsUtils;
import com.dalteria.viviscilla.utils.ApiErrorUtils;
import com.dalteria.viviscilla.utils.Connectivity;
import com.dalteria.viviscilla.utils.adapters.Registration.RegistrationAdapter;
import com.dalteria.viviscilla.utils.adapters.Registration.RegistrationItem;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class RegistrationActivity extends AppCompatActivity {

    TextView links;
    /**
     * Static field shared by every instance of this screen; set in onCreate and set to null in
     * onDestroy.
     */
    public static Button registration;
    /**
     * Created in setupRecycler; registration() reads the typed values back from it.
     */
    public static RegistrationAdapter adapter;
    private RecyclerView recycler;
    ProgressDialog progress;


    /**
     * onResume to track screen analytics
     */
    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtils.trackAnalyticsScreen(this, getString(R.string.registration_tracker));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.black));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        TextView title = findViewById(R.id.main_title);
        title.setText(getString(R.string.title_activity_registration));
        links = findViewById(R.id.links);
        setLinks();
        recycler = findViewById(R.id.registration_list);
        registration = findViewById(R.id.registration);
        registration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check happens before any dialog or request, so an offline tap only shows a
                // toast.
                if (Connectivity.isOnline(ScillaApplication.getAppContext()))
                    registration();
                else
                    Toast.makeText(ScillaApplication.getAppContext(), R.string.toast_text_no_internet_connection, Toast.LENGTH_SHORT).show();
            }
        });
        // Must run before any click is handled, since registration() reads the adapter that this
        // call creates.
        setupRecycler();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // i campi statici non trattengono la schermata chiusa
        adapter = null;
        registration = null;
    }

    /**
     * Reads the form, posts it asynchronously and handles the reply on the callback; the progress
     * dialog covers the whole request.
     */
    private void registration() {
        progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.loading), true, true);
        List<RegistrationItem> registrationItems = adapter.getItems();
        // Fields are read by fixed positions 0 to 7, so the order of registration_labels must
        // match these indexes.
        String firstName = registrationItems.get(0).getEditText();
        String lastName = registrationItems.get(1).getEditText();
        String email = registrationItems.get(2).getEditText();
        String country = registrationItems.get(3).getEditText();
        String province = registrationItems.get(4).getEditText();
        String cap = registrationItems.get(5).getEditText();
        // Only the first character is sent, lowercased: "Female" becomes "f".
        String gender = registrationItems.get(6).getEditText().substring(0, 1).toLowerCase();
        DateFormat formateur = new SimpleDateFormat("dd/MM/yyyy");
        Date date = new Date();
        // If the text does not match dd/MM/yyyy, the exception is printed and date keeps the
        // current time from new Date().
        try {
            date = formateur.parse(registrationItems.get(7).getEditText());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // getTime is in milliseconds; dividing by 1000 sends whole seconds since the epoch.
        long birthday_atTimestamp = (date.getTime() / 1000);
        // The label embeds the typed email, and the success and error events below do the same.
        AnalyticsUtils.logAnalyticsEvent(this, "user", "registration", "registration" + email);
        ApiService registrationService = ServiceGenerator.createService(ApiService.class);
        final Call<GenericResponse> registrationResponseCall = registrationService.registration(firstName, lastName, email, country, province, cap, gender, birthday_atTimestamp);
        registrationResponseCall.enqueue(new retrofit2.Callback<GenericResponse>() {
            @Override
            public void onResponse(@NonNull Call<GenericResponse> call, Response<GenericResponse> response) {
                // Dismissed before branching, so every reply closes the dialog whatever path
                // follows.
                progress.dismiss();
                if (response.isSuccessful()) {
                    // A reply with a message counts as success and closes the screen after OK. A
                    // reply with only an error shows it and keeps the form. A reply with neither
                    // shows a toast.
                    if (response.body().getMessage() != null){
                        AnalyticsUtils.logAnalyticsEvent(RegistrationActivity.this, "user", "registrationSuccess", "registration" + email + "/success");
                        showDialog(response.body().getMessage(), true);
                    }else if (response.body().getError() != null){
                        AnalyticsUtils.logAnalyticsEvent(RegistrationActivity.this, "user", "registrationError", "registration" + email + "/error");
                        showDialog(response.body().getError(), false);
                    }else {
                        Toast.makeText(RegistrationActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (response.errorBody() != null) {
                        AnalyticsUtils.logAnalyticsEvent(RegistrationActivity.this, "user", "registrationError", "registration" + email + "/error");
                        // Only HTTP 412 has its error body parsed and shown in a dialog; any other
                        // failing code gets the generic toast.
                        if (response.code() != 412) {
                            Toast.makeText(RegistrationActivity.this, getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                        } else {
                            ErrorResponse errorResponse = ApiErrorUtils.parseError(response);
                            ApiErrorUtils.showDialog(RegistrationActivity.this, errorResponse.getError());
                        }
                    } else {
                        Toast.makeText(RegistrationActivity.this, getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                progress.dismiss();
                Log.d("onFailure", t.toString());
                Toast.makeText(RegistrationActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The screen closes only when finish is true and the user presses OK.
     */
    private void showDialog(String message, final boolean finish) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage(message);
        dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                if (finish) {
                    finish();
                }
            }
        });
        dialog.create().show();
    }

    /**
     * Manage the back press behavior
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One empty item per label. The adapter owns the typed values that registration() reads back.
     */
    private void setupRecycler() {
        String[] registrationArray = getResources().getStringArray(R.array.registration_labels);
        List<RegistrationItem> registrationItems = new ArrayList<>();
        for (int i = 0; i < registrationArray.length; i++) {
            RegistrationItem item = new RegistrationItem();
            item.setText(registrationArray[i]);
            registrationItems.add(item);
        }
        recycler.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // stackFromEnd fills the list from the bottom, so the last rows stay in view when the
        // content is taller than the screen.
        layoutManager.setStackFromEnd(true);
        recycler.setLayoutManager(layoutManager);
        recycler.setItemAnimator(new DefaultItemAnimator());
        adapter = new RegistrationAdapter(this, registrationItems);
        recycler.setAdapter(adapter);
    }

    /**
     * Joins three strings and makes only the middle privacy text clickable and colored.
     */
    private void setLinks() {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        String registrationText1 = getString(R.string.registration_text_1);
        final String registrationPrivacy = getString(R.string.registration_privacy);
        String registrationText3 = getString(R.string.registration_text_3);
        stringBuilder.append(registrationText1);
        stringBuilder.append(registrationPrivacy);
        // start is taken after the privacy text is appended, so start - privacy length to start
        // covers exactly that text. For example, with a first text of 10 chars and privacy of 7,
        // the span is 10 to 17.
        int start = stringBuilder.length();
        stringBuilder.append(registrationText3);
        // When online, a tap opens the privacy policy at server_url + "privacy-policy" in
        // GenericWebViewActivity.
        stringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if (Connectivity.isOnline(ScillaApplication.getAppContext())) {
                    Intent intent = new Intent(RegistrationActivity.this, GenericWebViewActivity.class);
                    intent.putExtra("com.posytron.atam.webview.title", getString(R.string.registration_privacy));
                    intent.putExtra("com.posytron.atam.webview.url", getString(R.string.server_url) + "privacy-policy");
                    intent.putExtra("com.posytron.atam.webview.tracker", "privacyPolicy");
                    startActivity(intent);
                } else {
                    Toast.makeText(ScillaApplication.getAppContext(), R.string.toast_text_no_internet_connection, Toast.LENGTH_SHORT).show();
                }
            }
        }, start - registrationPrivacy.length(), start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent)), start - registrationPrivacy.length(), start, 0);
        links.setText(stringBuilder);
        // Without LinkMovementMethod, taps on the TextView would not reach the ClickableSpan.
        links.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
