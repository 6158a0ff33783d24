/*
 * Drives shop set-up and staff management through the app's own screens, against a SmartMallServer
 * whose handle method the helpers also call directly to seed and read data. Each test signs in as
 * either a freshly signed-up owner or the demo owner. It then taps through activities, menus and
 * dialogs using the inherited click, launch, nextStarted, follow, waitFor and idle helpers, and
 * checks both the screens and what the server returns from its login action. Results of started
 * activities are handed back to the caller by hand with receiveResult. Rows and dialogs are polled
 * with waitFor, because screens load after the tap that opens them.
 */
package com.norvivia.smartmall.shop;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvivia.smartmall.AppTest;
import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.ManagedActivity;
import com.norvivia.smartmall.ProductManager.NewProductActivity;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.ShopManager.NewShopActivity;
import com.norvivia.smartmall.ShopManager.NewUserActivity;
import com.norvivia.smartmall.ShopManager.UserManagerActivity;
import com.norvivia.smartmall.TransactionManager.NewTransactionFragment;
import com.norvivia.smartmall.UserAccountManager.UserProfileFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import server.SmartMallServer;

import java.util.HashMap;
import java.util.Map;

/** Shop set-up and staff jobs through the app's screens against the server stand-in. */
public class ShopJobsTest extends AppTest {
    /**
     * Login phone and password of the demo owner, whose shop is "Demo Shop".
     */
    private static final String DEMO = SmartMallServer.DEMO_PHONE, DEMO_PASS = SmartMallServer.DEMO_PASSWORD;

    @Before
    public void start() {
        useServer();
    }

    @Test
    @Config(qualifiers = "w400dp-h1400dp") // room for the Sell tab's product rows
    public void setUpStepsLeadFromNewOwnerToTheTabPages() throws Exception {
        // The owner signed up directly on the server, so home greets them by first name and shows
        // the set-up steps.
        ManagedActivity home = newOwner();
        assertTrue(texts(home.getWindow().getDecorView()).contains("Hello Ada"));
        // Nothing is done yet, so all three ticks are hidden and each following label is gray.
        assertTicks(home, false, false);
        click(home.findViewById(R.id.step2)); // locked until a shop exists
        // A null from nextStarted means the tap started no activity.
        assertNull(nextStarted());
        click(home.findViewById(R.id.step1));
        Activity wizard = launch(nextStarted());
        assertEquals(NewShopActivity.class, wizard.getClass());
        fillWizard(wizard, "08033334444", "ada@shop.com");
        finishWizard(wizard);
        back(home);
        // The shop now exists, so only the first tick shows.
        assertTicks(home, true, false);
        click(home.findViewById(R.id.step3)); // locked until a product exists
        assertNull(nextStarted());
        click(home.findViewById(R.id.step1));
        // A second tap on step 1 explains instead of reopening the wizard; dismissing it frees the
        // screen for the next tap.
        alert("You have already created a shop. Continue with the second step").dismiss();

        click(home.findViewById(R.id.step2));
        Activity product = launch(nextStarted());
        assertEquals(NewProductActivity.class, product.getClass());
        type(product, R.id.name, "Rice");
        type(product, R.id.price, "900");
        type(product, R.id.count, "10");
        click(product.findViewById(R.id.save));
        // The negative answer closes the saved-product dialog so the test can return home.
        press(alert("New Product Saved"), BUTTON_NEGATIVE);
        back(home);
        assertTicks(home, true, true); // step 3 counts as done with step 2

        click(home.findViewById(R.id.step3));
        Intent users = nextStarted();
        // The staff screen is opened with the string extra "new" set to "true".
        assertEquals("true", users.getStringExtra("new"));
        Activity form = follow(launch(users)); // the staff list opens the new-staff form at once
        assertEquals(NewUserActivity.class, form.getClass());
        assertEquals("Add New User To Shop", form.getTitle().toString());
        addStaff(form, "Bola", "08055556666", 1);
        press(alert("Would you like to create another account?"), BUTTON_NEGATIVE);
        // Declining to create another account finishes the form.
        assertTrue(form.isFinishing());
        back(home);

        click(home.findViewById(R.id.step4));
        waitFor(home::isFinishing);
        // Step 4 finishes the set-up home, and follow gives the tabbed home it started.
        ManagedActivity tabs = (ManagedActivity) follow(home);
        assertFalse(tabs.currentAccountHasNotBeenSetUp());
        assertTrue(navItem(tabs, R.id.navigation_dashboard) != null);
        assertEquals("Dashboard\nSell\nHistory\nAlerts\nProfile\n", texts(tabs.findViewById(R.id.navigation))); // every tab's title shows
        assertFalse(texts(tabs.getWindow().getDecorView()).contains("Step 1: Create your shop"));
        JSONObject shop = shopOf("08011112222", "secret");
        // fields puts a space after each value, so usercount 2 (the owner plus Bola) gives "2 ",
        // and the inventory's first name is appended to make "2 Rice".
        assertEquals("2 Rice", fields(shop, "usercount") + shop.getJSONArray("inventory").getJSONObject(0).getString("name"));

        // The old home is finishing but not yet destroyed: the new home's Sell tab is its own and lists step 2's product.
        ((BottomNavigationView) tabs.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_new_transaction);
        // Lets the tab switch and its fragment transaction run before the fragment is looked up.
        idle();
        NewTransactionFragment sell = NewTransactionFragment.getInstance();
        // getInstance must return the new home's visible fragment, not one tied to the finishing
        // old home.
        assertTrue(sell.getActivity() == tabs && sell.isVisible());
        RecyclerView products = sell.root.findViewById(R.id.recycler1);
        // Product rows fill in after loading, so the test waits for them.
        waitFor(() -> products.getChildCount() > 0);
        assertTrue(texts(products).contains("Rice"));
    }

