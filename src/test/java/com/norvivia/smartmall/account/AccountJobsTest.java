package com.norvivia.smartmall.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.norvivia.smartmall.AppTest;
import com.norvivia.smartmall.Home.BottomHomeTabbedActivity;

import org.junit.Before;
import org.junit.Test;

public class AccountJobsTest extends AppTest {

    @Before
    public void start() {
        useServer();
    }

    @Test
    public void logInOpensHome() {
        Activity home = loginAsDemo();
        assertEquals(BottomHomeTabbedActivity.class, home.getClass());
        assertEquals("Login successful", latestToast());
    }
}
