/*
 * Hosts the parking flow as three pages in a swipe-locked ViewPager with sliding tabs, choosing
 * which page to show and which tabs may be tapped from the fragment arguments and the database.
 * Child pages move the pager through onButtonClicked, the OnButtonClick listener callback. The
 * options menu is replaced with a balance item whose text is filled asynchronously by
 * BalanceInteractor, falling back to the balance cached in SharedPreference when the service
 * fails. The arguments are also published in the static bundle field at onCreate.
 */
package com.dalteria.viviscilla.mainFragment.parking;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.activity.MainActivity;
import com.dalteria.viviscilla.apiCommunication.services.balance.BalanceInteractor;
import com.dalteria.viviscilla.apiCommunication.services.balance.OnBalanceReadyCallback;
import com.dalteria.viviscilla.dao.Vehicles;
import com.dalteria.viviscilla.utils.AnalyticsUtils;
import com.dalteria.viviscilla.utils.LockableViewPager;
import com.dalteria.viviscilla.utils.SharedPreference;

import java.util.List;

public class NewParkingFragment extends Fragment implements OnButtonClick.OnButtonClickListener{

    LockableViewPager pager;
    ViewPagerAdapter adapter;
    SlidingTabLayout tabs;
    /**
     * Page count passed to ViewPagerAdapter; the tab indices 0, 1 and 2 used below assume it stays
     * 3.
     */
    int Numboftabs =3;
    /**
     * Static copy of this fragment's arguments set in onCreate, readable without a reference to
     * the fragment; each new instance overwrites it, and it is null when no arguments were given.
     */
    public static Bundle bundle ;
    private BalanceInteractor balanceInteractor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        AnalyticsUtils.trackAnalyticsScreen(getActivity(), getString(R.string.new_parking_fragment_tracker));
        bundle = this.getArguments();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_new_parking, container, false);
        ((MainActivity) getActivity()).setActionBarTitle(false, getString(R.string.blue_stop_menu));
        String[] tabList = getResources().getStringArray(R.array.new_parking_tabs);

        adapter = new ViewPagerAdapter(getChildFragmentManager(), tabList, Numboftabs);

        pager = v.findViewById(R.id.viewpager);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {


            @Override
            public void onPageSelected(int position) {


                // With three pages these are all the valid indices, so every page selection logs
                // the same screen name as onCreate.
                if (position == 0||position == 1||position==2) {
                    AnalyticsUtils.trackAnalyticsScreen(getActivity(), getString(R.string.new_parking_fragment_tracker));
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

                adapter.instantiateItem(pager, pager.getCurrentItem());

            }
        });

        // Swiping is disabled, so pages change only through tab taps, the setCurrentItem calls
        // below and onButtonClicked.
        pager.setSwipeLocked(true);

        tabs = v.findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true); // To make the Tabs Fixed set this true,
        // This makes the tabs Space Evenly in Available width
        // Setting Custom Color for the Scroll bar indicator of the Tab View
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // Every tab position gets the same indicator colour.
                return ContextCompat.getColor(getContext(), R.color.dark_green);
            }
        });


        tabs.setViewPager(pager);

        // Tabs whose touch listener returns true can't be selected by tapping
        LinearLayout parkingTabs = (LinearLayout) tabs.getChildAt(0);
        // The third tab can never be tapped; its page is reached only through setCurrentItem here
        // or onButtonClicked.
        parkingTabs.getChildAt(2).setOnTouchListener((view, motionEvent) -> true);

        DatabaseManager databaseManager = DatabaseManager.getInstance(getContext());
        List<Vehicles> activeList = databaseManager.getActiveVehicles();
        List<Vehicles> archivedList = databaseManager.getArchivedVehicles();
        // With no active and no archived vehicles the second tab is locked too; none of the touch
        // locks set in this method are removed later in this view's life.
        if (activeList.size() <= 0 && archivedList.size() <= 0)
            parkingTabs.getChildAt(1).setOnTouchListener((view, motionEvent) -> true);

        Bundle args = getArguments();

        // An explicit target page in the arguments takes priority over the active-parking check;
        // the key is removed after use so a later re-creation of the view, e.g. returning from the
        // back stack, falls back to the default choice.
        if (args != null && args.containsKey("com.posytron.atam.to.parking_page")) {
            pager.setCurrentItem(args.getInt("com.posytron.atam.to.parking_page"));
            getArguments().remove("com.posytron.atam.to.parking_page");
        } else {
            // With an active parking the first two tabs are locked and the third page is shown;
            // otherwise the second page is the default.
            if (DatabaseManager.getInstance(getContext()).getActiveParking() != null) {
                parkingTabs.getChildAt(0).setOnTouchListener((view, motionEvent) -> true);
                parkingTabs.getChildAt(1).setOnTouchListener((view, motionEvent) -> true);
                pager.setCurrentItem(2);
            } else {
                pager.setCurrentItem(1);
            }
        }

        return v;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onButtonClicked(int position) {

        // Lets a child page move the pager, the only way to reach tabs whose touch is blocked;
        // position is expected to be 0 to 2.
        pager.setCurrentItem(position);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu,inflater);
        // Items already in the menu are dropped before inflating, so the menu shows only what the
        // balance menu defines.
        menu.clear();
        inflater.inflate(R.menu.balance, menu);
        MenuItem item = menu.findItem(R.id.balance);
        LinearLayout view = (LinearLayout) item.getActionView();
        // Relies on the action view's child order: index 1 is the amount text, index 2 the
        // progress bar.
        TextView balanceTextView = (TextView) view.getChildAt(1);
        ProgressBar progressBar = (ProgressBar) view.getChildAt(2);

        // A new interactor and balance request are made every time the options menu is created.
        balanceInteractor = new BalanceInteractor();
        balanceInteractor.getBalance(getContext(), new OnBalanceReadyCallback.OnBalanceReady() {
            @Override
            public void OnBalanceSuccess(String balance) {
                // The cached value is what the error path shows when a later request fails.
                SharedPreference.setCurrentBalance(balance);
                progressBar.setVisibility(View.GONE);
                balanceTextView.setVisibility(View.VISIBLE);
                // The balance string is shown as given with a euro sign appended, e.g. "12.50"
                // becomes "12.50 €".
                balanceTextView.setText(balance + " €");
            }

            @Override
            public void OnBalanceServiceError(String error) {
                progressBar.setVisibility(View.GONE);
                // Without a cached value only the spinner is hidden, and the text view keeps the
                // visibility it was inflated with.
                String balance = SharedPreference.getCurrentBalance();
                if (balance != null) {
                    balanceTextView.setVisibility(View.VISIBLE);
                    balanceTextView.setText(balance + " €");
                }
            }
        });

    }
}
