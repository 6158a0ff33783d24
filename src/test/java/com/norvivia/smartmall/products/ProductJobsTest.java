/*
 * Drives the shop app through Robolectric as the demo owner against the test server, and checks
 * each job's result in three places: on screen, in the server's own replies read through
 * server.handle, and in the local database through dBase. Each test logs in fresh and keeps the
 * home activity in the shared field home, which the tab, back-navigation and database checks read,
 * so those helpers only work after a login in the same test. UI steps chain through small helpers:
 * pick answers a bottom sheet, fill and press answer dialogs, scan runs the scanner screen, and
 * waitFor polls until asynchronous server work lands. The server-side helpers log in directly to
 * find the shop, read products and categories back, and record sales as if made on another device.
 */
package com.norvivia.smartmall.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.norvivia.smartmall.AppTest;
import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.InventoryManager.InventoryManagerActivity;
import com.norvivia.smartmall.InventoryManager.OutOfStockActivity;
import com.norvivia.smartmall.ManagedActivity;
import com.norvivia.smartmall.ProductManager.NewProductActivity;
import com.norvivia.smartmall.ProductManager.Product;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.ShopManager.ProductCategory;
import com.norvivia.smartmall.TransactionManager.NewTransactionFragment;
import com.norvivia.smartmall.TransactionManager.Transaction;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** Jobs: products, categories and stock, from the home screen of the demo shop's owner. */
@Config(qualifiers = "w400dp-h1400dp")
public class ProductJobsTest extends AppTest {

    /**
     * Home screen from the latest loginAsDemo in the running test; it is null until a test or
     * helper logs in.
     */
    private ManagedActivity home;

