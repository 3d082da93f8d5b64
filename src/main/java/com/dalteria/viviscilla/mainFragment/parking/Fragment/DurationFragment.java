/*
 * Lets the user pick a parking duration on a circular slider and shows the resulting end time,
 * expected cost and remaining credit. It then starts a new parking or extends the active one
 * through the start and extend interactors. Zone, vehicle, address and position come from
 * AddressDataSingleton, which setUserVisibleHint reads; onCreateView fills it from the active
 * parking when one exists. The slider listener turns ring positions into whole hours, moves
 * newDate and finishDate, and reruns calculateCostExpected, which prices the span from
 * currentMinDate to newDate across the zone's payment periods. A handler reruns a refresh task
 * every minute so the window start follows the clock, and a recharge dialog opens a web top-up
 * page and reloads the balance when that page hands control back to the app.
 */
package com.dalteria.viviscilla.mainFragment.parking.Fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.activity.MainActivity;
import com.dalteria.viviscilla.activity.ParkingDetailActivity;
import com.dalteria.viviscilla.apiCommunication.services.balance.BalanceInteractor;
import com.dalteria.viviscilla.apiCommunication.services.balance.OnBalanceReadyCallback;
import com.dalteria.viviscilla.apiCommunication.services.parking.extend.ExtendParkingInteractor;
import com.dalteria.viviscilla.apiCommunication.services.parking.extend.OnExtendParkingReadyCallback;
import com.dalteria.viviscilla.apiCommunication.services.parking.start.OnStartParkingReadyCallback;
import com.dalteria.viviscilla.apiCommunication.services.parking.start.StartParkingInteractor;
import com.dalteria.viviscilla.dao.NextPaymentPeriod;
import com.dalteria.viviscilla.dao.NotificationSetting;
import com.dalteria.viviscilla.dao.Parking;
import com.dalteria.viviscilla.dao.Zone;
import com.dalteria.viviscilla.mainFragment.parking.AddressDataSingleton;
import com.dalteria.viviscilla.mainFragment.parking.NewParkingFragment;
import com.dalteria.viviscilla.model.ScheduleNotification;
import com.dalteria.viviscilla.utils.ActivitiesUtils;
import com.dalteria.viviscilla.utils.AnalyticsUtils;
import com.dalteria.viviscilla.utils.Connectivity;
import com.dalteria.viviscilla.utils.HtmlUtils;
import com.dalteria.viviscilla.utils.SharedPreference;
import com.dalteria.viviscilla.utils.local_notification.LocalNotification;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.mitador.circularslider.CircularSlider;

/**
 * Keeps times as Date objects or epoch milliseconds in fields, while server calls and payment
 * periods use epoch seconds, so each boundary converts with TimeUnit.
 */
public class DurationFragment extends Fragment {
    private CircularSlider circularSlider;
    private Button startParking, recharge;
    private TextView durationparking, creditInsufficient, minDuration;
    private TextView endDate, expectedCost, remainingCredit;
    private TextView zoneCode, vehicle, address, zoneName;
    private Zone selectedZone;
    private ProgressDialog progress;
    /**
     * Chosen end of parking in epoch milliseconds; it is sent to the server as seconds and
     * compared with currentMinDate to enforce the one hour minimum.
     */
    private Long finishDate;
    /**
     * Refresh task that re-posts itself every minute on timerHandler until onDestroyView removes
     * it.
     */
    private Runnable updater;
    /**
     * currentDate is the reference for the displayed duration, currentMinDate the earliest end and
     * start of the priced span, currentMaxDate the cap 24 hours ahead, and newDate the end picked
     * on the slider.
     */
    private Date currentDate, newDate, currentMinDate, currentMaxDate;
    /**
     * Must be true before setUserVisibleHint does any work, because that method touches views that
     * only exist after onCreateView.
     */
    boolean isFragmentLoaded = false;
    /**
     * minute is the slider angle scaled to 0..480 units, hours the whole hours picked, and turns
     * the lap offset; starting turns at 1 cancels the minus one in the hours formula on the first
     * lap.
     */
    private int minute = 0, hours = 0, turns = 1;
    /**
     * Last values seen by the slider listener, used to detect a lap wrap and to skip updates when
     * the hour count has not changed.
     */
    private double previousMinute = 0, previousHours = 0;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment.
     */
    private Handler timerHandler = new Handler();
    private DatabaseManager databaseManager;
    /**
     * Extra time added to now to get the earliest end; at zero, currentMinDate equals the current
     * time and the minimum-duration charge in calculateCostExpected adds nothing.
     */
    private int MIN_DURATION_MILLS = 0;
    /**
     * 3600000 ms is one hour: the shortest span accepted for a new parking and, on the next field,
     * for an extension.
     */
    private int MIN_DURATION_NEW_PARKING_MILLS = 3600000;
    private int MIN_DURATION_EXTEND_PARKING_MILLS = 3600000;

