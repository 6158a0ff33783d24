/*
 * Drives the owner's sales and expense history screens, a sale's item list, and credit repayments
 * through the UI while sales and expenses are put on the test server directly. start() logs in as
 * the demo owner and keeps the home activity with its user and shop ids for every helper. Sales
 * are built by transaction() from the app's local product records, sent by upload(), and read back
 * through historyTab(), which opens the history tab and waits for its page to finish loading.
 * Server calls afterwards confirm what the screens sent.
 */
package com.norvivia.smartmall.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.norvivia.smartmall.AppTest;
import com.norvivia.smartmall.Expenses.ExpenseHistoryFragment;
import com.norvivia.smartmall.Expenses.NewExpenseActivity;
import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.ManagedActivity;
import com.norvivia.smartmall.ProductManager.Product;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.TransactionManager.AllTransactionActivity;
import com.norvivia.smartmall.TransactionManager.CreditSaleRepaymentActivity;
import com.norvivia.smartmall.TransactionManager.MainTransactionFragment;
import com.norvivia.smartmall.TransactionManager.Transaction;
import com.norvivia.smartmall.TransactionManager.TransactionDetailActivity;
import com.norvivia.smartmall.TransactionManager.TransactionHistoryFragment;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

/** Jobs: sales history, a sale's items, credit repayments, expenses. */
@Config(qualifiers = "h1000dp") // tall enough for every row of the lists to be laid out
public class HistoryJobsTest extends AppTest {

    /**
     * The logged-in home screen, shared by every helper; its local database supplies products and
     * the date pickers live on its activities.
     */
    private ManagedActivity home;
    private String userId, shopId;

    /**
     * Runs before each test, so every test starts logged in as the demo owner on the test server.
     */
    @Before
    public void start() {
        useServer();
        home = (ManagedActivity) loginAsDemo();
        userId = home.getCurrentUser().getId();
        shopId = home.getCurrentShop().getId();
    }

    @Test
    public void salesHistoryForPeriod() {
        // Cash sale of 2 waters at 100 each, so 200.
        sell("101", Global.getDate(), "CASH", "", "Bottled Water", 2);
        sell("102", Global.getDate(), "CREDIT", "Ada", "Bread", 1);
        // A repayment of 250 against the credit bread sale, shown later beside its total.
        call("addcredittransaction", "userid", userId, "shopid", shopId, "transaction_id", "102", "amount", "250");
        // An old sale of one juice (450), outside the default period of this month.
        sell("103", "2020-03-04 18:30:00", "CASH", "", "Orange Juice", 1);
        TransactionHistoryFragment sales = historyTab(TransactionHistoryFragment.class);
        // This month by default: the two sales of today, newest first, credit in red with what was repaid.
        String list = texts(sales.getView());
        // The two sales of today: 200 + 600 = 800; the old 450 sale is left out.
        assertTrue(list, list.contains("TOTAL REVENUE\n₦800"));
        assertTrue(list, list.contains("₦600 (₦250 repaid)\nSold by: Owner Demo (Credit - Ada)"));
        assertTrue(list, list.contains("₦200\nSold by: Owner Demo (Cash)"));
        assertFalse(list, list.contains("₦450"));
        TextView credit = rowText(sales.getView(), "₦600 (₦250 repaid)");
        assertEquals(home.getRealColor(R.color.red), credit.getCurrentTextColor());

        // Both pickers on the day of the old sale, then Go: that day counts whole.
        pickDate(sales.getView().findViewById(R.id.c_start), 2020, 2, 4);
        pickDate(sales.getView().findViewById(R.id.c_end), 2020, 2, 4);
        click(sales.getView().findViewById(R.id.gobtn));
        waitFor(() -> texts(sales.getView()).contains("TOTAL REVENUE\n₦450"));
        assertTrue(texts(sales.getView()).contains("04-Mar-2020 6:30 PM"));
        assertEquals(1, sales.transactions.size());

        // Today: both ends become today's date.
        shadowOf(home).clickMenuItem(R.id.today);
        waitFor(() -> texts(sales.getView()).contains("TOTAL REVENUE\n₦800"));
        // Both ends are set to today's date in the app's short form.
        assertEquals(Global.getSimpleDate(), ((TextView) sales.getView().findViewById(R.id.c_start).findViewById(R.id.topic)).getText());

        // A new sale shows after a swipe.
        sell("104", Global.getDate(), "CASH", "", "Bread", 2);
        swipe(sales.getView());
        waitFor(() -> texts(sales.getView()).contains("TOTAL REVENUE\n₦2,000"));

        // Server unreachable: the local database's sales, with "Could not connect".
        Transaction local = transaction("CASH", "", "Orange Juice", 3);
        // Records the sale locally, so the offline list has one sale to show.
        home.dBase.debitInventory(local);
        // Points the app at loopback port 1, where the test expects no server to answer, so the
        // list must fall back to local data.
        Global.getInstance().updateConnectionIPAddress("http://127.0.0.1:1/");
        swipe(sales.getView());
        waitFor(() -> "Could not connect".equals(latestToast()));
        list = texts(sales.getView());
        assertTrue(list, list.contains("TOTAL REVENUE\n₦1,350"));
        assertTrue(list, list.contains("₦1,350\nSold by: Owner Demo (Cash)"));
        // Only the local sale remains listed; the server's sales are gone from the list.
        assertEquals(1, sales.transactions.size());
    }

