package com.norvivia.smartmall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norvivia.smartmall.Home.BottomHomeTabbedActivity;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.SmartMallServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Base of the app's tests: launches screens as Android would and drives the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final List<ActivityController<?>> controllers = new ArrayList<>();
    protected SmartMallServer server;

    /** Starts a fresh backend stand-in on a free loopback port and points the app at it. */
    protected void useServer() {
        try {
            server = new SmartMallServer();
            server.start(0);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        Global.getInstance().updateConnectionIPAddress("http://127.0.0.1:" + server.getPort() + "/");
    }

    /** Logs in through the login screen as a user would and returns the screen it ends on. */
    protected Activity login(String phone, String password) {
        Activity login = follow(launch(BottomHomeTabbedActivity.class));
        type(login, R.id.phone, phone);
        type(login, R.id.password, password);
        click(login.findViewById(R.id.login));
        waitFor(login::isFinishing);
        return follow(login);
    }

    protected Activity loginAsDemo() {
        return login(SmartMallServer.DEMO_PHONE, SmartMallServer.DEMO_PASSWORD);
    }

    @After
    public void closeActivities() {
        if (server != null) {
            server.stop();
        }
        for (ActivityController<?> c : controllers) {
            try {
                c.pause().stop().destroy();
            } catch (Throwable ignored) {
            }
        }
        // The next test's Global installs the crash handler again with its own context.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Starts the activity an intent names, the way the system would, and shows it. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
            controllers.add(c);
            idle();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(new Intent(Global.getInstance(), type));
    }

    /** The next activity an app component started, or null. */
    protected Intent nextStarted() {
        return Shadows.shadowOf(Global.getInstance()).getNextStartedActivity();
    }

    /** Follows the chain of started activities to the last one, launching each. */
    protected Activity follow(Activity from) {
        Activity current = from;
        Intent next;
        while ((next = nextStarted()) != null) {
            current = launch(next);
        }
        return current;
    }

    protected void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void click(View v) {
        v.performClick();
        idle();
    }

    protected void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** All texts shown in a view tree, one per line. */
    protected static String texts(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            b.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), b);
            }
        }
    }
}
