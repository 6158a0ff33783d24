package com.norvivia.smartmall.selling;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norvivia.smartmall.AppTest;
import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.Home.BottomHomeTabbedActivity;
import com.norvivia.smartmall.ProductManager.NewProductActivity;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.ShopManager.SubscriptionActivity;
import com.norvivia.smartmall.TransactionManager.NewTransactionFragment;
import com.norvivia.smartmall.TransactionManager.ViewCategoryActivity;
import com.norvivia.smartmall.zj.com.cn.bluetooth.sdk.DeviceListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import server.SmartMallServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Jobs: selling from the checkout tab, offline sales, the receipt printer. */
@Config(qualifiers = "h2000dp") // tall enough for every row of the product list and the cart
public class SellingJobsTest extends AppTest {

    private static final String SUGAR_CODE = "6151234567890", PRINTER = "00:11:22:AA:BB:CC";
    /** Ids of the sales uploaded, in the order they reached the server. */
    private final List<String> uploads = Collections.synchronizedList(new ArrayList<>());
    private BottomHomeTabbedActivity home;
    private NewTransactionFragment tab;
    private String shopId;

    @Before
    public void start() throws Exception {
        // A server that notes each upload; the demo shop also gets Sugar: 1 in stock, with a barcode.
        server = new SmartMallServer() {
            @Override
            public synchronized String handle(String action, Map<String, String> params) {
                if (action.equals("addtransaction")) {
                    uploads.add(params.get("data").replaceFirst("^\\{\"id\":\"(\\d+)\".*", "$1"));
                }
                return super.handle(action, params);
            }
        };
        server.start(0);
        Global.getInstance().updateConnectionIPAddress(url());
        shopId = new JSONArray(call("login", "phone", SmartMallServer.DEMO_PHONE, "password", SmartMallServer.DEMO_PASSWORD))
                .getJSONObject(1).getString("id");
        call("newproduct", "shopid", shopId, "name", "Sugar", "price", "300", "quantity", "1", "barcode", SUGAR_CODE);
        home = (BottomHomeTabbedActivity) loginAsDemo();
    }

