/*
 * Checks the local database's stock arithmetic directly, opened through the login screen and
 * filled by product(), which adds a product with balance 0 and then one stock entry for its count.
 * Restocks, sales, entry corrections, out-of-stock listing, barcode uniqueness and pending uploads
 * are each checked against the balances they should leave. The last test follows a pending sale
 * through product deletion, a product wipe, a re-add and a schema upgrade until it is removed.
 */
package com.norvivia.smartmall.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norvivia.smartmall.AppTest;
import com.norvivia.smartmall.Database.DatabaseHelper;
import com.norvivia.smartmall.InventoryManager.StockUpdate;
import com.norvivia.smartmall.ProductManager.Product;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.TransactionManager.Transaction;
import com.norvivia.smartmall.UserAccountManager.LoginActivity;

import org.junit.Before;
import org.junit.Test;

/** The local database's stock arithmetic: restock, sale, correction, out of stock, barcodes, pending uploads. */
public class StockRulesTest extends AppTest {

    private DatabaseHelper db;

    @Before
    public void openDatabase() {
        // The login screen is only launched to get its database helper.
        db = launch(LoginActivity.class).dBase;
    }

    private Product product(String id, String name, int count, String cost) {
        Product p = new Product(name, "100", String.valueOf(count));
        p.setId(id);
        p.setCostPrice(cost);
        // The balance starts at 0 so that adding the stock entry below brings it to the count, for
        // example 10.
        p.setBalance("0");
        // As the inventory manager rebuilds it: the product, then its stock entry with the server's id.
        db.addNewProduct(p, false, true);
        // The entry takes the product id plus "01" as its server id, so product "1" gets entry
        // "101".
        db.addToStockBalance(p, String.valueOf(count), cost, "2026-01-02 10:00:00", id + "01");
        return db.findProductById(id);
    }

    @Test
    public void restockSaleAndCorrectionMoveTheBalance() {
        Product rice = product("1", "Rice", 10, "2.5");
        assertEquals("10", rice.getBalance());
        db.addToStockBalance(rice, "4", "3", "2026-01-03 10:00:00", "102");
        assertEquals("14", db.findProductById("1").getBalance());
        // Stock value sums count × cost over the entries: 10 × 2.5 + 4 × 3 = 25 + 12 = 37.
        assertEquals(37.0, db.getTotalStockValue(rice), 0.001);

        Transaction sale = new Transaction();
        Product sold = rice.clone();
        sold.setCount(3);
        sale.addOneProduct(sold);
        // Debiting the sale of a clone with count 3 takes the balance from 14 to 11.
        db.debitInventory(sale);
        assertEquals("11", db.findProductById("1").getBalance());
        assertEquals(11, db.getStockBalance(rice));

        // Index 1 holds the entry of 10 added first, so the newer entry of 4 is listed before it.
        StockUpdate firstEntry = db.getInventoryUpdates(rice).get(1);
        assertEquals("10", firstEntry.getCount());
        // Correcting the entry from 10 to 7 lowers the balance by 3, from 11 to 8.
        db.editStockBalance(firstEntry, "7", "2.5");
        assertEquals("8", db.findProductById("1").getBalance());
        assertEquals(8, db.getStockBalance(rice));

        // Entries added on this device all have the inventory id "0"; correcting one leaves the others.
        db.addToStockBalance(rice, "5", "2");
        Product beans = product("2", "Beans", 2, "1");
        db.addToStockBalance(beans, "3", "1");
        // Rice goes from 8 to 13 with the new entry of 5, and correcting that entry to 6 makes 14,
        // while Beans' own "0" entry of 3 keeps its total at 2 + 3 = 5.
        for (StockUpdate s : db.getInventoryUpdates(rice)) if (s.getId().equals("0")) db.editStockBalance(s, "6", "2");
        assertEquals(5, db.getTotalInventory(beans));
        assertEquals(14, db.getStockBalance(rice));
    }

    @Test
    public void outOfStockListsExactlyTheEmptyProductsWithTheirColours() {
        Product empty = product("1", "Beans", 0, "1");
        Product low = product("2", "Garri", 5, "1");
        Product plenty = product("3", "Yam", 6, "1");
        // Only the product with a balance of 0 is out of stock; 5 is low but not empty.
        assertEquals(1, db.getProductsOutOfStock().size());
        assertEquals("Beans", db.getProductsOutOfStock().get(0).getName());
        assertTrue(empty.isOutOfStock(false));
        assertEquals(R.color.red, empty.getStockBgColor(false));
        assertEquals(R.color.gplus_color_2, low.getStockBgColor(false));
        assertEquals(R.color.darkgreen, plenty.getStockBgColor(false));

        db.deleteProduct(empty);
        assertEquals(0, db.getProductsOutOfStock().size());
        assertNull(db.findProductById("1"));
        // Deleting the empty product leaves the other two, listed by an empty search.
        assertEquals(2, db.findProducts("", true).size());
    }

    @Test
    public void barcodesStayUnique() {
        Product rice = product("1", "Rice", 1, "1");
        Product beans = product("2", "Beans", 1, "1");
        db.updateProductBarCode(rice, "5012345678900");
        assertEquals("Rice", db.findProductByBarCode("5012345678900").getName());
        db.updateProductBarCode(beans, "5012345678900");
        // The second product is refused with a toast and keeps an empty barcode.
        assertEquals("A similar barcode already exists", latestToast());
        assertEquals("", db.findProductById("2").getBarCode());
    }

    @Test
    public void salesWaitForUploadUntilRemovedAndSurviveAResync() {
        Product rice = product("1", "Rice", 5, "1");
        Transaction sale = new Transaction();
        sale.addOneProduct(rice.clone());
        // Debiting a sale also records it as waiting for upload.
        db.debitInventory(sale);
        assertTrue(db.hasTransactionsYetToBeUploaded());
        assertEquals(sale.getId(), db.getAllUnsyncedTransactions().get(0).getId());
        // The sales of a deleted product keep its name; those of a product with no row left still load.
        db.deleteProduct(rice);
        assertEquals("Rice", db.getTransactionHistory().get(0).getName());
        assertEquals("Rice", db.getAllUnsyncedTransactions().get(0).getProductArrayList().get(0).getName());

        // Clearing products keeps the pending sale, and re-adding the product makes it load with
        // its product line.
        db.clearAllProducts(true);
        assertEquals(1, db.getAllUnsyncedTransactions().size());
        db.addNewProduct(rice, false, true);
        assertEquals(1, db.getTransactionById(sale.getId()).getProductArrayList().size());
        // An app update to a newer schema keeps them too (the login that follows fails: no account).
        useServer();
        // Marking the stored database as version 19 and closing it makes the next open go through
        // the helper's upgrade path.
        db.getWritableDatabase().setVersion(19);
        db.close();
        assertTrue(db.hasTransactionsYetToBeUploaded());

        // Only removing the sale from the pending list ends the wait, after which clearing
        // products also clears its history.
        db.removeFromUnsyncedTransactions(sale.getId());
        assertFalse(db.hasTransactionsYetToBeUploaded());
        db.clearAllProducts(true);
        assertEquals(0, db.getTransactionHistory(sale.getId()).size());
    }
}
