/*
 * Shows a login form and, on success, stores the session and replaces itself with the menu entry
 * it stood in for. forEntry packs that entry number into the arguments next to any extras. The
 * login button calls login, which posts the credentials through Retrofit and handles the answer in
 * a callback. On success the token and profile go to shared preferences and
 * MainActivity.displayView is called with the entry and the same arguments. On failure a dialog or
 * toast reports the error and the form stays.
 */
package com.dalteria.viviscilla.mainFragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dalteria.viviscilla.DTO.ErrorResponse;
import com.dalteria.viviscilla.DTO.LoginResponse;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.activity.MainActivity;
import com.dalteria.viviscilla.activity.PasswordRecoveryActivity;
import com.dalteria.viviscilla.activity.RegistrationActivity;
import com.dalteria.viviscilla.apiCommunication.ApiService;
import com.dalteria.viviscilla.apiCommunication.ServiceGenerator;
import com.dalteria.viviscilla.model.UserProfile;
import com.dalteria.viviscilla.utils.AnalyticsUtils;
import com.dalteria.viviscilla.utils.ApiErrorUtils;
import com.dalteria.viviscilla.utils.SharedPreference;
import com.google.gson.Gson;
import com.onesignal.OneSignal;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Accesso: al posto delle sezioni che vogliono un utente, finché nessuno ha fatto login. */
public class LoginFragment extends Fragment {

    /** La voce del menu da aprire dopo il login. */
    public static final String ENTRY = "com.posytron.atam.login.entry";

    private ProgressDialog progress;

    /**
     * Copies the caller's extras into a new Bundle so the given one is not changed, then adds
     * ENTRY, which replaces any ENTRY already present in the extras. For example, forEntry(2,
     * null) gives arguments that hold only ENTRY = 2.
     */
    public static LoginFragment forEntry(int entry, Bundle extras) {
        Bundle args = extras != null ? new Bundle(extras) : new Bundle();
        args.putInt(ENTRY, entry);
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        ((MainActivity) getActivity()).setActionBarTitle(false, getString(R.string.login));
        final EditText email = v.findViewById(R.id.login_email);
        final EditText password = v.findViewById(R.id.login_password);
        v.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The email is trimmed of surrounding spaces; the password is sent exactly as
                // typed.
                login(email.getText().toString().trim(), password.getText().toString());
            }
        });
        v.findViewById(R.id.go_to_registration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), RegistrationActivity.class));
            }
        });
        v.findViewById(R.id.go_to_password_recovery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), PasswordRecoveryActivity.class));
            }
        });
        return v;
    }

    private void login(final String email, String password) {
        // The dialog is indeterminate and cancelable. Cancelling it closes only the dialog; the
        // call still completes and its callback still runs.
        progress = ProgressDialog.show(getActivity(), getString(R.string.app_name), getString(R.string.loading), true, true);
        ApiService service = ServiceGenerator.createService(ApiService.class);
        service.login(email, password).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                // Dismissed before the isAdded check so the dialog closes even when the fragment
                // has been detached meanwhile. In that case the response is dropped, including a
                // successful one.
                progress.dismiss();
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccessful()) {
                    UserProfile user = response.body().getData();
                    // The token and profile are kept under these two keys, with the profile stored
                    // as Gson JSON of the UserProfile.
                    SharedPreference.addToSharedPreferencesByKey("USER_ACCESSTOKEN", response.body().getToken());
                    SharedPreference.addToSharedPreferencesByKey("USER_PROFILE", new Gson().toJson(user));
                    // il tag che il logout cancella
                    OneSignal.sendTag("user_" + user.getId(), "true");
                    AnalyticsUtils.logAnalyticsEvent(getContext(), "user", "login", "login/" + email);
                    // The arguments come from forEntry, so ENTRY is set. The whole bundle, extras
                    // included, goes on to the opened entry.
                    Bundle args = getArguments();
                    ((MainActivity) getActivity()).displayView(args.getInt(ENTRY), args);
                } else {
                    ErrorResponse errorResponse = ApiErrorUtils.parseError(response);
                    // Code 412 gets its own dialog through ApiErrorUtils. Other codes show the
                    // server's message if the error body has one, and a generic toast otherwise.
                    if (response.code() == 412) {
                        ApiErrorUtils.showDialog(getContext(), errorResponse.getError());
                    } else if (errorResponse.getError() != null) {
                        new AlertDialog.Builder(getContext())
                                .setTitle(R.string.app_name)
                                .setMessage(errorResponse.getError())
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    } else {
                        Toast.makeText(getContext(), R.string.generic_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                // Reached when no HTTP response is delivered, such as on a network failure or when
                // the body cannot be converted.
                progress.dismiss();
                Log.d("onFailure", t.toString());
                if (isAdded()) {
                    Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
