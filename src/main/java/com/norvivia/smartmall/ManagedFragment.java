/*
 * Base fragment for screens hosted by BottomHomeTabbedActivity. onCreateView inflates the subclass
 * layout into root, stores the host activity, then calls setUpView, so subclasses can use both
 * fields there.
 */
package com.norvivia.smartmall;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvivia.smartmall.Home.BottomHomeTabbedActivity;
import com.norvivia.smartmall.zj.com.BluetoothAbstractFragment;

public abstract class ManagedFragment extends BluetoothAbstractFragment {

    public ViewGroup root;
    public BottomHomeTabbedActivity managedActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = (ViewGroup) inflater.inflate(getLayout(), container, false);
        // Throws ClassCastException if the fragment is attached to any other activity type.
        managedActivity = (BottomHomeTabbedActivity) getActivity();
        setUpView();
        return root;
    }

    public abstract void setUpView();

    public abstract int getLayout();

    public abstract void refreshFragment();

    public abstract void hideMenu(int position);

    public static ManagedFragment getInstance() {
        return null;
    }
}
