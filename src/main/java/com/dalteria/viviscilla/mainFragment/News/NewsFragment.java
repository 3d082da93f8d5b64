/*
 * Shows news as tabs, one per category, in a ViewPager, with the news read from the local greenDAO
 * database and an ad slot above the list. onCreateView reads the categories from the database. If
 * there are none, it fetches them from the API, stores them, and then fetches news. Otherwise it
 * fetches news when online and builds the pager from cached data. A news fetch writes news,
 * categories and join rows in three async transactions, and only after all three finish does it
 * save the timestamp, drop deleted news and rebuild the pager. onResume requests an ad, and
 * onAdvSuccess shows exactly one of three ad views chosen by the ad's typology.
 */
package com.dalteria.viviscilla.mainFragment.News;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.activity.MainActivity;
import com.dalteria.viviscilla.activity.NewsSettingsActivity;
import com.dalteria.viviscilla.apiCommunication.services.adv.AdvInteractor;
import com.dalteria.viviscilla.apiCommunication.services.adv.OnAdvReadyCallback;
import com.dalteria.viviscilla.apiCommunication.services.news.categories.CategoriesInteractor;
import com.dalteria.viviscilla.apiCommunication.services.news.categories.OnCategoriesReadyCallback;
import com.dalteria.viviscilla.apiCommunication.services.news.news.NewsInteractor;
import com.dalteria.viviscilla.apiCommunication.services.news.news.OnNewsReadyCallback;
import com.dalteria.viviscilla.app.ScillaApplication;
import com.dalteria.viviscilla.dao.Category;
import com.dalteria.viviscilla.dao.News;
import com.dalteria.viviscilla.dao.NewsCategory;
import com.dalteria.viviscilla.mainFragment.News.Fragment.NewsListFragment;
import com.dalteria.viviscilla.model.Adv;
import com.dalteria.viviscilla.model.NewsWithCategories;
import com.dalteria.viviscilla.utils.AdsUtils;
import com.dalteria.viviscilla.utils.AnalyticsUtils;
import com.dalteria.viviscilla.utils.Connectivity;
import com.dalteria.viviscilla.utils.LocationTracker;
import com.dalteria.viviscilla.utils.SharedPreference;
import com.dalteria.viviscilla.utils.custom_tabs.CustomTabActivityHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.greendao.async.AsyncOperation;
import org.greenrobot.greendao.async.AsyncOperationListener;
import org.greenrobot.greendao.async.AsyncSession;

public class NewsFragment extends Fragment implements OnAdvReadyCallback.OnAdvReady
{
    /**
     * Every read in setupView and every write in the API callbacks goes through this single
     * database manager.
     */
    DatabaseManager databaseManager = DatabaseManager.getInstance(getContext());
    ViewPagerAdapter adapter;
    /**
     * Numboftabs and Titles are always rebuilt together from allCategories, so Titles[i] names tab
     * i.
     */
    int Numboftabs;
    String[] Titles;
    NewsInteractor newsInteractorImpl;
    LocationTracker locationTracker;

    ProgressDialog progress;
    Date currentDate;
    /**
     * Counts the async inserts of one news fetch that have completed. It is reset to 0 at the
     * start of each getNewsFromApi call and reaches 3 when the fetch is fully stored.
     */
    private int asynchResponse = 0;
    private AdvInteractor advInteractorImpl;

    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Kept in the order the database returns. Index i must match page i, because the page-change
     * listener logs allCategories.get(currentItem).
     */
    List<Category> allCategories = new ArrayList<>();

    ImageView banner;

