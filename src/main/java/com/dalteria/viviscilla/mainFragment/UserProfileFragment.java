/*
 * Shows the signed-in user's profile as a list of label and value rows. The list is filled first
 * from the profile cached in SharedPreference, then refreshed from the server when online, and
 * that fetch also rewrites the cache. The logout button clears the stored token and profile,
 * empties several local database tables, cancels scheduled local notifications and restarts
 * MainActivity. On each resume the fragment asks AdvInteractor for an advert for this screen at
 * the tracked location. onAdvSuccess then picks one of three displays by the advert's typology: a
 * native ad, a banner AdView, or an image banner with a tracked link. The host must be a
 * MainActivity, because onCreateView casts to it.
 */
package com.dalteria.viviscilla.mainFragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.gson.Gson;
import com.dalteria.viviscilla.DTO.ErrorResponse;
import com.dalteria.viviscilla.DTO.UserMeResponse;
import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.activity.MainActivity;
import com.dalteria.viviscilla.apiCommunication.ApiService;
import com.dalteria.viviscilla.apiCommunication.ServiceGenerator;
import com.dalteria.viviscilla.apiCommunication.services.adv.AdvInteractor;
import com.dalteria.viviscilla.apiCommunication.services.adv.OnAdvReadyCallback;
import com.dalteria.viviscilla.app.ScillaApplication;
import com.dalteria.viviscilla.dao.NotificationSetting;
import com.dalteria.viviscilla.dao.Parking;
import com.dalteria.viviscilla.dao.ParkingSubscriptionNotification;
import com.dalteria.viviscilla.model.Adv;
import com.dalteria.viviscilla.model.UserProfile;
import com.dalteria.viviscilla.utils.AdsUtils;
import com.dalteria.viviscilla.utils.AnalyticsUtils;
import com.dalteria.viviscilla.utils.ApiErrorUtils;
import com.dalteria.viviscilla.utils.Connectivity;
import com.dalteria.viviscilla.utils.LocationTracker;
import com.dalteria.viviscilla.utils.SharedPreference;
import com.dalteria.viviscilla.utils.adapters.UserProfile.UserProfileAdapter;
import com.dalteria.viviscilla.utils.adapters.UserProfile.UserProfileItem;
import com.dalteria.viviscilla.utils.custom_tabs.CustomTabActivityHelper;
import com.dalteria.viviscilla.utils.local_notification.LocalNotification;
import com.onesignal.OneSignal;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements OnAdvReady so AdvInteractor can report an advert or an error. Both callbacks can
 * arrive after the user has left, so each one checks isAdded before touching views or resources.
 */
public class UserProfileFragment extends Fragment implements OnAdvReadyCallback.OnAdvReady {

    private RecyclerView recycler;
    /**
     * Loading dialog created by userMe and dismissed from every path of its callback. It is
     * replaced on each call.
     */
    ProgressDialog progress;
    private Button logout;
    /**
     * Created in onResume and stopped in onPause, so it is only set between those two calls.
     */
    LocationTracker locationTracker;
    /**
     * Three alternative advert slots. onAdvSuccess makes one visible and hides the others, and
     * onAdvServiceError only reveals the image banner.
     */
    private ImageView banner;
    private AdView adView;
    private UnifiedNativeAdView unifiedNativeAdView;

    private AdvInteractor advInteractorImpl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        AnalyticsUtils.trackAnalyticsScreen(getActivity(), getString(R.string.profile_fragment_tracker));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to the container, because the fragment manager adds the
        // returned view itself.
        View v = inflater.inflate(R.layout.fragment_user_profile, container, false);
        ((MainActivity) getActivity()).setActionBarTitle(false, getString(R.string.user_profile));

        banner = v.findViewById(R.id.banner);
        adView =  v.findViewById(R.id.adView);
        unifiedNativeAdView = v.findViewById(R.id.native_ad_view);
        recycler = v.findViewById(R.id.user_profile_list);

