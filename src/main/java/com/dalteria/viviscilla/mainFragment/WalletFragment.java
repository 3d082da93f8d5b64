/*
 * Shows the user's wallet as web pages in a WebView under three tabs: balance, top-up and
 * transactions. Each page URL carries the access token as login_data. Tab taps, link clicks,
 * pull-to-refresh and the refresh menu item all load pages through onTabTapped, handleUrl or
 * reloadView, which show a loading dialog that onPageFinished dismisses. handleUrl keeps the
 * selected tab and the refresh item in step with the page being opened. onPageFinished locks the
 * tabs and the navigation drawer while a page from the checked payment host is shown. The top-up
 * tab (position 1) has no refresh: its menu item is hidden and pull-to-refresh stops at once.
 */
package com.dalteria.viviscilla.mainFragment;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.activity.MainActivity;
import com.dalteria.viviscilla.utils.AnalyticsUtils;
import com.dalteria.viviscilla.utils.Connectivity;
import com.dalteria.viviscilla.utils.SharedPreference;

/**
 * The host must be a MainActivity, because onCreateView and onPageFinished cast getActivity to it.
 */
public class WalletFragment extends Fragment {

    private TabLayout mTabLayout;
    private LinearLayout tabStrip;
    /**
     * Being static, this field holds the WebView of the most recently created instance and can be
     * reached without a fragment reference.
     */
    public static WebView webView;
    /**
     * Start pages of tabs 0, 1 and 2, built once in onCreateView. handleUrl compares clicked URLs
     * against them.
     */
    private String balanceUrl, rechargeUrl, archiveUrl;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressDialog progress;

