/*
 * Feeds a changeable number of fragment pages to a JazzyViewPager and leaves page creation and
 * titles to subclasses. Each page the state pager adapter instantiates is registered with the
 * pager under its position. notifyDataSetChanged(int) sets the new page count before it triggers
 * the refresh.
 */
package com.norvivia.smartmall.Utils;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.norvivia.smartmall.ManagedActivity;

public abstract class DynamicTabAdapter extends FragmentStatePagerAdapter {


    ManagedActivity homeActivity;

    int count = 0 ;
    private JazzyViewPager mJazzy;

    public DynamicTabAdapter(ManagedActivity homeActivity, FragmentManager fragmentManager, JazzyViewPager mJazzy, int count) {
        super(fragmentManager);


        this.mJazzy = mJazzy ;
        this.homeActivity = homeActivity ;
        this.count = count ;
    }

    @Override
    public abstract Fragment getItem(int position);

    @Override
    public int getItemPosition(Object object) {

        // POSITION_NONE makes the pager treat every existing page as removed on each refresh, so
        // all pages are rebuilt after a count change.
        return POSITION_NONE;

    }


    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Object obj = super.instantiateItem(container, position);
        // Registers the page with the pager under its position.
        mJazzy.setObjectForPosition(obj, position);

        return obj;
    }
    @Override
    public abstract CharSequence getPageTitle(int position);
    @Override
    public int getCount() {

        return  count  ;

    }


    public void notifyDataSetChanged(int count){
        this.count = count ;
        super.notifyDataSetChanged();
    }




}