        logout = v.findViewById(R.id.logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //delete one signal tag
                UserProfile userProfile = SharedPreference.getUserProfile();
                // The cached profile is read at the top of the listener, before
                // cleanAccessTokenandUserMe clears it, so its id and email are still available for
                // the push tag and the analytics event.
                OneSignal.deleteTag("user_"+userProfile.getId());
                //logout Analytics
                AnalyticsUtils.logAnalyticsEvent(getContext(),"user","logout","logout/"+userProfile.getEmail());
                SharedPreference.cleanAccessTokenandUserMe();
                DatabaseManager databaseManager = DatabaseManager.getInstance(getContext());
                // The active parking is read before the parking tables are dropped, so its id is
                // still available for cancelling its expiry reminders below.
                Parking activeParking = databaseManager.getActiveParking();
                databaseManager.dropWallet();
                databaseManager.dropVehicles();
                databaseManager.dropParkings();
                databaseManager.dropParkingSubscription();
                //remove notification
                //custom subscription notification
                databaseManager.cleanNotificationSettings();
                // Each subscription reminder is cancelled using its stored date as the
                // notification key.
                for (ParkingSubscriptionNotification parkingSubscriptionNotification : databaseManager.getDaoSession().getParkingSubscriptionNotificationDao().loadAll()) {
                    LocalNotification.cancelNotification(getContext(), parkingSubscriptionNotification.getDate());
                }
                //scadenza parcheggio notification
                if (activeParking != null) {
                    List<NotificationSetting> notificationSettingList = databaseManager
                            .getDaoSession().loadAll(NotificationSetting.class);
                    for (NotificationSetting notificationSetting : notificationSettingList) {
                        // The key is built from the active parking's id and each setting's missing
                        // minutes, which gives one cancellation per configured reminder time.
                        LocalNotification.cancelNotification(getContext(), (activeParking.getId() + notificationSetting.getMissingMinutes()));
                    }
                }
                // CLEAR_TOP reuses an existing MainActivity in the task and finishes any
                // activities above it, and the extra tells it to open the profile flow.
                Intent login = new Intent(getContext(), MainActivity.class);
                login.putExtra("com.posytron.atam.to.profile", true);
                login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(login);
            }
        });
        getData();
        return v;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Shows the cached profile at once, so the list is filled even offline. It calls the server
     * only when a connection is reported, and userMe redraws the list if that call succeeds.
     */
    private void getData() {
        //first retrieve user profile from sp
        UserProfile userProfile = SharedPreference.getUserProfile();
        setupRecycler(userProfile);
        //and the call server
        final boolean isInternetAvailable = Connectivity.isOnline(ScillaApplication.getAppContext());
        if(isInternetAvailable) {
            userMe();
        }
    }

    /**
     * Turns a Unix timestamp in seconds into a dd/MM/yyyy string in the device time zone. For
     * example, "86400" becomes 86,400,000 ms, one day after the epoch. A null, empty or
     * non-numeric value yields null, which then becomes the row's value.
     */
    private String getDate(String timestamp) {
        if (timestamp != null && !timestamp.isEmpty()) {
            Date date = null;
            try {
                date = new java.util.Date(Long.parseLong(timestamp)*1000L);
            }
            catch(Exception e) {
                //Do nothing
            }
            DateFormat sdf = new java.text.SimpleDateFormat("dd/MM/yyyy");
            if (date != null) {
                return sdf.format(date);
            }
        }
        return null;
    }

    /**
     * Pairs each label from user_profile_labels with the value at the same index. The order of the
     * values must therefore match the label array, and that array must not be longer than the six
     * values built here. With no profile, every row shows an empty string.
     */
    private void setupRecycler(UserProfile userProfile) {
        String[] labels = getResources().getStringArray(R.array.user_profile_labels);
        String[] values = {"", "", "", "", "", ""};
        if (userProfile != null) {
            values = new String[]{userProfile.getFirstname(), userProfile.getLastname(),
                    userProfile.getEmail(), userProfile.getTelephone(),
                    userProfile.getGender(), getDate(userProfile.getBirthdate())};
        }
        List<UserProfileItem> items = new ArrayList<UserProfileItem>();
        for (int i = 0; i < labels.length; i++) {
            UserProfileItem item = new UserProfileItem();
            item.setKey(labels[i]);
            item.setValue(values[i]);
            items.add(item);
        }

        recycler.setHasFixedSize(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recycler.setLayoutManager(layoutManager);
        recycler.setItemAnimator(new DefaultItemAnimator());
        // A new adapter is built on every call instead of updating the old one, so the cached and
        // server passes each replace the whole list.
        UserProfileAdapter adapter = new UserProfileAdapter(getContext(), items);
        recycler.setAdapter(adapter);
    }

    private void userMe() {
        // The last argument makes the dialog cancelable, so the user can dismiss it while the
        // request is still running.
        progress = ProgressDialog.show(getActivity(), getString(R.string.app_name), getString(R.string.loading), true, true);

        //Create service
        ApiService service = ServiceGenerator.createService(ApiService.class);
        Call<UserMeResponse> call = service.me();
        call.enqueue(new Callback<UserMeResponse>() {
            @Override
            public void onResponse(Call<UserMeResponse> call, Response<UserMeResponse> response) {
                progress.dismiss();
                // On success the profile is cached as JSON under USER_PROFILE. This happens even
                // when the fragment is no longer attached, so the next visit starts from the fresh
                // data.
                if (response.isSuccessful()) {
                    UserMeResponse userMeResponse = response.body();
                    UserProfile userProfile = userMeResponse.getData();
                    Gson gson = new Gson();
                    String json = gson.toJson(userProfile);
                    SharedPreference.addToSharedPreferencesByKey("USER_PROFILE", json);
                    // Per prevenire crash in caso di mancato attach a MainActivity
                    if (isAdded()) {
                        // setupRecycler reads resources and the context, which are not available
                        // once the fragment is detached.
                        setupRecycler(userProfile);
                    }
                } else if (isAdded()) { // l'utente può aver già lasciato la schermata
                    if (response.errorBody() != null) {
                        progress.dismiss();
                        ErrorResponse errorResponse= ApiErrorUtils.parseError(response);
                        // A 412 shows the server's own error message in a dialog. Any other HTTP
                        // error gets a generic toast.
                        switch (response.code()) {
                            case 412:
                                ApiErrorUtils.showDialog(getContext(), errorResponse.getError());
                                break;
                            default:
                                Toast.makeText(getContext(), getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } else {
                        progress.dismiss();
                        Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<UserMeResponse> call, Throwable t) {
                // Network failures are only logged, and the list keeps showing the cached profile.
                progress.dismiss();
                Log.d("onFailure", t.toString());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A tracker is created on every resume and stopped in onPause. The advert request uses the
        // coordinates known at this moment together with this screen's tracker name.
        locationTracker = new LocationTracker(getContext());
        advInteractorImpl = new AdvInteractor();
        advInteractorImpl.getAdv(UserProfileFragment.this,
                getString(R.string.profile_fragment_tracker), locationTracker.getLatitude(), locationTracker.getLongitude());
    }

    @Override
    public void onPause() {
        super.onPause();
        locationTracker.stopUsingTracker();
    }
    @Override
    public void onAdvSuccess(final Adv adv) {
        if (isAdded()) {
            // Each delivered advert is logged as a view under this screen's tracker name and the
            // advert's id.
            AnalyticsUtils.logAnalyticsEvent(getContext(), "adv", "view", getString(R.string.profile_fragment_tracker) + "/" + adv.getId());
            // "nativeAdmob" loads a native ad and "admob" loads a banner AdView. Any other
            // typology shows the advert's own image in the banner slot.
            if(adv.getTypology().equals("nativeAdmob")){
                banner.setVisibility(View.GONE);
                adView.setVisibility(View.GONE);
                AdLoader adLoader = new AdLoader.Builder(getContext(), getString(R.string.ad_native_unit_id))
                        .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                            // OnUnifiedNativeAdLoadedListener implementation.
                            @Override
                            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {

                                // A native ad can arrive after the fragment is detached. In that
                                // case the ad view is destroyed instead of being filled.
                                if (isAdded()) {
                                    // Show the ad
                                    unifiedNativeAdView.setVisibility(View.VISIBLE);
                                    // This method sets the text, images and the native ad, etc into the ad
                                    // view.
                                    AdsUtils.populateNativeAdView(unifiedNativeAdView, unifiedNativeAd);
                                } else {
                                    unifiedNativeAdView.destroy();
                                }

                            }

                        })
                        .withAdListener(new AdListener() {
                            // Load failures are ignored, so the native view stays without content.
                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                            }
                        })
                        .withNativeAdOptions(new NativeAdOptions.Builder()
                                .build())
                        .build();

                adLoader.loadAd(new AdRequest.Builder().build());
            } else if(adv.getTypology().equals("admob")) {
                unifiedNativeAdView.setVisibility(View.GONE);
                banner.setVisibility(View.GONE);
                adView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                // Start loading the ad in the background.
                adView.loadAd(adRequest);
            } else {
                unifiedNativeAdView.setVisibility(View.GONE);
                adView.setVisibility(View.GONE);
                // If the image fails to load, Glide shows the placeholder drawable instead.
                Glide.with(getContext()).load(adv.getBannerImageUrl()).error(R.drawable.ads_placeholder).into(banner);
                banner.setVisibility(View.VISIBLE);
                // A click handler is set only when the advert has a link.
                if(!TextUtils.isEmpty(adv.getBannerLink())) {
                    banner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnalyticsUtils.logAnalyticsEvent(getContext(), "adv", "click", getString(R.string.profile_fragment_tracker) + "/" + adv.getId());
                            // check internet availability
                            final boolean isInternetAvailable = Connectivity.isOnline(ScillaApplication.getAppContext());
                            if(isInternetAvailable){
                                // The click goes to the server's tracking endpoint, which carries
                                // the advert id, the URL-encoded target link and the device's
                                // ANDROID_ID as redirectTo and udid.
                                String advUrl = getString(R.string.server_url) + String.format("api/v2/adv/tracking/%s/around?redirectTo=%s&udid=%s", adv.getId(), Uri.encode(adv.getBannerLink()), Settings.Secure.getString(ScillaApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID));

                                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                                int colorTabToolbar = ContextCompat.getColor(getContext(), R.color.white);
                                builder.setToolbarColor(colorTabToolbar);
                                builder.addDefaultShareMenuItem();
                                CustomTabsIntent customTabsIntent = builder.build();

                                // The fallback given to the helper opens the URI with any app that
                                // handles ACTION_VIEW.
                                CustomTabActivityHelper.openCustomTab(getActivity(), customTabsIntent, Uri.parse(advUrl), new CustomTabActivityHelper.CustomTabFallback() {
                                    @Override
                                    public void openUri(Activity activity, Uri uri) {
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                    }
                                });
                            }else{
                                // The application context is used so the toast does not depend on
                                // this fragment's activity.
                                Toast.makeText(ScillaApplication.getAppContext(), R.string.toast_text_no_internet_connection, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    // Clears any listener left by an earlier advert, so an image advert without a
                    // link does not open the previous target.
                    banner.setOnClickListener(null);
                }
            }
        }
    }

    @Override
    public void onAdvServiceError(String message) {
        // Shows the placeholder image in the banner slot and leaves the other advert views as they
        // are.
        if (isAdded()) {
            banner.setVisibility(View.VISIBLE);
            banner.setImageResource(R.drawable.ads_placeholder);
        }
    }

}
