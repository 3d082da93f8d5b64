/*
 * Handles failed API calls in two independent steps. parseError turns a Retrofit response's error
 * body into an ErrorResponse through the app's shared Retrofit converter. showDialog shows an
 * error text in a modal dialog whose OK button restarts the app at SplashScreenActivity.
 */
package com.dalteria.viviscilla.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.dalteria.viviscilla.DTO.ErrorResponse;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.activity.SplashScreenActivity;
import com.dalteria.viviscilla.apiCommunication.ServiceGenerator;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Response;

public class ApiErrorUtils {

    public static ErrorResponse parseError(Response<?> response) {
        Converter<ResponseBody, ErrorResponse> converter = ServiceGenerator.retrofit().responseBodyConverter(ErrorResponse.class, new Annotation[0]);

        ErrorResponse error;

        try {
            // An IOException while reading or parsing the body is caught and replaced by an empty
            // ErrorResponse, so this failure reaches callers as an object rather than an
            // exception.
            error = converter.convert(response.errorBody());
        } catch (IOException e) {
            error = new ErrorResponse();
        }

        return error;
    }

    public static void showDialog(final Context context, String codeError) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable, so the back key and outside taps don't dismiss it; the OK button is the
        // way out.
        builder.setCancelable(false);
        builder.setTitle(R.string.app_name);
        builder.setMessage(codeError);
        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                Intent intent = new Intent(context, SplashScreenActivity.class);
                // NEW_TASK lets a non-Activity context start the activity, and CLEAR_TASK, which
                // needs NEW_TASK, empties the existing task so the back stack holds only the
                // splash screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);

            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