    @Before
    public void start() {
        useServer();
        // Permissions are granted on the application before any screen starts, so the scanner and
        // product form run as if the user had already allowed camera and storage.
        Shadows.shadowOf(Global.getInstance()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void addProduct() throws Exception {
        home = (ManagedActivity) loginAsDemo();
        Shadows.shadowOf(home).clickMenuItem(R.id.newproduct);
        NewProductActivity form = (NewProductActivity) follow(home);
        View save = form.findViewById(R.id.save);
        // The form checks its fields in a fixed order (name, then price, then quantity), and each
        // empty save shows the toast for the first missing one only; cost has no check of its own.
        click(save);
        assertEquals("Please type the product name", latestToast());
        type(form, R.id.name, "Rice");
        click(save);
        assertEquals("Please type the product selling price", latestToast());
        type(form, R.id.price, "900");
        click(save);
        assertEquals("Please type the quantity you have currently", latestToast());
        type(form, R.id.count, "10");
        type(form, R.id.cost, "700");
        // Scanning fills the barcode label textView58, which reads "None" again once the form is
        // cleared.
        scan(form, R.id.scancode, "111");
        assertEquals("Barcode added", latestToast());
        assertEquals("111", text(form, R.id.textView58));
        click(form.findViewById(R.id.schoollist));
        pick("Drinks");
        assertEquals("Drinks", text(form, R.id.topic));
        click(save);
        // Saving goes to the server asynchronously, so the test polls for the confirmation alert
        // rather than asserting at once.
        waitFor(() -> "New Product Saved. Would you like to add another product?".equals(message()));
        // The positive answer means "add another": the form stays open and is cleared, which the
        // next two assertions check.
        press(DialogInterface.BUTTON_POSITIVE);
        // Concatenating the three fields equals "" only when every one of them is empty.
        assertEquals("", text(form, R.id.name) + text(form, R.id.price) + text(form, R.id.count));
        assertEquals("None", text(form, R.id.textView58));
        // The server and the local database are each checked separately, since the form writes to
        // both.
        JSONObject rice = serverProduct("Rice");
        assertEquals("900", rice.getString("price"));
        assertEquals("10", rice.getString("balance"));
        assertEquals("111", rice.getString("barcode"));
        Product local = form.dBase.findProductByBarCode("111");
        assertEquals("Drinks", local.getCategoryName());
        assertEquals("10", local.getBalance());
        // The server keeps the app's own id, so later edits of this product reach it.
        assertEquals(rice.getString("id"), local.getId());

        type(form, R.id.name, "Brown Rice");
        type(form, R.id.price, "1000");
        type(form, R.id.count, "5");
        // The same barcode "111" is scanned again, so the second product must be refused as a
        // duplicate of Rice.
        scan(form, R.id.scancode, "111");
        click(save);
        waitFor(() -> message() != null && message().startsWith("A product with a similar bar code already exists as 'Rice'"));
        // The refusal leaves no trace: no local product and no server product named Brown Rice.
        assertTrue(form.dBase.findProducts("Brown Rice", false).isEmpty());
        assertNull(serverProduct("Brown Rice"));

        // After the form finishes, the Sell tab on home must list the new product, which is why
        // sellTabAfterBack scrolls to the end.
        form.finish();
        assertTrue(sellTabAfterBack().contains("Rice"));
    }

    @Test
    public void editProduct() throws Exception {
        InventoryManagerActivity inventory = inventory();
        // The more button acts on the product shown in the detail panel, which after loading is
        // the first one, Bottled Water.
        click(inventory.findViewById(R.id.morebtn));
        pick("Edit Product");
        // The started intent is kept so the form's result can be handed back to the inventory
        // screen later in this test.
        Intent started = nextStarted();
        NewProductActivity form = launch(started);
        assertEquals("Bottled Water", text(form, R.id.name));
        // On edit the quantity field is hidden, so only name and price are validated here.
        assertEquals(View.GONE, form.findViewById(R.id.count).getVisibility());
        View save = form.findViewById(R.id.save);
        type(form, R.id.name, "");
        click(save);
        assertEquals("Please type the product name", latestToast());
        type(form, R.id.name, "Mineral Water");
        type(form, R.id.price, "");
        click(save);
        assertEquals("Please type the product selling price", latestToast());
        type(form, R.id.price, "150");
        click(save);
        waitFor(() -> "Product updated successfully".equals(message()));
        press(DialogInterface.BUTTON_POSITIVE);
        // Robolectric does not return results by itself; passing the form's result code and intent
        // back is what makes the inventory list reload with the new name and price.
        Shadows.shadowOf(inventory).receiveResult(started, Shadows.shadowOf(form).getResultCode(), Shadows.shadowOf(form).getResultIntent());
        idle();
        View row = row(inventory.findViewById(R.id.recycler1), "Mineral Water");
        // The row shows the price formatted with the naira sign, so 150 appears as ₦150.
        assertTrue(texts(row).contains("₦150"));
        assertTrue(texts(row).contains("Drinks"));
        JSONObject water = serverProduct("Mineral Water");
        assertEquals("150", water.getString("price"));
        // The category's products array holds ids as quoted strings; searching for the id inside
        // quotes stops a longer id that merely contains it from matching.
        assertTrue(category("Drinks").getJSONArray("products").toString().contains("\"" + water.getString("id") + "\""));
        Product local = inventory.dBase.findProductById(water.getString("id"));
        assertEquals("Mineral Water", local.getName());
        assertEquals("150", local.getPrice());
        assertEquals("Drinks", local.getCategoryName());
    }

    @Test
    public void deleteProduct() throws Exception {
        InventoryManagerActivity inventory = inventory();
        // The id is read before deleting, because serverProduct returns null for this name
        // afterwards.
        String id = serverProduct("Bottled Water").getString("id");
        click(inventory.findViewById(R.id.morebtn));
        pick("Delete Product");
        // Deleting asks first, since the product's transactions go with it.
        assertEquals("Deleting this product will delete all the transactions associated with it. Continue?", message());
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Product deleted".equals(message()));
        assertFalse(texts(inventory.findViewById(R.id.recycler1)).contains("Bottled Water"));
        assertTrue(texts(inventory.findViewById(R.id.recycler1)).contains("Bread"));
        assertNull(serverProduct("Bottled Water"));
        assertNull(inventory.dBase.findProductById(id));

        // Deleting a later product shows the new first one, and the form's return then reloads the list.
        click(row(inventory.findViewById(R.id.recycler1), "Orange Juice"));
        click(inventory.findViewById(R.id.morebtn));
        pick("Delete Product");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Product deleted".equals(message()));
        // Orange Juice was the selected product when deleted, so the detail header falls back to
        // the new first product, Bread.
        assertEquals("Bread", text(inventory, R.id.textView47));
        click(inventory.findViewById(R.id.morebtn));
        pick("Edit Product");
        Intent started = nextStarted();
        NewProductActivity form = launch(started);
        // Saving the form unchanged is enough to produce a result that makes the inventory reload
        // its list.
        click(form.findViewById(R.id.save));
        waitFor(() -> "Product updated successfully".equals(message()));
        press(DialogInterface.BUTTON_POSITIVE);
        Shadows.shadowOf(inventory).receiveResult(started, Shadows.shadowOf(form).getResultCode(), Shadows.shadowOf(form).getResultIntent());
        idle();
        // The reload keeps Bread selected rather than any deleted product.
        assertEquals("Bread", text(inventory, R.id.textView47));

        inventory.finish();
        // The deleted product must also be gone from the Sell tab once home is back on screen.
        assertFalse(sellTabAfterBack().contains("Bottled Water"));
    }

    @Test
    public void attachBarcode() throws Exception {
        View checkout = checkout();
        // Both ids are read up front so the local records can be looked up after the barcode
        // changes.
        String bread = id("Bread"), juice = id("Orange Juice");
        longPress(row(checkout.findViewById(R.id.recycler1), "Bread"));
        pick("Add BarCode");
        // No button is pressed: choosing "Add BarCode" in the sheet already opens the scanner.
        scan(null, 0, "5000");
        assertEquals("Barcode updated", latestToast());
        // The local write follows the toast asynchronously, so the test polls the database.
        waitFor(() -> "5000".equals(home.dBase.findProductById(bread).getBarCode()));
        assertEquals("5000", serverProduct("Bread").getString("barcode"));

        longPress(row(checkout.findViewById(R.id.recycler1), "Orange Juice"));
        pick("Add BarCode");
        scan(null, 0, "5000");
        // A second product scanning the same code is refused with a toast, and both local and
        // server barcodes of Orange Juice stay empty.
        waitFor(() -> "A similar barcode already exists".equals(latestToast()));
        assertEquals("", home.dBase.findProductById(juice).getBarCode());
        assertEquals("", serverProduct("Orange Juice").getString("barcode"));
    }

    @Test
    public void createCategory() throws Exception {
        View checkout = checkout();
        click(row(checkout.findViewById(R.id.recycler3), "New Category"));
        // "New Category" first shows a question dialog; its positive button opens a second dialog
        // for the name.
        Dialog ask = latestDialog();
        press(DialogInterface.BUTTON_POSITIVE);
        // The name dialog must be a different dialog from the question, and it must be showing.
        assertTrue(latestDialog() != ask && latestDialog().isShowing());
        // Before naming, the server holds just the one category the demo shop starts with.
        assertEquals(1, categories().length());
        ((TextView) latestDialog().findViewById(R.id.text)).setText("Snacks");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> texts(checkout.findViewById(R.id.recycler3)).contains("Snacks"));
        assertNotNull(category("Snacks"));
        // The new category must reach the local category list as well as the screen and the
        // server.
        assertTrue(names(home.dBase.getProductCategories(false)).contains("Snacks"));
    }

    @Test
    public void renameCategory() throws Exception {
        View checkout = checkout();
        longPress(row(checkout.findViewById(R.id.recycler3), "Drinks"));
        pick("Change Category Name");
        // The rename dialog is prefilled with the current category name.
        TextView name = latestDialog().findViewById(R.id.text);
        assertEquals("Drinks", name.getText().toString());
        name.setText("Beverages");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> texts(checkout.findViewById(R.id.recycler3)).contains("Beverages"));
        assertFalse(texts(checkout.findViewById(R.id.recycler3)).contains("Drinks"));
        assertNotNull(category("Beverages"));
        // The local list is exactly "[Beverages]", so the rename replaced the category rather than
        // adding a second one.
        assertEquals("[Beverages]", names(home.dBase.getProductCategories(false)));
    }

