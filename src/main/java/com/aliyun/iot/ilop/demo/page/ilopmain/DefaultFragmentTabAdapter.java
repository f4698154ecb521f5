/*
 * MyFragmentTabLayout queries it by position, from 0 to getCount() - 1, when it builds the tab row
 * and when it switches tabs.
 */
package com.aliyun.iot.ilop.demo.page.ilopmain;

import android.view.View;

import java.util.List;

/**
 * Describes the tabs of a MyFragmentTabLayout: per position the fragment class, its title and icon.
 * Override createView for the tab's own view (null gives a plain title/icon view) and onClick to
 * hear taps, which come after the tab is shown, also on the tab already showing.
 */
public class DefaultFragmentTabAdapter {
    private final List<Class> fragmentClasses;
    private final List<String> titles;
    private final List<Integer> icons;

    /**
     * The lists are stored as given, not copied, so later changes to them show through; titles and
     * icons need at least as many entries as fragmentClasses.
     */
    public DefaultFragmentTabAdapter(List<Class> fragmentClasses, List<String> titles, List<Integer> icons) {
        this.fragmentClasses = fragmentClasses;
        this.titles = titles;
        this.icons = icons;
    }

    /**
     * The count comes from fragmentClasses alone.
     */
    public int getCount() {
        return fragmentClasses.size();
    }

    public Class getFragmentClass(int position) {
        return fragmentClasses.get(position);
    }

    public String getTitle(int position) {
        return titles.get(position);
    }

    /**
     * Unboxes the stored Integer; 0 means no icon in the default tab view.
     */
    public int getIcon(int position) {
        return icons.get(position);
    }

    public View createView(int position) {
        return null;
    }

    public void onClick(int position) {
    }
}
