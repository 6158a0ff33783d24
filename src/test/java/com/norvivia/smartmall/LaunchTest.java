/*
 * Checks that opening the home screen with no saved login finishes it at once, and that following
 * every activity it starts ends on the login screen with its login button shown.
 */
package com.norvivia.smartmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.norvivia.smartmall.Home.BottomHomeTabbedActivity;
import com.norvivia.smartmall.UserAccountManager.LoginActivity;

import org.junit.Test;

public class LaunchTest extends AppTest {

    @Test
    public void freshInstallEndsOnLoginScreenThroughIntro() {
        BottomHomeTabbedActivity home = launch(BottomHomeTabbedActivity.class);
        assertTrue(home.isFinishing());
        Activity shown = follow(home);
        assertEquals(LoginActivity.class, shown.getClass());
        assertTrue(shown.findViewById(R.id.login).isShown());
    }
}
