/*
 * Exercises the help guide, date and time pickers, sharing, profile WhatsApp links, data refresh,
 * update offers, crash reports and the drawer menu on real activities under Robolectric, and
 * asserts on the intents they start, dialog texts, the clipboard and stored records. The @Before
 * method calls useServer ahead of every test, and several tests compare the screen with what
 * server.handle answers for the same request. Small helpers read a dialog's text, keep only a
 * dialog that is still showing, and press AlertDialog buttons or menu items, each followed by
 * idle. installWhatsApp registers a WhatsApp chat activity with the shadow package manager, and
 * assertWhatsApp checks the next started intent against the send link that whatsAppLink builds.
 */
package com.norvivia.smartmall.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvivia.smartmall.AppTest;
import com.norvivia.smartmall.Expenses.NewExpenseActivity;
import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.Home.BottomHomeTabbedActivity;
import com.norvivia.smartmall.Home.HomeActivity;
import com.norvivia.smartmall.ManagedActivity;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.TransactionManager.NewTransactionFragment;
import com.norvivia.smartmall.UserGuide.UserGuideActivity;
import com.norvivia.smartmall.Utils.ExceptionHandler;
import com.norvivia.smartmall.Utils.ExceptionHelper;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SupportJobsTest extends AppTest {
    /**
     * Store page expected both in the shared text and as the data of the update offer's view
     * intent.
     */
    private static final String STORE = "http://play.google.com/store/apps/details?id=com.norvivia.smartmall";

    @Before
    public void start() {
        useServer();
    }

    /**
     * Pairs alternating key and value arguments: params("shopid", "7", "name", "Snacks") gives
     * {shopid=7, name=Snacks}, and no arguments give an empty map. A repeated key keeps its later
     * value, and an odd count throws ArrayIndexOutOfBoundsException on kv[i + 1].
     */
    private static Map<String, String> params(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Read from resources so that the expected texts follow the build's app name.
     */
    private String appName() {
        return Global.getInstance().getString(R.string.app_name);
    }

    private void menu(Activity a, int id) {
        Shadows.shadowOf(a).clickMenuItem(id);
        idle();
    }

    /**
     * Takes the text of the dialog's whole decor view, which covers the title, the message and the
     * buttons.
     */
    private String dialogText(Dialog d) {
        return texts(d.getWindow().getDecorView());
    }

    /**
     * Gives null for a dialog that was dismissed, so an earlier dialog never satisfies waitFor(()
     * -> showing() != null).
     */
    private Dialog showing() {
        Dialog d = latestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /**
     * Only support AlertDialogs can be pressed; any other Dialog throws ClassCastException. which
     * is one of the DialogInterface.BUTTON_ constants.
     */
    private void press(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        idle();
    }

    /** Lets WhatsApp's chat screen answer its send links, as on a phone with WhatsApp installed. */
    private void installWhatsApp() {
        ComponentName chat = new ComponentName("com.whatsapp", "com.whatsapp.Conversation");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        // Matches VIEW intents in the default category for https on api.whatsapp.com, which is the
        // form that whatsAppLink builds.
        filter.addDataAuthority("api.whatsapp.com", null);
        try {
            // The activity is added first because the filter is attached to that component.
            Shadows.shadowOf(Global.getInstance().getPackageManager()).addActivityIfNotPresent(chat);
            Shadows.shadowOf(Global.getInstance().getPackageManager()).addIntentFilterForActivity(chat, filter);
        } catch (Exception e) {
            // Turns any checked failure into a test failure, so callers need not declare it.
            throw new AssertionError(e);
        }
    }

    private static String whatsAppLink(String phone, String text) throws Exception {
        return "https://api.whatsapp.com/send?phone=" + phone + "&text=" + URLEncoder.encode(text, "UTF-8");
    }

    private void assertWhatsApp(String phone, String text) throws Exception {
        // Consumes the next started intent, so consecutive checks must follow the order of the
        // clicks.
        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals(whatsAppLink(phone, text), sent.getDataString());
    }

    @Test
    public void userGuideShowsServerTopicsOneOpenAtATime() throws Exception {
        Activity home = loginAsDemo();
        menu(home, R.id.action_help);
        UserGuideActivity guide = (UserGuideActivity) follow(home);
        RecyclerView list = guide.findViewById(R.id.fancy_accordion_view);
        // The guide loads its topics after it opens, so the test waits for rows before comparing
        // them with the server's answer.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        JSONArray topics = new JSONArray(server.handle("gethelp", params()));
        assertEquals(topics.length(), list.getAdapter().getItemCount());
        // Measuring and laying out create the row views; without this step getChildAt returns
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        // Needs at least two topics, because getJSONObject(1) throws JSONException otherwise.
        String first = topics.getJSONObject(0).getString("body"), second = topics.getJSONObject(1).getString("body");
        assertTrue(texts(list).contains(topics.getJSONObject(0).getString("title")));
        // Titles show at first and bodies stay collapsed.
        assertFalse(texts(list).contains(first));

        click(list.getChildAt(0));
        // Laying out again after each click rebinds the rows, so the expanded body shows up in
        // texts.
        list.layout(0, 0, 1000, 4000);
        assertTrue(texts(list).contains(first));
        click(list.getChildAt(1));
        list.layout(0, 0, 1000, 4000);
        assertTrue(texts(list).contains(second));
        // Opening the second topic closes the first.
        assertFalse(texts(list).contains(first));

        // A swipe reloads: with the server gone it says so.
        server.stop();
        SwipeRefreshLayout swipe = guide.findViewById(R.id.activity_main_swipe_refresh_layout);
        // Sets the spinner as a swipe would, then calls the layout's private mListener directly
        // instead of performing a gesture.
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitFor(() -> showing() != null);
        assertTrue(dialogText(showing()).contains("Could not connect"));
        // The failed reload must also clear the spinner.
        assertFalse(swipe.isRefreshing());
    }

    /** The base screen's pickers: the expense date picker opens again after a close without a date; the clock gives its time. */
    @Test
    public void datePickerReopensAndClockPicksTime() {
        loginAsDemo();
        NewExpenseActivity form = launch(NewExpenseActivity.class);
        click(form.findViewById(R.id.date));
        // Cancelling the picker's dialog stands for the back key; the second click must add the
        // picker again.
        form.datePickerDialog.getDialog().cancel(); // back pressed on the picker
        idle();
        click(form.findViewById(R.id.date));
        assertTrue(form.datePickerDialog.isAdded());
        // A one-element array lets the lambda write the result; -1 means the callback never ran.
        int[] hour = {-1};
        form.showClock((view, hourOfDay, minute) -> hour[0] = hourOfDay, "Opening time");
        click(latestDialog().findViewById(com.fourmob.datetimepicker.R.id.done_button));
        assertTrue(hour[0] >= 0);
    }

    @Test
    public void shareSendsDownloadLink() {
        Activity home = loginAsDemo();
        menu(home, R.id.action_share);
        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Download " + appName() + " App. I'm sure you will love it. " + STORE,
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void profileOpensWhatsAppForHelpAndPrinter() throws Exception {
        installWhatsApp();
        Activity home = loginAsDemo();
        // The profile tab shows the current shop's id, which then also goes into the printer
        // message.
        click(home.findViewById(R.id.navigation_profile));
        String shopId = ((ManagedActivity) home).getCurrentShop().getId();
        TextView shown = home.findViewById(R.id.shopid);
        assertEquals(shopId, shown.getText().toString());

        click(home.findViewById(R.id.whatsapp));
        assertWhatsApp("2348000000000", appName() + ". I need more help");
        click(home.findViewById(R.id.buyprinter));
        assertWhatsApp(Global.businessLine, "I need a POS Printer. My shop id is " + shopId);
    }

    @Test
    @Config(qualifiers = "h1400dp") // tall enough to show the product list
    public void refreshBringsServerChangesIntoTheApp() {
        ManagedActivity home = (ManagedActivity) loginAsDemo();
        click(home.findViewById(R.id.navigation_new_transaction));
        View tab = NewTransactionFragment.getInstance().root;
        String shopId = home.getCurrentShop().getId();
        // The category and product are created only on the server, so the tab must not show them
        // before a refresh.
        server.handle("newcategory", params("shopid", shopId, "name", "Snacks"));
        server.handle("newproduct", params("shopid", shopId, "name", "Akara Flour", "price", "200",
                "quantity", "30", "costprice", "120"));
        assertFalse(texts(tab).contains("Snacks"));

        menu(home, R.id.refresh);
        // Waits for the product row, then checks the category list and that the local database
        // holds exactly one matching product.
        waitFor(() -> texts(tab.findViewById(R.id.recycler1)).contains("Akara Flour"));
        assertTrue(texts(tab.findViewById(R.id.recycler3)).contains("Snacks"));
        assertEquals(1, home.dBase.findProducts("Akara Flour", true).size());
    }

    @Test
    public void homeStartOffersNewerVersionOnly() {
        loginAsDemo();
        // Same version: the silent check answers "false" and nothing shows.
        waitFor(() -> Global.getInstance().readrec("newupdate").equals("false"));
        assertNull(showing());

        // A version newer than the app's makes the next home launch offer the update.
        server.setLatestVersion("1.1");
        launch(BottomHomeTabbedActivity.class);
        waitFor(() -> showing() != null);
        Dialog alert = showing();
        assertTrue(dialogText(alert).contains("A newer version of " + appName() + " is now available"));
        assertTrue(Global.getInstance().isUpdateAvailable());
        // The positive button opens the store page and clears the update-available flag.
        press(alert, DialogInterface.BUTTON_POSITIVE);
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(STORE), store.getData());
        assertFalse(Global.getInstance().isUpdateAvailable());
    }

    @Test
    public void crashReportIsOfferedAndSentOnWhatsApp() throws Exception {
        installWhatsApp();
        // The app must have installed its handler as the process default.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        // What the installed handler writes on a crash (it then kills the process, which a test cannot).
        ExceptionHelper.writeToStacktraceFile(Global.getInstance(),
                ExceptionHandler.prepareLogs(new IllegalStateException("till drawer stuck")));

        // With a report on file, launching home moves on to another activity, which then shows the
        // crash offer.
        Activity login = follow(launch(BottomHomeTabbedActivity.class));
        Dialog alert = showing();
        assertTrue(dialogText(alert).contains("Shop360 Crashed"));
        // The report file is already gone by the time the offer shows.
        assertFalse(login.getFileStreamPath("stacktrace.txt").exists());
        // Accepting copies the report to the clipboard, shows a toast and opens a WhatsApp chat on
        // the tech care line with the same text.
        press(alert, DialogInterface.BUTTON_POSITIVE);

        ClipboardManager clip = (ClipboardManager) login.getSystemService(Context.CLIPBOARD_SERVICE);
        String report = clip.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(report.contains("IllegalStateException: till drawer stuck"));
        assertEquals("Paste on whatsapp chat", latestToast());
        assertWhatsApp(Global.getInstance().techCareLine, report);
    }

    @Test
    public void drawerHomeOpensTabHomeAndForcedUpdateCheck() {
        loginAsDemo();
        HomeActivity drawer = launch(HomeActivity.class);
        ((DrawerLayout) drawer.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ListView side = drawer.findViewById(R.id.left_drawer);
        // Exact specs of 600 by 4000 give the ListView room to create all eight rows, which
        // getChildAt needs.
        side.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        side.layout(0, 0, 600, 4000);
        String shown = texts(side);
        // Row 0 is a header holding the app name.
        assertEquals(appName() + "\n", texts(side.getChildAt(0)));
        assertTrue(shown.contains("New Transaction") && shown.contains("Check for Update"));
        assertEquals(8, side.getAdapter().getCount());

        // Row 1 starts the tabbed home, and row 6 runs an update check, which reports the latest
        // version because the server's version is unchanged.
        side.performItemClick(side.getChildAt(1), 1, 1);
        assertEquals(BottomHomeTabbedActivity.class.getName(), nextStarted().getComponent().getClassName());
        side.performItemClick(side.getChildAt(6), 6, 6);
        waitFor(() -> showing() != null && dialogText(showing()).contains("You have the latest version"));
    }
}