    @Test
    public void wizardChecksEachPageThenCreatesTheShop() throws Exception {
        ManagedActivity home = newOwner();
        click(home.findViewById(R.id.step1));
        Activity w = launch(nextStarted());
        assertEquals("Create New Shop", w.getTitle().toString());
        // Both values pass the pages' own checks but fail at Finish. Pager positions follow
        // fillWizard's order: 0 name, 1 address, 2 state, 3 phone, 4 email, 5 referrer, 6 review.
        fillWizard(w, "0803333", "ada@");
        click(next(w));
        assertEquals("The phone number provided is not valid", latestToast());
        // The rejected phone sends the wizard back to position 3, its page.
        assertEquals(3, pager(w).getCurrentItem());
        input(w, "Contact Phone Number").setText("08033334444");
        // After the fix, Next is clicked back up to the review page so Finish can be tried again.
        toReview(w);
        click(next(w));
        assertEquals("The email provided is not valid", latestToast());
        assertEquals(4, pager(w).getCurrentItem());
        input(w, "E-Mail Address").setText("ada@shop.com");
        toReview(w);
        finishWizard(w);
        assertEquals("true", Global.getInstance().readrec("step1done"));
        assertTrue(Global.getInstance().readrec("login").contains("Ada Stores")); // logged in again with the shop
        // Row 24 of the state list is stored as state 25. usercount is 1 for the owner alone, and
        // the empty expiration ends the string with two spaces.
        assertEquals("Ada Stores 12 Broad Street 25 08033334444 ada@shop.com 1  ", fields(shopOf("08011112222", "secret"),
                "name", "address", "state", "phone", "email", "usercount", "expiration"));
    }

    @Test
    public void ownerEditsTheShopAndTheSavedValuesComeBack() throws Exception {
        ManagedActivity home = (ManagedActivity) loginAsDemo();
        View profile = profileTab(home);
        click(profile.findViewById(R.id.editbiz));
        // The intent is kept so the edit screen's result can be handed back to home later.
        Intent started = nextStarted();
        Activity edit = launch(started);
        Spinner state = edit.findViewById(R.id.state);
        assertEquals("Demo Shop Lagos", text(edit, R.id.name) + " " + state.getSelectedItem());
        // Each row holds a field id, a bad value, the toast it must cause, and a good value.
        Object[][] checks = {{R.id.name, "", "Please enter a name", "Kano Mart"},
                {R.id.address, "", "Please enter an address", "5 Zoo Road"},
                {R.id.phone, "080123", "Please enter a valid phone number", "08099990000"},
                {R.id.email, "kano@", "Please enter a valid email address", "kano@mart.com"}};
        // Every field is made bad, rejected and fixed before the next row, so only one field is
        // invalid at a time.
        for (Object[] c : checks) {
            type(edit, (Integer) c[0], (String) c[1]);
            click(edit.findViewById(R.id.register));
            assertEquals(c[2], latestToast());
            type(edit, (Integer) c[0], (String) c[3]);
        }
        // Position 0 of the state spinner is rejected as no state.
        state.setSelection(0);
        click(edit.findViewById(R.id.register));
        assertEquals("Please select a state", latestToast());
        state.setSelection(20); // Kano
        click(edit.findViewById(R.id.register));
        waitFor(edit::isFinishing);
        // Passes the finished edit screen's result back to home by hand; the profile tab is only
        // then expected to show the new values.
        Shadows.shadowOf(home).receiveResult(started, Shadows.shadowOf(edit).getResultCode(), Shadows.shadowOf(edit).getResultIntent());
        waitFor(() -> text(profile, R.id.bizname).equals("Kano Mart"));
        assertEquals("5 Zoo Road 08099990000 kano@mart.com",
                text(profile, R.id.bizadd) + " " + text(profile, R.id.bizphone) + " " + text(profile, R.id.bizemail));
        // Spinner position 20 is stored on the server as state "20".
        assertEquals("Kano Mart 20 ", fields(shopOf(DEMO, DEMO_PASS), "name", "state"));
    }