    /**
     * Stored by onCreateOptionsMenu. Until then it is null and setRefreshActionButtonState does
     * nothing.
     */
    private Menu optionsMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        AnalyticsUtils.trackAnalyticsScreen(getActivity(), getString(R.string.wallet_fragment_tracker));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_wallet, container, false);
        ((MainActivity) getActivity()).setActionBarTitle(false, getString(R.string.wallet_menu));

        mTabLayout = v.findViewById(R.id.tabs);
        // Reselecting a tab also calls onTabTapped, so tapping the current tab reloads its start
        // page.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                onTabTapped(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                onTabTapped(tab.getPosition());
            }
        });

        // The first child of the TabLayout is taken as the strip that holds the individual tab
        // views. onPageFinished blocks touches on those views.
        tabStrip = (LinearLayout) mTabLayout.getChildAt(0);

        // "at=" plus the token is Base64-encoded without line breaks, then URI-encoded so that
        // characters such as +, / and = survive in the query string.
        String at = Uri.encode(Base64.encodeToString(("at=" + SharedPreference.getUserAccessToken()).getBytes(),
                Base64.NO_WRAP));
        balanceUrl = getString(R.string.shop_url) + "mio-account/woo-wallet/?login_data=" + at;
        rechargeUrl = getString(R.string.shop_url) + "mio-account/woo-wallet/add/?login_data=" + at;
        archiveUrl = getString(R.string.shop_url) + "mio-account/woo-wallet-transactions/?login_data=" + at;

        webView = v.findViewById(R.id.web_view);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // The first page is the balance page, matching tab 0, which is selected when the layout
        // starts.
        webView.loadUrl(balanceUrl);

        // The dialog is shown after the load starts, and onPageFinished dismisses it.
        progress = ProgressDialog.show(getContext(), getString(R.string.app_name),
                getString(R.string.loading), true, true);

        WebSettings webSettings = webView.getSettings();
        // Multiple-window support makes the WebView call onCreateWindow for links that ask for a
        // new window, instead of ignoring them.
        webSettings.setSupportMultipleWindows(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // The new WebView is never added to the layout. Returning true and sending the
                // message hands it to the page, and its first navigation goes through handleUrl.
                WebView newWebView = new WebView(getContext());
                // la finestra nuova non si mostra: le sue pagine si aprono nella web view della scheda
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return handleUrl(view, url);
                    }
                });
                WebView.WebViewTransport transport =
                    (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(view, url);
            }

            // This overload is used from API 24 onward and the String overload on older versions.
            // Both send the URL to handleUrl.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(view, request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Per prevenire crash in caso di mancato attach a MainActivity
                if (isAdded()) {
                    // Se paypal, disabilito la possibilità di tornare indietro cambiando scheda
                    if (url.toLowerCase().contains("paypal.com")) {
                        // Returning true from each tab's touch listener consumes the touch, so
                        // tabs cannot be switched while a payment page is open. The else branch
                        // returns false to restore normal taps.
                        for (int i = 0; i < tabStrip.getChildCount(); i++) {
                            tabStrip.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {

                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    return true;
                                }
                            });
                        }
                        // The drawer is locked closed and the home icon is made transparent, so
                        // the user also cannot leave through the drawer.
                        FragmentDrawer.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(android.R.color.transparent);
                    } else {
                        for (int i = 0; i < tabStrip.getChildCount(); i++) {
                            tabStrip.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {

                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    return false;
                                }
                            });
                        }
                        FragmentDrawer.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.hamb);
                    }
                    // Errors while resetting the refresh indicator or dismissing the dialog are
                    // only logged.
                    try {
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                            swipeRefreshLayout.destroyDrawingCache();
                            swipeRefreshLayout.clearAnimation();
                        }
                        progress.dismiss();
                    } catch (Exception e) {
                        Log.d("Exception", e.toString());
                    }
                }
            }
        });

        swipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                boolean isInternetAvailable = Connectivity.isOnline(getContext());
                if (isInternetAvailable) {
                    // Refreshing is cancelled on the top-up tab, or if the tabs do not exist yet.
                    // Any other tab reloads its start page.
                    if (mTabLayout == null || mTabLayout.getSelectedTabPosition() == 1) {
                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        swipeRefreshLayout.setRefreshing(true);
                        reloadView();
                    }
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        // Configure the refreshing colors
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        return v;
    }

    /**
     * Hides the refresh item for tab 1 and shows it for the others. It opens a new dialog only
     * when none is showing, so repeated taps do not stack dialogs. Positions 0, 1 and 2 load their
     * tab's start URL.
     */
    private void onTabTapped(int position) {
        if (isAdded()) {
            setRefreshActionButtonState(position != 1);
            if (!progress.isShowing()) {
                progress = ProgressDialog.show(getContext(), getString(R.string.app_name), getString(R.string.loading),
                        true, true);
            }
            switch (position) {
                case 0:
                    AnalyticsUtils.logAnalyticsEvent(getContext(), "wallet", "walletBalance", "walletBalance");
                    webView.loadUrl(balanceUrl);
                    break;
                case 1:
                    AnalyticsUtils.logAnalyticsEvent(getContext(), "wallet", "addWallet", "addWallet");
                    webView.loadUrl(rechargeUrl);
                    break;
                case 2:
                    AnalyticsUtils.logAnalyticsEvent(getContext(), "wallet", "walletTransactions", "walletTransactions");
                    webView.loadUrl(archiveUrl);
                    break;
            }
        }
    }

    /**
     * Switches tabs only when a tab's start URL contains the whole clicked URL and the clicked URL
     * contains that tab's path. For example, clicking rechargeUrl matches only tab 1, because
     * balanceUrl does not contain it even though it contains "mio-account/woo-wallet/". Selecting
     * a tab also fires the tab listener, which loads that tab's start URL before the loadUrl
     * below.
     */
    private boolean handleUrl(WebView view, String url) {
        if (balanceUrl.toLowerCase().contains(url.toLowerCase())
                && url.toLowerCase().contains("mio-account/woo-wallet/")) {
            setRefreshActionButtonState(true);
            mTabLayout.getTabAt(0).select();
        }
        if (rechargeUrl.toLowerCase().contains(url.toLowerCase())
                && url.toLowerCase().contains("mio-account/woo-wallet/add/")) {
            setRefreshActionButtonState(false);
            mTabLayout.getTabAt(1).select();
        }
        if (archiveUrl.toLowerCase().contains(url.toLowerCase())
                && url.toLowerCase().contains("mio-account/woo-wallet-transactions/")) {
            setRefreshActionButtonState(true);
            mTabLayout.getTabAt(2).select();
        }
        // Every URL is loaded in the main web view, even when it came from a popup view, and
        // returning true stops the calling view from loading it itself.
        webView.loadUrl(url);
        if (isAdded() && !progress.isShowing()) {
            progress = ProgressDialog.show(getContext(), getString(R.string.app_name),
                    getString(R.string.loading), true, true);
        }
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu removes the host's items before the wallet menu is inflated.
        menu.clear();
        optionsMenu = menu;
        inflater.inflate(R.menu.wallet, menu);
        // pass the Menu object to the superclass.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            reloadView();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setRefreshActionButtonState(boolean visibility) {
        if (optionsMenu != null) {
            final MenuItem refreshItem = optionsMenu.findItem(R.id.action_refresh);
            if (refreshItem != null) {
                if (visibility) {
                    refreshItem.setVisible(true);
                } else {
                    refreshItem.setVisible(false);
                }
            }
        }
    }

    /**
     * Reloads the start page of the selected tab, and only after the tabs exist. It shows the
     * loading dialog before the switch, even for tab 1.
     */
    private void reloadView() {
        if (mTabLayout != null) {
            if (!progress.isShowing()) {
                progress = ProgressDialog.show(getContext(), getString(R.string.app_name), getString(R.string.loading),
                        true, true);
            }
            int tabSelected = mTabLayout.getSelectedTabPosition();
            switch (tabSelected) {
                case 0:
                    webView.loadUrl(balanceUrl);
                    break;
                case 1:
                    // il segnalatore di refresh è disabilitato
                    break;
                case 2:
                    webView.loadUrl(archiveUrl);
                    break;
            }
        }
    }

}
