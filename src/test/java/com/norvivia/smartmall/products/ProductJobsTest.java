package com.norvivia.smartmall.products;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.norvivia.smartmall.AppTest;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.TransactionManager.NewTransactionFragment;

import org.junit.Before;
import org.junit.Test;

public class ProductJobsTest extends AppTest {

    @Before
    public void start() {
        useServer();
    }

    @Test
    public void probe() {
        Activity home = loginAsDemo();
        System.out.println("HOME " + home + "\n" + texts(home.getWindow().getDecorView()));
        ((android.support.design.widget.BottomNavigationView) home.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_new_transaction);
        idle();
        View root = NewTransactionFragment.getInstance().getView();
        System.out.println("CHECKOUT\n" + texts(root));
        RecyclerView rv = root.findViewById(R.id.recycler1);
        System.out.println("children " + rv.getChildCount());
    }
}
