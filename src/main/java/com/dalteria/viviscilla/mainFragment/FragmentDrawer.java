/*
 * Builds the side menu as a RecyclerView list of labelled icons and forwards each tap to a
 * listener before closing the drawer. onCreateView inflates the list, and setUp must run after it,
 * because setUp attaches the adapter to that list and stores the DrawerLayout that the click
 * handler closes. The drawer layout, adapter and toggle sit in static fields, so each setUp call
 * replaces them for every instance.
 */
package com.dalteria.viviscilla.mainFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.utils.RecyclerViewUtils.ItemClickSupport;
import com.dalteria.viviscilla.utils.adapters.NavigationDrawer.NavDrawerItem;
import com.dalteria.viviscilla.utils.adapters.NavigationDrawer.NavigationDrawerAdapter;

import java.util.ArrayList;
import java.util.List;

/** Il menu laterale: una riga per sezione dell'app. */
public class FragmentDrawer extends Fragment {

    // etichette e icone delle voci, nell'ordine del menu (i biglietti devono restare in posizione 2)
    private static final int[] LABELS = {R.string.home_menu, R.string.search_lines_menu, R.string.ticket_menu,
            R.string.wallet_menu, R.string.blue_stop_menu, R.string.manage_vehicles_menu, R.string.subscriptions_menu,
            R.string.news_menu, R.string.wifi_menu, R.string.user_profile};
    /**
     * ICONS is read at the same index as LABELS, so it needs at least as many entries. Both hold
     * ten, and the position passed to the listener is an index into both arrays.
     */
    private static final int[] ICONS = {R.drawable.ic_menu_map, R.drawable.ic_menu_lines, R.drawable.ic_menu_tickets,
            R.drawable.ic_menu_wallet, R.drawable.ic_menu_parking, R.drawable.ic_menu_parking, R.drawable.ic_menu_parking,
            R.drawable.ic_menu_news, R.drawable.ic_menu_wifi, R.drawable.ic_menu_profile};

    /**
     * Static, so it is shared by all instances and overwritten by each setUp call. The item click
     * handler reads it, so a tap before setUp finds it null.
     */
    public static DrawerLayout mDrawerLayout;
    public static NavigationDrawerAdapter adapter;
    public static ActionBarDrawerToggle mDrawerToggle;

    private RecyclerView recyclerView;
    private View containerView;
    /**
     * Optional; when it is unset, a tap only closes the drawer.
     */
    private FragmentDrawerListener drawerListener;

    public interface FragmentDrawerListener {
        void onDrawerItemSelected(View view, int position);
    }

    public void setDrawerListener(FragmentDrawerListener listener) {
        this.drawerListener = listener;
    }

    public List<NavDrawerItem> getData() {
        List<NavDrawerItem> data = new ArrayList<>();
        for (int i = 0; i < LABELS.length; i++) {
            // The third argument is true only for the last entry, index 9, which carries the
            // profile label.
            data.add(new NavDrawerItem(getString(LABELS[i]), ContextCompat.getDrawable(requireContext(), ICONS[i]), i == LABELS.length - 1));
        }
        return data;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        recyclerView = layout.findViewById(R.id.drawerList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                if (drawerListener != null) {
                    drawerListener.onDrawerItemSelected(v, position);
                }
                // Closes the drawer whether or not a listener handled the tap; containerView is
                // the drawer view that setUp looks up.
                mDrawerLayout.closeDrawer(containerView);
            }
        });
        return layout;
    }

    /** Prepara il menu con la voce scelta evidenziata. */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar, int selected) {
        // Looks the drawer view up in the host activity by id, so the activity's layout must
        // already be set.
        containerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        adapter = new NavigationDrawerAdapter(getActivity(), getData(), selected, false);
        recyclerView.setAdapter(adapter);
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Aligns the toggle's toolbar icon with whether the drawer is currently open.
        mDrawerToggle.syncState();
    }
}