    /** The subscription check stays: an expired shop is sent to renew, and nothing is sold. */
    @Test
    public void expiredShopIsSentToRenewAtCheckout() throws Exception {
        sellTab();
        click(row(R.id.recycler1, "Bread"));
        checkOutCash();
        assertEquals("You have no active subscription. Please renew subscription for your shop", message());
        press(BUTTON_POSITIVE);
        assertEquals(SubscriptionActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(texts(view(R.id.recycler2)).contains("Bread"));
        assertEquals(0, home.dBase.getUnsyncedTransactionCount());
        assertEquals(20, home.dBase.findProducts("Bread", true).get(0).getCount());
        assertEquals("20", balances().get("Bread"));
        assertTrue(uploads.isEmpty());
    }

    /** cart by taps and scans, search, categories, then a cash sale and a credit sale. */
    @Test
    public void recordSale() throws Exception {
        subscribeThroughApp();
        sellTab();
        // Tap to add, tap the cart row to take one back.
        click(row(R.id.recycler1, "Bread"));
        click(row(R.id.recycler1, "Bread"));
        assertEquals("18", count(R.id.recycler1, "Bread"));
        assertEquals("₦1,200", text(R.id.total));
        click(row(R.id.recycler2, "Bread"));
        assertEquals("1", count(R.id.recycler2, "Bread"));
        assertEquals("19", count(R.id.recycler1, "Bread"));
        assertEquals("₦600", text(R.id.total));

        // Search and category filter.
        ((TextView) view(R.id.finder)).setText("jui");
        assertEquals("Orange Juice\n", names(R.id.recycler1));
        ((TextView) view(R.id.finder)).setText("");
        click(row(R.id.recycler3, "Drinks"));
        assertEquals("Bottled Water\nOrange Juice\n", names(R.id.recycler1));
        click(row(R.id.recycler3, "All Products"));
        assertEquals("Bottled Water\nBread\nOrange Juice\nSugar\n", names(R.id.recycler1));

        // A known barcode adds its product; then the last Sugar is in the cart, so a tap is refused.
        Activity scanner = scan(SUGAR_CODE);
        assertEquals("Product added to cart", latestToast());
        assertTrue(scanner.isFinishing());
        assertEquals("1", count(R.id.recycler2, "Sugar"));
        click(row(R.id.recycler1, "Sugar"));
        assertEquals("Oops! I'm out of stock", message());
        press(BUTTON_POSITIVE);
        // An unknown one offers to register it (the scanner ignores a second code within a second).
        Thread.sleep(1100);
        scan("999000111");
        assertEquals("The product you just scanned is not registered in your shop. Would you like to register it?", message());
        press(BUTTON_POSITIVE);
        Intent register = nextStarted();
        assertEquals(NewProductActivity.class.getName(), register.getComponent().getClassName());
        assertEquals("999000111", register.getStringExtra("barcode"));

        // Cash checkout after confirming.
        checkOutCash();
        assertEquals("Transaction completed successfully", message());
        press(BUTTON_POSITIVE);
        assertEquals("", names(R.id.recycler2));
        assertEquals(View.GONE, view(R.id.addproduct).getVisibility());
        assertEquals(19, home.dBase.findProducts("Bread", true).get(0).getCount());
        assertEquals(0, home.dBase.findProducts("Sugar", true).get(0).getCount());
        waitFor(() -> uploads.size() == 1);

        // Credit checkout: the customer's name is required.
        click(view(R.id.transactionimage));
        chooseInSheet("Credit Transaction");
        assertEquals("Credit Transaction. Tap to change", text(R.id.transactiontype));
        click(row(R.id.recycler1, "Orange Juice"));
        click(row(R.id.recycler1, "Orange Juice"));
        click(view(R.id.addproduct));
        press(BUTTON_POSITIVE); // Continue without a printer
        Dialog name = latestDialog();
        assertEquals("Enter name of customer, then click 'Check Out' to continue",
                ((TextInputLayout) name.findViewById(R.id.wrap)).getHint().toString());
        press(BUTTON_POSITIVE);
        assertNotSame(name, latestDialog());
        assertTrue(latestDialog().isShowing());
        ((TextView) latestDialog().findViewById(R.id.text)).setText("Ada Obi");
        press(BUTTON_POSITIVE);
        assertEquals("Transaction completed successfully", message());
        waitFor(() -> uploads.size() == 2 && home.dBase.getUnsyncedTransactionCount() == 0);

        // On the server: the stock fell, and both sales are kept with seller, type and customer.
        Map<String, String> balances = balances();
        assertEquals("19", balances.get("Bread"));
        assertEquals("0", balances.get("Sugar"));
        assertEquals("22", balances.get("Orange Juice"));
        String sales = sales();
        assertEquals(sales, 2, sales.split("\n").length);
        assertTrue(sales, sales.contains(uploads.get(0) + "/CASH//900/Owner Demo\n"));
        assertTrue(sales, sales.contains(uploads.get(1) + "/CREDIT/Ada Obi/900/Owner Demo\n"));

        // The categories button opens its screen.
        click(view(R.id.category));
        Activity categories = launch(nextStarted());
        assertEquals(ViewCategoryActivity.class, categories.getClass());
        assertEquals("Product Categories", categories.getTitle());
    }

    /** sales made offline wait; the sync button, then the next checkout, upload each once. */
    @Test
    public void offlineSalesUploadLater() throws Exception {
        subscribeThroughApp();
        sellTab();
        Global.getInstance().updateConnectionIPAddress("http://127.0.0.1:1/");
        sellOne("Bread");
        waitFor(() -> text(R.id.warningmsg).startsWith("1 transaction has not been uploaded"));
        sellOne("Bottled Water");
        waitFor(() -> text(R.id.warningmsg).startsWith("2 transactions have not been uploaded because your data was turned off."));
        assertEquals(View.VISIBLE, view(R.id.syncbtn).getVisibility());
        assertEquals(2, home.dBase.getUnsyncedTransactionCount());
        // Inventory management waits for the uploads.
        shadowOf(home).clickMenuItem(R.id.manageinventory);
        assertEquals("You have some transactions that are yet to be uploaded. You should upload them now before editing the inventory", message());
        assertNull(nextStarted());
        press(BUTTON_POSITIVE);

        // The server answers again: the sync button uploads them one by one.
        Global.getInstance().updateConnectionIPAddress(url());
        view(R.id.syncbtn).performClick();
        assertEquals("Uploading offline transactions... (2 pending)", text(R.id.warningmsg));
        waitFor(() -> text(R.id.warningmsg).equals("Upload complete"));
        assertEquals(View.VISIBLE, view(R.id.done).getVisibility());
        assertEquals(2, uploads.size());
        assertEquals(0, home.dBase.getUnsyncedTransactionCount());
        assertEquals("47", balances().get("Bottled Water"));

        // Another offline sale goes up with the next checkout, each once.
        Global.getInstance().updateConnectionIPAddress("http://127.0.0.1:1/");
        sellOne("Bread");
        waitFor(() -> text(R.id.warningmsg).startsWith("1 transaction has not been uploaded"));
        Global.getInstance().updateConnectionIPAddress(url());
        sellOne("Orange Juice");
        waitFor(() -> text(R.id.warningmsg).equals("Upload complete"));
        assertEquals(4, uploads.size());
        assertEquals(4, new LinkedHashSet<>(uploads).size());
        assertEquals(4, sales().split("\n").length);
        assertEquals("18", balances().get("Bread"));
    }

    /** Bluetooth off asks to turn it on; the picked printer connects; the state text follows. */
    @Test
    public void connectReceiptPrinter() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        BluetoothSocket socket = pairPrinter();
        shadowOf(socket).blockConnect();
        sellTab();
        click(view(R.id.btconnectbtn));
        Intent enable = nextStarted();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(adapter).setEnabled(true); // the user allows it
        shadowOf(home).receiveResult(enable, Activity.RESULT_OK, null);
        pickPrinter();
        waitFor(() -> text(R.id.bluetoothstate).equals("Connecting to POS-58"));
        assertEquals(View.GONE, view(R.id.btconnectbtn).getVisibility());
        shadowOf(socket).unblockConnect();
        waitFor(() -> text(R.id.bluetoothstate).equals("Connected to Bluetooth Printer"));
        assertTrue(home.isBluetoothConnected());

        // The printer goes away.
        shadowOf(socket).getInputStreamFeeder().close();
        waitFor(() -> text(R.id.bluetoothstate).equals("Connection to Bluetooth Printer Lost"));
        assertEquals(View.VISIBLE, view(R.id.btconnectbtn).getVisibility());
        assertFalse(home.isBluetoothConnected());

        // It cannot be reached.
        shadowOf(socket).setConnectException(new IOException("printer off"));
        click(view(R.id.btconnectbtn));
        pickPrinter();
        waitFor(() -> text(R.id.bluetoothstate).equals("Unable to connect to Bluetooth Printer"));
        assertEquals(View.VISIBLE, view(R.id.btconnectbtn).getVisibility());
    }