    @Test
    public void viewTransactionItems() {
        Transaction t = transaction("CASH", "", "Bottled Water", 3);
        // A second product in the same sale; the detail screen should list both with their prices
        // and counts.
        t.addOneProduct(product("Bread", 1));
        upload(t, "201", Global.getDate());
        TransactionHistoryFragment sales = historyTab(TransactionHistoryFragment.class);
        // The options button of the first row opens its sheet.
        click(sales.getView().findViewById(R.id.topoptions));
        chooseInSheet("View Transaction");
        Activity detail = follow(home);
        assertEquals(TransactionDetailActivity.class, detail.getClass());
        // The detail screen is told which sale to show by the id extra.
        assertEquals("201", detail.getIntent().getStringExtra("id"));
        waitFor(() -> texts(detail.findViewById(R.id.recycler1)).contains("Bread"));
        String list = texts(detail.findViewById(R.id.recycler1));
        assertTrue(list, list.contains("Bottled Water\n₦100\n3"));
        assertTrue(list, list.contains("Bread\n₦600\n1"));
    }

    @Test
    public void recordCreditRepayment() throws Exception {
        // Two breads on credit, 1200 in all, with nothing repaid yet.
        sell("301", Global.getDate(), "CREDIT", "Bola", "Bread", 2);
        TransactionHistoryFragment sales = historyTab(TransactionHistoryFragment.class);
        click(sales.getView().findViewById(R.id.topoptions));
        chooseInSheet("Update Credit Repayment");
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((TextView) dialog.findViewById(R.id.text)).setText("500");
        // Confirms 500 as the repayment; the toast marks the save as done before the server is
        // queried.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> "Transaction Updated".equals(latestToast()));
        JSONArray paid = new JSONArray(call("getcredithistory", "id", "301"));
        assertEquals(1, paid.length());
        assertEquals("500", paid.getJSONObject(0).getString("amount"));
        // Reloads the list so the row shows the new repaid amount.
        click(sales.getView().findViewById(R.id.gobtn));
        waitFor(() -> texts(sales.getView()).contains("₦1,200 (₦500 repaid)\nSold by: Owner Demo (Credit - Bola)"));
    }