    /**
     * Sets the default window for a new parking: earliest end at now plus MIN_DURATION_MILLS,
     * latest end 24 hours ahead, and the chosen end equal to the earliest. onCreateView later
     * moves the window to the active parking's end when there is one.
     */
    @Override
    public void onCreate(final Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        databaseManager = DatabaseManager.getInstance(getContext());
        currentDate = getCurrentTime();
        currentMinDate = addToDate(getCurrentTime(), 0, (int) TimeUnit.MILLISECONDS.toMinutes(MIN_DURATION_MILLS));
        currentMaxDate = addToDate(getCurrentTime(), 24, 0);
        newDate = currentMinDate;
    }

    @SuppressLint("SetTextI18n")
    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept final so the slider listener can switch the info and duration containers on every
        // move.
        final View view = inflater.inflate(R.layout.fragment_duration, container, false);

        zoneCode = view.findViewById(R.id.zoneCode);
        zoneName = view.findViewById(R.id.zoneName);
        address = view.findViewById(R.id.address);
        vehicle = view.findViewById(R.id.vehicle_name);
        durationparking = view.findViewById(R.id.duration_parking);
        expectedCost = view.findViewById(R.id.expected_cost);
        remainingCredit = view.findViewById(R.id.remaining_credit);
        circularSlider = view.findViewById(R.id.circularSlider);
        startParking = view.findViewById(R.id.start_parking);
        creditInsufficient = view.findViewById(R.id.credit_insufficient);
        minDuration = view.findViewById(R.id.min_duration);
        recharge = view.findViewById(R.id.recharge);

        recharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.logAnalyticsEvent(getContext(), "parking", "recharge", "recharge");
                showRecharge();
            }
        });

        // Checks connectivity first, then branches on whether the database holds an active
        // parking: with none, a new parking starts after a confirm dialog; with one, the extension
        // is sent right away.
        startParking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Connectivity.isOnline(getContext())) {
                    // is internet available.
                    final Parking p = databaseManager.getActiveParking();

                    if (p == null) {
                        //start new parking

                        if (finishDate - currentMinDate.getTime() < MIN_DURATION_NEW_PARKING_MILLS) {
                            // Reached when the added span is under one hour; for example, an end
                            // 45 minutes after currentMinDate gives 2700000 ms, below 3600000, so
                            // only the toast is shown and nothing is sent.
                            Toast.makeText(getContext(), getString(R.string.min_duration_new_parking), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        AnalyticsUtils.logAnalyticsEvent(getContext(), "parking", "startParking", "startParking");
                        showStartComfirm();
                    } else {
                        //extend parking
                        if (finishDate - currentMinDate.getTime() < MIN_DURATION_EXTEND_PARKING_MILLS) {
                            // For an extension, currentMinDate is the active parking's end, so the
                            // end must move at least one more hour past it.
                            Toast.makeText(getContext(), getString(R.string.min_duration_extend_parking), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Cancelable indeterminate dialog; each callback below dismisses it before
                        // doing anything else.
                        progress = ProgressDialog.show(getContext(), getString(R.string.app_name), getString(R.string.loading), true, true);
                        ExtendParkingInteractor extendParkingInteractor = new ExtendParkingInteractor();
                        // The new end goes out in epoch seconds, the same unit the parking end
                        // dates use elsewhere in this class.
                        extendParkingInteractor.extendParking(getContext(), p.getId(),
                                TimeUnit.MILLISECONDS.toSeconds(finishDate),
                                new OnExtendParkingReadyCallback.OnExtendParkingReady() {
                                    @Override
                                    public void OnExtendSuccess(Parking parking) {
                                        progress.dismiss();
                                        AnalyticsUtils.logAnalyticsEvent(getContext(), "parking", "extendParking", "extendParking" + "/" + parking.getId() + "/success");
                                        // Rebuilds reminders for the new end, one for each active
                                        // NotificationSetting.
                                        List<NotificationSetting> notificationSettingList = databaseManager.getDaoSession().loadAll(NotificationSetting.class);
                                        List<ScheduleNotification> scheduleNotifications = new ArrayList<>();
                                        for (NotificationSetting n : notificationSettingList) {
                                            if (n.getActive()) {
                                                // Fires missingMinutes before the end, in epoch
                                                // seconds; for example, end 36000 with 15 missing
                                                // minutes gives 36000 - 900 = 35100.
                                                ScheduleNotification scheduleNotification = new ScheduleNotification(parking.getId() + n.getMissingMinutes(),
                                                        parking.getEndDate() - TimeUnit.MINUTES.toSeconds(n.getMissingMinutes()),
                                                        n.getMessage(),
                                                        "parking");
                                                scheduleNotifications.add(scheduleNotification);
                                            }
                                        }
                                        LocalNotification.scheduledNotification(getContext(), scheduleNotifications);
                                        // Vehicle and zone are written before the parking, and the
                                        // parking's foreign ids are copied from them, so the saved
                                        // parking's ids match the rows just written.
                                        databaseManager.getDaoSession().insertOrReplace(parking.pickVehicle());
                                        databaseManager.getDaoSession().insertOrReplace(parking.pickZone());
                                        parking.setVehicleId(parking.pickVehicle().getId());
                                        parking.setParkingZoneId(parking.pickZone().getId());
                                        databaseManager.getDaoSession().insertOrReplace(parking);
                                        Intent intent = new Intent(getContext(), ParkingDetailActivity.class);
                                        intent.putExtra("com.posytron.atam.parking_id", parking.getId());

                                        // The extra put on the detail screen depends on whether
                                        // NewParkingFragment's shared bundle holds the map key.
                                        if (NewParkingFragment.bundle != null && NewParkingFragment.bundle.containsKey("com.posytron.atam.from.map")) {
                                            intent.putExtra("com.posytron.atam.from.map", true);
                                        } else {
                                            intent.putExtra("com.posytron.atam.from_new_parking", true);
                                        }
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void OnExtendServiceError(String errorMessage) {
                                        progress.dismiss();
                                        AnalyticsUtils.logAnalyticsEvent(getContext(), "parking", "extendParkingError", "extendParking" + "/" + p.getId() + "/error");
                                        // A null message from the service falls back to the
                                        // generic error string.
                                        if (errorMessage == null)
                                            errorMessage = getString(R.string.error);
                                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                                        // After the toast, returns to MainActivity with CLEAR_TOP
                                        // and the parking-menu extra.
                                        Intent intent = new Intent(getContext(), MainActivity.class);
                                        intent.putExtra("com.posytron.atam.to.parking_menu", true);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                });
                    }
                } else {
                    Toast.makeText(getContext(), getString(R.string.toast_text_no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Maps the ring position to degrees and reverses the direction. It then divides by 0.75
        // degrees per unit, giving 480 units per lap, which is 8 hours at 60 units each.
        circularSlider.setOnSliderMovedListener(new CircularSlider.OnSliderMovedListener() {
            @Override
            public void onSliderMoved(double unitPositionInRingView) {
                view.findViewById(R.id.info_container).setVisibility(View.GONE);
                view.findViewById(R.id.duration_container).setVisibility(View.VISIBLE);

                // Example: position 0.25 gives 90 degrees, the reversal below makes it 270, and
                // 270 / 0.75 gives minute 360.
                double currentMinute = Math.toDegrees(unitPositionInRingView * 2 * Math.PI);

                // Negative positions are brought into 0..360 degrees before the reversal.
                if (currentMinute < 0) {
                    currentMinute += Math.toDegrees(2 * Math.PI);
                }
                currentMinute = Math.toDegrees(2 * Math.PI) - currentMinute;

                minute = (int) (currentMinute / 0.75);

                //check is one hour become two hours or two hours become one hour
                if (minute <= 120 && previousMinute >= 360) {
                    // A jump from the top of the range (360 or more) to the bottom (120 or less)
                    // means the ring passed its zero point going forward, so eight hours are
                    // added; the opposite jump takes eight away.
                    turns = turns + 8;
                } else if (minute >= 360 && previousMinute <= 120) {
                    turns = turns - 8;
                }

                // Integer division gives whole hours; for example, minute 360 on the first lap
                // (turns 1) yields -1 + 6 + 1 = 6, and the same spot on the next lap (turns 9)
                // yields 14.
                hours = -1 + minute / 60 + turns;
                previousMinute = minute;

                //prevent calling anything when not change
                if (previousHours == hours)
                    return;

                // Stored only after the early return, so the cost and view work runs once per
                // change of hour.
                previousHours = hours;

                float expected;
                // Negative hours come from winding back past the first lap; the end snaps to
                // currentMinDate and the duration shows MIN_DURATION_MILLS.
                if (hours < 0) {
                    newDate = currentMinDate;
                    expected = calculateCostExpected().get("expected");
                    durationparking.setText(setTime(MIN_DURATION_MILLS));
                    finishDate = currentMinDate.getTime();
                    endDate.setText(formatDate(currentMinDate));
                    expectedCost.setText(round(expected) + " " + "\u20AC");
                    // The stored balance is a string parsed as a float; the remaining credit shows
                    // a negative value when the cost exceeds it.
                    remainingCredit.setText(round(Float.parseFloat(SharedPreference.getCurrentBalance()) - expected) + " " + "\u20AC");
                } else {
                    newDate = addToDate(currentMinDate, hours, 0);

                    // Caps the end at 24 hours after the time currentMaxDate was last computed.
                    if (newDate.getTime() > currentMaxDate.getTime())
                        newDate = currentMaxDate;

                    expected = calculateCostExpected().get("expected");
                    finishDate = newDate.getTime();

                    endDate.setText(formatDate(newDate));
                    // Duration is measured from currentDate, which for an extension is the current
                    // end, so only the added time is shown.
                    long timeDifference = newDate.getTime() - currentDate.getTime();
                    durationparking.setText(setTime(timeDifference));
                    expectedCost.setText(round(expected) + " " + "\u20AC");
                    remainingCredit.setText(round(Float.parseFloat(SharedPreference.getCurrentBalance()) - expected) + " " + "\u20AC");
                }

                // The button state is chosen in order: below the minimum first, then a zero or
                // negative cost, and otherwise enabled.
                int minimumMillisRequired = databaseManager.getActiveParking() == null ? MIN_DURATION_NEW_PARKING_MILLS : MIN_DURATION_EXTEND_PARKING_MILLS;
                if (finishDate - currentMinDate.getTime() < minimumMillisRequired) {
                    startParking.setEnabled(false);
                    startParking.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.background_zone_grey));
                    // Padding is set again after the background swap, because setting a background
                    // drawable can replace the view's padding with the drawable's.
                    startParking.setPadding((int) ActivitiesUtils.convertDpToPixel(16), 0, (int) ActivitiesUtils.convertDpToPixel(16), 0);
                    minDuration.setVisibility(View.VISIBLE);

                    if (databaseManager.getActiveParking() == null) {
                        minDuration.setText(getString(R.string.min_duration_new_parking));
                    } else {
                        minDuration.setText(getString(R.string.min_duration_extend_parking));
                    }
                } else if (expected <= 0) {
                    // A zero or negative expected cost disables the button and shows the
                    // no_paid_range message.
                    startParking.setEnabled(false);
                    startParking.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.background_zone_grey));
                    startParking.setPadding((int) ActivitiesUtils.convertDpToPixel(16), 0, (int) ActivitiesUtils.convertDpToPixel(16), 0);
                    minDuration.setVisibility(View.VISIBLE);
                    minDuration.setText(getString(R.string.no_paid_range));
                } else {
                    startParking.setEnabled(true);
                    startParking.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.background_button_login));
                    minDuration.setVisibility(View.GONE);
                }

                // The credit check runs after the button logic and can hide both the start button
                // and the min-duration text that was just set.
                if (expected > Float.parseFloat(SharedPreference.getCurrentBalance())) {
                    remainingCredit.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                    creditInsufficient.setVisibility(View.VISIBLE);
                    recharge.setVisibility(View.VISIBLE);
                    startParking.setVisibility(View.INVISIBLE);
                    minDuration.setVisibility(View.GONE);
                } else {
                    remainingCredit.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                    creditInsufficient.setVisibility(View.GONE);
                    recharge.setVisibility(View.GONE);
                    startParking.setVisibility(View.VISIBLE);
                }
            }
        });


        // endDate is looked up only here, after the listener is attached; the listener reads it
        // only when the slider moves.
        endDate = view.findViewById(R.id.end_date);
        // Initial state shows the earliest end and the minimum duration before any slider
        // movement.
        finishDate = currentMinDate.getTime();
        endDate.setText(formatDate(currentMinDate));
        durationparking.setText(setTime(MIN_DURATION_MILLS));


        //refresh every minute
        updater = new Runnable() {
            @Override
            public void run() {
                // Skips the update while the fragment is detached or before a zone has been read,
                // but re-posts itself in every case.
                if(isAdded() && selectedZone != null) {
                    // Only a new parking's window follows the clock; for an extension,
                    // currentMinDate stays at the active end.
                    if (databaseManager.getActiveParking() == null) {
                        currentDate = getCurrentTime();
                        currentMinDate = addToDate(currentDate, 0, (int) TimeUnit.MILLISECONDS.toMinutes(MIN_DURATION_MILLS));
                    }
                    currentMaxDate = addToDate(getCurrentTime(), 24, 0);
                    // Derives the end again from the hours already picked, so the same offset
                    // slides forward with time.
                    newDate = addToDate(currentMinDate, hours, 0);
                    finishDate = newDate.getTime();
                    endDate.setText(formatDate(newDate));
                }
                timerHandler.postDelayed(updater, TimeUnit.MINUTES.toMillis(1));
            }
        };
        // post runs the first refresh on a later pass of the looper, after this method has
        // returned.
        timerHandler.post(updater);
        // Set before the setUserVisibleHint(true) call below, which returns without work
        // otherwise.
        isFragmentLoaded = true;

        AddressDataSingleton addressDataSingleton = AddressDataSingleton.getInstance();

        Parking currentParking = databaseManager.getActiveParking();
        // With an active parking, the shared address data is reloaded from it, and the window
        // starts at its end (epoch seconds turned into milliseconds), which turns the screen into
        // an extension form.
        if (currentParking != null) {
            minDuration.setText(getString(R.string.min_duration_extend_parking));
            addressDataSingleton.setZone(currentParking.getParkingZone());
            addressDataSingleton.setVehicle(currentParking.getVehicle());
            addressDataSingleton.setAddress(currentParking.getAddress());
            addressDataSingleton.setPosition(new LatLng(currentParking.getLatitude(), currentParking.getLongitude()));

            // The minimum offset is cleared so the extension window starts exactly at the active
            // end.
            MIN_DURATION_MILLS = 0;
            currentDate = new Date(TimeUnit.SECONDS.toMillis(currentParking.getEndDate()));
            currentMinDate = new Date(TimeUnit.SECONDS.toMillis(currentParking.getEndDate()));
            newDate = currentMinDate;
            startParking.setText(getString(R.string.extension_parking));
        }

        // Called here so the zone, vehicle and cost fill in once the views exist and any extension
        // window is in place.
        setUserVisibleHint(true);
        return view;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        timerHandler.removeCallbacks(updater); // onCreateView lo fa ripartire
    }

    /**
     * Shows a fixed-size confirm dialog; only its confirm button starts the parking, and it passes
     * the sticker switch state to the service.
     */
    private void showStartComfirm() {
        final View view = getLayoutInflater().inflate(R.layout.alert_start_parking, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(view);
        final AlertDialog showedAlert = builder.create();
        showedAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        showedAlert.show();
        // The window size is set after show(): 360 by 540 dp converted to pixels.
        showedAlert.getWindow().setLayout((int) ActivitiesUtils.convertDpToPixel(360),
                (int) ActivitiesUtils.convertDpToPixel(540));
        TextView startParkingMessage = view.findViewById(R.id.start_parking_message);
        startParkingMessage.setText(HtmlUtils.fromHtml(getString(R.string.start_parking_message)));
        Button cancel = view.findViewById(R.id.cancel);
        final Switch sticker = view.findViewById(R.id.Switch);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showedAlert.dismiss();
            }
        });
        Button confirm = view.findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progress = ProgressDialog.show(getContext(), getString(R.string.app_name), getString(R.string.loading), true, true);
                AddressDataSingleton addressDataSingleton = AddressDataSingleton.getInstance();

                StartParkingInteractor startParkingInteractor = new StartParkingInteractor();
                // Every value except finishDate and the switch comes from AddressDataSingleton, so
                // its vehicle, zone and position must be non-null here.
                startParkingInteractor.startParking(getContext(), addressDataSingleton.getVehicle().getId(),
                        TimeUnit.MILLISECONDS.toSeconds(finishDate),
                        addressDataSingleton.getZone().getId(),
                        addressDataSingleton.getAddress(),
                        addressDataSingleton.getPosition().latitude, addressDataSingleton.getPosition().longitude, sticker.isChecked(),
                        new OnStartParkingReadyCallback.OnStartParkingReady() {
                            @Override
                            public void OnStartSuccess(Parking parking) {
                                progress.dismiss();
                                AnalyticsUtils.logAnalyticsEvent(getContext(), "parking", "startParkingSuccess", "startParking" + parking.getId() + "/success");
                                // Same reminder, storage and navigation steps as the extend
                                // success path.
                                List<NotificationSetting> notificationSettingList = databaseManager.getDaoSession().loadAll(NotificationSetting.class);
                                List<ScheduleNotification> scheduleNotifications = new ArrayList<>();

                                for (NotificationSetting n : notificationSettingList) {
                                    if (n.getActive()) {
                                        ScheduleNotification scheduleNotification = new ScheduleNotification(parking.getId() + n.getMissingMinutes(),
                                                parking.getEndDate() - TimeUnit.MINUTES.toSeconds(n.getMissingMinutes()),
                                                n.getMessage(),
                                                "parking");
                                        scheduleNotifications.add(scheduleNotification);
                                    }
                                }

                                LocalNotification.scheduledNotification(getContext(), scheduleNotifications);
                                databaseManager.getDaoSession().insertOrReplace(parking.pickVehicle());
                                databaseManager.getDaoSession().insertOrReplace(parking.pickZone());
                                parking.setVehicleId(parking.pickVehicle().getId());
                                parking.setParkingZoneId(parking.pickZone().getId());
                                databaseManager.getDaoSession().insertOrReplace(parking);

                                Intent intent = new Intent(getContext(), ParkingDetailActivity.class);
                                intent.putExtra("com.posytron.atam.parking_id", parking.getId());

                                if (NewParkingFragment.bundle != null && NewParkingFragment.bundle.containsKey("com.posytron.atam.from.map")) {
                                    intent.putExtra("com.posytron.atam.from.map", true);
                                } else {
                                    intent.putExtra("com.posytron.atam.from_new_parking", true);
                                }
                                startActivity(intent);
                            }

                            @Override
                            public void OnStartServiceError(String errorMessage) {
                                // On failure, returns to MainActivity with the parking extra
                                // instead of the parking-menu extra used by the extend path.
                                progress.dismiss();
                                AnalyticsUtils.logAnalyticsEvent(getContext(), "parking", "startParkingError", "startParking" + "/error");
                                if (errorMessage == null)
                                    errorMessage = getString(R.string.error);
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(getContext(), MainActivity.class);
                                intent.putExtra("com.posytron.atam.to.parking", true);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        });
            }
        });
    }

    /**
     * Prices the span from currentMinDate to newDate over the zone's payment periods, all in epoch
     * seconds. It copies each period, picks the start and end indices, trims those two copies to
     * the span, then adds minutes times rate for each paid slot in range. It switches to the
     * after-first-hour rate once an hour of paid time has been counted. It returns the counted
     * paid time in milliseconds under "duration" and the cost under "expected".
     */
    private HashMap<String, Float> calculateCostExpected() {
        HashMap<Integer, NextPaymentPeriod> nextPaymentPeriodMap = new HashMap<>();
        float expectedCost = 0;

        int i, start = 0, end = 0;
        int durationMillisEachSlot = 0;
        for (i = 0; i < selectedZone.getNextPaymentPeriods().size(); i++) {

            NextPaymentPeriod nextPaymentPeriod = selectedZone.getNextPaymentPeriods().get(i);

            // Copies are trimmed below, so the zone's own periods keep their original bounds.
            nextPaymentPeriod = new NextPaymentPeriod(nextPaymentPeriod.getId(),
                    nextPaymentPeriod.getStartDate(),
                    nextPaymentPeriod.getEndDate(),
                    nextPaymentPeriod.getDescription(),
                    nextPaymentPeriod.getCostPerMinute(),
                    nextPaymentPeriod.getCostPerMinuteAfterFirstHour(),
                    nextPaymentPeriod.getZoneIdForNextPaymentPeriod());

            // The start test includes the period start and excludes its end, while the end test
            // below does the opposite, so an end exactly on a boundary belongs to the earlier
            // period. When several periods match, the last one wins; when none match, both indices
            // stay 0.
            if (TimeUnit.MILLISECONDS.toSeconds(currentMinDate.getTime()) >= nextPaymentPeriod.getStartDate() &&
                    TimeUnit.MILLISECONDS.toSeconds(currentMinDate.getTime()) < nextPaymentPeriod.getEndDate()) {
                // end is reset together with start, so a span inside one period gives start ==
                // end.
                start = i;
                end = i;
            }
            if (TimeUnit.MILLISECONDS.toSeconds(newDate.getTime()) > nextPaymentPeriod.getStartDate() &&
                    TimeUnit.MILLISECONDS.toSeconds(newDate.getTime()) <= nextPaymentPeriod.getEndDate()) {
                end = i;
            }

            nextPaymentPeriodMap.put(i, nextPaymentPeriod);
        }

        // Example: a 9:00-12:00 period holding a 10:00-11:30 span is priced as 10:00-11:30.
        nextPaymentPeriodMap.get(start).setStartDate(TimeUnit.MILLISECONDS.toSeconds(currentMinDate.getTime()));
        nextPaymentPeriodMap.get(end).setEndDate(TimeUnit.MILLISECONDS.toSeconds(newDate.getTime()));

        // The minimum-duration charge reads the untrimmed period at start and compares its length
        // in minutes with MIN_DURATION_MILLS in minutes; when the latter is zero, the term adds
        // nothing.
        if (TimeUnit.SECONDS.toMinutes(selectedZone.getNextPaymentPeriods().get(start).getEndDate()) -
                TimeUnit.SECONDS.toMinutes(selectedZone.getNextPaymentPeriods().get(start).getStartDate())
                > TimeUnit.MILLISECONDS.toMinutes(MIN_DURATION_MILLS)) {
            expectedCost += TimeUnit.MILLISECONDS.toMinutes(MIN_DURATION_MILLS) *
                    selectedZone.getNextPaymentPeriods().get(start).getCostPerMinute();
        } else {
            expectedCost += TimeUnit.MILLISECONDS.toMinutes(MIN_DURATION_MILLS) *
                    selectedZone.getNextPaymentPeriods().get(start + 1).getCostPerMinute();
        }


        // durationMillisEachSlot grows only over slots that are in range and have a non-zero rate.
        // It decides which rate applies to each following slot, so the order in which map entries
        // come out affects where the first hour ends.
        Iterator it = nextPaymentPeriodMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            Integer key = (Integer) pair.getKey();
            NextPaymentPeriod nextPaymentPeriod = (NextPaymentPeriod) pair.getValue();
            // Free slots (cost per minute 0) are skipped and do not count toward the first hour.
            if (key >= start && key <= end && nextPaymentPeriod.getCostPerMinute() != 0) {
                // Once more than an hour is counted, the whole slot uses the after-first-hour
                // rate, with 60 seconds added to its length.
                if (durationMillisEachSlot > TimeUnit.HOURS.toMillis(1)) {
                    expectedCost += TimeUnit.SECONDS.toMinutes(nextPaymentPeriod.getEndDate() - nextPaymentPeriod.getStartDate() + 60) *
                            nextPaymentPeriod.getCostPerMinuteAfterFirstHour();
                } else if ((int) TimeUnit.SECONDS.toMillis(nextPaymentPeriod.getEndDate() - nextPaymentPeriod.getStartDate()) + durationMillisEachSlot >= TimeUnit.HOURS.toMillis(1)) {
                    // The slot crosses the hour mark; for example, 20 minutes already counted plus
                    // a 90-minute slot gives 40 minutes at the base rate and 50 at the
                    // after-first-hour rate.
                    long firstHourDuration = TimeUnit.HOURS.toMillis(1) - durationMillisEachSlot;
                    long afterFirstHourDuration = (int) TimeUnit.SECONDS.toMillis(nextPaymentPeriod.getEndDate() - nextPaymentPeriod.getStartDate()) + durationMillisEachSlot - TimeUnit.HOURS.toMillis(1);
                    expectedCost += TimeUnit.MILLISECONDS.toMinutes(firstHourDuration) * nextPaymentPeriod.getCostPerMinute() +
                            TimeUnit.MILLISECONDS.toMinutes(afterFirstHourDuration) * nextPaymentPeriod.getCostPerMinuteAfterFirstHour();
                } else {
                    // The slot stays within the first hour and uses the base rate; toMinutes
                    // truncates partial minutes.
                    expectedCost += TimeUnit.SECONDS.toMinutes(nextPaymentPeriod.getEndDate() - nextPaymentPeriod.getStartDate()) *
                            nextPaymentPeriod.getCostPerMinute();
                }
                // Added after pricing, so the next slot sees the paid time that came before it.
                durationMillisEachSlot += (int) TimeUnit.SECONDS.toMillis(nextPaymentPeriod.getEndDate() - nextPaymentPeriod.getStartDate());
            }
        }
        HashMap<String, Float> sum = new HashMap<>();
        sum.put("duration", (float) durationMillisEachSlot);
        sum.put("expected", expectedCost);
        return sum;
    }

    private Date getCurrentTime() {
        return Calendar.getInstance().getTime();
    }

    /**
     * Shows 24-hour hours and minutes only, in the default time zone, so an end on the next day
     * shows just its time.
     */
    private String formatDate(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        return formatter.format(date);
    }

    /**
     * Adds fixed elapsed milliseconds to the epoch value, so the result is exactly that many hours
     * and minutes later.
     */
    private Date addToDate(Date date, int hours, int minute) {
        return new Date(date.getTime() + TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minute));
    }

    /**
     * Fills the zone, vehicle, address and cost views from AddressDataSingleton and sets
     * selectedZone, which calculateCostExpected and the refresh task need. It does nothing before
     * onCreateView sets isFragmentLoaded, or while the vehicle or zone is missing.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        AddressDataSingleton addressDataSingleton = AddressDataSingleton.getInstance();
        if (isVisibleToUser && isFragmentLoaded) {
            if (addressDataSingleton.getVehicle() == null || addressDataSingleton.getZone() == null) {
                return;
            }

            selectedZone = addressDataSingleton.getZone();

            zoneCode.setText(addressDataSingleton.getZone().getCode());
            // The zone's color string is applied to the zone background; Color.parseColor throws
            // IllegalArgumentException on a string it does not recognize.
            GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.background_zone);
            drawable.setColor(Color.parseColor(addressDataSingleton.getZone().getColor()));
            zoneCode.setBackgroundDrawable(drawable);
            zoneName.setText(addressDataSingleton.getZone().getName());

            if (addressDataSingleton.getAddress() != null) {
                address.setText(addressDataSingleton.getAddress());
            } else {
                address.setText("");
            }
            vehicle.setText(addressDataSingleton.getVehicle().getName());
            // The cost uses whatever currentMinDate and newDate hold; before any slider move, that
            // is the zero-length span at the earliest end.
            float expected = calculateCostExpected().get("expected");

            expectedCost.setText(round(expected) + " " + "\u20AC");
            remainingCredit.setText(round(Float.parseFloat(SharedPreference.getCurrentBalance()) - expected) + " " + "\u20AC");

            // Same credit check as the slider listener, without the button enablement step.
            if (expected > Float.parseFloat(SharedPreference.getCurrentBalance())) {
                remainingCredit.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                creditInsufficient.setVisibility(View.VISIBLE);
                recharge.setVisibility(View.VISIBLE);
                startParking.setVisibility(View.INVISIBLE);
                minDuration.setVisibility(View.GONE);
            } else {
                remainingCredit.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                creditInsufficient.setVisibility(View.GONE);
                recharge.setVisibility(View.GONE);
                startParking.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Two decimals with grouping, so 1234.5 becomes 1,234.50 under a locale using those
     * separators; DecimalFormat takes its symbols from the default locale and rounds half-even.
     */
    public String round(float value) {
        DecimalFormat df = new DecimalFormat("#,##0.00");
        return (df.format(value));
    }

    /**
     * Opens a non-cancelable dialog with a WebView on the shop's wallet top-up page, logged in
     * through a login_data parameter. It watches finished pages for the app's return address.
     */
    private void showRecharge() {
        View view = getLayoutInflater().inflate(R.layout.alert_recharge_credit, null);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        builder.setView(view);
        final androidx.appcompat.app.AlertDialog alertDialog = builder.create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCancelable(false);
        alertDialog.show();

        ImageView close = view.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        // login_data is the Base64 of "at=" plus the access token, without line breaks, then
        // URI-encoded because Base64 output can contain +, / and =.
        String up = "at=" + SharedPreference.getUserAccessToken();
        String base64 = Uri.encode(Base64.encodeToString(up.getBytes(), Base64.NO_WRAP));
        String myUrl = getString(R.string.shop_url) + "mio-account/woo-wallet/add/?login_data=" + base64 + "&from=parking";
        WebView mWebView = view.findViewById(R.id.web_view);

        mWebView.onCheckIsTextEditor();
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(myUrl);
        // Shown after loadUrl starts; the page-finished handler dismisses it.
        progress = ProgressDialog.show(getContext(), getString(R.string.app_name), getString(R.string.loading), true, true);
        mWebView.getSettings().setSupportMultipleWindows(true);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                // A page that opens a new window gets a fresh WebView handed back through the
                // transport message; that view is not added to the dialog layout.
                WebView newWebView = new WebView(getContext());

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // isAdded guards getContext and getString, which need the fragment to be attached.
                if(isAdded()) {

                    // A case-insensitive match on the app's return address ends the top-up: the
                    // dialog closes, the balance is reloaded, and MainActivity reopens at parking
                    // page 2.
                    if (url.toLowerCase().equals(("ATAM://backToNewParking").toLowerCase())) {
                        alertDialog.dismiss();
                        progress = ProgressDialog.show(getContext(), getString(R.string.app_name), getString(R.string.loading), true, true);
                        BalanceInteractor balanceInteractor = new BalanceInteractor();
                        balanceInteractor.getBalance(getContext(), new OnBalanceReadyCallback.OnBalanceReady() {
                            @Override
                            public void OnBalanceSuccess(String currentBalance) {
                                // Only the success path stores the new balance; both paths
                                // navigate the same way.
                                SharedPreference.setCurrentBalance(currentBalance);
                                progress.dismiss();
                                Intent intent = new Intent(getContext(), MainActivity.class);
                                intent.putExtra("com.posytron.atam.to.parking", true);
                                intent.putExtra("com.posytron.atam.to.parking_page", 2);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);

                            }

                            @Override
                            public void OnBalanceServiceError(String errorMessage) {
                                progress.dismiss();
                                Intent intent = new Intent(getContext(), MainActivity.class);
                                intent.putExtra("com.posytron.atam.to.parking", true);
                                intent.putExtra("com.posytron.atam.to.parking_page", 2);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        });

                    } else if (url.toLowerCase().contains("paypal.com")) {
                        // While a payment provider page is open, the close control is dimmed and
                        // has no listener; because of setCancelable(false), the dialog cannot be
                        // dismissed then.
                        close.setAlpha(0.2f);
                        close.setOnClickListener(null);
                    } else {
                        // Any other page restores the close control.
                        close.setAlpha(1f);
                        close.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertDialog.dismiss();
                            }
                        });
                    }
                    // Runs for every finished page while the fragment is attached.
                    progress.dismiss();
                }
            }
        });
    }

    /**
     * Formats a span in milliseconds. One hour or more becomes hours and two-digit minutes, so
     * 5400000 gives 1h 30m; less than an hour becomes whole minutes followed by the localized mins
     * word, so 2700000 gives 45. Seconds are dropped.
     */
    @SuppressLint("DefaultLocale")
    private String setTime(long time) {
        if (TimeUnit.MILLISECONDS.toHours(time) > 0) {
            return String.format(Locale.getDefault(), "%dh %02dm",
                    TimeUnit.MILLISECONDS.toHours(time),
                    TimeUnit.MILLISECONDS.toMinutes(time) % TimeUnit.HOURS.toMinutes(1));
        } else {
            return String.format(Locale.getDefault(), "%d " + getString(R.string.mins),
                    TimeUnit.MILLISECONDS.toMinutes(time));
        }
    }
}
