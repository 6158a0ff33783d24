/*
 * Builds a two-page swipeable tab view. Page 0 lists sales through TransactionHistoryFragment, and
 * page 1 lists expenses through ExpenseHistoryFragment. setUpView wires the pager found in root to
 * a DynamicTabAdapter, then binds the tab strip to that pager, so the strip takes its labels from
 * getPageTitle.
 */
package com.norvivia.smartmall.TransactionManager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;

import com.astuetz.PagerSlidingTabStrip;
import com.norvivia.smartmall.Expenses.ExpenseHistoryFragment;
import com.norvivia.smartmall.ManagedFragment;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.Utils.CustomViewPager;
import com.norvivia.smartmall.Utils.DynamicTabAdapter;
import com.norvivia.smartmall.Utils.JazzyViewPager;

public class MainTransactionFragment extends ManagedFragment {
    DynamicTabAdapter dynamicTabAdapter;
    public CustomViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment adds no options menu items of its own.
        setHasOptionsMenu(false);
    }

    @Override
    public void hideMenu(int id) {

    }

    @Override
    public void refreshFragment() {

    }

    @Override
    public void setUpView() {
        setUpTabPager();
    }

    void setUpTabPager() {
        viewPager = (CustomViewPager) root.findViewById(R.id.pager);
        viewPager.setTransitionEffect(JazzyViewPager.TransitionEffect.Standard);

        // The last argument is the page count, 2; getItem and getPageTitle handle only positions 0
        // and 1 and return null and "" beyond them.
        dynamicTabAdapter = new DynamicTabAdapter(managedActivity, getChildFragmentManager(), viewPager, 2) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    // Created without arguments, unlike the one AllTransactionActivity sets up
                    // with "type" and "istoday".
                    return new TransactionHistoryFragment();
                } else if (position == 1) {
                    return new ExpenseHistoryFragment();
                } else
                    return null;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                if (position == 0) {
                    return "Sales";
                } else if (position == 1) {
                    return "Expenses";
                }
                return "";
            }
        };

        viewPager.setAdapter(dynamicTabAdapter);
        viewPager.setPagingEnabled(true);

        // Converts 4 dp to pixels for the current screen; at density 2.0 this gives 8 px between
        // pages.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                .getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) root.findViewById(R.id.tabs);
        tabs.setShouldExpand(true);
        // Called after setAdapter so the strip can read the page titles from the pager's adapter.
        tabs.setViewPager(viewPager);


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public int getLayout() {
        return R.layout.main_transaction_fragment;
    }
}