    @Test
    public void creditRepaymentsListedAndDeleted() throws Exception {
        sell("401", Global.getDate(), "CREDIT", "Chi", "Bread", 2);
        // Two repayments, 300 and 200, so both show in the repayment history before one is
        // deleted.
        call("addcredittransaction", "userid", userId, "shopid", shopId, "transaction_id", "401", "amount", "300");
        call("addcredittransaction", "userid", userId, "shopid", shopId, "transaction_id", "401", "amount", "200");
        TransactionHistoryFragment sales = historyTab(TransactionHistoryFragment.class);
        click(sales.getView().findViewById(R.id.topoptions));
        chooseInSheet("Payment History");
        Activity repayments = follow(home);
        assertEquals(CreditSaleRepaymentActivity.class, repayments.getClass());
        assertEquals("Repayment History", repayments.getTitle());
        View list = repayments.findViewById(R.id.recycler1);
        waitFor(() -> texts(list).contains("₦300"));
        // Only the first eleven characters of the formatted date are compared, the date without
        // the time.
        assertTrue(texts(list).contains("₦200\n" + Global.formatDate(Global.getSimpleDate()).substring(0, 11)));
        // The row's parent is the clickable item, and clicking it opens that payment's sheet.
        click((View) rowText(list, "₦300").getParent());
        chooseInSheet("Delete Payment");
        waitFor(() -> "Payment deleted".equals(latestToast()));
        // Lets the list refresh after the delete before checking it.
        idle();
        assertFalse(texts(list).contains("₦300"));
        JSONArray left = new JSONArray(call("getcredithistory", "id", "401"));
        assertEquals(1, left.length());
        assertEquals("200", left.getJSONObject(0).getString("amount"));
    }

    @Test
    public void recordExpense() throws Exception {
        // The new-sale tab carries the menu with the new-expense action.
        click(home.findViewById(R.id.navigation_new_transaction));
        shadowOf(home).clickMenuItem(R.id.newexpense);
        Activity form = follow(home);
        assertEquals(NewExpenseActivity.class, form.getClass());
        assertEquals("New Expense", form.getTitle());
        // Month 0 is January; the field shows the date unpadded, while the server query below uses
        // padded parts.
        pickDate(form.findViewById(R.id.date), 2026, 0, 5);
        assertEquals("2026-1-5", ((TextView) form.findViewById(R.id.date)).getText().toString());
        type(form, R.id.title, "Generator fuel");
        type(form, R.id.amount, "1500");
        shadowOf(form).clickMenuItem(R.id.action_save);
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        AlertDialog saved = (AlertDialog) latestDialog();
        assertEquals("Transaction saved", ((TextView) saved.findViewById(android.R.id.message)).getText().toString());
        click(saved.getButton(DialogInterface.BUTTON_POSITIVE));
        // Confirming the saved dialog closes the form.
        assertTrue(form.isFinishing());
        JSONArray stored = new JSONArray(call("getexpenses", "userid", userId, "shopid", shopId,
                "start", "2026-01-05", "end", "2026-01-05", "type", ""));
        assertEquals(1, stored.length());
        assertEquals("Generator fuel", stored.getJSONObject(0).getString("title"));
        assertEquals("1500", stored.getJSONObject(0).getString("amount"));
        // The stored date is the picked day followed by a time part.
        assertTrue(stored.getJSONObject(0).getString("date").startsWith("2026-01-05 "));
    }

    @Test
    public void expenseHistoryForPeriod() {
        String today = Global.getSimpleDate();
        call("newexpense", "userid", userId, "shopid", shopId, "title", "Fuel", "amount", "1500", "date", today);
        // An old expense, outside the default period, so it must not be listed.
        call("newexpense", "userid", userId, "shopid", shopId, "title", "Rent", "amount", "20000", "date", "2020-3-4");
        call("newexpense", "userid", userId, "shopid", shopId, "title", "Cleaning", "amount", "500", "date", today);
        ExpenseHistoryFragment expenses = historyTab(ExpenseHistoryFragment.class);
        String list = texts(expenses.getView());
        // The two expenses of today: 1500 + 500 = 2000.
        assertTrue(list, list.contains("TOTAL EXPENSES\n₦2,000"));
        assertTrue(list, list.contains("₦1,500\nFuel By: Owner Demo\n" + Global.formatDate(today).substring(0, 11)));
        assertTrue(list, list.contains("₦500\nCleaning By: Owner Demo"));
        assertFalse(list, list.contains("Rent"));

        // The dashboard's link opens the same list on its own screen.
        click(home.findViewById(R.id.navigation_dashboard));
        // Lets the dashboard page attach before its expense total is tapped.
        idle();
        click(home.findViewById(R.id.totalexpense));
        chooseInSheet("View All Expenses");
        Activity all = follow(home);
        assertEquals(AllTransactionActivity.class, all.getClass());
        assertEquals("All Expenses", all.getTitle());
        waitFor(() -> texts(all.findViewById(R.id.insert)).contains("TOTAL EXPENSES\n₦2,000"));
        assertTrue(texts(all.findViewById(R.id.insert)).contains("Cleaning By: Owner Demo"));
    }

