/*
 * The constructor makes the two child views. init and setFragmentTabLayoutAdapter only store their
 * argument and return this, and both must run before creat. creat builds one clickable view per
 * adapter position. Every tap, like the first show, goes through setCurrentTab, which hides the
 * old tab's fragment and then shows or adds the new one by its tag, all in one transaction.
 */
package com.aliyun.iot.ilop.demo.page.ilopmain;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aliyun.iot.demo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom-tab host: the fragment of the selected tab fills the space above a row of tab views.
 * Use: init(fragmentManager).setFragmentTabLayoutAdapter(adapter).creat(); tab 0 shows first.
 * Each fragment is made once and kept (hidden while another tab shows).
 */
public class MyFragmentTabLayout extends LinearLayout {
    private FragmentManager fragmentManager;
    private DefaultFragmentTabAdapter adapter;
    private final FrameLayout content;
    private final LinearLayout tabBar;
    private final List<View> tabViews = new ArrayList<>();
    /**
     * -1 means no tab is shown yet, so the first setCurrentTab has nothing to hide.
     */
    private int currentTab = -1;

    public MyFragmentTabLayout(Context context) {
        this(context, null);
    }

    public MyFragmentTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        content = new FrameLayout(context);
        // The FrameLayout needs an id, because FragmentTransaction.add places fragments by
        // container id.
        content.setId(R.id.fragment_tab_content);
        // Height 0 with weight 1: the content takes all the height the tab row leaves.
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        tabBar = new LinearLayout(context);
        tabBar.setOrientation(HORIZONTAL);
        addView(tabBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public MyFragmentTabLayout init(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        return this;
    }

    public MyFragmentTabLayout setFragmentTabLayoutAdapter(DefaultFragmentTabAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    /** Builds the tab row from the adapter and shows tab 0. */
    public void creat() {
        tabBar.removeAllViews();
        tabViews.clear();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Copied into a final local, so each listener keeps its own position.
            final int position = i;
            View view = adapter.createView(i);
            if (view == null) {
                TextView text = new TextView(getContext());
                text.setGravity(Gravity.CENTER);
                text.setText(adapter.getTitle(i));
                // The icon goes in the top slot, above the title; an icon of 0 draws none.
                text.setCompoundDrawablesWithIntrinsicBounds(0, adapter.getIcon(i), 0, 0);
                view = text;
            }
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentTab(position);
                    adapter.onClick(position);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the row.
            tabBar.addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            tabViews.add(view);
        }
        // With no tabs, nothing is shown.
        if (adapter.getCount() > 0) setCurrentTab(0);
    }

    public void setCurrentTab(int position) {
        // Reselecting the tab already shown makes no transaction.
        if (position == currentTab) return;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (currentTab >= 0) {
            Fragment old = fragmentManager.findFragmentByTag(tag(currentTab));
            if (old != null) transaction.hide(old);
        }
        Fragment fragment = fragmentManager.findFragmentByTag(tag(position));
        // The tag lookup finds no fragment on the first visit, so the class is built through its
        // no-argument constructor and added under that tag.
        if (fragment == null) {
            fragment = Fragment.instantiate(getContext(), adapter.getFragmentClass(position).getName());
            transaction.add(content.getId(), fragment, tag(position));
        } else {
            transaction.show(fragment);
        }
        // commitAllowingStateLoss does not throw if the host has already saved its state; the
        // commit is applied asynchronously, not before this method returns.
        transaction.commitAllowingStateLoss();
        // The selected state lets each tab view's selector highlight the current tab.
        for (int i = 0; i < tabViews.size(); i++) tabViews.get(i).setSelected(i == position);
        currentTab = position;
    }

    /**
     * Ties a position to its fragment: position 2 gives "tab2".
     */
    private static String tag(int position) {
        return "tab" + position;
    }
}