    ViewPager pager;
    SlidingTabLayout tabs;
    private AdView adView;
    private UnifiedNativeAdView unifiedNativeAdView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        AnalyticsUtils.trackAnalyticsScreen(getActivity(), getString(R.string.news_fragment_tracker));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState)
    {
        ((MainActivity) getActivity()).setActionBarTitle(false, getString(R.string.news_menu));

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_news, container, false);

        // Today's midnight in the Europe/Rome zone. Milliseconds are not reset, so at 15:42:10.123
        // currentDate becomes 00:00:00.123 of that day.
        Calendar localCalendar = new GregorianCalendar(TimeZone.getTimeZone("Europe/Rome"));
        localCalendar.set(Calendar.HOUR_OF_DAY, 0);
        localCalendar.set(Calendar.MINUTE, 0);
        localCalendar.set(Calendar.SECOND, 0);
        currentDate = localCalendar.getTime();

        // An empty category table takes the else branch, which fetches categories first and builds
        // the view later.
        allCategories = databaseManager.getAllCategories();
        // The ad views are looked up here, because onResume asks for an ad before setupView
        // runs when the categories are still to be fetched.
        banner = view.findViewById(R.id.banner);
        adView = view.findViewById(R.id.adView);
        unifiedNativeAdView = view.findViewById(R.id.native_ad_view);
        if (allCategories.size() > 0)
        {
            AnalyticsUtils.logAnalyticsEvent(getContext(), "news",
                    allCategories.get(0).getSlug(), "list");

            Numboftabs = allCategories.size();
            Titles = new String[Numboftabs];
            for (int i = 0; i < Numboftabs; i++)
                Titles[i] = allCategories.get(i).getName();
            // When offline, only the cached news are shown and no request is made.
            if (Connectivity.isOnline(getContext()))
                getNewsFromApi(view, false);
        } else
        {
            // Returns without the swipe listener and without setupView. setupView later runs from
            // the categories callback, and swipeRefreshLayout stays null on this path.
            getCategoriesFromApi(view);
            return view;
        }
        swipeRefreshLayout = view
                .findViewById(R.id.swipeRefreshLayout);

        // A pull-to-refresh passes isSwipe true, so the swipe spinner is used instead of a
        // ProgressDialog.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                if (Connectivity.isOnline(getContext()))
                {
                    swipeRefreshLayout.setRefreshing(true);
                    getNewsFromApi(view, true);
                } else
                {
                    // Stops the indicator the gesture started, because no request will end it when
                    // offline.
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Builds the pager from what is in the database now. A successful fetch calls setupView
        // again with the fresh data.
        setupView(view);

        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The tab strip belongs to MainActivity and is shared, so it is hidden when this fragment
        // goes away.
        if (tabs != null)
            tabs.setVisibility(View.GONE);
        SharedPreference.cleanNewsNew();
    }

    @Override
    public void onAdvSuccess(final Adv adv)
    {
        // The ad reply can arrive after the fragment is detached, when getContext and the views
        // can no longer be used.
        if (!isAdded())
            return;

        AnalyticsUtils.logAnalyticsEvent(getContext(), "adv",
                "view", "newsAdvView/" + adv.getId());

        // Only "nativeAdmob" and "admob" are matched by name. Any other typology, including an
        // empty one, is treated as an image banner.
        if (adv.getTypology().equals("nativeAdmob"))
        {
            banner.setVisibility(View.GONE);
            adView.setVisibility(View.GONE);

            new AdLoader.Builder(getContext(), getString(R.string.ad_native_unit_id)).forUnifiedNativeAd(
                    new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener()
                    {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd)
                        {
                            // If the native ad loads after detach, the native view is destroyed
                            // instead of populated.
                            if (!isAdded())
                            {
                                unifiedNativeAdView.destroy();
                                return;
                            }

                            unifiedNativeAdView.setVisibility(View.VISIBLE);

                            AdsUtils.populateNativeAdView(unifiedNativeAdView, unifiedNativeAd);
                        }
                    }).withAdListener(new AdListener()
            {
                // A failed native load does nothing, so the views keep the visibility set just
                // above.
                @Override
                public void onAdFailedToLoad(int errorCode)
                {

                }
            })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .build())
                    .build()
                    .loadAd(new AdRequest.Builder().build());
        } else if (adv.getTypology().equals("admob"))
        {
            banner.setVisibility(View.GONE);
            unifiedNativeAdView.setVisibility(View.GONE);

            adView.setVisibility(View.VISIBLE);

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            // The list fragment's padding is added for the AdMob banner and removed for the image
            // banner. The native branch leaves it unchanged.
            NewsListFragment.addRecyclerPadding();
        } else
        {
            adView.setVisibility(View.GONE);
            unifiedNativeAdView.setVisibility(View.GONE);

            NewsListFragment.removeRecyclerPadding();

            // Glide shows ads_placeholder if the banner image cannot be loaded.
            Glide.with(getContext())
                    .load(adv.getBannerImageUrl())
                    .error(R.drawable.ads_placeholder)
                    .into(banner);

            banner.setVisibility(View.VISIBLE);

            // A click handler is set only when a link exists. Otherwise it is cleared, so a
            // listener from an earlier ad is not kept when onResume loads a new one.
            if (!TextUtils.isEmpty(adv.getBannerLink()))
            {
                banner.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        AnalyticsUtils.logAnalyticsEvent(getContext(), "adv",
                                "click", "newsAdvClick/" + adv.getId());

                        if (Connectivity.isOnline(ScillaApplication.getAppContext()))
                        {
                            // The click goes through the server's tracking endpoint, built from
                            // server_url, the ad id, the banner link and the device's ANDROID_ID.
                            // The redirect target is URL-encoded, query and all.
                            String webURL = getString(R.string.server_url)
                                    + String.format("api/v2/adv/tracking/%s/around?redirectTo=%s&udid=%s",
                                    adv.getId(),
                                    Uri.encode(adv.getBannerLink()),
                                    Settings.Secure.getString(ScillaApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID));

                            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                            builder.setToolbarColor(ContextCompat.getColor(getContext(), R.color.white));
                            builder.addDefaultShareMenuItem();
                            CustomTabsIntent customTabsIntent = builder.build();

                            // Opens the URL in a Custom Tab. The fallback opens it with a plain
                            // ACTION_VIEW intent.
                            CustomTabActivityHelper.openCustomTab(getActivity(), customTabsIntent, Uri.parse(webURL), new CustomTabActivityHelper.CustomTabFallback()
                            {
                                @Override
                                public void openUri(Activity activity, Uri uri)
                                {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                }
                            });
                        } else
                        {
                            Toast.makeText(ScillaApplication.getAppContext(), R.string.toast_text_no_internet_connection, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else
            {
                banner.setOnClickListener(null);
            }
        }
    }

    @Override
    public void onAdvServiceError(String error)
    {
        if (!isAdded())
            return;

        // On error only the banner is changed to the placeholder. The AdMob and native views keep
        // their current state.
        banner.setVisibility(View.VISIBLE);
        banner.setImageResource(R.drawable.ads_placeholder);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A new tracker and a new ad request are made on every resume, so the ad reloads each time
        // the fragment returns. The tracker is stopped in onPause.
        locationTracker = new LocationTracker(getContext());
        advInteractorImpl = new AdvInteractor();
        advInteractorImpl.getAdv(this, getString(R.string.news_fragment_tracker),
                locationTracker.getLatitude(), locationTracker.getLongitude());

    }

    @Override
    public void onPause()
    {
        super.onPause();
        locationTracker.stopUsingTracker();
    }

    public void setupView(final View view)
    {
        // Keeps the selected tab across rebuilds. If the user is on tab 2 when a refresh finishes,
        // the new adapter is set and the pager returns to 2.
        int currentPage = 0;
        if (pager != null && pager.getCurrentItem() != 0)
        {
            currentPage = pager.getCurrentItem();
        }

        // All news are loaded, whatever their category, and passed to the adapter with the full
        // category list.
        List<News> allNews = databaseManager.getDaoSession().loadAll(News.class);

        banner = view.findViewById(R.id.banner);
        adView = view.findViewById(R.id.adView);
        unifiedNativeAdView = view.findViewById(R.id.native_ad_view);

        // A new adapter is made on every call, which replaces the one from any earlier setupView.
        adapter = new ViewPagerAdapter(getChildFragmentManager(), Titles, Numboftabs,
                allNews, allCategories);

        pager = view.findViewById(R.id.viewpager);
        pager.setAdapter(adapter);
        pager.setCurrentItem(currentPage);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                // Pull-to-refresh is enabled only while the pager is idle, so a horizontal drag
                // between tabs doesn't also start a vertical refresh.
                enableDisableSwipeRefresh(state == ViewPager.SCROLL_STATE_IDLE);
                adapter.instantiateItem(pager, pager.getCurrentItem());

                AnalyticsUtils.logAnalyticsEvent(getContext(), "news",
                        allCategories.get(pager.getCurrentItem()).getSlug(), "list");
            }
        });
        // The tab strip is owned by MainActivity. It is made visible here and hidden again in
        // onDestroy.
        tabs = ((MainActivity) getActivity()).tabs;
        tabs.setVisibility(View.VISIBLE);

        tabs.setDistributeEvenly(true);

        // Setting Custom Color for the Scroll bar indicator of the Tab View
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer()
        {
            @Override
            public int getIndicatorColor(int position)
            {
                return ContextCompat.getColor(getContext(), R.color.colorAccent);
            }
        });

        // Setting the ViewPager For the SlidingTabsLayout
        tabs.setViewPager(pager);


    }

    /**
     * The null check is needed because swipeRefreshLayout is assigned only on the path where
     * categories were already stored.
     */
    private void enableDisableSwipeRefresh(boolean enable)
    {
        if (swipeRefreshLayout != null)
        {
            swipeRefreshLayout.setEnabled(enable);
        }
    }

    public void getNewsFromApi(final View view, final boolean isSwipe)
    {
        asynchResponse = 0;
        // The last saved update time is passed to getNews with the callback, and is null before
        // any successful fetch.
        String last_update = SharedPreference.readFromSharedPreferencesByKey("LAST_UPDATE_DATE_NEWS");
        // Computed now in seconds, but saved as LAST_UPDATE_DATE_NEWS only after all three inserts
        // complete. A failed fetch therefore leaves the old value.
        final String timestamp = String.valueOf(currentDate.getTime() / 1000L);
        newsInteractorImpl = new NewsInteractor();

        if (!isSwipe)
        {
            // The dialog is indeterminate and cancelable, and it is dismissed in both callbacks.
            progress = ProgressDialog.show(getContext(), getString(R.string.app_name), getString(R.string.loading), true, true);
        }

        newsInteractorImpl.getNews(new OnNewsReadyCallback.OnNewsReady()
        {
            @Override
            public void onNewsSuccess(List<NewsWithCategories> allNews)
            {
                if (isSwipe)
                {
                    if (swipeRefreshLayout != null)
                    {
                        swipeRefreshLayout.setRefreshing(false);
                        swipeRefreshLayout.destroyDrawingCache();
                        swipeRefreshLayout.clearAnimation();
                    }
                } else
                {
                    progress.dismiss();
                }
                final List<News> newsList = new ArrayList<>();
                final List<Category> categoryList = new ArrayList<>();
                final List<NewsCategory> newsCategoryList = new ArrayList<>();
                // On the first successful fetch ever, the flag is set and every received id is
                // passed to SharedPreference.addNews. Later fetches skip this step.
                if (SharedPreference.isFirstNews())
                {
                    SharedPreference.setFirstNews();
                    for (NewsWithCategories news : allNews)
                    {
                        SharedPreference.addNews(news.getId());
                    }
                }
                // Each API item becomes a News row, one NewsCategory join row per category with a
                // null id for the database to assign, and a Category row if that category is new
                // in this batch.
                for (NewsWithCategories news : allNews)
                {
                    News newsORM = new News(Long.valueOf(news.getId()), news.getUrl(), news.getTitle(),
                            Long.valueOf(news.getDate()), news.getStatus());
                    newsList.add(newsORM);
                    if (news.getCategories().size() > 0)
                    {
                        for (Category category : news.getCategories())
                        {
                            newsCategoryList.add(new NewsCategory(null, Long.valueOf(news.getId()), category.getId()));
                            // Deduplicates within the batch. A category on five news items gets
                            // five join rows but only one Category row.
                            if (!containsCategory(category, categoryList))
                            {
                                Category newCategory = new Category(category.getId(), category.getName(),
                                        category.getSlug(), category.getPriority(), category.getCanBeMuted());
                                categoryList.add(newCategory);
                            }
                        }
                    }
                }
                // The three replace-or-insert transactions are queued on one async session, and
                // the listener counts their completions.
                AsyncSession newsAsyncSession = databaseManager.getDaoSession().startAsyncSession();
                newsAsyncSession.setListener(new AsyncOperationListener()
                {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation)
                    {
                        // refresh the view once all three inserts are done
                        asynchResponse++;
                        // Reacts only on the third completion, whatever order the operations
                        // finish in.
                        if (asynchResponse == 3)
                        {
                            if (isAdded())
                            {
                                // Completion callbacks arrive off the main thread, so the view
                                // rebuild is posted to the UI thread, and only while the fragment
                                // is still added.
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The timestamp is saved and deleted news are dropped
                                        // before setupView reads the database, so the rebuilt
                                        // pager shows the cleaned data.
                                        SharedPreference.addToSharedPreferencesByKey("LAST_UPDATE_DATE_NEWS", timestamp);
                                        databaseManager.dropNewsDeleted();
                                        // the user may have left the screen meanwhile
                                        if (!isAdded())
                                            return;
                                        setupView(view);
                                    }
                                });
                            }
                        }
                    }
                });
                newsAsyncSession.insertOrReplaceInTx(News.class, newsList);
                newsAsyncSession.insertOrReplaceInTx(Category.class, categoryList);
                newsAsyncSession.insertOrReplaceInTx(NewsCategory.class, newsCategoryList);

            }

            @Override
            public void onNewsServiceError(String error)
            {
                if (!isAdded())
                    return;

                if (isSwipe)
                {
                    swipeRefreshLayout.setRefreshing(false);
                } else
                {
                    progress.dismiss();
                }
                // A null error message is replaced by the generic error string before the toast is
                // shown.
                if (error == null)
                    error = getString(R.string.error);
                Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
            }
        }, last_update);
    }

    /**
     * Used only when the local category table is empty. It stores the server's categories and then
     * continues to the news fetch.
     */
    public void getCategoriesFromApi(final View view)
    {
        CategoriesInteractor categoriesInteractorImpl = new CategoriesInteractor();
        categoriesInteractorImpl.getCategories(new OnCategoriesReadyCallback.OnCategoriesReady()
        {
            @Override
            public void onCategoriesSuccess(List<Category> categories)
            {
                AsyncSession categoriesAsyncSession = databaseManager.getDaoSession().startAsyncSession();
                categoriesAsyncSession.setListener(new AsyncOperationListener()
                {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation)
                    {
                        if (!isAdded())
                            return;

                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (!isAdded())
                                    return;
                                // On the empty-table path allCategories is empty, so any non-empty
                                // reply rebuilds the screen. A reply with zero categories changes
                                // nothing, and no pager is built.
                                if (categories.size() != allCategories.size())
                                {
                                    allCategories = databaseManager.getAllCategories();
                                    Numboftabs = allCategories.size();
                                    Titles = new String[Numboftabs];
                                    for (int i = 0; i < Numboftabs; i++)
                                        Titles[i] = allCategories.get(i).getName();
                                    // The news fetch runs asynchronously, so setupView first shows
                                    // the cached (possibly empty) news and is called again when
                                    // the fetch is stored.
                                    if (Connectivity.isOnline(getContext()))
                                        getNewsFromApi(view, false);
                                    setupView(view);
                                }
                            }
                        });
                    }
                });
                categoriesAsyncSession.insertOrReplaceInTx(Category.class, categories);
            }

            @Override
            public void onCategoriesServiceError(String error)
            {
                // On this path no dialog may have been shown, hence the null check.
                if (progress != null)
                    progress.dismiss();
                if (!isAdded())
                    return;
                if (error == null)
                    error = getString(R.string.error);
                Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A linear scan comparing ids with equals. It is used to keep one Category row per id in a
     * fetch batch.
     */
    private boolean containsCategory(Category category, List<Category> categoryList)
    {
        for (Category savedCategory : categoryList)
        {
            if (savedCategory.getId().equals(category.getId()))
                return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing first makes this fragment's menu replace any items already in the menu.
        menu.clear();
        inflater.inflate(R.menu.news, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Only the settings item is handled here, by opening NewsSettingsActivity. All other items
        // go to the default handling.
        if (id == R.id.action_settings)
        {
            Intent intent = new Intent(getContext(), NewsSettingsActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
