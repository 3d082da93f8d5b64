/*
 * Supplies the parking flow's pages by position, with titles read from the given array. Page 0 is
 * the vehicle page, page 1 the position page, and every other position the duration page. A
 * numbOfTabs above three therefore repeats the duration page, and titles needs numbOfTabs entries.
 */
package com.dalteria.viviscilla.mainFragment.parking;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.dalteria.viviscilla.mainFragment.parking.Fragment.DurationFragment;
import com.dalteria.viviscilla.mainFragment.parking.Fragment.PositionFragment;
import com.dalteria.viviscilla.mainFragment.parking.Fragment.VehicleFragment;

/** Le tre pagine della sosta: veicolo, posizione, durata. */
public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    private final String[] titles;
    private final int numbOfTabs;

    public ViewPagerAdapter(FragmentManager fm, String[] titles, int numbOfTabs) {
        // le pagine si aggiornano in setUserVisibleHint
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.titles = titles;
        this.numbOfTabs = numbOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new VehicleFragment();
            case 1:
                return new PositionFragment();
            // Any position from 2 up lands here.
            default:
                return new DurationFragment();
        }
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