    @Test
    public void putProductInCategory() throws Exception {
        View checkout = checkout();
        longPress(row(checkout.findViewById(R.id.recycler1), "Bread"));
        pick("Add to category");
        // The second sheet lists the shop's categories; picking Drinks moves Bread into it.
        pick("Drinks");
        // A category change is followed by a re-login that rebuilds the local products, so the
        // test waits for it before reading the lists.
        synced();
        // Tapping a category row filters the product list to that category, so Bread now shows
        // next to Orange Juice.
        click(row(checkout.findViewById(R.id.recycler3), "Drinks"));
        String shown = texts(checkout.findViewById(R.id.recycler1));
        assertTrue(shown.contains("Bread") && shown.contains("Orange Juice"));
        assertEquals("Drinks", home.dBase.findProductById(id("Bread")).getCategoryName());
    }

    @Test
    public void inventoryManager() throws Exception {
        // Two sales of 20 are recorded on the server as if from another device, so the inventory
        // manager must pick them up when it loads.
        sell("Bread", 20);
        sell("Orange Juice", 20);
        InventoryManagerActivity inventory = inventory();
        View list = inventory.findViewById(R.id.recycler1);
        assertEquals("₦19,080", text(inventory, R.id.total));
        View bread = row(list, "Bread"), juice = row(list, "Orange Juice"), water = row(list, "Bottled Water");
        assertTrue(texts(bread).contains("0\n") && texts(bread).contains("₦600") && texts(bread).contains("₦9,000"));
        // Row colours follow the balance with the thresholds StockRulesTest pins: 0 is red, 4
        // falls in the low band of gplus_color_2, 48 is darkgreen.
        assertEquals(inventory.getRealColor(R.color.red), color(bread));
        // texts joins lines with "\n", so "4\n" checks a line that ends in the balance.
        assertTrue(texts(juice).contains("4\n"));
        assertEquals(inventory.getRealColor(R.color.gplus_color_2), color(juice));
        assertTrue(texts(water).contains("48\n"));
        assertEquals(inventory.getRealColor(R.color.darkgreen), color(water));
        click(juice);
        assertEquals("Orange Juice", text(inventory, R.id.textView47));
        // Orange Juice's single stock entry is 24 at ₦300, so its stock value is 24 × 300 =
        // ₦7,200, shown both in the entry row and in total2.
        assertEquals("₦7,200", text(inventory, R.id.total2));
        String entries = texts(inventory.findViewById(R.id.recycler2));
        assertTrue(entries.contains("24\n") && entries.contains("₦300") && entries.contains("₦7,200"));
        // Typing "bre" keeps only Bread, so the finder matches part of a name and ignores case.
        type(inventory, R.id.finder, "bre");
        idle();
        assertEquals(1, ((ViewGroup) list).getChildCount());
        assertTrue(texts(list).contains("Bread"));

        // A sale waiting for upload locks the inventory manager.
        Transaction pending = new Transaction();
        pending.createUniqueId();
        // Marking a transaction as waiting for upload is enough to lock the manager; the sale
        // needs no products.
        home.dBase.updateTransactionsSync(pending);
        Shadows.shadowOf(home).clickMenuItem(R.id.manageinventory);
        assertTrue(message().startsWith("You have some transactions that are yet to be uploaded"));
        // With the lock the menu shows an alert and starts no activity.
        assertNull(nextStarted());
    }

