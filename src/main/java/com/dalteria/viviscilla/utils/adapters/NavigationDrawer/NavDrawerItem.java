package com.dalteria.viviscilla.utils.adapters.NavigationDrawer;

import android.graphics.drawable.Drawable;

/**
 * Holds one navigation drawer entry: a label, an icon and a last flag fixed at construction. The
 * selected flag starts false, and it is the only field that can change afterward.
 */
public class NavDrawerItem {

    private final String label;
    private final Drawable icon;
    private final boolean last;
    private boolean selected;

    public NavDrawerItem(String label, Drawable icon, boolean last) {
        this.label = label;
        this.icon = icon;
        this.last = last;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean getLast() {
        return last;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