    /** the receipt prints at checkout and again from the history row's menu. */
    @Test
    public void printReceipt() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothSocket socket = pairPrinter();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The printer reads as the app writes (write() blocks once the socket's 1 KB pipe is full).
        Thread reader = new Thread(() -> {
            try {
                for (int b; (b = shadowOf(socket).getOutputStreamSink().read()) != -1; ) {
                    synchronized (printed) {
                        printed.write(b);
                    }
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        subscribeThroughApp();
        sellTab();
        click(row(R.id.recycler1, "Bread"));
        click(row(R.id.recycler1, "Bottled Water"));
        click(row(R.id.recycler1, "Bottled Water"));
        // Checkout without a printer offers to connect one, then goes on once it is connected.
        click(view(R.id.addproduct));
        press(BUTTON_NEGATIVE);
        pickPrinter();
        waitFor(() -> "Click 'Check Out' to check out cash transaction and print invoice for customer".equals(message()));
        assertEquals("Connected to bluetooth printer", latestToast());
        press(BUTTON_POSITIVE);
        // Each text goes out after its ESC/POS size and font commands (the name in double size).
        String esc = "\\x1bt\\x00\\x1d!\\x00\\x1bM\\x00", receipt = esc.replace("!\\x00", "!\\x11") + "Demo Shop\n"
                + esc + "1 Market Road, Ikeja\n" + esc + SmartMallServer.DEMO_PHONE + "\n\n" + esc
                + "Bread \\(1\\): #600\nBottled Water \\(2\\): #200\nTotal:#800\n\nThanks for your patronage\n\n\n\n"
                + "\\x1dVB\\x01\\x1b@"; // then cut and init
        waitFor(() -> printedText(printed).matches(receipt));
        assertEquals("Transaction completed successfully", message());
        press(BUTTON_POSITIVE);

        // Reprint from the sales history.
        click(home.findViewById(R.id.navigation_history));
        click(home.findViewById(R.id.gobtn));
        waitFor(() -> home.findViewById(R.id.topoptions) != null && home.findViewById(R.id.topoptions).isShown());
        click(home.findViewById(R.id.topoptions));
        chooseInSheet("Print Invoice");
        waitFor(() -> printedText(printed).matches("(" + receipt + "){2}"));

        // Without a printer the reprint goes on after "Continue", with a notice.
        shadowOf(socket).getInputStreamFeeder().close();
        waitFor(() -> !home.isBluetoothConnected());
        click(home.findViewById(R.id.topoptions));
        chooseInSheet("Print Invoice");
        assertEquals("There's no bluetooth POS printer connected to your device. Would you like to continue without it?", message());
        press(BUTTON_POSITIVE);
        assertEquals("Bluetooth POS Printer Not Connected", latestToast());
    }

    private String url() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    private void sellTab() {
        click(home.findViewById(R.id.navigation_new_transaction));
        tab = NewTransactionFragment.getInstance();
    }

    private View view(int id) {
        return tab.root.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The row of a list (products, cart or categories) showing the given name. */
    private View row(int list, String name) {
        RecyclerView rv = (RecyclerView) view(list);
        idle();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View r = rv.getChildAt(i);
            TextView t = r.findViewById(list == R.id.recycler3 ? R.id.name : R.id.text1);
            if (name.equals(t.getText().toString())) {
                return r;
            }
        }
        throw new AssertionError("No row " + name + " in\n" + texts(rv));
    }

    private String count(int list, String name) {
        return ((TextView) row(list, name).findViewById(R.id.count)).getText().toString();
    }

    private String names(int list) {
        RecyclerView rv = (RecyclerView) view(list);
        idle();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            b.append(((TextView) rv.getChildAt(i).findViewById(R.id.text1)).getText()).append('\n');
        }
        return b.toString();
    }

    private String message() {
        Dialog d = latestDialog();
        TextView m = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    private void press(int button) {
        click(((AlertDialog) latestDialog()).getButton(button));
    }

    /** Checkout card → no printer, "Continue" → confirm with "Check Out". */
    private void checkOutCash() {
        click(view(R.id.addproduct));
        assertEquals("There's no bluetooth POS printer connected to your device. Would you like to continue without it?", message());
        press(BUTTON_POSITIVE);
        assertEquals("Click 'Check Out' to check out customer", message());
        press(BUTTON_POSITIVE);
    }

    private void sellOne(String product) {
        click(row(R.id.recycler1, product));
        checkOutCash();
        assertEquals("Transaction completed successfully", message());
        press(BUTTON_POSITIVE);
    }

    /** The scan button → camera permission allowed → the scanner stand-in reads the code. */
    private Activity scan(String code) {
        click(view(R.id.fab));
        String[] asked = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        Intent open = nextStarted();
        if (open.getComponent() == null) { // the permission prompt: the user allows
            shadowOf(home.getApplication()).grantPermissions(asked);
            home.onRequestPermissionsResult(1, asked, new int[]{0, 0, 0});
            open = nextStarted();
        }
        Activity scanner = launch(open);
        ((TextView) scanner.findViewById(android.R.id.edit)).setText(code);
        click(scanner.findViewById(android.R.id.button1));
        return scanner;
    }

    /** A paired headset and the POS-58 printer; returns the printer's (fake) socket. */
    private BluetoothSocket pairPrinter() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:55"), printer = adapter.getRemoteDevice(PRINTER);
        shadowOf(headset).setName("Headset");
        shadowOf(printer).setName("POS-58");
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(headset, printer)));
        return printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** The device list opened by the app: pick the printer, hand its answer back. */
    private void pickPrinter() {
        Intent open = nextStarted();
        DeviceListActivity list = launch(open);
        ListView lv = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("POS-58\n" + PRINTER, lv.getAdapter().getItem(1));
        lv.performItemClick(null, 1, 1);
        assertTrue(list.isFinishing());
        shadowOf(home).receiveResult(open, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
    }

    private static String printedText(ByteArrayOutputStream printed) {
        synchronized (printed) {
            return new String(printed.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    private Map<String, String> balances() throws Exception {
        JSONArray list = new JSONArray(call("getallproducts", "id", shopId));
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < list.length(); i++) {
            m.put(list.getJSONObject(i).getString("name"), list.getJSONObject(i).getString("balance"));
        }
        return m;
    }

    /** The shop's sales on the server, one a line: id, type, customer, total, seller. */
    private String sales() throws Exception {
        JSONArray list = new JSONArray(call("getsimplehistory", "userid", "", "shopid", shopId, "start", "", "end", "", "type", ""));
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            b.append(String.join("/", o.getString("id"), o.getString("type"), o.getString("creditor"), o.getString("total"),
                    o.getString("lastname") + " " + o.getString("firstname"))).append('\n');
        }
        return b.toString();
    }

    private String call(String action, String... kv) {
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            params.put(kv[i], kv[i + 1]);
        }
        return server.handle(action, params);
    }
}
