/*
 * Decodes a push notification from a JSON string extra and shows its title and body in a dialog.
 * The Read button opens NewsDetailActivity for the news item carried in the push, passing its id,
 * its URL and a heading taken from its first category or, failing that, the generic news label.
 * Any dismissal finishes this activity, which has no layout of its own.
 */
package com.dalteria.viviscilla.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.model.NewsWithCategories;
import com.dalteria.viviscilla.model.PushNotification;
import com.google.gson.Gson;

/** Una notizia arrivata con una push mentre l'app è in primo piano: titolo, testo e il link per leggerla. */
public class PushReceiveActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declared final so the Read button's listener can use it later.
        final PushNotification push = new Gson().fromJson(getIntent().getStringExtra("com.posytron.atam.notification.object"), PushNotification.class);
        new AlertDialog.Builder(this)
                .setTitle(push.getTitle())
                .setMessage(push.getBody())
                .setPositiveButton(R.string.read, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NewsWithCategories news = push.getNewsDetail();
                        Intent intent = new Intent(PushReceiveActivity.this, NewsDetailActivity.class);
                        intent.putExtra("com.posytron.atam.news.id", news.getId());
                        intent.putExtra("com.posytron.atam.news.url", news.getUrl());
                        // Heading rule: with categories [Traffic, Events] the detail screen is
                        // titled Traffic; with a null or empty list it gets the news menu string.
                        intent.putExtra("com.posytron.atam.news.maintitle", news.getCategories() != null && news.getCategories().size() > 0
                                ? news.getCategories().get(0).getName() : getString(R.string.news_menu));
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.close, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs for Read, Close, Back and outside touches alike, so the activity
                        // closes with the dialog; after Read, NewsDetailActivity has already been
                        // started.
                        finish();
                    }
                })
                .show();
    }
}
