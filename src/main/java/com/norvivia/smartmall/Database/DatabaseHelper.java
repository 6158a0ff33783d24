/*
 * Stores the shop's products, stock entries, categories and sales in one SQLite file through
 * SQLiteOpenHelper. Each product row keeps a running balance as text, and stock additions, stock
 * edits and sales all change it through updateInventoryBalance, which reads the product with
 * findProductById and writes back the balance plus a delta. A sale writes a header in
 * customer_transactions, a pending row in transaction_sync and one transactions row per product,
 * all keyed by the sale's id. Readers rebuild Transaction objects by joining header and line rows
 * on that id. Numbers are stored as TEXT and parsed with Global.getIntegerValue or
 * Global.getDouble.
 */
package com.norvivia.smartmall.Database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.InventoryManager.StockUpdate;
import com.norvivia.smartmall.ManagedActivity;
import com.norvivia.smartmall.ProductManager.Product;
import com.norvivia.smartmall.ShopManager.ProductCategory;
import com.norvivia.smartmall.TransactionManager.Transaction;
import com.norvivia.smartmall.Utils.LoginListener;

import java.util.ArrayList;

/**
 * Wraps one named database file. The ManagedActivity passed in is used as the context, for toasts,
 * for the current user's name on rebuilt sales and for the login that onUpgrade starts.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    final String maxDbLimit = "50";
    // Database Version
    private static final int DATABASE_VERSION = 20;

    // Database Name
    String databaseName;

    ManagedActivity managedActivity;


    public DatabaseHelper(ManagedActivity managedActivity, String dbName) {
        // Raising DATABASE_VERSION makes onUpgrade run on the next open, and onUpgrade wipes the
        // stored products, stock and categories; the sales are kept.
        super(managedActivity, dbName, null, DATABASE_VERSION);
        this.databaseName = dbName;
        this.managedActivity = managedActivity;
    }

    /**
     * Overrides SQLiteOpenHelper.getDatabaseName and returns the name given to the constructor.
     */
    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * Runs on first open and again from onUpgrade. Every value column is TEXT except time_added,
     * so callers parse quantities, prices and balances themselves. The AUTOINCREMENT id is only a
     * local row key, and productid, categoryid and transactionid hold the app's own ids.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {


        // create tables
        db.execSQL("CREATE TABLE products (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,productid TEXT," +
                "price TEXT,threshold TEXT,totalsales TEXT,balance TEXT,visible TEXT,barcode TEXT)");
        // One row per stock entry. Entries added on the device carry inventoryid "0", set by the
        // short addToStockBalance.
        db.execSQL("CREATE TABLE inventory (id INTEGER PRIMARY KEY AUTOINCREMENT,productid TEXT," +
                "inventoryid TEXT,quantity TEXT,costprice TEXT,time_added DATETIME)");
        // The three sales tables use IF NOT EXISTS because onUpgrade does not drop them and then
        // calls onCreate. A plain CREATE TABLE here would fail on the table that survived.
        db.execSQL("CREATE TABLE IF NOT EXISTS transactions (id INTEGER PRIMARY KEY AUTOINCREMENT,transactionid TEXT,customertransactionid TEXT," +
                "productid TEXT,quantity TEXT,price TEXT,time_added DATETIME)");
        db.execSQL("CREATE TABLE IF NOT EXISTS customer_transactions (id INTEGER PRIMARY KEY AUTOINCREMENT,transactionid TEXT," +
                "total TEXT,type TEXT,name TEXT,time_added DATETIME)");
        // One row per sale still waiting for upload, always written with status "pending". An
        // uploaded sale's row is deleted rather than given a new status.
        db.execSQL("CREATE TABLE IF NOT EXISTS transaction_sync (id INTEGER PRIMARY KEY AUTOINCREMENT,transactionid TEXT,status TEXT)");
        db.execSQL("CREATE TABLE categories (id INTEGER PRIMARY KEY AUTOINCREMENT,categoryid TEXT,name TEXT)");
        // Link table from category to product. Nothing stops a product from having several rows,
        // but getProductCategory reports only the first row the cursor returns.
        db.execSQL("CREATE TABLE category_product (id INTEGER PRIMARY KEY AUTOINCREMENT,categoryid TEXT,productid TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS notes");
        // The product, stock and category tables are dropped whatever oldVersion is, and the login
        // below refills them from the server. The sales tables are kept, so sales still waiting in
        // transaction_sync are uploaded later. Only a successful login refreshes the activity, and
        // a failure is ignored.
        db.execSQL("DROP TABLE IF EXISTS products");
        db.execSQL("DROP TABLE IF EXISTS inventory");
        db.execSQL("DROP TABLE IF EXISTS categories");
        db.execSQL("DROP TABLE IF EXISTS category_product");

        // create new tables
        onCreate(db);
        //login again


        managedActivity.Login(new LoginListener() {
            @Override
            public void onLoggedIn() {
                managedActivity.refreshActivity();
            }

            @Override
            public void onFail(String message) {

            }
        });
    }


    /**
     * Adds the product's count to stock and leaves the balance column unset.
     */
    public void addNewProduct(Product product) {
        addNewProduct(product, true);
    }

    /**
     * Leaves the balance column unset and lets the caller choose whether to record the product's
     * count as a stock entry.
     */
    public void addNewProduct(Product product, boolean addToStockBalance) {
        addNewProduct(product, addToStockBalance, false);
    }

    /**
     * Inserts the product row only when no visible row with its productid exists. A soft-deleted
     * row does not count, so re-adding a deleted product creates a second row with the same
     * productid. The stock entry is recorded whether or not a row was inserted. Example:
     * addBalance true, balance "10" and count 4 stores "10", and the stock entry then raises it to
     * "14".
     */
    public void addNewProduct(Product product, boolean addToStockBalance, boolean addBalance) {

        SQLiteDatabase database = this.getWritableDatabase();
        if (!productExists(product)) {


            ContentValues cValues = new ContentValues();
            cValues.put("productid", product.getId());
            cValues.put("name", product.getName());
            cValues.put("price", product.getPrice());
            cValues.put("barcode", product.getBarCode());
            cValues.put("threshold", product.getThreshold());
            cValues.put("totalsales", product.getTotalSales());
            // Stored as "" rather than left NULL because every reader filters on visible !=
            // 'false', and in SQL a NULL compared with != is not true, so the row would be hidden.
            cValues.put("visible", "");
            if (addBalance)
                cValues.put("balance", product.getBalance());
            database.insert("products", null, cValues);

        }


        if (addToStockBalance) {
            addToStockBalance(product, String.valueOf(product.getCount()), product.getCostPrice());
        }

    }

    /**
     * Records an entry added on this device, dated now by Global.getDate and with inventory id
     * "0".
     */
    public void addToStockBalance(Product product, String balance, String costPrice) {
        addToStockBalance(product, balance, costPrice, Global.getDate(), "0");
    }

    /**
     * Inserts one inventory row and then shifts the product's balance by the quantity parsed as an
     * integer. The cost price is stored exactly as passed. Example: quantity "6" on a balance of
     * "3" stores "9".
     */
    public void addToStockBalance(Product product, String quantity, String costPrice, String timeAdded, String stockUpdateId) {

        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues cValues = new ContentValues();
        cValues.put("inventoryid", stockUpdateId);
        cValues.put("productid", product.getId());
        cValues.put("quantity", quantity);
        cValues.put("time_added", timeAdded);
        cValues.put("costprice", costPrice);

        database.insert("inventory", null, cValues);

        updateInventoryBalance(product.getId(), Global.getIntegerValue(quantity));


    }

    /**
     * The stockUpdate must still carry the entry's old quantity and time, since they are used both
     * for the difference and for finding the row. Example: an entry of "10" edited to "7" gives a
     * difference of -3, so a balance of "12" becomes "9". The database is closed at the end.
     */
    public void editStockBalance(StockUpdate stockUpdate, String updatedStockBalance, String costPrice) {


        SQLiteDatabase db = this.getWritableDatabase();
        //get the difference

        int diff = Global.getIntegerValue(updatedStockBalance) - Global.getIntegerValue(stockUpdate.getCount());

        updateInventoryBalance(stockUpdate.getProductId(), diff);


        // Entries added on this device all share the inventory id "0", so the row is picked by its
        // product, quantity and time as well, and only one row is changed.
        db.execSQL("update inventory set quantity = ?, costprice = ? where id = (select id from inventory"
                        + " where inventoryid = ? and productid = ? and quantity = ? and time_added = ? limit 1)",
                new Object[]{updatedStockBalance, costPrice, stockUpdate.getId(), stockUpdate.getProductId(),
                        stockUpdate.getCount(), stockUpdate.getTime()});
        db.close();
    }

    /**
     * Writes the sale's header row. The total, type and customer are turned into text with
     * String.valueOf before being stored.
     */
    public void updateCustomerTransactions(Transaction transaction) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues cValues = new ContentValues();


        cValues.put("transactionid", transaction.getId());
        cValues.put("time_added", transaction.getTime());
        cValues.put("total", String.valueOf(transaction.getTotal()));
        cValues.put("type", String.valueOf(transaction.getType()));
        cValues.put("name", String.valueOf(transaction.getCustomer()));

        database.insert("customer_transactions", null, cValues);


    }

    /**
     * Marks the sale as waiting for upload. The row stays until removeFromUnsyncedTransactions
     * deletes it.
     */
    public void updateTransactionsSync(Transaction transaction) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues cValues = new ContentValues();


        cValues.put("transactionid", transaction.getId());
        cValues.put("status", "pending");

        database.insert("transaction_sync", null, cValues);


    }

    /**
     * Loads every pending row only to count it, then closes the database.
     */
    public int getUnsyncedTransactionCount() {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT  * FROM transaction_sync where status = 'pending'";


        Cursor cursor = db.rawQuery(selectQuery, null);
        int count = cursor.getCount();
        cursor.close();


        db.close();
        return count;
    }

    /**
     * Deletes every sync row with this id. Once it is gone, the sale's line rows are no longer
     * protected by clearAllProducts.
     */
    public void removeFromUnsyncedTransactions(String transactionId) {
        SQLiteDatabase database = this.getWritableDatabase();
        Log.d("hhhhhh", "removng " + transactionId);
        database.execSQL("delete from transaction_sync where transactionid = ?", new Object[]{transactionId});


        database.close();
    }

    /**
     * Builds a full Transaction for each pending sync row, in cursor order, through
     * getTransactionById. A pending id with no header row yields an empty Transaction, not null.
     */
    public ArrayList<Transaction> getAllUnsyncedTransactions() {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT  * FROM transaction_sync where status = 'pending'";


        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        ArrayList<Transaction> transactions = new ArrayList<Transaction>();

        for (int i = 0; i < cursor.getCount(); i++) {
            transactions.add(getTransactionById(cursor.getString(cursor.getColumnIndex("transactionid"))));
            cursor.moveToNext();
        }
        cursor.close();

        db.close();
        return transactions;

    }

    /**
     * Reads the header fields from customer_transactions and the items from the transactions table
     * through getTransactionHistory(String). The stored total column is not read here. The seller
     * is taken from the activity's current user at read time, not from storage.
     */
    public Transaction getTransactionById(String transactionId) {
        String selectQuery = "SELECT  * FROM customer_transactions where transactionid = ?";
        Transaction transaction = new Transaction();

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = db.rawQuery(selectQuery, new String[]{transactionId});
        Log.d("gggggg", c.getCount() + "<<<count");
        if (c.moveToFirst()) {
            do {
                transaction.setId(c.getString(c.getColumnIndex("transactionid")));
                transaction.setTime(c.getString(c.getColumnIndex("time_added")));
                transaction.setType(c.getString(c.getColumnIndex("type")));
                transaction.setCustomer(c.getString(c.getColumnIndex("name")));
                transaction.setSeller(managedActivity.getCurrentUser().getFullName());
                Log.d("hhhhhh", "found>>>" + transaction.getTime() + ">>" + transaction.getId());


                ArrayList<Product> products = getTransactionHistory(transaction.getId());

                for (Product p : products)
                    transaction.addOneProduct(p);


            } while (c.moveToNext());


        }
        c.close();
        db.close();

        return transaction;
    }

    /**
     * A sale takes stock out, so each line's count is negated: a line of 2 items lowers the
     * balance by 2.
     */
    void updateInventoryBalance(Transaction transaction) {
        //get the products involved in the transaction

        ArrayList<Product> productArrayList = transaction.getProductArrayList();

        for (Product p : productArrayList) {
            int count = p.getCount();
            count = -count;

            updateInventoryBalance(p.getId(), count);

        }


    }


    /**
     * This is a read-modify-write of the text balance: "12" with a delta of -3 is stored as "9".
     * The product must be found by findProductById, which skips soft-deleted rows.
     */
    public void updateInventoryBalance(String productId, int delta) {
        //can be positive or negative depending on whether items were added to inventory or taken out




        Product product = findProductById(productId);

        // The stored text is parsed before the delta is added. For example, "12" with a delta of
        // -3 becomes 9 and is written back as "9".
        int balance = Global.getIntegerValue(product.getBalance()) + delta;
        SQLiteDatabase database = this.getWritableDatabase();


        // The WHERE clause has no visible filter, so every row with this productid, soft-deleted
        // ones included, gets the new balance.
        database.execSQL("update products set balance = ? where productid = ?",
                new Object[]{String.valueOf(balance), productId});


    }


    /**
     * Records a sale. The new id and time are set first because the header, the sync row and each
     * line row all copy them. The steps then run in order: write the header, mark it pending,
     * lower the balances, and insert one line per product.
     */
    public void debitInventory(Transaction transaction) {
        //add to transaction history

        SQLiteDatabase db = this.getWritableDatabase();


        transaction.createUniqueId();

        transaction.setTime(Global.getDate());
        //add to customer transactions
        updateCustomerTransactions(transaction);

        //add to transactions sync
        updateTransactionsSync(transaction);


        updateInventoryBalance(transaction);


        ArrayList<Product> products = transaction.getProductArrayList();
        for (Product p : products) {

            ContentValues cValues = new ContentValues();
            // Line rows always get "0" here. The sale's id goes in customertransactionid, which
            // getTransactionHistory(String) and clearAllProducts match on.
            cValues.put("transactionid", "0");
            cValues.put("customertransactionid", transaction.getId());
            cValues.put("productid", p.getId());
            cValues.put("quantity", String.valueOf(p.getCount()));
            cValues.put("time_added", transaction.getTime());
            // Stores the line total rather than the unit price. getTransactionHistory(String)
            // divides it by the quantity again: "30.0" for 3 items reads back as a price of 10.0.
            cValues.put("price", String.valueOf(p.getTotalAmount()));


            db.insert("transactions", null, cValues);


        }


        db.close();
    }

    /**
     * Updates every row with this productid, then the category link. Unlike updateProductBarCode,
     * the new barcode is not checked against other products.
     */
    public void updateProduct(Product product, String newName, String catId, String newPrice, String barcode, String threshold) {
        SQLiteDatabase database = this.getWritableDatabase();
        database.execSQL("update products set name = ?, price = ?, threshold = ?,barcode = ? where productid = ?",
                new Object[]{newName, newPrice, threshold, barcode, product.getId()});
        // An empty catId leaves the existing category link unchanged.
        updateProductCategory(product, catId);


        database.close();
    }

    /**
     * Soft delete: only the visible flag changes. Stock entries, sale lines and category links
     * stay in place. findProductName still finds the name, while productExists and findProductById
     * no longer see the product.
     */
    public void deleteProduct(Product product) {
        SQLiteDatabase database = this.getWritableDatabase();
        database.execSQL("update products set visible = 'false' where productid = ?", new Object[]{product.getId()});


        database.close();
    }

    /**
     * Does nothing for an empty catid. Otherwise it inserts a link when the product has none, or
     * points all of the product's link rows at catid.
     */
    public void updateProductCategory(Product product, String catid) {
        SQLiteDatabase db = this.getWritableDatabase();

        if (catid.equalsIgnoreCase("")) {

        } else {
            // returnNull is true so that "no link row" (null) can be told apart from a link to a
            // category missing from the categories table, which returns "No category" and is
            // updated in place.
            if (getProductCategory(product, true) == null) {

                //add new
                ContentValues cValues = new ContentValues();
                cValues.put("categoryid", catid);
                cValues.put("productid", product.getId());

                db.insert("category_product", null, cValues);


            } else {

                db.execSQL("update category_product set categoryid = ? where productid = ?",
                        new Object[]{catid, product.getId()});

            }
            db.close();
        }


    }

    /**
     * Adds a link row without checking for existing ones, so repeated calls or different
     * categories give the product several links.
     */
    public void addProductToCategory(Product product, String catid) {
        SQLiteDatabase db = this.getWritableDatabase();

        if (catid.equalsIgnoreCase("")) {

        } else {

            //add new
            ContentValues cValues = new ContentValues();
            cValues.put("categoryid", catid);
            cValues.put("productid", product.getId());

            db.insert("category_product", null, cValues);


            db.close();
        }
    }

    /**
     * Any visible product with this barcode blocks the change, the same product included.
     * Re-entering a product's own barcode therefore shows the toast and writes nothing.
     */
    public void updateProductBarCode(Product product, String newBarCode) {
        //check if any other product has the barcode


        if (findProductByBarCode(newBarCode) == null) {
            // Opened after the check, which closes the database when nothing matches.
            SQLiteDatabase db = this.getWritableDatabase();
            //save
            db.execSQL("update products set barcode = ? where productid = ?",
                    new Object[]{newBarCode, product.getId()});
            db.close();
        } else {
            //scan again
            managedActivity.toast("A similar barcode already exists");


        }


    }


    /**
     * True when at least one visible row has this productid. Any exception gives false, which
     * makes addNewProduct insert the row.
     */
    public boolean productExists(Product product) {
        try {
            String selectQuery = "SELECT id FROM products where productid = ? and visible != 'false'";

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{product.getId()});
            int count = cursor.getCount();
            cursor.close();


            if (count > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

    }


    /**
     * Returns the first visible product with this barcode, or null when there is none.
     */
    public Product findProductByBarCode(String barcode) {

        String selectQuery = "SELECT  * FROM products where barcode = ? and visible != 'false'";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{barcode});
        if (c.moveToFirst()) {


            Product product = getProduct(c);
            c.close();

            return product;
        }
        c.close();

        db.close();

        return null;


    }

    /**
     * Maps the cursor's current row to a Product. The count is not set here, and the category name
     * costs one or two more queries, giving "No category" when unlinked. All of the product
     * loaders use it.
     */
    Product getProduct(Cursor c) {

        Product product = new Product();
        product.setId(c.getString(c.getColumnIndex("productid")));
        product.setPrice(c.getString(c.getColumnIndex("price")));
        product.setName(c.getString(c.getColumnIndex("name")));
        product.setBarCode(c.getString(c.getColumnIndex("barcode")));
        product.setThreshold(c.getString(c.getColumnIndex("threshold")));
        product.setTotalSales(c.getString(c.getColumnIndex("totalsales")));
        product.setBalance(c.getString(c.getColumnIndex("balance")));
        product.setCategoryName(getProductCategory(product));
        return product;
    }

    /**
     * Returns the first visible row with this productid, or null when none exists or only
     * soft-deleted rows remain. updateInventoryBalance depends on it.
     */
    public Product findProductById(String productId) {


        String selectQuery = "SELECT  * FROM products where productid = ? and visible != 'false'";


        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{productId});
        if (c.moveToFirst()) {


            Product product = getProduct(c);
            c.close();

            return product;
        }
        c.close();
        return null;


    }

    /**
     * Unlike findProductById, this also reads soft-deleted rows (the newest row of the id), so
     * past sales keep their names. A product with no row left, e.g. one removed from the server
     * before a resync, gives "".
     */
    String findProductName(String productId) {
        Cursor c = this.getWritableDatabase().rawQuery("SELECT name FROM products where productid = ? ORDER BY id DESC",
                new String[]{productId});
        String name = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        return name;
    }

    /**
     * Lists visible products sorted by name. index is only written to the log. With
     * computeInventoryCount, the count comes from the stored balance ("7" gives 7), not from the
     * inventory and sales sums that getStockBalance uses.
     */
    public ArrayList<Product> getAllProducts(boolean computeInventoryCount, int index) {
        ArrayList<Product> products = new ArrayList<>();


        String selectQuery = "SELECT  * FROM products where visible != 'false' ORDER BY name ASC";

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = db.rawQuery(selectQuery, null);
        Log.d("ggggggg", "loading from " + index + " and total is + " + c.getCount());
        if (c.moveToFirst()) {
            do {
                Product product = getProduct(c);
                if (computeInventoryCount)
                    product.setCount(Global.getIntegerValue(product.getBalance()));


                products.add(product);
            } while (c.moveToNext());


        }
        c.close();
        db.close();

        return products;


    }

    /**
     * Matches the stored text exactly, so only a balance of "0" qualifies. A balance of "-2" or a
     * NULL balance is not listed.
     */
    public ArrayList<Product> getProductsOutOfStock() {
        ArrayList<Product> products = new ArrayList<>();


        String selectQuery = "SELECT  * FROM products where balance = '0' and visible != 'false' ORDER BY name ASC";


        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                Product product = getProduct(c);
                product.setCount(Global.getIntegerValue(product.getBalance()));


                products.add(product);
            } while (c.moveToNext());


        }
        c.close();
        db.close();

        return products;


    }

    // escapes single quotes for use inside an SQL string literal
    String prepareString(String s) {
        return s.replace("'", "''");
    }

    /**
     * The trimmed name is matched anywhere within the product name. Quotes are doubled by
     * prepareString, so "o'ne" becomes o''ne inside the literal. A % or _ typed by the user still
     * acts as a LIKE wildcard, and SQLite's LIKE ignores case for ASCII letters.
     */
    public ArrayList<Product> findProducts(String name, boolean computeInventoryCount) {

        name = prepareString(name.trim());

        ArrayList<Product> products = new ArrayList<>();

        String selectQuery = "SELECT  * FROM products where name like '%" + name + "%' and visible != 'false' ORDER BY name ASC";


        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                Product product = getProduct(c);
                if (computeInventoryCount)
                    product.setCount(Global.getIntegerValue(product.getBalance()));
                products.add(product);
            } while (c.moveToNext());

        }
        c.close();
        db.close();

        return products;
    }


    /**
     * Computed from the stock and sales records, independent of the products.balance column.
     * Example: stock entries totalling 20 minus sale lines totalling 5 gives 15.
     */
    public int getStockBalance(Product product) {
        return getTotalInventory(product) - getTotalSales(product);
    }

    /**
     * Sums the quantity of every stock entry for the product, edited entries at their current
     * value.
     */
    public int getTotalInventory(Product product) {
        String selectQuery = "SELECT quantity FROM inventory where productid = ?";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{product.getId()});
        int count = 0;
        if (c.moveToFirst()) {
            do {
                String qty = c.getString(c.getColumnIndex("quantity"));
                count = count + Global.getIntegerValue(qty);
            } while (c.moveToNext());

        }
        c.close();

        return count;
    }

    /**
     * Sums quantity times cost price, e.g. 10 at 2.5 plus 4 at 3 gives 37.0. A value that does not
     * parse counts as 0, as in the stock entry's own total.
     */
    public double getTotalStockValue(Product product) {
        double amount = 0;
        try {
            ArrayList<StockUpdate> stockUpdates = getInventoryUpdates(product);
            for (StockUpdate s : stockUpdates) {
                amount = amount + (Global.getDouble(s.getCount()) * Global.getDouble(s.getCostPrice()));

            }
        } catch (Exception e) {

        }
        return amount;
    }

    /**
     * Newest first by the time_added text. Each StockUpdate carries the inventoryid, quantity,
     * time and cost price that editStockBalance later uses to find the same row.
     */
    public ArrayList<StockUpdate> getInventoryUpdates(Product product) {
        String selectQuery = "SELECT * FROM inventory where productid = ? order by time_added desc";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{product.getId()});

        ArrayList<StockUpdate> stockUpdates = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                StockUpdate stockUpdate = new StockUpdate();
                stockUpdate.setCount(cursor.getString(cursor.getColumnIndex("quantity")));
                stockUpdate.setTime(cursor.getString(cursor.getColumnIndex("time_added")));
                stockUpdate.setCostPrice(cursor.getString(cursor.getColumnIndex("costprice")));
                stockUpdate.setId(cursor.getString(cursor.getColumnIndex("inventoryid")));
                stockUpdate.setProductId(product.getId());
                stockUpdates.add(stockUpdate);

            } while (cursor.moveToNext());

        }
        cursor.close();

        return stockUpdates;
    }

    /**
     * Sums the quantities of this product's lines across all sales kept in the transactions table.
     */
    public int getTotalSales(Product product) {
        String selectQuery = "SELECT quantity FROM transactions where productid = ?";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{product.getId()});
        int count = 0;
        if (c.moveToFirst()) {
            do {
                String qty = c.getString(c.getColumnIndex("quantity"));
                count = count + Global.getIntegerValue(qty);
            } while (c.moveToNext());

        }
        c.close();

        return count;
    }


    /**
     * Every sale line, with no date filter.
     */
    public ArrayList<Product> getTransactionHistory() {

        return getTransactionHistory("", "");

    }

    /**
     * Builds a Transaction for each header in the range, newest first. Each header costs one more
     * query for its lines, and the seller is the given activity's current user.
     */
    public ArrayList<Transaction> getCustomerTransactionHistory(ManagedActivity activity, String dateFrom, String dateTo) {

        ArrayList<Transaction> transactions = new ArrayList<>();
        Log.d("gggggg", dateFrom + ">>>" + dateTo);


        String selectQuery = "SELECT  * FROM customer_transactions ORDER BY time_added DESC";
        String[] selectionArgs = null;
        // An empty dateFrom returns every row and ignores dateTo. Otherwise both bounds are
        // inclusive days compared against the stored time text (the end day up to 23:59:59).
        if (!dateFrom.equalsIgnoreCase("")) {
            selectQuery = "SELECT  * FROM customer_transactions where time_added between ? and ? ORDER BY time_added DESC";
            selectionArgs = new String[]{dateFrom, dateTo + " 23:59:59"};
        }

        Log.d("gggggg", selectQuery);

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = db.rawQuery(selectQuery, selectionArgs);
        Log.d("gggggg", c.getCount() + "<<<count");
        if (c.moveToFirst()) {
            do {
                Transaction transaction = new Transaction();
                transaction.setId(c.getString(c.getColumnIndex("transactionid")));
                transaction.setTime(c.getString(c.getColumnIndex("time_added")));

                transaction.setType(c.getString(c.getColumnIndex("type")));
                transaction.setCustomer(c.getString(c.getColumnIndex("name")));
                transaction.setSeller(activity.getCurrentUser().getFullName());

                Log.d("gggggg", transaction.getTime() + ">>" + transaction.getId());


                ArrayList<Product> products = getTransactionHistory(transaction.getId());

                for (Product p : products)
                    transaction.addOneProduct(p);


                transactions.add(transaction);
            } while (c.moveToNext());


        }
        c.close();
        db.close();
        Log.d("gggggg", transactions.size() + "<<<size");
        return transactions;


    }


    /**
     * Returns the lines of one sale. Each price is turned back into a unit price by dividing the
     * stored line total by the quantity.
     */
    public ArrayList<Product> getTransactionHistory(String customerTransacId) {

        ArrayList<Product> products = new ArrayList<>();


        String selectQuery = "SELECT  * FROM transactions where customertransactionid = ? ORDER BY time_added DESC";


        Log.d("gggggg", selectQuery);

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = db.rawQuery(selectQuery, new String[]{customerTransacId});

        if (c.moveToFirst()) {
            do {
                Product product = new Product();
                product.setId(c.getString(c.getColumnIndex("productid")));
                product.setCount(Global.getIntegerValue(c.getString(c.getColumnIndex("quantity"))));
                product.setTimeAdded(c.getString(c.getColumnIndex("time_added")));
                product.setPrice(String.valueOf(Double.parseDouble(c.getString(c.getColumnIndex("price"))) / product.getCount()));

                // Names come from the products table, soft-deleted rows included.
                product.setName(findProductName(product.getId()));

                products.add(product);
            } while (c.moveToNext());


        }
        c.close();
        db.close();

        return products;


    }


    /**
     * Unlike getCustomerTransactionHistory, dateTo is used exactly as passed, so a bare day given
     * as dateTo only matches times up to that day's start. Prices stay as stored line totals.
     */
    public ArrayList<Product> getTransactionHistory(String dateFrom, String dateTo) {

        ArrayList<Product> products = new ArrayList<>();


        String selectQuery = "SELECT  * FROM transactions ORDER BY time_added DESC";
        String[] selectionArgs = null;
        if (!dateFrom.equalsIgnoreCase("")) {
            selectQuery = "SELECT  * FROM transactions where time_added between ? and ? ORDER BY time_added DESC";
            selectionArgs = new String[]{dateFrom, dateTo};
        }

        Log.d("gggggg", selectQuery);

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = db.rawQuery(selectQuery, selectionArgs);
        Log.d("gggggg", c.getCount() + "<<<count");
        if (c.moveToFirst()) {
            do {
                Product product = new Product();
                product.setId(c.getString(c.getColumnIndex("productid")));
                product.setCount(Global.getIntegerValue(c.getString(c.getColumnIndex("quantity"))));
                product.setTimeAdded(c.getString(c.getColumnIndex("time_added")));
                product.setPrice(c.getString(c.getColumnIndex("price")));

                product.setName(findProductName(product.getId()));

                products.add(product);
            } while (c.moveToNext());


        }
        c.close();
        db.close();

        return products;


    }

    /**
     * Empties products and stock entries, and categories and links only when clearCats is true.
     * Sale lines are kept only for sales still listed in transaction_sync. Headers and sync rows
     * are not touched.
     */
    public void clearAllProducts(boolean clearCats) {

        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("delete from products");
        db.execSQL("delete from inventory");

        if (clearCats) {
            db.execSQL("delete from categories");
            db.execSQL("delete from category_product");

        }


        // keep transactions that have not been synced yet
        db.execSQL("delete from transactions where customertransactionid not in (select transactionid from transaction_sync)");

        Log.d("gggggg", "deleting all files");

    }

    /**
     * True when at least one pending sync row exists.
     */
    public boolean hasTransactionsYetToBeUploaded() {


        if (getUnsyncedTransactionCount() > 0)
            return true;
        else return false;

    }

    /**
     * Inserts the category and then a link for each of its product ids. Nothing is checked first,
     * so adding the same category again creates duplicate rows.
     */
    public void addCategory(ProductCategory category) {
        SQLiteDatabase db = this.getWritableDatabase();


        //add new
        ContentValues cValues = new ContentValues();
        cValues.put("categoryid", category.getId());
        cValues.put("name", category.getName());


        db.insert("categories", null, cValues);

        addProductsToCategory(category);
    }

    /**
     * One link row per product id the category carries. The ids are not checked against the
     * products table.
     */
    private void addProductsToCategory(ProductCategory category) {
        ArrayList<String> productIds = category.getProducts();
        SQLiteDatabase db = this.getWritableDatabase();


        for (String productId : productIds) {

            //add new
            ContentValues cValues = new ContentValues();
            cValues.put("categoryid", category.getId());
            cValues.put("productid", productId);

            db.insert("category_product", null, cValues);


        }
    }

    /**
     * Gives "No category" instead of null when the product has no link.
     */
    public String getProductCategory(Product product) {

        return getProductCategory(product, false);
    }

    /**
     * Returns the name of the first linked category. With returnNull, an unlinked product gives
     * null. A link to an id missing from the categories table still gives "No category".
     */
    public String getProductCategory(Product product, boolean returnNull) {
        SQLiteDatabase db = this.getWritableDatabase();

        String query = "select categoryid from category_product where productid = ?";
        Cursor cursor = db.rawQuery(query, new String[]{product.getId()});
        if (cursor.moveToFirst()) {
            String name = getCategoryName(cursor.getString(cursor.getColumnIndex("categoryid")));
            cursor.close();
            return name;
        } else {
            cursor.close();
            if (returnNull)
                return null;
            else return "No category";
        }


    }

    /**
     * Returns the name stored for this category id, or "No category" when the id is absent.
     */
    public String getCategoryName(String catId) {
        SQLiteDatabase db = this.getWritableDatabase();

        String query = "select name from categories where categoryid = ?";
        Cursor cursor = db.rawQuery(query, new String[]{catId});
        if (cursor.moveToFirst()) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            cursor.close();
            return name;
        } else {
            cursor.close();
            return "No category";
        }


    }


    /**
     * Includes the "All Products" and "New Category" entries.
     */
    public ArrayList<ProductCategory> getProductCategories() {

        return getProductCategories(true);
    }

    /**
     * With allCats, the list starts with the selected "-1" All Products entry, added only when at
     * least one category exists. It ends with "-2" New Category, added even when the table is
     * empty. Each real category carries its linked product ids. An exception is logged, and the
     * entries built so far are returned.
     */
    public ArrayList<ProductCategory> getProductCategories(boolean allCats) {
        SQLiteDatabase db = this.getWritableDatabase();

        String query = "select * from categories";
        Cursor cursor = db.rawQuery(query, null);

        Log.d("gggggg", cursor.getCount() + "<<<count");

        ArrayList<ProductCategory> productCategories = new ArrayList<>();

        try {
            if (allCats) {
                if (cursor.getCount() > 0) {
                    ProductCategory all = new ProductCategory("-1", "All Products");
                    all.setSelected(true);

                    productCategories.add(all);
                }
            }

            if (cursor.moveToFirst()) {
                do {
                    ProductCategory category = new ProductCategory();
                    category.setName(cursor.getString(cursor.getColumnIndex("name")));
                    category.setId(cursor.getString(cursor.getColumnIndex("categoryid")));

                    category.setProducts(findProductsInCategory(category));


                    productCategories.add(category);

                } while (cursor.moveToNext());
            }
            cursor.close();

            db.close();
            if (allCats)
                productCategories.add(new ProductCategory("-2", "New Category"));
        } catch (
                Exception e) {

            Log.d("gggggg", e.toString());
        }

        return productCategories;
    }

    /**
     * Returns every product id linked to the category. There is no join with products, so ids of
     * soft-deleted or missing products are included.
     */
    private ArrayList<String> findProductsInCategory(ProductCategory productCategory) {
        SQLiteDatabase db = this.getWritableDatabase();

        String query = "select productid from category_product where categoryid = ?";
        Cursor cursor = db.rawQuery(query, new String[]{productCategory.getId()});

        ArrayList<String> productIds = new ArrayList<>();


        if (cursor.moveToFirst()) {
            do {
                productIds.add(cursor.getString(cursor.getColumnIndex("productid")));


            } while (cursor.moveToNext());
        }
        cursor.close();
        return productIds;
    }
}
