/*
 * Hosts a navigation drawer: a side list under a header row, filled from SideListAdapter, where
 * each tapped entry runs its own onSideClick. loadSideBar builds the list and an
 * ActionBarDrawerToggle that sets the title to Menu while the drawer is open. onPostCreate,
 * onConfigurationChanged and onOptionsItemSelected hand the matching events to that toggle, so the
 * home button opens and closes the drawer. Most drawer calls sit in try blocks that ignore
 * exceptions, so setup continues when a view or the action bar is missing.
 */
package com.norvivia.smartmall.Home;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.belvoza.despotoski.drawerlayouttoggles.DrawerToggle;
import com.norvivia.smartmall.ManagedActivity;
import com.norvivia.smartmall.R;

public class HomeActivity extends ManagedActivity {
    View headerView;
    private SideListAdapter sideListAdapter;
    private ListView mDrawerList;
    private ActionBarDrawerToggle actionDrawerToggle;
    /*
     * Drawer Options
     *
     */
    private DrawerLayout mDrawerLayout;
    private DrawerToggle mDrawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        loadSideBar();
    }

    /**
     * Adds the header before setting the adapter, so each list position is one more than its
     * adapter entry's index.
     */
    public void loadSideBar() {
        sideListAdapter = new SideListAdapter(this);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        headerView = getLayoutInflater().inflate(R.layout.sideheader, null);
        try {
            mDrawerList.removeAllViews();
        } catch (Exception ignored) {

        }
        mDrawerList.addHeaderView(headerView);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
                GravityCompat.START);
        // Set the adapter for the list view
        mDrawerList
                .setAdapter(sideListAdapter);
        mDrawerList.setOnItemClickListener((parent, view, position, id) -> onSelectSideItem(position));

        try {
            mDrawerLayout.closeDrawer(Gravity.START);

            actionDrawerToggle = new ActionBarDrawerToggle(
                    this, /* host Activity */
                    mDrawerLayout, /* DrawerLayout object */
                    R.string.app_name, /* "open drawer" description for accessibility */
                    R.string.app_name /* "close drawer" description for accessibility */

            ) {
                // While the drawer is open the subtitle is cleared, and invalidateOptionsMenu
                // rebuilds the menu in both states.
                public void onDrawerOpened(View drawerView) {


                    setTitle("Menu");


                    getSupportActionBar().setSubtitle("");
                    invalidateOptionsMenu();
                }

                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);


                    setTitle(getString(R.string.app_name));
                    invalidateOptionsMenu();
                }
            };
            actionDrawerToggle.setDrawerIndicatorEnabled(true);

            try {
                mDrawerLayout.setDrawerListener(actionDrawerToggle);
            } catch (Exception ignored) {

            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        } catch (Exception ignored) {

        }
    }

    /**
     * Open Screen for selected item
     *
     * @param position position of a clicked item
     */
    private void onSelectSideItem(int position) {
        // Position 0 is the header view
        if (position < 1) {
            return;
        }
        // For example, the first row below the header has position 1 and runs entry 0.
        sideListAdapter.getEntries().get(position - 1).onSideClick();

        try {
            mDrawerLayout.closeDrawer(Gravity.LEFT);

        } catch (Exception ignored) {

        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        try {
            actionDrawerToggle.syncState();
            if (mDrawerToggle != null) {
                mDrawerToggle.syncState();
            }
        } catch (Exception ignored) {

        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        try {
            actionDrawerToggle.onConfigurationChanged(newConfig);

            if (mDrawerToggle != null) {
                mDrawerToggle.onConfigurationChanged(newConfig);
            }
        } catch (Exception ignored) {

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (actionDrawerToggle != null && actionDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {

        }

        // Returns false for any item the toggle does not handle.
        return false;
    }


}
