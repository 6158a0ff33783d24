/*
 * Drives the subscription flow of a demo shop from a logged-in home screen against the test
 * server. The three tests cover choosing packages and a duration, paying by card, and reporting a
 * bank transfer through WhatsApp. start() logs in before each test. openPaymentFromBanner walks
 * from the home banner through the subscription screen to the payment screen, which gets the
 * duration and the option selection as intent extras. shopOnServer logs in again directly on the
 * server, so assertions check stored shop state and not only what the screens show.
 */
package com.norvivia.smartmall.subscription;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.norvivia.smartmall.AppTest;
import com.norvivia.smartmall.ManagedActivity;
import com.norvivia.smartmall.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;

import co.paystack.android.PaystackSdk;
import server.SmartMallServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class SubscriptionJobsTest extends AppTest {
    /**
     * Activity returned by the demo login; tests start from it and read the current shop and the
     * global record store through it.
     */
    private ManagedActivity home;

    @Before
    public void start() {
        // The server is set up before the login so that the demo login is answered by it.
        useServer();
        home = (ManagedActivity) loginAsDemo();
    }

    @After
    public void unpaid() {
        // chargeDecider is static, so without this reset a decision installed during one test
        // would still decide charges in later tests of the same run.
        PaystackSdk.chargeDecider = null;
    }

    /** profile → Update Subscription; compulsory stays on, total = monthly sum × months; Pay opens the payment screen. */
    @Test
    public void choosePackagesAndDuration() {
        click(home.findViewById(R.id.navigation_profile));
        click(home.findViewById(R.id.recharge));
        Activity sub = launch(nextStarted());
        // The list texts and total are read only after this wait, so the assertions below rely on
        // the options having loaded once the total row shows.
        waitFor(() -> sub.findViewById(R.id.total).getVisibility() == View.VISIBLE);
        assertEquals("Update Subscription", sub.getTitle().toString());
        RecyclerView list = sub.findViewById(R.id.recycler1);
        String shown = texts(list);
        assertTrue(shown, shown.contains("Shop management\n₦2,000/Month\nSales, stock, history and the dashboard for one shop"));
        assertTrue(shown, shown.contains("Staff accounts\n₦1,000/Month"));
        assertEquals(3, list.getAdapter().getItemCount());
        TextView total = sub.findViewById(R.id.totalsum);
        assertEquals("₦6,000", total.getText().toString()); // compulsory 2000 × 3 months
        SwitchCompat compulsory = list.getChildAt(0).findViewById(R.id.status);
        // Switching the compulsory option off does not stick, so every total below still includes
        // its 2,000.
        compulsory.setChecked(false);
        assertTrue(compulsory.isChecked());
        ((SwitchCompat) list.getChildAt(1).findViewById(R.id.status)).setChecked(true);
        // Adding staff accounts gives (2,000 + 1,000) × 3 months = 9,000.
        assertEquals("₦9,000", total.getText().toString());
        RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(1));
        // Binding the same holder to another option and back must leave the total at 9,000, so the
        // selection is kept per option and survives a recycled row.
        list.getAdapter().bindViewHolder(row, 2); // the row recycled for another option, as on scrolling
        list.getAdapter().bindViewHolder(row, 1);
        assertEquals("₦9,000", total.getText().toString());
        click(sub.findViewById(R.id.schoollist));
        pickFromSheet("6 Months");
        assertEquals("6 Months", ((TextView) sub.findViewById(R.id.duration)).getText().toString());
        // 3,000 per month × 6 months = 18,000.
        assertEquals("₦18,000", total.getText().toString());
        click(sub.findViewById(R.id.schoollist));
        pickFromSheet("12 Months");
        // Twelve months is labelled as a year, and the total becomes 3,000 × 12 = 36,000.
        assertEquals("1 Year", ((TextView) sub.findViewById(R.id.duration)).getText().toString());
        assertEquals("₦36,000", total.getText().toString());

        click(sub.findViewById(R.id.paymentbtn));
        Intent[] pay = new Intent[1];
        // The one-element array lets the lambda keep the intent from the very call that passed the
        // check.
        waitFor(() -> (pay[0] = nextStarted()) != null);
        // The duration extra carries the month count, not the "1 Year" label.
        assertEquals("12", pay[0].getStringExtra("duration"));
        Activity payment = launch(pay[0]);
        assertEquals("₦36,000", ((TextView) payment.findViewById(R.id.amount)).getText().toString());
        assertEquals(home.getCurrentShop().getId(), ((TextView) payment.findViewById(R.id.shopid)).getText().toString());
        assertEquals("Step 1: Make the payment of ₦36,000 as selected to the account below \n\n"
                        + "GTBank 0123456789 - SmartMall Ltd\nAccess Bank 0987654321 - SmartMall Ltd\n",
                ((TextView) payment.findViewById(R.id.step1)).getText().toString());
        // The selection extra lists every option, unselected ones too, with amounts and flags as
        // strings.
        assertEquals("[{\"id\":\"1\",\"name\":\"Shop management\",\"amount\":\"2000\",\"selected\":\"true\"},"
                        + "{\"id\":\"2\",\"name\":\"Staff accounts\",\"amount\":\"1000\",\"selected\":\"true\"},"
                        + "{\"id\":\"3\",\"name\":\"Sales notifications\",\"amount\":\"500\",\"selected\":\"false\"}]",
                pay[0].getStringExtra("selection"));
    }

    /** each card check refuses, an unpaid charge shows its reason; paid by test code, the shop gets its months. */
    @Test
    public void payByCard() throws Exception {
        Activity payment = openPaymentFromBanner();
        // Next year keeps the expiry in the future, so each refused row below fails only on the
        // field it changes.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1);
        // Columns are number, CVC, month, year, email and expected toast; each row differs from
        // the card accepted further down in a single field.
        String[][] refused = {
                {"408408408", "408", "12", year, "demo@example.com", "Card Numbers seems invalid"},
                {"4084084084084081", "40", "12", year, "demo@example.com", "CVC number should be 3 digits"},
                {"4084084084084081", "408", "1", year, "demo@example.com", "Expiry month is invalid"},
                {"4084084084084081", "408", "12", "26", "demo@example.com", "Expiry year is invalid"},
                {"4084084084084082", "408", "12", year, "demo@example.com", "The card is not valid"},
                {"4084084084084081", "408", "12", year, "demo@example", "Email is invalid"}};
        click(payment.findViewById(R.id.recharge));
        waitFor(() -> latestDialog() != null && latestDialog().findViewById(R.id.cardnumber) != null);
        for (String[] r : refused) {
            Dialog card = payCard(r);
            assertEquals(r[5], latestToast());
            // A refusal shows a new form dialog rather than leaving the old one, and it keeps the
            // number that was typed.
            assertTrue(latestDialog() != card && latestDialog().isShowing()); // the form opens again, filled in
            assertEquals(r[0], ((TextView) latestDialog().findViewById(R.id.cardnumber)).getText().toString());
        }
        // This card passes every check; with no charge decider set, the charge comes back
        // declined, and neither the server expiry nor the local pending transaction is written.
        payCard(new String[]{"4084084084084081", "408", "12", year, "demo@example.com"});
        waitFor(() -> latestDialog().findViewById(android.R.id.message) != null);
        assertEquals("Payment declined: card payments are not available here, the charge was not made",
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("", shopOnServer().getString("expiration"));
        assertEquals("", home.global.readrec("pendingtransaction"));
        assertTrue(home.getCurrentShop().hasExpired());

        subscribeThroughApp();
        JSONObject shop = shopOnServer();
        Calendar in3Months = Calendar.getInstance();
        in3Months.add(Calendar.MONTH, 3);
        // Expected expiry is three calendar months from today; only the first ten characters, the
        // date part, of the server value are compared.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(in3Months.getTime()), shop.getString("expiration").substring(0, 10));
        assertFalse(shop.getString("last_sub").isEmpty());
        assertFalse(home.global.readrec("pendingtransaction").isEmpty());
        int days = home.getCurrentShop().getSubscriptionDaysRemaining();
        // Three calendar months span 89 to 92 days, and the range leaves a day of slack for how
        // remaining days are counted.
        assertTrue("days " + days, days >= 88 && days <= 92);
        assertEquals("Subscription to this shop expires in " + days + " days. Tap here to re-subscribe",
                ((TextView) home.findViewById(R.id.subscribe)).getText().toString());
        // Once the shop is subscribed, the banner that led to payment is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.bottomlayout).getVisibility());
    }

    /** "send message" → picker stand-in → the screenshot goes to WhatsApp with the built text. */
    @Test
    public void reportBankTransfer() throws Exception {
        Activity payment = openPaymentFromBanner();
        // A three-byte file in the cache stands as the screenshot, so the bytes WhatsApp would
        // read can be compared exactly below.
        File shot = new File(payment.getCacheDir(), "transfer.jpg");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            out.write(new byte[]{1, 2, 3});
        }
        click(payment.findViewById(R.id.message));
        assertEquals("Select the screenshot of the teller or transfer alert on the next screen",
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        clickPositive();
        String[] asked = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        assertTrue(java.util.Arrays.asList(Shadows.shadowOf(payment).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        Shadows.shadowOf(payment.getApplication()).grantPermissions(asked); // the user taps Allow
        // Request code 1 with every result 0 (PERMISSION_GRANTED) reports all three permissions as
        // granted.
        payment.onRequestPermissionsResult(1, asked, new int[]{0, 0, 0});
        // The activity started after the grant is the picker, which in turn starts a GET_CONTENT
        // request; the picked file's URI is fed back as that request's result.
        Activity picker = launch(nextStarted());
        Intent getContent = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        Shadows.shadowOf(picker).receiveResult(getContent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
        // Lets the picker's result handling run before the next dialog is read.
        idle();
        assertEquals("Send the auto-generated message to the WhatsApp account that will show on the next screen",
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        clickPositive();
        Intent send = nextStarted();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("image/jpeg", send.getType());
        assertEquals("2340000000000@s.whatsapp.net", send.getStringExtra("jid"));
        // ₦6,000 is the untouched default: compulsory 2,000 × 3 months, since
        // openPaymentFromBanner changes nothing.
        assertEquals("I just made a payment of ₦6,000 for my shop. The ID of my shop is " + home.getCurrentShop().getId(),
                send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared as a content URI, so the receiving app reads it through the content
        // resolver and not by file path.
        assertEquals("content", stream.getScheme());
        // What WhatsApp reads (left open: closing it fails in Robolectric's file descriptor shadow).
        assertArrayEquals(new byte[]{1, 2, 3}, payment.getContentResolver().openInputStream(stream).readAllBytes());
    }

    /** Home banner → Update Subscription (default 3 months) → Pay → the payment screen. */
    private Activity openPaymentFromBanner() {
        // Precondition: the demo shop starts without a subscription, so the banner is shown.
        assertEquals(View.VISIBLE, home.findViewById(R.id.bottomlayout).getVisibility());
        assertEquals("Your shop has no active subscription. Tap here to subscribe",
                ((TextView) home.findViewById(R.id.subscribe)).getText().toString());
        click(home.findViewById(R.id.bottomlayout));
        Activity sub = launch(nextStarted());
        waitFor(() -> sub.findViewById(R.id.total).getVisibility() == View.VISIBLE);
        click(sub.findViewById(R.id.paymentbtn));
        Intent[] pay = new Intent[1];
        waitFor(() -> (pay[0] = nextStarted()) != null);
        return launch(pay[0]);
    }

    /** Fills the card form shown last (number, cvc, month, year, email) and presses Pay Now. */
    private Dialog payCard(String[] r) {
        Dialog card = latestDialog();
        int[] ids = {R.id.cardnumber, R.id.cvv, R.id.expmonth, R.id.expyear, R.id.email};
        // The ids follow the row's column order; a sixth column, the expected toast, is not read
        // here.
        for (int i = 0; i < ids.length; i++) {
            ((TextView) card.findViewById(ids[i])).setText(r[i]);
        }
        click(((AlertDialog) card).getButton(DialogInterface.BUTTON_POSITIVE));
        return card;
    }

    private void clickPositive() {
        click(((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Taps the entry with this title in the bottom sheet shown last. */
    private void pickFromSheet(String title) {
        // The sheet's options are found as the first AdapterView under the dialog's decor view,
        // and its items are menu items.
        AdapterView<?> grid = findAdapterView(latestDialog().getWindow().getDecorView());
        for (int i = 0; i < grid.getCount(); i++) {
            if (((android.view.MenuItem) grid.getItemAtPosition(i)).getTitle().toString().equals(title)) {
                // The click goes through the AdapterView with no row view, and idle() lets the
                // chosen duration reach the screen before returning.
                grid.performItemClick(null, i, grid.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        // A missing title fails the test and names the title that was not found.
        throw new AssertionError("no " + title);
    }

    private static AdapterView<?> findAdapterView(View v) {
        // Depth-first search in child order; it returns the first AdapterView found, or null when
        // the tree has none.
        if (v instanceof AdapterView) return (AdapterView<?>) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AdapterView<?> a = findAdapterView(((ViewGroup) v).getChildAt(i));
                if (a != null) return a;
            }
        }
        return null;
    }

    private JSONObject shopOnServer() throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("phone", SmartMallServer.DEMO_PHONE);
        p.put("password", SmartMallServer.DEMO_PASSWORD);
        // The login response is a JSON array whose element at index 1 is the shop object, so each
        // call reads the shop as currently stored on the server.
        return new JSONArray(server.handle("login", p)).getJSONObject(1);
    }
}
