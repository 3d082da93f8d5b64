/*
 * Supplies one NewsListFragment per tab, each listing the stored news of one category read through
 * DatabaseManager. Page position i matches titles[i] and allCategories[i], so both need at least
 * numbOfTabs entries.
 */
package com.dalteria.viviscilla.mainFragment.News;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.dao.Category;
import com.dalteria.viviscilla.dao.News;
import com.dalteria.viviscilla.mainFragment.News.Fragment.NewsListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Una pagina per categoria, con le notizie di quella categoria. */
public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    private final String[] titles;
    private final int numbOfTabs;
    private final List<News> allNews;
    private final List<Category> allCategories;

    public ViewPagerAdapter(FragmentManager fm, String[] titles, int numbOfTabs, List<News> allNews, List<Category> allCategories) {
        // Only the visible page's fragment reaches the resumed state; the others stop at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.titles = titles;
        this.numbOfTabs = numbOfTabs;
        this.allNews = allNews;
        this.allCategories = allCategories;
    }

    @Override
    public Fragment getItem(int position) {
        // Builds a filter of one id: for a category with id 7, the list is [7].
        List<Integer> filter = Collections.singletonList(allCategories.get(position).getId().intValue());
        List<News> ofCategory = DatabaseManager.getInstance(null).getFilteredNews(filter);
        // A null result from the database becomes an empty list, so the page shows no news instead
        // of receiving null.
        return new NewsListFragment(ofCategory != null ? ofCategory : new ArrayList<News>());
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public int getCount() {
        return numbOfTabs;
    }
}
