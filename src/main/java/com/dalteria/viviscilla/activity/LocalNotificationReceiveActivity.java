/*
 * Shows a reminder's message extra in a dialog titled with the app name, then closes itself when
 * the dialog goes away.
 */
package com.dalteria.viviscilla.activity;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dalteria.viviscilla.R;

/** Un promemoria arrivato mentre l'app è in primo piano: il messaggio in una finestra. */
public class LocalNotificationReceiveActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(getIntent().getStringExtra("com.posytron.atam.notification_message"))
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The activity has no layout of its own, so it ends here whether the
                        // dialog closes by OK, Back or an outside touch; without this an empty
                        // screen would remain.
                        finish();
                    }
                })
                .show();
    }
}
