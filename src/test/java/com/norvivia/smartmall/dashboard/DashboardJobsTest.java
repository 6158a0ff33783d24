/*
 * Checks the owner's dashboard, its links to filtered sale lists, and the notification badge and
 * list against the test server the base class provides. Each test starts from start(), which logs
 * in through the server to learn the owner and shop ids and indexes the shop's products by name.
 * The helpers sell() and seedOwnerSales() then put sales and expenses on that server before or
 * during the UI steps. The tests then read figures from the screen and chart entries, and call()
 * asks the server directly to confirm what the app sent.
 */
package com.norvivia.smartmall.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.norvivia.smartmall.AppTest;
import com.norvivia.smartmall.Dashboard.DashboardFragment;
import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.Home.BottomHomeTabbedActivity;
import com.norvivia.smartmall.Notification.NotificationFragment;
import com.norvivia.smartmall.ProductManager.Product;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.TransactionManager.AllTransactionActivity;
import com.norvivia.smartmall.TransactionManager.Transaction;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DashboardJobsTest extends AppTest {

    /**
     * Filled by start() from the login reply: element 0 carries the owner's id and element 1 the
     * shop's id.
     */
    private String ownerId, shopId;
    /**
     * Product JSON objects keyed by name, so sell() can read a product's id and price; a name sold
     * but missing here makes sell() fail on a null object.
     */
    private final Map<String, JSONObject> products = new HashMap<>();
    private final Calendar now = Calendar.getInstance();
    /**
     * Prefix of this month's timestamps, a four-digit year, a dash, a two-digit month and a
     * trailing dash, so a day and time can be appended.
     */
    private final String month = String.format("%tY-%<tm-", now);
    /**
     * A second day in the same month as today, chosen so the two never coincide: on the 1st it is
     * the 2nd, otherwise the 1st.
     */
    private final int today = now.get(Calendar.DAY_OF_MONTH), otherDay = today == 1 ? 2 : 1;

    @Before
    public void start() throws Exception {
        // Points the app and call() at the test server before anything reads from it.
        useServer();
        JSONArray login = new JSONArray(call("login", "phone", "08000000000", "password", "DEMO_PASSWORD"));
        ownerId = login.getJSONObject(0).getString("id");
        shopId = login.getJSONObject(1).getString("id");
        JSONArray all = new JSONArray(call("getallproducts", "id", shopId));
        // Later products with the same name would overwrite earlier ones in the map.
        for (int i = 0; i < all.length(); i++) products.put(all.getJSONObject(i).getString("name"), all.getJSONObject(i));
    }

    /** the figures and charts the server computes from earlier sales, expenses and stock; refresh; cache. */
    @Test
    public void dashboardShowsServerFigures() {
        BottomHomeTabbedActivity home = (BottomHomeTabbedActivity) loginAsDemo();
        // Before any sale is seeded, so the first figures describe the untouched shop.
        View dash = dashboard(home);
        // All four first loads are done (each hides its bar), so none lands after the refresh below.
        waitFor(() -> dash.findViewById(R.id.progressBar4).getVisibility() == View.GONE && !series(dash, R.id.chart3).isEmpty()
                && dash.findViewById(R.id.progressBar).getVisibility() == View.GONE
                && dash.findViewById(R.id.progressBar2).getVisibility() == View.GONE);
        // No sales yet, so total revenue is zero; the second figure is the stock count before
        // seeding, which drops to 69 after the 23 items sold below.
        assertEquals("₦0", text(dash, R.id.acts));
        assertEquals("92", text(dash, R.id.acts2));

        // Sales and an expense reach the server; the refresh menu reloads.
        seedOwnerSales();
        // The refresh menu item reloads the dashboard from the server after seeding.
        shadowOf(home).clickMenuItem(R.id.refreshpage);
        float[] daily = new float[YearMonth.now().lengthOfMonth()], monthly = new float[12];
        // One yearly slot per year from 2014 to the current year inclusive.
        float[] yearly = new float[now.get(Calendar.YEAR) - 2014 + 1];
        // Today holds the cash water sale (2 × 100) plus the credit bread sale (1 × 600), so 800;
        // the other day holds the juice sale of 450.
        daily[today - 1] = 800;
        daily[otherDay - 1] = 450;
        // This month is 800 + 450 = 1250; last year's 19 breads make 11400.
        monthly[now.get(Calendar.MONTH)] = 1250;
        // The yearly chart is expected newest year first: slot 0 is this year's 1250 and slot 1
        // last year's 11400.
        yearly[0] = 1250;
        yearly[1] = 11400;
        waitFor(() -> text(dash, R.id.acts).equals("₦12,650") && series(dash, R.id.chart).equals(list(daily))
                && series(dash, R.id.chart2).equals(list(monthly)) && series(dash, R.id.chart3).equals(list(yearly)));
        // Total 1250 + 11400 = 12650; cash is 200 + 450 + 11400 = 12050; credit is the 600 bread;
        // revenue is 12650 − 500 expense = 12150; stock is 92 − 23 = 69.
        String[] figures = {"Total revenue", "₦12,650", "Cash sales", "₦12,050", "Credit sales", "₦600", "Expenses", "₦500",
                "Revenue", "₦12,150", "Inventory worth", "₦9,660", "Items in stock", "69", "Products", "3", "Out of stock", "1"};
        assertTrue(texts(dash), texts(dash).startsWith(String.join("\n", figures)));
        // The description names the current month, looked up in the fragment's own month names by
        // the zero-based calendar month.
        assertEquals("Daily sales for the month " + new DashboardFragment().getMonths()[now.get(Calendar.MONTH)],
                ((LineChart) dash.findViewById(R.id.chart)).getDescription());

        // Next time, offline: the cached figures and series show.
        Global.getInstance().updateConnectionIPAddress("http://127.0.0.1:1/");
        // A fresh home screen after the address change, so every load must come from what the
        // first run cached.
        BottomHomeTabbedActivity again = launch(BottomHomeTabbedActivity.class);
        // Refreshing this early checks that the menu action copes with a page whose views are not
        // yet bound.
        shadowOf(again).clickMenuItem(R.id.refreshpage); // before the page has bound its views
        View cached = dashboard(again);
        // Waits only for the bars of loads that finish offline before comparing the cached
        // figures.
        waitFor(() -> cached.findViewById(R.id.progressBar4).getVisibility() == View.GONE
                && cached.findViewById(R.id.progressBar3).getVisibility() == View.GONE);
        assertTrue(texts(cached), texts(cached).startsWith(String.join("\n", figures)));
        assertEquals(list(daily), series(cached, R.id.chart));
        assertEquals(list(yearly), series(cached, R.id.chart3));
    }

    /** the credit and cash links open the list with that filter (the expense link: HistoryJobsTest). */
    @Test
    public void dashboardLinksOpenFilteredLists() {
        seedOwnerSales();
        BottomHomeTabbedActivity home = (BottomHomeTabbedActivity) loginAsDemo();
        View dash = dashboard(home);

        // The credit list's total is the single 600 bread sale; it shows nothing repaid and no
        // cash rows.
        String credit = openList(home, dash, R.id.totalcredit, "View All Credit Transactions", "All Credit Transactions", "₦600");
        assertTrue(credit, credit.contains("₦600 (₦0 repaid)\nSold by: Owner Demo (Credit - Ada)"));
        assertFalse(credit, credit.contains("(Cash)"));

        // Today's cash is only the 200 water sale; the 450 juice sale is on another day and is
        // excluded.
        String todays = openList(home, dash, R.id.totalcash, "View Today's Transactions", "Today's Transactions", "₦200");
        assertTrue(todays, todays.contains("₦200\nSold by: Owner Demo (Cash)"));
        assertFalse(todays, todays.contains("Credit -") || todays.contains("₦450"));

        // All cash is 200 + 450 = 650, so last year's 11400 sale is outside this list's range.
        String cash = openList(home, dash, R.id.totalcash, "View All Cash Transactions", "All Cash Transactions", "₦650");
        assertTrue(cash, cash.contains("₦450\nSold by: Owner Demo (Cash)") && cash.contains("₦200\nSold by: Owner Demo (Cash)"));
        assertFalse(cash, cash.contains("Credit -"));

        // Back on home, the page it shows is refreshed.
        sell(ownerId, "s5", Global.getDate(), "CASH", "", "Bread", 1);
        // Returning to home must reload its page: 12650 plus the new 600 bread gives 13250.
        back(home);
        waitFor(() -> text(dash, R.id.acts).equals("₦13,250"));
    }

    /** badge count, the list (sender, message, date, bold until acted upon), swipe reload, a tap. */
    @Test
    public void notificationsBadgeListAndView() throws Exception {
        // A sales user whose activity should raise notifications for the owner.
        call("newshopuser", "shopid", shopId, "firstname", "Musa", "lastname", "Bello", "email", "", "phone", "08011112222",
                "password", "secret", "role", "Sales");
        // The first user the server lists for the shop is taken as the new staff member.
        String staffId = new JSONArray(call("getusers", "shopid", shopId)).getJSONObject(0).getString("id");
        // The staff's cash sale of 2 waters (200) and expense of 500 are the two notifications the
        // owner later sees.
        sell(staffId, "n1", Global.getDate(), "CASH", "", "Bottled Water", 2);
        call("newexpense", "userid", staffId, "shopid", shopId, "title", "Fuel", "amount", "500", "date", "");
        // The staff member has four tabs, without the dashboard; the badge is on the notification tab.
        BottomHomeTabbedActivity staff = (BottomHomeTabbedActivity) login("08011112222", "secret");
        waitFor(() -> staff.findViewById(R.id.menu_badge) != null);
        // The badge view sits two levels below the navigation item it counts, so that grandparent
        // must be the notification item.
        assertEquals(R.id.navigation_notification, ((View) staff.findViewById(R.id.menu_badge).getParent().getParent()).getId());
        shadowOf(staff).clickMenuItem(R.id.action_logout);
        // Consumes the activity started by logging out before the owner logs in.
        nextStarted();
        BottomHomeTabbedActivity home = (BottomHomeTabbedActivity) loginAsDemo();

        waitFor(() -> home.findViewById(R.id.menu_badge) != null);
        // One badge per unread notification: the staff's sale and expense.
        assertEquals("2", text(home.getWindow().getDecorView(), R.id.menu_badge));
        BottomNavigationItemView item = (BottomNavigationItemView)
                ((BottomNavigationMenuView) ((android.view.ViewGroup) home.findViewById(R.id.navigation)).getChildAt(0)).getChildAt(3);
        click(item.getChildAt(item.getChildCount() - 1));
        assertEquals(R.id.navigation_notification, ((android.support.design.widget.BottomNavigationView)
                home.findViewById(R.id.navigation)).getSelectedItemId());
        NotificationFragment page = fragment(home, NotificationFragment.class);
        SwipeRefreshLayout swipe = page.getView().findViewById(R.id.activity_main_swipe_refresh_layout);
        waitFor(() -> page.notifications.size() == 2 && !swipe.isRefreshing());
        ListView list = page.getView().findViewById(R.id.listView);
        String date = Global.formatDate(page.notifications.get(0).getDate());
        // Newest first, so the expense is row 0 and the sale row 1; both bold because neither has
        // been opened.
        assertEquals("Bello Musa\nExpense: Fuel, 500\n" + date + "\n", row(list, 0, true));
        assertTrue(row(list, 1, true).startsWith("Bello Musa\nCash sale of 2 item(s), total 200\n"));
        assertEquals("2", count()); // listing alone acts upon nothing

        // A tap opens it in full and marks it acted upon, on screen and on the server.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Lets the click handler run so the dialog exists before it is read.
        idle();
        AlertDialog shown = (AlertDialog) latestDialog();
        assertEquals("Bello Musa", ((TextView) shown.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Expense: Fuel, 500\n\n" + date, ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
        // Once opened, row 0 is no longer bold, and the server's unread count falls from 2 to 1.
        row(list, 0, false);
        waitFor(() -> count().equals("1"));
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // A new sale shows after a swipe, named after its seller; the one viewed stays acted upon.
        sell(ownerId, "n2", Global.getDate(), "CASH", "", "Bread", 1);
        // Shows the spinner and calls the stored listener, since setting refreshing alone does not
        // fire it.
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitFor(() -> page.notifications.size() == 3 && !swipe.isRefreshing());
        // The owner's sale of one bread (600) is newest; it and the staff sale stay bold, so the
        // unread count is 2.
        assertTrue(row(list, 0, true).startsWith("Owner Demo\nCash sale of 1 item(s), total 600\n"));
        assertTrue(row(list, 1, false).startsWith("Bello Musa\nExpense: Fuel"));
        row(list, 2, true);
        assertEquals("2", count());
    }

    /** Owner sales: today cash 2 water, today credit 1 bread, another day this month 1 juice, last year 19 bread; expense 500. */
    private void seedOwnerSales() {
        sell(ownerId, "s1", Global.getDate(), "CASH", "", "Bottled Water", 2);
        sell(ownerId, "s2", Global.getDate(), "CREDIT", "Ada", "Bread", 1);
        // A mid-morning timestamp on the other day of this month, so only the daily chart's second
        // slot changes.
        sell(ownerId, "s3", month + String.format("%02d 10:00:00", otherDay), "CASH", "", "Orange Juice", 1);
        // The 15th of January of the previous year, so it counts only towards the total and the
        // yearly chart.
        sell(ownerId, "s4", (now.get(Calendar.YEAR) - 1) + "-01-15 09:00:00", "CASH", "", "Bread", 19);
        call("newexpense", "userid", ownerId, "shopid", shopId, "title", "Fuel", "amount", "500", "date", "");
    }

    /** A sale sent with the fields the app's upload sends (NewTransactionFragment.uploadTransaction). */
    private void sell(String userId, String id, String time, String type, String customer, String name, int count) {
        // A name not in products leaves p null and the next line throws.
        JSONObject p = products.get(name);
        // A product carrying the server's price and the number sold, so the transaction's total is
        // price × count.
        Product product = new Product(name, p.optString("price"), String.valueOf(count));
        product.setId(p.optString("id"));
        Transaction t = new Transaction();
        t.addOneProduct(product);
        t.setType(type);
        t.setCustomer(customer);
        t.setId(id);
        t.setTime(time);
        // The server must answer OK; the body is the transaction's own string form with its total,
        // type, customer and time alongside.
        assertEquals("OK", call("addtransaction", "userid", userId, "shopid", shopId, "data", t.toString(),
                "price", String.valueOf(t.getTotal()), "type", t.getType(), "customer", t.getCustomer(), "date", t.getTime()));
    }

    /** Taps a dashboard total, picks the sheet item and returns the list it opens once loaded. */
    private String openList(Activity home, View dash, int total, String item, String title, String sum) {
        // Each dashboard total opens a sheet of list choices; the chosen item decides the list's
        // filter and title.
        click(dash.findViewById(total));
        chooseInSheet(item);
        // The activity home started from the sheet, which must be the all-transactions screen.
        Activity all = follow(home);
        assertEquals(AllTransactionActivity.class, all.getClass());
        assertEquals(title, all.getTitle());
        // Waits for the list's total line, so the returned text is the loaded list and not a
        // loading state.
        waitFor(() -> texts(all.findViewById(R.id.insert)).contains("TOTAL REVENUE\n" + sum));
        String shown = texts(all.findViewById(R.id.insert));
        // Goes back so the next openList starts from the dashboard again.
        all.onBackPressed();
        return shown;
    }

    /** The dashboard page once it has bound its views (a second after it is made). */
    private View dashboard(BottomHomeTabbedActivity home) {
        // The page binds its views a second after it is made, so the looper is advanced by that
        // delay first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The first chart having data marks the page as bound and its first load done.
        waitFor(() -> fragment(home, DashboardFragment.class) != null
                && fragment(home, DashboardFragment.class).getView().findViewById(R.id.chart) != null
                && ((LineChart) fragment(home, DashboardFragment.class).getView().findViewById(R.id.chart)).getData() != null);
        return fragment(home, DashboardFragment.class).getView();
    }

    private static <T extends Fragment> T fragment(BottomHomeTabbedActivity home, Class<T> kind) {
        // Returns the first attached fragment of that kind, or null if home holds none.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) if (kind.isInstance(f)) return kind.cast(f);
        return null;
    }

    /** The texts of a notification row as the list shows it, checking that its title is bold or not. */
    private static String row(ListView list, int position, boolean bold) {
        View v = list.getAdapter().getView(position, null, list);
        TextView title = v.findViewById(R.id.title);
        // Bold means a typeface is set and its style has the BOLD bit; a null typeface counts as
        // not bold.
        assertEquals(bold, title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0);
        return texts(v);
    }

    /**
     * The y value of each entry of the chart, in entry order, for comparison with list().
     */
    private static List<Float> series(View dash, int chart) {
        List<Float> ys = new ArrayList<>();
        for (Entry e : ((LineChart) dash.findViewById(chart)).getEntries()) ys.add(e.getY());
        return ys;
    }

    /**
     * Boxes an array of expected values into the form series() returns, so the two compare with
     * equals.
     */
    private static List<Float> list(float[] values) {
        List<Float> ys = new ArrayList<>();
        for (float v : values) ys.add(v);
        return ys;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The server's count of unread notifications for the shop, as a string.
     */
    private String count() {
        return call("getNotificationCount", "myid", shopId);
    }

    /**
     * Pairs the arguments as key, value, key, value; an odd count throws, and a repeated key keeps
     * its last value.
     */
    private String call(String action, String... kv) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) params.put(kv[i], kv[i + 1]);
        return server.handle(action, params);
    }
}
