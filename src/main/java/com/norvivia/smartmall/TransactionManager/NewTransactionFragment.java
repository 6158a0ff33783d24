/*
 * Drives a point-of-sale screen: a searchable product list, a cart held in one Transaction, a
 * category strip, barcode scanning, checkout, and a bar that reports and uploads transactions
 * stored locally. The product rows and the cart share one rule: each listed count equals the
 * stored stock minus what the cart holds. Adding to the cart takes one off the matching row,
 * removing from the cart puts one back, and each reload of the list deducts the whole cart again
 * through balanceBothSides. Checkout prints an invoice when a printer is connected, debits stock
 * and then empties the cart. The Bluetooth printer callbacks only update a status line and a
 * connect card.
 */
package com.norvivia.smartmall.TransactionManager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easyandroidanimations.library.Animation;
import com.easyandroidanimations.library.FadeOutAnimation;
import com.edwardvanraak.materialbarcodescanner.MaterialBarcodeScannerActivity;
import com.github.clans.fab.FloatingActionButton;
import com.norvivia.smartmall.Expenses.NewExpenseActivity;
import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.ManagedFragment;
import com.norvivia.smartmall.ProductManager.NewProductActivity;
import com.norvivia.smartmall.ProductManager.Product;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.ShopManager.ProductCategory;
import com.norvivia.smartmall.ShopManager.SubscriptionActivity;
import com.norvivia.smartmall.Utils.BluetoothConnectionListener;
import com.norvivia.smartmall.Utils.DynamicMenuButton;
import com.norvivia.smartmall.Utils.DynamicRecyclerAdapter;
import com.norvivia.smartmall.Utils.InternetReader;
import com.norvivia.smartmall.Utils.LoginListener;
import com.norvivia.smartmall.Utils.OnActionCompleteListener;
import com.norvivia.smartmall.Utils.OnAlertButtonClickListener;
import com.norvivia.smartmall.Utils.StringSelectionListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Views, lists and the cart live in fields, so the shared instance from getInstance carries them
 * between visits; root and managedActivity are inherited and used throughout.
 */
public class NewTransactionFragment extends ManagedFragment {

    RecyclerView productRecyclerView, transactionRecyclerView;
    FloatingActionButton floatingActionButton;
    TextView totalTv, bluetoothConnectionState;
    CardView checkBtn, btconnectbtn;
    /**
     * Backs getInstance; being static, it outlives any single activity.
     */
    static NewTransactionFragment fragment;
    DynamicRecyclerAdapter productAdapter, transactionrecyccleradapter, categoryAdapter;
    /**
     * Rows of the product list, holding display counts with the cart's quantities already taken
     * off, not stored stock. It is cleared and refilled in place and never reassigned, because
     * productAdapter is bound to this list object.
     */
    final ArrayList<Product> productArrayList = new ArrayList<>();
    /**
     * The cart. It is never reassigned here, so transactionrecyccleradapter, built over its
     * product list, stays bound to it across checkouts.
     */
    Transaction transaction = new Transaction();
    EditText finder;
    Menu menu;
    RecyclerView categoriesRv;
    /**
     * Backs categoryAdapter and is refilled in place, for the same reason as productArrayList.
     */
    final ArrayList<ProductCategory> productCategories = new ArrayList<>();
    private CardView syncbtn;
    private TextView warningmsg;
    private View warning;