    @Test
    public void ownerLetsAllStaffSeeTheDashboard() throws Exception {
        ManagedActivity home = (ManagedActivity) loginAsDemo();
        String handle = staffOnServer(home, "Chi", "08077778888");
        Activity staffHome = logIn(logOut(home), handle, "staff1");
        // A cashier's home has no dashboard tab until the owner allows it.
        assertNull(navItem(staffHome, R.id.navigation_dashboard));
        home = (ManagedActivity) logIn(logOut(staffHome), DEMO, DEMO_PASS);
        TextView allow = profileTab(home).findViewById(R.id.allowdashboard);
        click(allow);
        // The toggle saves at once; its toast marks the server update.
        waitFor(() -> "Shop profile updated".equals(latestToast()));
        assertEquals("true ", fields(shopOf(DEMO, DEMO_PASS), "allowdashboardtoall"));
        staffHome = logIn(logOut(home), handle, "staff1");
        assertTrue(navItem(staffHome, R.id.navigation_dashboard) != null);
    }

    @Test
    public void manageUsersListsTheShopStaff() {
        ManagedActivity home = (ManagedActivity) loginAsDemo();
        String handle = staffOnServer(home, "Chi", "08077778888");
        Activity users = manageUsers(home, "Ade Chi");
        assertEquals("Manage Shop Access", users.getTitle().toString());
        RecyclerView list = users.findViewById(R.id.recycler1);
        // Position 0 is a help row, so staff rows start at 1.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.help).getVisibility()); // the help row first
        // A staff row shows, in order, full name, email, login handle, role and "Edit".
        assertEquals("Ade Chi\nchi@example.com\n" + handle + "\nCashier\nEdit\n", texts(row(users, "Ade Chi").findViewById(R.id.userdetails)));
        staffOnServer(home, "Dayo", "08066667777");
        back(users); // the list reloads when the screen comes back
        waitFor(() -> row(users, "Ade Dayo") != null);
        // Three items: the help row and the two cashiers.
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void ownerAddsAStaffUserWhoLogsInWithTheListedHandle() throws Exception {
        ManagedActivity home = (ManagedActivity) loginAsDemo();
        Activity users = manageUsers(home, null);
        Shadows.shadowOf(users).clickMenuItem(R.id.action_add);
        Activity form = launch(nextStarted());
        // Position 0 of the role spinner is the unchosen prompt, so saving is refused.
        addStaff(form, "Eze", "08044445555", 0);
        assertEquals("Please select a role for this account", latestToast());
        ((Spinner) form.findViewById(R.id.role)).setSelection(2);
        click(form.findViewById(R.id.register));
        press(alert("Registration complete."), BUTTON_NEGATIVE);
        assertTrue(form.isFinishing());
        back(users);
        waitFor(() -> row(users, "Ade Eze") != null);
        // The row's phone field shows the generated login handle, which staff log in with.
        String handle = text(row(users, "Ade Eze"), R.id.phone);
        assertEquals("Cashier", text(row(users, "Ade Eze"), R.id.role));
        // The demo owner plus Eze make a usercount of 2.
        assertEquals("2 ", fields(shopOf(DEMO, DEMO_PASS), "usercount"));
        // "staff1" is the password that addStaff typed.
        ManagedActivity staffHome = (ManagedActivity) logIn(logOut(home), handle, "staff1");
        assertEquals("Ade Eze Cashier Demo Shop", staffHome.getCurrentUser().getFullName() + " "
                + staffHome.getCurrentUser().getRole() + " " + staffHome.getCurrentShop().getName());
    }

    @Test
    public void ownerEditsAStaffUser() throws Exception {
        ManagedActivity home = (ManagedActivity) loginAsDemo();
        String handle = staffOnServer(home, "Chi", "08077778888");
        Activity users = manageUsers(home, "Ade Chi");
        click(row(users, "Ade Chi").findViewById(R.id.edituser));
        chooseInSheet("Edit Profile");
        Activity form = launch(nextStarted());
        // The form opens filled with the user's first name, and its button reads "UPDATE ACCOUNT".
        assertEquals("Chi UPDATE ACCOUNT", text(form, R.id.firstname) + " " + text(form, R.id.register));
        type(form, R.id.firstname, "Chika");
        click(form.findViewById(R.id.register));
        // The role spinner is not preselected on edit, so a role must be chosen again.
        assertEquals("Please select a role for this account", latestToast());
        ((Spinner) form.findViewById(R.id.role)).setSelection(1);
        click(form.findViewById(R.id.register));
        press(alert("Account update was successful"), BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
        back(users);
        waitFor(() -> row(users, "Ade Chika") != null);
        assertEquals("Manager", text(row(users, "Ade Chika"), R.id.role));
        // The login reply is an array whose element 0 is the user, while shopOf reads element 1 as
        // the shop.
        JSONObject user = new JSONArray(server.handle("login", form("phone", handle, "password", "staff1"))).getJSONObject(0);
        assertEquals("Chika Manager ", fields(user, "firstname", "role"));
    }

    @Test
    public void ownerSetsAStaffPassword() {
        ManagedActivity home = (ManagedActivity) loginAsDemo();
        String handle = staffOnServer(home, "Chi", "08077778888");
        Activity users = manageUsers(home, "Ade Chi");
        click(row(users, "Ade Chi").findViewById(R.id.edituser));
        chooseInSheet("Change Password");
        // Each row holds the new password, its confirmation, and the expected refusal toast, or
        // null when the change must be accepted.
        String[][] tries = {{"abc", "abc", "Password should have more that 4 characters"},
                {"abcd1", "abcd2", "Passwords do not match"}, {"abcd1", "abcd1", null}};
        for (String[] t : tries) {
            // A refused attempt shows a fresh dialog, so the dialog is read again on each pass.
            Dialog d = latestDialog();
            ((TextView) d.findViewById(R.id.text)).setText(t[0]);
            ((TextView) d.findViewById(R.id.text2)).setText(t[1]);
            press(d, BUTTON_POSITIVE);
            if (t[2] != null) {
                assertEquals(t[2], latestToast());
                assertTrue(latestDialog() != d && latestDialog().isShowing()); // asked again
            }
        }
        alert("Account password updated successfully");
        assertTrue(server.handle("login", form("phone", handle, "password", "abcd1")).contains("firstname"));
        // The old password is now refused, with a reply starting "Invalid login".
        assertTrue(server.handle("login", form("phone", handle, "password", "staff1")).startsWith("Invalid login"));
    }

    @Test
    public void suspendedStaffCannotLogInUntilUnsuspended() {
        ManagedActivity home = (ManagedActivity) loginAsDemo();
        String handle = staffOnServer(home, "Chi", "08077778888");
        Activity users = manageUsers(home, "Ade Chi");
        suspendOrNot(users, "Suspend");
        // The role text gains "(suspended)" once the server accepts the change.
        waitFor(() -> text(row(users, "Ade Chi"), R.id.role).equals("Cashier (suspended)"));
        Activity login = logOut(home);
        // A refused login leaves the app on the login screen, so logIn returns that same activity.
        assertEquals(login, logIn(login, handle, "staff1"));
        alert("Your account has been suspended. Please contact your shop owner").dismiss();
        // The owner signs in again from the same login screen and reopens the staff list.
        Activity again = manageUsers(logIn(login, DEMO, DEMO_PASS), "Ade Chi");
        assertEquals("Cashier (suspended)", text(row(again, "Ade Chi"), R.id.role));
        suspendOrNot(again, "Unsuspend");
        waitFor(() -> text(row(again, "Ade Chi"), R.id.role).equals("Cashier"));
        assertTrue(server.handle("login", form("phone", handle, "password", "staff1")).contains("firstname"));
    }

    /** A new owner (signed up on the server) logged in: home shows the set-up steps. */
    private ManagedActivity newOwner() {
        // Signs up on the server, bypassing the app's sign-up screens.
        server.handle("signup", form("firstname", "Ada", "lastname", "Obi", "email", "ada@example.com",
                "phone", "08011112222", "password", "secret"));
        return (ManagedActivity) login("08011112222", "secret");
    }

    /** Ticks of steps 1 and 2 (3 follows 2); the label after a tick is blue only once it shows. */
    private void assertTicks(ManagedActivity home, boolean... done) {
        int[] ticks = {R.id.done1, R.id.done2, R.id.done3}, next = {R.id.step2, R.id.step3, R.id.step4};
        for (int i = 0; i < ticks.length; i++) {
            // Steps 2 and 3 both read done[1], so i = 2 uses done[1]; two flags cover three ticks.
            boolean d = done[Math.min(i, 1)];
            assertEquals("tick " + (i + 1), d ? View.VISIBLE : View.GONE, home.findViewById(ticks[i]).getVisibility());
            assertEquals(home.getRealColor(d ? R.color.blue : R.color.gray), ((TextView) home.findViewById(next[i])).getCurrentTextColor());
        }
    }

    /** Types the wizard's pages one by one (state Lagos, optional referrer left empty) up to the review. */
    private void fillWizard(Activity w, String phone, String email) {
        // Pages are listed in pager order. The State entry's value is not used, because that page
        // is a list that gets clicked.
        String[][] pages = {{"Name of Shop", "Ada Stores"}, {"Address of Shop", "12 Broad Street"}, {"State", ""},
                {"Contact Phone Number", phone}, {"E-Mail Address", email}};
        for (String[] p : pages) {
            assertFalse(p[0], next(w).isEnabled()); // a required page holds Next until it is filled
            // Clicks row 24 of the state list.
            if (p[0].equals("State")) ((ListFragment) page(w, p[0])).getListView().performItemClick(null, 24, 24);
            else input(w, p[0]).setText(p[1]);
            // Lets the page's change reach the Next button before checking that it is enabled.
            idle();
            assertTrue(next(w).isEnabled());
            click(next(w));
        }
        assertTrue(next(w).isEnabled()); // the referrer page is optional
        click(next(w));
        // On the review page, Next becomes "Finish".
        assertEquals("Finish", next(w).getText().toString());
    }

    private void toReview(Activity w) {
        while (pager(w).getCurrentItem() < 6) click(next(w));
    }

    private void finishWizard(Activity w) {
        // Clicks "Finish" on the review page; the positive answer to the success alert must finish
        // the wizard.
        click(next(w));
        press(alert("New Shop created successfully"), BUTTON_POSITIVE);
        assertTrue(w.isFinishing());
    }

    private static ViewPager pager(Activity w) {
        return w.findViewById(R.id.pager);
    }

    private static TextView next(Activity w) {
        return w.findViewById(R.id.next_button);
    }

    /** The shown fragment of the wizard page with the title. */
    private static Fragment page(Activity w, String title) {
        // The fragment manager can hold pages that are not shown. Only fragments with a view are
        // taken, and the title is matched against their "key" argument.
        for (Fragment f : ((AppCompatActivity) w).getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && f.getArguments() != null && title.equals(f.getArguments().getString("key"))) return f;
        }
        throw new AssertionError("no page " + title);
    }

    private static TextView input(Activity w, String title) {
        // Takes the page's input as its second child view.
        return (TextView) ((ViewGroup) page(w, title).getView()).getChildAt(1);
    }

    /** Fills the add-staff form and submits it; role is the spinner position. */
    private void addStaff(Activity form, String name, String phone, int role) {
        // The last name is always "Ade", so rows read "Ade <name>". The email is derived from the
        // lower-cased name, and both password fields get "staff1".
        String[] values = {name, "Ade", name.toLowerCase() + "@example.com", phone, "staff1", "staff1"};
        int[] ids = {R.id.firstname, R.id.lastname, R.id.email, R.id.phone, R.id.pass1, R.id.pass2};
        // The values array lines up with ids index by index.
        for (int i = 0; i < ids.length; i++) type(form, ids[i], values[i]);
        ((Spinner) form.findViewById(R.id.role)).setSelection(role);
        click(form.findViewById(R.id.register));
    }

    /** A cashier made on the server for the logged-in owner's shop; returns the login handle. */
    private String staffOnServer(ManagedActivity home, String name, String phone) {
        String shop = home.getCurrentShop().getId();
        server.handle("newshopuser", form("firstname", name, "lastname", "Ade", "email", name.toLowerCase() + "@example.com",
                "phone", phone, "password", "staff1", "shopid", shop, "role", "Cashier"));
        // The handle is the phone, "@shop", the shop id and ".com".
        return phone + "@shop" + shop + ".com";
    }

    /** Menu "Manage Users": the staff list, once loaded (with the named row when given). */
    private Activity manageUsers(Activity home, String name) {
        Shadows.shadowOf(home).clickMenuItem(R.id.manageusers);
        Activity users = launch(nextStarted());
        assertEquals(UserManagerActivity.class, users.getClass());
        RecyclerView list = users.findViewById(R.id.recycler1);
        // Waits until the list has rows and, when a name is given, a shown row with that name.
        waitFor(() -> list.getChildCount() > 0 && (name == null || row(users, name) != null));
        return users;
    }

    /** The shown row of the staff list with the name, or null. */
    private static View row(Activity users, String name) {
        // Only laid-out children are searched. Returning null instead of failing lets waitFor keep
        // polling.
        RecyclerView list = users.findViewById(R.id.recycler1);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.title).equals(name)) return list.getChildAt(i);
        }
        return null;
    }

    private void suspendOrNot(Activity users, String action) {
        // Always acts on the "Ade Chi" row.
        click(row(users, "Ade Chi").findViewById(R.id.edituser));
        chooseInSheet(action + " Account");
        // The confirmation lower-cases the action, for example "suspend this account?".
        press(alert("Are you sure you want to " + action.toLowerCase() + " this account?"), BUTTON_POSITIVE);
    }

    private View profileTab(Activity home) {
        ((BottomNavigationView) home.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_profile);
        // Runs the tab switch so the profile fragment and its root view exist before the search.
        idle();
        for (Fragment f : ((AppCompatActivity) home).getSupportFragmentManager().getFragments()) {
            if (f instanceof UserProfileFragment) return ((UserProfileFragment) f).root;
        }
        throw new AssertionError("no profile tab");
    }

    private static MenuItem navItem(Activity home, int id) {
        // Returns null when the bottom menu has no item with that id, as for staff without the
        // dashboard.
        return ((BottomNavigationView) home.findViewById(R.id.navigation)).getMenu().findItem(id);
    }

    /** Menu "Log Out" on home: returns the login screen it opens. */
    private Activity logOut(Activity home) {
        Shadows.shadowOf(home).clickMenuItem(R.id.action_logout);
        return launch(nextStarted());
    }

    private Activity logIn(Activity login, String handle, String password) {
        type(login, R.id.phone, handle);
        type(login, R.id.password, password);
        click(login.findViewById(R.id.login));
        // Login either finishes the screen on success or shows an alert on refusal, and the test
        // waits for whichever comes first.
        waitFor(() -> login.isFinishing() || latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        return follow(login); // the login screen itself when refused
    }

    private static String text(Object screen, int id) {
        // Accepts either an activity or a view, and returns "" when the id is not found.
        View v = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((View) screen).findViewById(id);
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    private JSONObject shopOf(String phone, String password) throws Exception {
        // Element 1 of the login reply is the user's shop.
        return new JSONArray(server.handle("login", form("phone", phone, "password", password))).getJSONObject(1);
    }

    private static String fields(JSONObject o, String... keys) {
        StringBuilder b = new StringBuilder();
        // optString gives "" for a missing key, and each value is followed by a space, so two keys
        // give "a b ".
        for (String k : keys) b.append(o.optString(k)).append(' ');
        return b.toString();
    }

    private static Map<String, String> form(String... kv) {
        Map<String, String> m = new HashMap<>();
        // Pairs must come as key then value; an odd-length array throws
        // ArrayIndexOutOfBoundsException on the last index.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private AlertDialog alert(String text) {
        // Polls until a showing AlertDialog's message contains the text; a partial match is
        // enough.
        waitFor(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing()
                && text(latestDialog().getWindow().getDecorView(), android.R.id.message).contains(text));
        return (AlertDialog) latestDialog();
    }

    private void press(Dialog d, int button) {
        ((AlertDialog) d).getButton(button).performClick();
        // Runs work posted by the click before the test continues.
        idle();
    }
}