    @Test
    public void restock() throws Exception {
        InventoryManagerActivity inventory = inventory();
        click(row(inventory.findViewById(R.id.recycler1), "Bread"));
        click(inventory.findViewById(R.id.addmore));
        // The two fields are count and cost; an empty cost is refused with a toast and no
        // confirmation.
        fill("10", "");
        assertEquals("Please complete the form", latestToast());
        click(inventory.findViewById(R.id.addmore));
        fill("10", "500");
        // The confirmation quotes the count being added.
        assertEquals("Click OK to add 10 more items to your inventory", message());
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Inventory updated successfully".equals(latestToast()));
        String row = texts(row(inventory.findViewById(R.id.recycler1), "Bread"));
        // Adding 10 takes Bread's balance from 20 to 30, and 10 × ₦500 = ₦5,000 of new stock
        // brings the value to ₦14,000.
        assertTrue(row.contains("30\n") && row.contains("₦14,000"));
        assertEquals("₦14,000", text(inventory, R.id.total2));
        assertEquals("30", serverProduct("Bread").getString("balance"));
        // The server now holds two stock entries for Bread: the original one and this one.
        assertEquals(2, serverProduct("Bread").getJSONArray("inventory").length());
        assertEquals("30", inventory.dBase.findProductById(id("Bread")).getBalance());

        // The entry just added has no server id until the next load: the server refuses its edit, and so does the app.
        click(row(inventory.findViewById(R.id.recycler2), "10"));
        pick("Edit Stock Entry");
        fill("12", "500");
        press(DialogInterface.BUTTON_POSITIVE);
        // The refused edit leaves the local balance at 30.
        waitFor(() -> "Stock entry not found".equals(message()));
        assertEquals("30", inventory.dBase.findProductById(id("Bread")).getBalance());
    }

