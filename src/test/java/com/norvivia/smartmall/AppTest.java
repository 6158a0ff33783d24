package com.norvivia.smartmall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norvivia.smartmall.Home.BottomHomeTabbedActivity;
import com.norvivia.smartmall.TransactionManager.NewTransactionFragment;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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
        // The checkout tab is one instance for the whole process: each test starts with a fresh one.
        ReflectionHelpers.setStaticField(NewTransactionFragment.class, "fragment", null);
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

    /** The screen comes back to the front after another one closed. */
    protected void back(Activity a) {
        for (ActivityController<?> c : controllers) {
            if (c.get() == a) c.pause().stop().restart().start().resume();
        }
        idle();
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

    /**
     * From a logged-in owner's home: subscription banner → packages → Pay → a card charge the billing stand-in is
     * told (by this test code only, reset after) to pass → success alert → menu Refresh re-logs in. Ends subscribed.
     */
    protected void subscribeThroughApp() {
        ManagedActivity home = null;
        for (ActivityController<?> c : controllers) {
            if (c.get() instanceof com.norvivia.smartmall.Home.BottomHomeTabbedActivity && !c.get().isFinishing()) {
                home = (ManagedActivity) c.get();
            }
        }
        click(home.findViewById(R.id.bottomlayout));
        Activity sub = launch(nextStarted());
        waitFor(() -> sub.findViewById(R.id.total).getVisibility() == View.VISIBLE);
        click(sub.findViewById(R.id.paymentbtn));
        Intent[] pay = new Intent[1];
        waitFor(() -> (pay[0] = nextStarted()) != null);
        Activity payment = launch(pay[0]);
        click(payment.findViewById(R.id.recharge));
        waitFor(() -> latestDialog() != null && latestDialog().findViewById(R.id.cardnumber) != null);
        Dialog card = latestDialog();
        ((TextView) card.findViewById(R.id.cardnumber)).setText("4084084084084081");
        ((TextView) card.findViewById(R.id.cvv)).setText("408");
        ((TextView) card.findViewById(R.id.expmonth)).setText("12");
        ((TextView) card.findViewById(R.id.expyear)).setText(String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1));
        co.paystack.android.PaystackSdk.chargeDecider = charge -> true;
        try {
            click(((android.support.v7.app.AlertDialog) card).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
            waitFor(() -> latestDialog() != card && latestDialog().isShowing() && latestDialog().findViewById(android.R.id.message) != null
                    && "Your shop subscription has been successfully extended".equals(((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString()));
        } finally {
            co.paystack.android.PaystackSdk.chargeDecider = null;
        }
        click(((android.support.v7.app.AlertDialog) latestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        Shadows.shadowOf(sub).receiveResult(pay[0], Shadows.shadowOf(payment).getResultCode(), Shadows.shadowOf(payment).getResultIntent());
        ManagedActivity h = home;
        Shadows.shadowOf(h).clickMenuItem(R.id.refresh);
        waitFor(() -> !h.getCurrentShop().hasExpired() && !h.pd.isShowing());
    }

    /** Taps the item of the given title in the bottom sheet shown last, as a user would. */
    protected void chooseInSheet(String title) {
        android.widget.AdapterView<?> grid = adapterView(latestDialog().getWindow().getDecorView());
        for (int i = 0; i < grid.getCount(); i++) {
            if (title.equals(String.valueOf(((android.view.MenuItem) grid.getItemAtPosition(i)).getTitle()))) {
                grid.performItemClick(null, i, grid.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        throw new AssertionError("No sheet item " + title);
    }

    private static android.widget.AdapterView<?> adapterView(View v) {
        if (v instanceof android.widget.AdapterView) {
            return (android.widget.AdapterView<?>) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.AdapterView<?> a = adapterView(((android.view.ViewGroup) v).getChildAt(i));
                if (a != null) {
                    return a;
                }
            }
        }
        return null;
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
