/*
 * Shows a server page in a WebView, taking its title, analytics screen name and URL from three
 * intent extras; the toolbar's up arrow closes it.
 */
package com.dalteria.viviscilla.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.utils.AnalyticsUtils;

/** Mostra una pagina del server (informativa privacy, info fermate e linee) con il titolo dato. */
public class GenericWebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_webview);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar just above installs the toolbar, which is why getSupportActionBar
        // can be used here without a null check.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("com.posytron.atam.webview.title"));

        AnalyticsUtils.trackAnalyticsScreen(this, getIntent().getStringExtra("com.posytron.atam.webview.tracker"));

        WebView webView = findViewById(R.id.web_view);
        // A plain WebViewClient keeps links the page follows inside this WebView instead of
        // handing them to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("com.posytron.atam.webview.url"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow arrives as android.R.id.home; finishing returns to whichever screen started
        // this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