    /** Opens the history tab of home and returns its page of the given kind once it has loaded. */
    private <T extends TransactionHistoryFragment> T historyTab(Class<T> kind) {
        // Takes the last main history fragment attached; if none is, main stays null and the next
        // use throws.
        click(home.findViewById(R.id.navigation_history));
        MainTransactionFragment main = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (f instanceof MainTransactionFragment) main = (MainTransactionFragment) f;
        // The sales page is the default tab; only the expense page needs the second tab tapped.
        if (kind == ExpenseHistoryFragment.class) {
            // The second child of the tab strip, which must read Expenses.
            TextView tab = (TextView) ((ViewGroup) ((ViewGroup) main.getView().findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1);
            assertEquals("Expenses", tab.getText().toString());
            click(tab);
        }
        T page = null;
        // An exact class match, since the expense page passes as a TransactionHistoryFragment and
        // isInstance would also match it when the sales page is asked for.
        for (Fragment f : main.getChildFragmentManager().getFragments()) if (f.getClass() == kind) page = kind.cast(f);
        SwipeRefreshLayout swipe = page.getView().findViewById(R.id.activity_main_swipe_refresh_layout);
        // Waits until the page's first load stops the spinner.
        waitFor(() -> !swipe.isRefreshing());
        return page;
    }

    /** Taps a date picker field, picks the day (month 0-based, as the picker has it) and taps Done. */
    private void pickDate(View field, int year, int month, int day) {
        click(field);
        // The picker belongs to the activity holding the field, which must be a ManagedActivity.
        ManagedActivity a = (ManagedActivity) field.getContext();
        DatePickerDialog picker = a.datePickerDialog;
        // Sets the day directly on the picker, then Done confirms it and passes it back to the
        // field.
        picker.onDayOfMonthSelected(year, month, day);
        click(picker.getDialog().findViewById(com.fourmob.datetimepicker.R.id.done));
    }

    /** Pulls a swipe-refresh list down, as the user's gesture ends. */
    private void swipe(View page) {
        SwipeRefreshLayout swipe = page.findViewById(R.id.activity_main_swipe_refresh_layout);
        // Shows the spinner and calls the listener stored in the layout, since setting refreshing
        // alone does not fire it.
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // Returns once the reload has stopped the spinner.
        waitFor(() -> !swipe.isRefreshing());
    }

    /** The shown TextView with exactly this text. */
    private static TextView rowText(View v, String text) {
        // Searches depth first and returns the first TextView with exactly this text, or null if
        // none matches.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = rowText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    private Product product(String name, int count) {
        // The first local product with this name; its count is changed to the number sold before
        // it is added to a sale.
        Product p = home.dBase.findProducts(name, false).get(0);
        p.setCount(count);
        return p;
    }

    /** A sale as the checkout builds it: the app's Transaction with a product from the local database. */
    private Transaction transaction(String type, String customer, String name, int count) {
        Transaction t = new Transaction();
        t.addOneProduct(product(name, count));
        t.setType(type);
        t.setCustomer(customer);
        return t;
    }

    private void sell(String id, String time, String type, String customer, String name, int count) {
        upload(transaction(type, customer, name, count), id, time);
    }

    /** Sends a sale to the server with the fields the app's upload sends. */
    private void upload(Transaction t, String id, String time) {
        t.setId(id);
        // The id and time are set here, so sell() and viewTransactionItems() choose them.
        t.setTime(time);
        // The reply is not checked; later waits on the screen or server reveal a failed upload.
        call("addtransaction", "userid", userId, "shopid", shopId, "data", t.toString(), "price", String.valueOf(t.getTotal()),
                "type", t.getType(), "customer", t.getCustomer(), "date", t.getTime());
    }

    private String call(String action, String... kv) {
        // Keeps the parameters in the order given; an odd argument count throws, and a repeated
        // key keeps its last value.
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) params.put(kv[i], kv[i + 1]);
        return server.handle(action, params);
    }
}