    /**
     * One shared instance, so the cart and lists survive each time the fragment is requested
     * again. The one held by a finishing home is replaced, so a home started in its place gets a
     * fragment of its own.
     */
    public static NewTransactionFragment getInstance() {
        // && binds before ||, so an instance not attached to any activity is kept and reused.
        if (fragment == null || fragment.getActivity() != null && fragment.getActivity().isFinishing()) {
            fragment = new NewTransactionFragment();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called with this fragment's menu.
        setHasOptionsMenu(true);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Products changed on other screens show when the page comes back.
        refreshFragment();
    }

    @Override
    public int getLayout() {
        return R.layout.new_transaction_fragment;
    }

    @Override
    public void setUpView() {
        floatingActionButton = root.findViewById(R.id.fab);
        floatingActionButton.setOnClickListener(view -> scanCode());

        productRecyclerView = root.findViewById(R.id.recycler1);
        totalTv = root.findViewById(R.id.total);

        categoriesRv = root.findViewById(R.id.recycler3);

        // Checked only here; refreshFragment refills the strip but does not change this
        // visibility.
        categoriesRv.setVisibility(managedActivity.dBase.getProductCategories().size() > 0 ? View.VISIBLE : View.GONE);

        root.findViewById(R.id.category).setOnClickListener(view -> managedActivity.startActivity(ViewCategoryActivity.class));

        warningmsg = root.findViewById(R.id.warningmsg);
        transactionRecyclerView = root.findViewById(R.id.recycler2);
        checkBtn = root.findViewById(R.id.addproduct);
        btconnectbtn = root.findViewById(R.id.btconnectbtn);
        bluetoothConnectionState = root.findViewById(R.id.bluetoothstate);
        // The connect card shows only while no printer is connected; the Bluetooth callbacks at
        // the end switch it after that.
        btconnectbtn.setVisibility(managedActivity.isBluetoothConnected() ? View.GONE : View.VISIBLE);
        btconnectbtn.setOnClickListener(view -> managedActivity.connectToPrinter());
        checkBtn.setOnClickListener(view -> checkOut());
        // Stays hidden until updateCheckOutButton finds items in the cart.
        checkBtn.setVisibility(View.GONE);

        syncbtn = root.findViewById(R.id.syncbtn);
        warning = root.findViewById(R.id.sync);

        setUpSyncWarning();

        // When nothing is pending this hides the bar at once, so the green fade started by
        // setUpSyncWarning above is not shown on opening the screen.
        warning.setVisibility(managedActivity.dBase.hasTransactionsYetToBeUploaded() ? View.VISIBLE : View.GONE);

        // isuploading is set before any network reply arrives, so the setUpSyncWarning call that
        // follows already shows the uploading text and hides this button.
        syncbtn.setOnClickListener(view -> {
            tryToUploadOfflineTransactions();
            setUpSyncWarning();
        });

        // Order matters: the refreshProducts inside setUpProductAdapter runs before finder is
        // assigned, and refreshProducts handles that by searching with an empty string.
        setUpProductAdapter();
        setUpTransactionAdapter();

        setUpCategories();

        finder = root.findViewById(R.id.finder);
        root.findViewById(R.id.parentbody).setOnClickListener(v -> {
            Log.d("gggggg","closing keyboard");
            managedActivity.closeKeyboard(finder);
        });


        finder.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke reloads from the database with the new text and deducts the cart
                // again; a selected category is not applied to the result.
                refreshProducts();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        setUpTransactionTypeUpdater();
    }

    /**
     * Switches the cart between cash and credit through a bottom sheet, and tapping the top label
     * acts like tapping the image. The chosen type decides in checkOutCustomer whether a customer
     * name is asked for.
     */
    private void setUpTransactionTypeUpdater() {

        final TextView transactiontype = root.findViewById(R.id.transactiontype);

        final ImageView transactionimage = root.findViewById(R.id.transactionimage);

        root.findViewById(R.id.toplabel).setOnClickListener(v -> transactionimage.performClick());

        transactionimage.setOnClickListener(v -> {
            final ArrayList<DynamicMenuButton> dynamicMenuButtons = new ArrayList<>();

            dynamicMenuButtons.add(new DynamicMenuButton("Cash Transaction",() -> {

                transaction.setType(Transaction.CASH);
                transactiontype.setText("Cash Transaction. Tap to change");
                transactiontype.setTextColor(managedActivity.getRealColor(R.color.black));

            }));
            dynamicMenuButtons.add(new DynamicMenuButton("Credit Transaction", () -> {

                transaction.setType(Transaction.CREDIT);
                transactiontype.setText("Credit Transaction. Tap to change");
                transactiontype.setTextColor(managedActivity.getRealColor(R.color.red));

            }));

            managedActivity.showBottomSheet("Selection Transaction Type", dynamicMenuButtons, R.drawable.def_logo);

        });
    }


    /**
     * Builds the horizontal category strip. Two ids are special: "-1" lists all products and
     * ignores long presses, and "-2" opens category creation instead of being selected. Tapping
     * any other category replaces the product list with that category's products.
     */
    private void setUpCategories() {

        productCategories.clear();
        productCategories.addAll(managedActivity.dBase.getProductCategories());


        categoryAdapter = new DynamicRecyclerAdapter(managedActivity, productCategories) {
            @Override
            public int getLayout() {
                return R.layout.product_category_item;
            }

            @Override
            public void getView(int position, Object item, View view) {

                ProductCategory category = (ProductCategory) item;

                TextView name = view.findViewById(R.id.name), sub = view.findViewById(R.id.subtitle);
                name.setText(category.getName());

                LinearLayout backg = view.findViewById(R.id.backg);

                if (category.getId().equalsIgnoreCase("-1")) {
                    sub.setText("Click to view all products");
                } else if (category.getId().equalsIgnoreCase("-2")) {
                    sub.setText("Click to create new category");
                }else{
                    sub.setText("Click to view category");
                }

                backg.setBackgroundColor(category.isSelected() ? managedActivity.getRealColor(R.color.darkgreen) : managedActivity.getRealColor(R.color.white));
                name.setTextColor(category.isSelected() ? managedActivity.getRealColor(R.color.white) : managedActivity.getRealColor(R.color.black));
                sub.setTextColor(category.isSelected() ? managedActivity.getRealColor(R.color.white) : managedActivity.getRealColor(R.color.black));

                view.setOnLongClickListener(v -> {
                    vibrate();
                    if (!category.getId().equalsIgnoreCase("-1")) {
                        showCategoryOptions(category);
                    }
                    return true;
                });

                view.setOnClickListener(v -> {
                    if (category.getId().equalsIgnoreCase("-2")) {
                        managedActivity.createNewCategory(result -> refreshFragment());
                        return;
                    }
                    // Selection is exclusive: every flag is cleared before the tapped one is set,
                    // and the adapter then redraws the colours.
                    clearCategorySelection(productCategories);
                    category.setSelected(true);
                    if (category.getId().equalsIgnoreCase("-1")) {
                        refreshProducts();
                        categoryAdapter.notifyDataSetChanged();
                        return;
                    }
                    categoryAdapter.notifyDataSetChanged();


                    // The category's products replace the list, so the cart must be deducted from
                    // them again; otherwise they would show full stock while items sit in the
                    // cart.
                    productArrayList.clear();
                    productArrayList.addAll(category.getProducts(managedActivity));
                    productAdapter.notifyDataSetChanged();

                    balanceBothSides();

                });

            }

            @Override
            public boolean isFiltered(Object item, String query) {
                return false;
            }
        };
        categoriesRv.setAdapter(categoryAdapter);
        categoriesRv.setLayoutManager(categoryAdapter.getHorizontalLayoutManager());

    }

    /**
     * Used before a new selection is set, so at most one category is highlighted.
     */
    public void clearCategorySelection(ArrayList<ProductCategory> categories) {
        for (ProductCategory productCategory : categories) {
            productCategory.setSelected(false);
        }
    }

    /**
     * True from the start of an upload chain until a request fails or the sync bar's fade ends;
     * setUpSyncWarning reads it to pick its message and to hide the sync button.
     */
    boolean isuploading = false;


    /**
     * Uploads stored transactions one at a time. Each success removes the sent transaction locally
     * and calls this method again, which reads the store anew, so three pending entries make three
     * requests in turn and the chain stops when the store is empty. A failed request ends the
     * chain and clears isuploading. With nothing pending no request is made, and isuploading stays
     * set until setUpSyncWarning reaches its fade.
     */
    void tryToUploadOfflineTransactions() {

        isuploading = true;

        final ArrayList<Transaction> notSynced = managedActivity.dBase.getAllUnsyncedTransactions();

        if (notSynced.size() > 0) {

            Transaction pendingTransaction = notSynced.get(0);
            uploadTransaction(pendingTransaction, result -> {
                tryToUploadOfflineTransactions();
            });
        }

    }

    /**
     * Sends one stored transaction together with the current user and shop; the progress dialog is
     * off, so the sync bar is the only feedback.
     */
    void uploadTransaction(final Transaction pendingTransaction, OnActionCompleteListener actionCompleteListener) {
        InternetReader internetReader = new InternetReader(managedActivity);
        internetReader.setUrl("smartmall.php?addtransaction=true");
        internetReader.addParams("userid", managedActivity.getCurrentUser().getId());
        internetReader.addParams("shopid", managedActivity.getCurrentShop().getId());
        internetReader.addParams("data", pendingTransaction.toString());

        internetReader.addParams("price", String.valueOf(pendingTransaction.getTotal()));
        internetReader.addParams("type", String.valueOf(pendingTransaction.getType()));
        internetReader.addParams("customer", String.valueOf(pendingTransaction.getCustomer()));
        internetReader.addParams("date", pendingTransaction.getTime());

        internetReader.setProgressMessage("Uploading transaction");
        internetReader.setShowProgress(false);
        internetReader.setOnInternetCompleteListener(result -> {
            // Removal must come before the callback: the next step of the chain reads the store
            // again and would otherwise send the same transaction a second time.
            managedActivity.dBase.removeFromUnsyncedTransactions(pendingTransaction.getId());
            actionCompleteListener.onComplete("");
            setUpSyncWarning();
        });
        // No retry here; the bar goes back to its red warning with the sync button, so the user
        // can start again.
        internetReader.setOnErrorListener(failReason -> {
            isuploading = false;
            setUpSyncWarning();
        });
        internetReader.start();
    }

    @Override
    public void refreshFragment() {
        Log.d("ggggg", "refreshing fragment started");

        try {

            refreshProducts();

            productAdapter.notifyDataSetChanged();

            Log.d("ggggg", "refresh called and count is " + productArrayList.size());

            productCategories.clear();
            productCategories.addAll(managedActivity.dBase.getProductCategories());

            categoryAdapter.notifyDataSetChanged();

            productRecyclerView.clearOnScrollListeners();

        } catch (Exception e) {

        }

        Log.d("ggggg", "refreshing fragment ended");

    }

    @Override
    public void hideMenu(int menuid) {
        Log.d("fgfgfggfgf", "hiding menu " + menuid);
        try {
            menu.findItem(R.id.today).setVisible(menuid != 1);
        } catch (Exception e) {
        }
    }

    /**
     * Behaves the same as hideMenu but is not an override.
     */
    public void hideMenus(int menuid) {
        Log.d("fgfgfggfgfss", "hiding menu " + menuid);
        try {
            menu.findItem(R.id.today).setVisible(menuid != 1);
        } catch (Exception e) {
        }
    }

    // Deducts the quantities already in the cart from the listed stock counts
    void balanceBothSides() {
        // Must run only on a freshly loaded list, since a second pass would deduct the cart twice.
        // Example: stock of 10 with 3 in the cart gives a row count of 7. A cart item missing from
        // the list is matched to the blank Product from findProductInArray, so nothing visible
        // changes. The try also lets this run while productAdapter is still null: the deduction
        // happens and only the redraw is skipped.
        try {

            Log.d("ggggg", "about to balance " + transaction.getProductArrayList().size());
            for (Product cartProduct : transaction.getProductArrayList()) {
                Product listedProduct = findProductInArray(cartProduct);
                listedProduct.removeCount(cartProduct.getCount());

                Log.d("ggggg", "removed " + cartProduct.getCount() + " current>>>" + listedProduct.getCount());
            }
            productAdapter.notifyDataSetChanged();
        } catch (Exception e) {

        }
    }

    /**
     * Checkout gate shared by the cash and credit paths. If the shop's subscription has expired,
     * only an alert offering renewal appears and the listener is never called, so the cart stays
     * as it was. Otherwise the listener completes the checkout first, and then any unsynced
     * transactions in the store are uploaded.
     */
    void uploadTransactionOnline(OnActionCompleteListener actionCompleteListener, String data, String price) {

        if (managedActivity.getCurrentShop().hasExpired()) {
            managedActivity.showAlert("You have no active subscription. Please renew subscription for your shop", new OnAlertButtonClickListener() {
                @Override
                public void onSelect() {
                    managedActivity.startActivity(SubscriptionActivity.class);
                }

                @Override
                public void onCancel() {

                }
            }, "Renew", "Cancel");

            return;
        }

        actionCompleteListener.onComplete("");

        tryToUploadOfflineTransactions();
    }

    /**
     * Redraws the sync bar from the local store and isuploading. It is red while anything is
     * pending; otherwise it turns green and fades out over 1000 ms, after which it is hidden and
     * isuploading is cleared. The bar is made visible first in every case, so callers that want it
     * hidden when idle must hide it afterwards.
     */
    void setUpSyncWarning() {
        warning.setVisibility(View.VISIBLE);

        root.findViewById(R.id.done).setVisibility(View.GONE);

        if (managedActivity.dBase.hasTransactionsYetToBeUploaded()) {
            warning.setBackgroundColor(managedActivity.getRealColor(R.color.red));
        } else {
            warning.setVisibility(View.VISIBLE);
            warning.setBackgroundColor(managedActivity.getRealColor(R.color.darkgreen));

            new FadeOutAnimation(warning).setDuration(1000).setListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    warning.setVisibility(View.GONE);
                    isuploading = false;
                }
            }).animate();
        }


        int notuploaded = managedActivity.dBase.getUnsyncedTransactionCount();

        // Only the verb depends on the count: exactly 1 takes "has", while 0 or more than 1 take
        // "have"; the number phrase comes from Global.formatText.
        String msg = Global.formatText(notuploaded, "transaction") + " " + (notuploaded == 1 ? "has" : "have") + " not been uploaded because your data was turned off. You can continue working. But you should upload them soon to avoid losing them.";

        // While uploading, the text shows progress instead, and it becomes "Upload complete" with
        // the done mark once the store is empty; during this time the bar stays green even if it
        // was turned red above.
        if (isuploading) {

            msg = "Uploading offline transactions... (" + managedActivity.dBase.getUnsyncedTransactionCount() + " pending)";

            syncbtn.setVisibility(View.GONE);

            if (!managedActivity.dBase.hasTransactionsYetToBeUploaded()) {
                msg = "Upload complete";
                root.findViewById(R.id.done).setVisibility(View.VISIBLE);
            }

            warning.setBackgroundColor(managedActivity.getRealColor(R.color.darkgreen));
        } else {
            syncbtn.setVisibility(View.VISIBLE);
        }

        warningmsg.setText(msg);


    }

    /**
     * First asks the activity to make sure a printer is connected: a connection leads to a printed
     * invoice, and declining continues without one.
     */
    void checkOut() {

        managedActivity.connectToPrinterIfNotConnected(new BluetoothConnectionListener() {
            @Override
            public void onConnected() {
                checkOutCustomer(true);
            }

            @Override
            public void onIgnore() {
                checkOutCustomer(false);
            }
        });

    }

    /**
     * Cash carts get a confirmation alert, and credit carts go to setUpCreditTx for a customer
     * name. defaultCustomerName is always empty here, so the name field starts blank.
     */
    void checkOutCustomer(boolean printInvoice) {

        String defaultCustomerName = "";

        String transactiontype = transaction.isCredit() ? "credit transaction" : "cash transaction";


        if (transaction.isCredit()) {

            setUpCreditTx(printInvoice, defaultCustomerName);

        } else {

            managedActivity.showAlert(printInvoice ? "Click 'Check Out' to check out " + transactiontype + " and print invoice for customer" : "Click 'Check Out' to check out customer", new OnAlertButtonClickListener() {
                @Override
                public void onSelect() {

                    // Runs only when the subscription check passes. Printing and debiting read the
                    // cart before clear empties it, so they must stay ahead of
                    // transaction.clear().
                    uploadTransactionOnline(result -> {

                        if (printInvoice) {
                            transaction.printInvoice(managedActivity);
                        }

                        managedActivity.dBase.debitInventory(transaction);

                        transaction.clear();

                        // Total, button and cart list are redrawn from the now empty cart.
                        totalTv.setText(transaction.getFormattedTotal());
                        updateCheckOutButton();
                        transactionrecyccleradapter.notifyDataSetChanged();
                        managedActivity.showAlert("Transaction completed successfully");
                    }, transaction.toString(), String.valueOf(transaction.getTotal()));

                }

                @Override
                public void onCancel() {

                }
            }, "Check Out", "Cancel");
        }

    }

    /**
     * Asks for the customer name of a credit sale. An empty entry shows a toast and reopens the
     * same dialog, repeating until a name is given or the dialog is cancelled; cancelling leaves
     * the cart untouched.
     */
    private void setUpCreditTx(boolean printInvoice, String defaultCustomerName) {
        managedActivity.showTextProviderDialog("Enter name of customer, then click 'Check Out' to continue", defaultCustomerName, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, new StringSelectionListener() {
            @Override
            public void onSelection(String selected) {

                if (selected.length() < 1) {
                    managedActivity.toast("Customer name cannot be empty");
                    setUpCreditTx(printInvoice, defaultCustomerName);
                    return;
                }

                // The name is set before uploadTransactionOnline, so it stays on the transaction
                // even when an expired subscription stops the checkout.
                transaction.setCustomer(selected);


                uploadTransactionOnline(result -> {

                    if (printInvoice) {
                        transaction.printInvoice(managedActivity);
                    }

                    managedActivity.dBase.debitInventory(transaction);

                    transaction.clear();

                    totalTv.setText(transaction.getFormattedTotal());
                    updateCheckOutButton();
                    transactionrecyccleradapter.notifyDataSetChanged();
                    managedActivity.showAlert("Transaction completed successfully");
                }, transaction.toString(), String.valueOf(transaction.getTotal()));

            }

            @Override
            public void onCancel() {

            }
        }, "Check Out", "Cancel");
    }


    /**
     * Case-insensitive match over the rows currently listed, so a product hidden by the search
     * text or by a selected category is reported as unregistered. Returns the first match, or null
     * when none matches.
     */
    Product findProductByBarCode(String code) {
        for (Product product : productArrayList) {

            if (product.getBarCode().equalsIgnoreCase(code)) {
                return product;
            }


        }
        return null;
    }


    /**
     * Handles one scanned code on the UI thread, so the log at the end can appear before the body
     * has run. An out-of-stock product shows an alert and leaves the listener uncalled. A listed
     * product adds one unit to the cart and reports true. An unknown code closes the scanner,
     * offers to register it with the code passed as the barcode extra, and reports false.
     */
    void findAndInsertProduct(String insert, OnActionCompleteListener onActionCompleteListener) {

        managedActivity.runOnUiThread(() -> {

            Log.d("ggggg", "Barcode detected >> trying to insert " + insert);
            Product scannedProduct = findProductByBarCode(insert);

            if (scannedProduct != null && scannedProduct.isOutOfStock(true)) {
                managedActivity.showAlert("Oops! I'm out of stock");
                return;
            }

            if (scannedProduct != null) {

                updateViewWithOneProduct(scannedProduct.clone());
                managedActivity.toast("Product added to cart");
                onActionCompleteListener.onComplete(true);

            } else {

                // Any failure here, such as a null scanner activity or one of another type, is
                // ignored.
                try {
                    ((MaterialBarcodeScannerActivity) managedActivity.barCodeScannerActivity).cancelAllEventsAndClose();
                } catch (Exception e) {

                }

                managedActivity.showAlert("The product you just scanned is not registered in your shop. Would you like to register it?", new OnAlertButtonClickListener() {
                    @Override
                    public void onSelect() {


                        Intent intent = new Intent(managedActivity, NewProductActivity.class);
                        intent.putExtra("barcode", insert);
                        managedActivity.startActivity(intent);

                    }

                    @Override
                    public void onCancel() {

                    }
                }, "Register", "Cancel");
                onActionCompleteListener.onComplete(false);
            }

        });

        Log.d("ggggg", "insert product ended");

    }

    /**
     * Moves one unit from the list row to the cart, keeping the row count equal to stock minus
     * cart. Example: a row at 5 drops to 4 while the cart shows 1 of that product.
     */
    void updateViewWithOneProduct(Product cartProduct) {
        transaction.addOneProduct(cartProduct);
        transactionrecyccleradapter.notifyDataSetChanged();
        totalTv.setText(transaction.getFormattedTotal());

        Product listedProduct = findProductInArray(cartProduct);
        listedProduct.removeOne();
        productAdapter.notifyDataSetChanged();
        updateCheckOutButton();
    }

    /**
     * An empty cart hides checkout.
     */
    void updateCheckOutButton() {
        checkBtn.setVisibility(transaction.getProductArrayList().size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Reverse of updateViewWithOneProduct: one unit leaves the cart and goes back onto its row.
     */
    void updateViewAndRemoveOneProduct(Product key) {
        transaction.removeOneProduct(key);
        transactionrecyccleradapter.notifyDataSetChanged();
        totalTv.setText(transaction.getFormattedTotal());

        Product product = findProductInArray(key);
        product.addOneMore();
        productAdapter.notifyDataSetChanged();
        updateCheckOutButton();
    }


    /**
     * Matches rows by Product.equals. When no row matches, a new blank Product is returned instead
     * of null, so callers can change its count without a check and the change is simply lost.
     */
    Product findProductInArray(Product key) {

        for (Product listedProduct : productArrayList) {
            Log.d("ggggg", key.getId() + ">>> " + listedProduct.getId());
            if (listedProduct.equals(key)) {
                return listedProduct;
            }
        }

        Log.d("ggggg", "product not found oo");

        return new Product();
    }


    /**
     * Reloads the list from the local database using the search text, then takes the cart off it.
     * The try around finder covers calls before finder is assigned, which then search with an
     * empty string; the second try covers an adapter that does not exist yet.
     */
    void refreshProducts() {

        productArrayList.clear();

        String searchtext = "";
        try {
            searchtext = finder.getText().toString();

        } catch (Exception e) {

        }

        productArrayList.addAll(managedActivity.dBase.findProducts(searchtext, true));

        try {
            productAdapter.notifyDataSetChanged();
        } catch (Exception e) {

        }

        balanceBothSides();
    }

    void setUpProductAdapter() {

        // Loads the rows and takes the cart's quantities off them. Done once only, since the cart
        // may still hold items from an earlier view of this shared fragment.
        refreshProducts();

        productAdapter = new DynamicRecyclerAdapter(managedActivity, productArrayList) {
            @Override
            public int getLayout() {
                return R.layout.product_item_double_line;
            }

            @Override
            public void getView(int position, Object item, View view) {

                Product product = (Product) item;

                // Rows with id "-10" are drawn as category headers, without the stock colour bar.
                if (product.getId().equalsIgnoreCase("-10")) {

                    view.findViewById(R.id.category).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.stockcolor).setVisibility(View.GONE);

                } else {
                    // A recycled row may come from a category row.
                    view.findViewById(R.id.category).setVisibility(View.GONE);
                    view.findViewById(R.id.stockcolor).setVisibility(View.VISIBLE);
                }

                TextView name = view.findViewById(R.id.text1), help = view.findViewById(R.id.help), subtotal = view.findViewById(R.id.subtotal);
                help.setVisibility(View.VISIBLE);

                View line = view.findViewById(R.id.stockcolor);
                line.setBackgroundColor(managedActivity.getRealColor(product.getStockBgColor(true)));

                subtotal.setText("Tap to add 1 item to cart");

                help.setText(product.getCategoryName());

                TextView subtitle = view.findViewById(R.id.subtitle), count = view.findViewById(R.id.count);
                count.setText("" + product.getCount());

                name.setText(product.getName());
                subtitle.setText(product.getFormattedPrice());

                view.setOnLongClickListener(v -> {
                    vibrate();
                    showProductOptions(product);
                    return true;
                });

                // A tap adds a clone of the row to the cart, and is refused with an alert when the
                // row reports out of stock.
                view.setOnClickListener(v -> {

                    if (product.isOutOfStock(true)) {

                        managedActivity.showAlert("Oops! I'm out of stock");

                        return;
                    }

                    updateViewWithOneProduct(product.clone());

                });


            }

            @Override
            public boolean isFiltered(Object item, String query) {
                return false;
            }
        };

        productRecyclerView.setLayoutManager(productAdapter.getVerticalLayoutManager());
        productRecyclerView.setAdapter(productAdapter);

    }

    /**
     * Every user can add the product to a category; shop owners also get barcode setup (only when
     * the product has none), editing and restocking. Each of these actions refreshes the fragment
     * when it completes.
     */
    private void showProductOptions(Product product) {

        final ArrayList<DynamicMenuButton> menuButtons = new ArrayList<>();

        menuButtons.add(new DynamicMenuButton("Add to category", () -> managedActivity.addProductToCategory(product, result -> refreshFragment())));

        if (managedActivity.getCurrentUser().isShopOwner()) {

            if (!product.hasBarCode()) {
                menuButtons.add(new DynamicMenuButton("Add BarCode", () -> managedActivity.scanBarCode(scanResult -> {
                    String code = (String) scanResult;
                    product.setBarCode(code);

                    // The local database is updated only after the server accepts the code, while
                    // the product object and the toast change at once.
                    updateBarcodeOnline(product,code, result -> {
                        managedActivity.dBase.updateProductBarCode(product, code);
                    });
                    managedActivity.toast("Barcode updated");
                }, false)));
            }

            menuButtons.add(new DynamicMenuButton("Edit Product", () -> {

                HashMap<String, String> data = new HashMap<>();

                data.put("data", product.toString());
                data.put("edit", "true");

                // Opens the product form in edit mode with the product serialised under "data";
                // 1456 is the request code handed to the activity helper.
                managedActivity.startActivity(NewProductActivity.class, 1456, data, result -> refreshFragment());

            }));

            menuButtons.add(new DynamicMenuButton("Add More Items to Stock", () -> managedActivity.addMoreToStock(product, result -> refreshFragment())));

        }

        managedActivity.showBottomSheet(product.getName(), menuButtons, R.drawable.def_logo);


    }

    /**
     * Sends the new barcode for one product. On failure a Retry alert repeats the call with the
     * same arguments as often as the user chooses; the listener runs only on success.
     */
    private void updateBarcodeOnline(Product product,String barcode, OnActionCompleteListener onActionCompleteListener) {
        InternetReader internetReader = new InternetReader(managedActivity);
        internetReader.setUrl("smartmall.php?updatebarcode=true");
        internetReader.addParams("barcode", barcode);
        internetReader.addParams("shopid", managedActivity.getCurrentShop().getId());
        internetReader.addParams("productid", product.getId());
        internetReader.setShowProgress(true);
        internetReader.setProgressMessage("Updating product barcode");
        internetReader.setOnInternetCompleteListener(result -> onActionCompleteListener.onComplete(""));
        internetReader.setOnErrorListener(failReason -> managedActivity.showAlert("Could not connect", new OnAlertButtonClickListener() {
            @Override
            public void onSelect() {

                updateBarcodeOnline(product,barcode, onActionCompleteListener);

            }

            @Override
            public void onCancel() {

            }
        }, "Retry", "Cancel"));
        internetReader.start();

    }

    /**
     * Only renaming is offered; "-1" never gets here because its long press is ignored.
     */
    private void showCategoryOptions(ProductCategory category) {

        final ArrayList<DynamicMenuButton> menuButtons = new ArrayList<>();

        menuButtons.add(new DynamicMenuButton("Change Category Name", () -> managedActivity.editCategory(category, result -> refreshFragment())));

        managedActivity.showBottomSheet(category.getName(), menuButtons, R.drawable.def_logo);
    }

    /**
     * A 50 ms buzz on long press; failures such as a missing service are ignored.
     */
    public void vibrate() {
        try {
            Vibrator v = (Vibrator) managedActivity.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(50);
        } catch (Exception e) {

        }
    }


    /**
     * Builds the cart list over the transaction's own product list. The count shown is looked up
     * through transaction.findProduct instead of read from the row object, and a tap removes one
     * unit through a clone.
     */
    void setUpTransactionAdapter() {

        transactionrecyccleradapter = new DynamicRecyclerAdapter(managedActivity, transaction.getProductArrayList()) {
            @Override
            public int getLayout() {
                return R.layout.product_item_double_line;
            }

            @Override
            public void getView(int position, Object item, View view) {
                Product product = (Product) item;
                TextView name = view.findViewById(R.id.text1), subtitle = view.findViewById(R.id.subtitle), subtotal = view.findViewById(R.id.subtotal);

                TextView help = view.findViewById(R.id.help);
                help.setVisibility(View.VISIBLE);
                subtotal.setVisibility(View.VISIBLE);

                help.setText("Tap to remove 1 item from cart");
                subtotal.setText(product.getFormattedTotal());
                name.setText(product.getName());

                TextView countTv = view.findViewById(R.id.count);
                countTv.setText("" + transaction.findProduct(product).getCount());

                subtitle.setText(product.getFormattedPrice());

                view.setOnClickListener(v -> updateViewAndRemoveOneProduct(product.clone()));

            }

            @Override
            public boolean isFiltered(Object item, String query) {
                return false;
            }
        };

        transactionRecyclerView.setLayoutManager(transactionrecyccleradapter.getVerticalLayoutManager());
        transactionRecyclerView.setAdapter(transactionrecyccleradapter);

    }

    @Override
    public void onCreateOptionsMenu(Menu optionsMenu, MenuInflater inflater) {
        // Stored for hideMenu and hideMenus; the today item starts hidden.
        menu = optionsMenu;
        inflater.inflate(R.menu.menu_new_transaction, optionsMenu);


        try {
            optionsMenu.findItem(R.id.today).setVisible(false);
        } catch (Exception e) {
        }

        super.onCreateOptionsMenu(optionsMenu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.scancode) {
            scanCode();
            return true;
        }

        if (item.getItemId() == R.id.newexpense) {
            managedActivity.startActivity(NewExpenseActivity.class);
            return true;
        }

        if (item.getItemId() == R.id.refresh) {

            // Refresh logs in again and, on success, reruns onResume, which reloads products and
            // categories; a failed login is ignored.
            managedActivity.Login(new LoginListener() {
                @Override
                public void onLoggedIn() {
                    onResume();
                }

                @Override
                public void onFail(String fail) {

                }
            });

            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    private void scanCode() {

        // The scanner is closed after a product is added; on an out-of-stock scan the listener is
        // never called, so the scanner stays open.
        managedActivity.scanBarCode(scannedCode -> findAndInsertProduct((String) scannedCode, result -> {
            if ((boolean) result) {

                try {
                    ((MaterialBarcodeScannerActivity) managedActivity.barCodeScannerActivity).cancelAllEventsAndClose();
                } catch (Exception e) {

                }

            }
        }), true);
    }

    /**
     * The Bluetooth callbacks below change only the status line, the connect card and the
     * activity's progress dialog. Each one swallows errors, so a call made before setUpView has
     * found the views does nothing.
     */
    @Override
    public void onConnected() {
        try {
            btconnectbtn.setVisibility(View.GONE);
            bluetoothConnectionState.setText("Connected to Bluetooth Printer");
            bluetoothConnectionState.setTextColor(managedActivity.getRealColor(R.color.darkgreen));
            managedActivity.dismissProgressDialog("Connected to bluetooth printer",true);
        } catch (Exception e) {

        }
    }

    /**
     * The connect card stays hidden while a connection is in progress.
     */
    @Override
    public void onConnecting() {
        try {
            btconnectbtn.setVisibility(View.GONE);
            bluetoothConnectionState.setText("Connecting to Bluetooth Printer...");
            bluetoothConnectionState.setTextColor(managedActivity.getRealColor(R.color.black));
            managedActivity.dismissProgressDialog("Connecting to bluetooth printer",false);
        } catch (Exception e) {

        }
    }

    @Override
    public void onConnectionLost() {
        try {
            btconnectbtn.setVisibility(View.VISIBLE);
            bluetoothConnectionState.setText("Connection to Bluetooth Printer Lost");
            bluetoothConnectionState.setTextColor(managedActivity.getRealColor(R.color.red));
            managedActivity.dismissProgressDialog("Connection to bluetooth printer lost");
        } catch (Exception e) {

        }
    }

    /**
     * Unlike the other failure callbacks, this one leaves the progress dialog as it is.
     */
    @Override
    public void onUnableToConnect() {
        try {
            btconnectbtn.setVisibility(View.VISIBLE);
            bluetoothConnectionState.setText("Unable to connect to Bluetooth Printer");
            bluetoothConnectionState.setTextColor(managedActivity.getRealColor(R.color.red));
        } catch (Exception e) {

        }
    }

    @Override
    public void onBlueToothNotAvailable() {
        try {
            // The device has no Bluetooth, so the connect card is hidden rather than offered.
            btconnectbtn.setVisibility(View.GONE);
            bluetoothConnectionState.setText("Bluetooth Not Available on Device");
            bluetoothConnectionState.setTextColor(managedActivity.getRealColor(R.color.red));
            managedActivity.dismissProgressDialog("Bluetooth not available on device");
        } catch (Exception e) {

        }
    }

    /**
     * Shows which device is being connected, and leaves the connect card as it is.
     */
    @Override
    public void onDeviceNameReady(String name) {
        try {
            bluetoothConnectionState.setText("Connecting to " + name);
            bluetoothConnectionState.setTextColor(managedActivity.getRealColor(R.color.black));
        } catch (Exception e) {

        }
    }
}