    @Test
    public void correctStockEntry() throws Exception {
        InventoryManagerActivity inventory = inventory();
        assertEquals("Bottled Water", text(inventory, R.id.textView47));
        // The selected product's only entry is its initial stock of 48.
        click(row(inventory.findViewById(R.id.recycler2), "48"));
        pick("Edit Stock Entry");
        // The edit dialog is prefilled with the entry's current count.
        assertEquals("48", ((TextView) latestDialog().findViewById(R.id.text)).getText().toString());
        fill("40", "60");
        assertEquals("Click OK to update inventory", message());
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Inventory updated successfully".equals(latestToast()));
        // Replacing the entry's 48 with 40 lowers the balance by 8, from 48 to 40, on screen, on
        // the server and locally.
        assertTrue(texts(row(inventory.findViewById(R.id.recycler1), "Bottled Water")).contains("40\n"));
        assertEquals("40", serverProduct("Bottled Water").getString("balance"));
        assertEquals("40", inventory.dBase.findProductById(id("Bottled Water")).getBalance());

        // A load that fails offers Retry, which leaves no progress dialog behind once it loads.
        inventory.finish();
        // The port is kept so the server can come back at the same address the app is calling.
        int port = server.getPort();
        server.stop();
        Shadows.shadowOf(home).clickMenuItem(R.id.manageinventory);
        InventoryManagerActivity again = (InventoryManagerActivity) follow(home);
        // With the server stopped the load fails and shows an alert whose positive button retries.
        waitFor(() -> "Could not connect".equals(message()));
        // The server is restarted before Retry, so the second load succeeds.
        server.start(port);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> again.findViewById(R.id.progressBar10).getVisibility() == View.GONE);
        // No progress dialog may still be showing among all dialogs shown during the test.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog && d.isShowing());
    }

    @Test
    public void outOfStockList() throws Exception {
        sell("Bread", 20);
        // Bread drops to 0 while Orange Juice keeps 1 (24 − 23), so only Bread is out of stock.
        sell("Orange Juice", 23);
        home = (ManagedActivity) loginAsDemo();
        waitFor(() -> home.findViewById(R.id.outofstock).hasOnClickListeners()); // the dashboard fills itself a second later
        click(home.findViewById(R.id.outofstock));
        OutOfStockActivity out = (OutOfStockActivity) follow(home);
        AdapterView<?> list = out.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        click(row(list, "Bread"));
        // Tapping an out-of-stock row opens the restock dialog directly; 5 items at ₦400 are
        // added.
        fill("5", "400");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Inventory updated successfully".equals(latestToast()));
        // Once restocked, Bread leaves the out-of-stock list, which is left empty.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("5", serverProduct("Bread").getString("balance"));
    }

    // ---- helpers ----

    /** Logs in and opens the inventory manager from the home menu, once its products have loaded. */
    private InventoryManagerActivity inventory() {
        home = (ManagedActivity) loginAsDemo();
        Shadows.shadowOf(home).clickMenuItem(R.id.manageinventory);
        InventoryManagerActivity inventory = (InventoryManagerActivity) follow(home);
        // The progress bar is hidden once the products have loaded, so waiting on it makes the
        // lists safe to read.
        waitFor(() -> inventory.findViewById(R.id.progressBar10).getVisibility() == View.GONE);
        return inventory;
    }

    /** Logs in and shows the checkout tab; returns its view. */
    private View checkout() {
        home = (ManagedActivity) loginAsDemo();
        return checkoutTab();
    }

    /**
     * Switches home's bottom navigation to the checkout tab, then returns the view of the
     * NewTransactionFragment instance; idle lets the fragment attach first.
     */
    private View checkoutTab() {
        ((BottomNavigationView) home.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_new_transaction);
        idle();
        return NewTransactionFragment.getInstance().getView();
    }

    /** Back on home from the screen opened from it (now finished): the Sell tab's product rows, scrolled to the last. */
    private String sellTabAfterBack() {
        back(home);
        RecyclerView list = checkoutTab().findViewById(R.id.recycler1);
        // A RecyclerView only lays out rows near the screen, so scrolling to the last position is
        // what makes the newest product's row readable.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        return texts(list);
    }

    /** Presses a scan button (or none) and types the code into the scanner stand-in's screen, which then closes. */
    private void scan(Activity from, int button, String code) throws InterruptedException {
        Thread.sleep(1100); // the app ignores a second scan within a second
        if (from != null) click(from.findViewById(button));
        Activity scanner = launch(nextStarted());
        type(scanner, android.R.id.edit, code);
        click(scanner.findViewById(android.R.id.button1));
        // The scanner must close itself after the code is submitted.
        assertTrue(scanner.isFinishing());
    }

    /** The child of a list whose texts include the given line. */
    private View row(View list, String line) {
        idle();
        ViewGroup g = (ViewGroup) list;
        for (int i = 0; i < g.getChildCount(); i++) {
            // Both the child's text and the sought line are wrapped in newlines so only whole
            // lines match: "10" matches a line "10" but not "110".
            if (("\n" + texts(g.getChildAt(i))).contains("\n" + line + "\n")) return g.getChildAt(i);
        }
        // The failure message lists everything the list shows, to help find a renamed or missing
        // row.
        throw new AssertionError(line + " not in\n" + texts(list));
    }

    /** Waits for the re-login that follows a category change to finish rebuilding the local products. */
    private void synced() {
        // Passes once the latest dialog is the dismissed "Setting up account" progress dialog,
        // meaning the re-login has finished.
        waitFor(() -> latestDialog() instanceof ProgressDialog && !latestDialog().isShowing()
                && "Setting up account".equals(String.valueOf(Shadows.shadowOf((ProgressDialog) latestDialog()).getMessage())));
    }

    private void longPress(View v) {
        v.performLongClick();
        // Idling runs the long press's result, such as the sheet it opens.
        idle();
    }

    /** Chooses an entry of the bottom sheet on screen. */
    private void pick(String title) {
        // The sheet's entries sit in an AdapterView somewhere inside the dialog's window, so the
        // tree is searched for it.
        AdapterView<?> grid = find(latestDialog().getWindow().getDecorView());
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            // Only MenuItem entries are compared, by title, and the first match is clicked with a
            // null view.
            if (item instanceof MenuItem && title.equals(String.valueOf(((MenuItem) item).getTitle()))) {
                grid.performItemClick(null, i, grid.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError(title + " not in the sheet");
    }

    /**
     * Depth-first search returning the first AdapterView found, the view itself included, or null
     * if the tree has none.
     */
    private static AdapterView<?> find(View v) {
        if (v instanceof AdapterView) return (AdapterView<?>) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            AdapterView<?> a = find(((ViewGroup) v).getChildAt(i));
            if (a != null) return a;
        }
        return null;
    }

    /** Fills the two fields of the dialog on screen and presses OK. */
    private void fill(String first, String second) {
        // The dialog's two fields are text and text2; the order of the arguments follows them.
        Dialog d = latestDialog();
        ((TextView) d.findViewById(R.id.text)).setText(first);
        ((TextView) d.findViewById(R.id.text2)).setText(second);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private void press(int button) {
        // The dialog on screen must be a support AlertDialog, otherwise the cast fails.
        click(((AlertDialog) latestDialog()).getButton(button));
    }

    /** The message of the alert on screen, or null. */
    private String message() {
        Dialog d = latestDialog();
        // Null when no dialog exists, the latest one is dismissed, or it has no message view.
        TextView m = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int color(View row) {
        // The colour is read from the stockcolor view's background, which must be a ColorDrawable.
        return ((ColorDrawable) row.findViewById(R.id.stockcolor).getBackground()).getColor();
    }

    private static String names(java.util.List<ProductCategory> list) {
        StringBuilder b = new StringBuilder("[");
        // A separator is added only once something follows the opening bracket, giving for example
        // "[Drinks, Snacks]".
        for (ProductCategory c : list) b.append(b.length() > 1 ? ", " : "").append(c.getName());
        return b.append("]").toString();
    }

    // ---- the server's side ----

    private static Map<String, String> params(String... kv) {
        Map<String, String> m = new HashMap<>();
        // Arguments are read as key, value pairs, so their count must be even; a repeated key
        // keeps its last value.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private JSONArray loginReply() throws Exception {
        // The login reply is an array whose element 0 is the user and element 1 is the shop, as
        // the helpers below read it.
        return new JSONArray(server.handle("login", params("phone", server.DEMO_PHONE, "password", server.DEMO_PASSWORD)));
    }

    private String shop() throws Exception {
        return loginReply().getJSONObject(1).getString("id");
    }

    /** The shop's product of that name as getallproducts lists it, or null. */
    private JSONObject serverProduct(String name) throws Exception {
        JSONArray all = new JSONArray(server.handle("getallproducts", params("id", shop())));
        // Linear search over every product the server lists for the shop; the first product of
        // that name wins.
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("name").equals(name)) return all.getJSONObject(i);
        return null;
    }

    private String id(String name) throws Exception {
        // Throws if no product of that name exists on the server.
        return serverProduct(name).getString("id");
    }

    private JSONArray categories() throws Exception {
        return loginReply().getJSONObject(1).getJSONArray("categories");
    }

    private JSONObject category(String name) throws Exception {
        JSONArray all = categories();
        // Categories are read from the shop entry of a fresh login reply, so each call sees the
        // server's current state.
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("name").equals(name)) return all.getJSONObject(i);
        return null;
    }

    /** A sale made elsewhere (another device of the shop), already on the server. */
    private void sell(String name, int count) throws Exception {
        JSONObject p = serverProduct(name);
        JSONObject line = new JSONObject().put("id", p.getString("id")).put("name", name).put("price", p.getString("price"))
                .put("count", String.valueOf(count));
        JSONObject data = new JSONObject().put("id", "sale-" + name).put("products", new JSONArray().put(line));
        String user = loginReply().getJSONObject(0).getString("id");
        // The sale goes straight to the server as the demo user's cash transaction, which must
        // answer "OK".
        assertEquals("OK", server.handle("addtransaction", params("userid", user, "shopid", shop(), "data", data.toString(), "type", "CASH")));
    }
}
