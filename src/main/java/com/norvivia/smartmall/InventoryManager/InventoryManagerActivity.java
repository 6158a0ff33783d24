/*
 * Runs an inventory screen with two linked lists: the shop's products in recycler1, and the stock
 * entries of the chosen product in recycler2 under a header of its figures. On create it downloads
 * all products of the current shop and rebuilds the local store dBase from the reply inside a
 * TaskLoader while a horizontal progress dialog tracks it. Only then are the product list and the
 * first product's stock panel built. Stock edits and deletions are sent to the server first and
 * applied to dBase only after an "OK" reply, after which both lists are reloaded from dBase.
 * productArrayList is the one list the product adapter shows, so every refresh clears and refills
 * it in place; currentSelection and currentProduct track the highlighted row and the product whose
 * stock is shown.
 */
package com.norvivia.smartmall.InventoryManager;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.ManagedActivity;
import com.norvivia.smartmall.ProductManager.NewProductActivity;
import com.norvivia.smartmall.ProductManager.Product;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.Utils.DoubleStringSelectionListener;
import com.norvivia.smartmall.Utils.DynamicMenuButton;
import com.norvivia.smartmall.Utils.DynamicRecyclerAdapter;
import com.norvivia.smartmall.Utils.InternetReader;
import com.norvivia.smartmall.Utils.OnActionCompleteListener;
import com.norvivia.smartmall.Utils.OnAlertButtonClickListener;
import com.norvivia.smartmall.Utils.TaskLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class InventoryManagerActivity extends ManagedActivity {

    /**
     * Built only when the first load completes, so it is null before then; the
     * notifyDataSetChanged calls on it are wrapped in try blocks.
     */
    DynamicRecyclerAdapter productAdapter;
    RecyclerView productRecyclerView,stockUpdateRecyclerView;
    Product currentProduct;
    /**
     * Shared with productAdapter; it is refilled in place and never replaced, so the adapter keeps
     * showing it.
     */
    final ArrayList<Product> productArrayList = new ArrayList<>();
    /**
     * Index into productArrayList of the highlighted row, reused after each reload to mark the
     * same position again.
     */
    private int currentSelection = 0;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_manager);
        progressBar=(ProgressBar)findViewById(R.id.progressBar10);
        setTitle("Inventory Manager");
        CardView addProductCard = (CardView) findViewById(R.id.addproduct);
        addProductCard.setOnClickListener(view -> insertNewProduct());

        productRecyclerView = (RecyclerView) findViewById(R.id.recycler1);
        stockUpdateRecyclerView= (RecyclerView)findViewById(R.id.recycler2);
        // The product list and stock panel are built only in this callback, after parseData has
        // written the reply into dBase; setUpListeners below attaches its handlers at once,
        // without waiting for the load.
        loadInventoryFromServer(r -> {
            setUpProductAdapter(currentSelection);
            // With no products the stock panel is not set up and its header stays as laid out.
            if (productArrayList.size() > 0)
                setUpStockUpdateAdapter(productArrayList.get(0));
            progressBar.setVisibility(View.GONE);
        });
        setUpListeners();
    }
    /**
     * Shared by showProgress, the TaskLoader callbacks, parseData and the error handler; each
     * showProgress call replaces it with a new dialog.
     */
    private ProgressDialog pDialog;
    /**
     * A determinate 0–100 bar, fed by TaskLoader progress values from parseData; it can be
     * dismissed with back but not by touching outside it.
     */
    void showProgress() {
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Refreshing product list...");
        pDialog.setIndeterminate(false);
        pDialog.setMax(100);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pDialog.setCancelable(true);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();
    }
    void loadInventoryFromServer(final OnActionCompleteListener onActionCompleteListener){
        final InternetReader reader=new InternetReader(this);
        // The reader's own progress display is turned off because pDialog, opened just below,
        // tracks the parse instead.
        reader.setShowProgress(false);
        reader.setProgressMessage("Refreshing product list");
        reader.addParams("id",getCurrentShop().getId());
        reader.setUrl("smartmall.php?getallproducts=true");
        runOnUiThread(()->showProgress());
        reader.setOnInternetCompleteListener(data -> {
            // Kept in a field so parseData can publish progress through it while runTask does the
            // parsing.
            taskLoader= new TaskLoader(InventoryManagerActivity.this, new TaskLoader.OnActionCompleteListener() {
                @Override
                public Object runTask() {
                    parseData(data);
                    return null;
                }

                @Override
                public void onPreExecute() {

                }

                @Override
                public void onComplete(Object result) {
                    // The listener is called with "" before the dialog is dismissed; parseData may
                    // already have dismissed it.
                    onActionCompleteListener.onComplete("");
                    pDialog.dismiss();
                }

                @Override
                public void onProgress(int i) {
                   // Progress values are posted to the UI thread before they reach the dialog.
                   runOnUiThread(()->pDialog.setProgress(i));
                }
            });
            taskLoader.start();
        });

        // Retry starts the whole load again with the same completion listener, which shows its own
        // progress dialog; Cancel closes this screen.
        reader.setOnErrorListener((message -> {
            // The progress dialog is closed before the alert so the two are not shown together.
            pDialog.dismiss();
            showAlert("Could not connect", new OnAlertButtonClickListener() {
                @Override
                public void onSelect() {
                    loadInventoryFromServer(onActionCompleteListener);
                }

                @Override
                public void onCancel() {
                    finish();
                }
            },"Retry","Cancel");

        }));
        reader.start();
    }

    TaskLoader taskLoader;
    /**
     * Replaces every product in dBase with the products in a JSON array reply, each product's
     * stock entries included.
     */
    void parseData(final String data){
        // All products are cleared first, so dBase mirrors the reply; if parsing fails midway,
        // only the products saved before the failure remain.
        dBase.clearAllProducts(false);
        try {

            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Product product = new Product().fromJsonObject(object.toString());
                // The product's count is taken from its balance string through
                // Global.getIntegerValue.
                product.setCount(Global.getIntegerValue(product.getBalance()));
                dBase.addNewProduct(product, false);
                JSONArray inventories = object.getJSONArray("inventory");
                Log.d("gggggg","saving "+i+" of "+array.length());
                // Progress is computed before the product's stock entries are saved, so it runs
                // from 0 up to (n-1)/n·100; for 4 products the values are 0, 25, 50 and 75, and
                // the dialog is closed without ever reaching 100.
                int progress=(int)((Double.valueOf(i)/(double)array.length())*100);
                taskLoader.publishTaskProgress(progress);
                // Each item in "inventory" becomes one stock entry holding its quantity, cost
                // price, time and id as strings; a missing key throws and ends the whole loop.
                for (int j = 0; j < inventories.length(); j++) {
                    JSONObject item=inventories.getJSONObject(j);
                    dBase.addToStockBalance(product, item.getString("quantity"),
                            item.getString("cost_price"),
                            item.getString("time"),
                            item.getString("id"));

                }
                // Units already sold are taken off the stocked balance
                dBase.updateInventoryBalance(product.getId(), -Global.getIntegerValue(product.getTotalSales()));


            }
            pDialog.dismiss();
        }catch (Exception e){
            Log.d("gggggg",e.toString());
        }
    }
    /**
     * The listener runs with "" only when the server replies "OK"; any other reply is shown as an
     * alert. On a failed connection, Retry resends the same values, and Cancel drops the edit.
     */
    void editStockEntryOnline(final StockUpdate stockUpdate, final String quantity, final String costPrice, final OnActionCompleteListener onActionCompleteListener){
        InternetReader reader=new InternetReader(this);
        // Posts the shop id, the stock entry id and the new quantity and cost price to the
        // editstockentry endpoint.
        reader.addParams("shopid",getCurrentShop().getId());
        reader.setUrl("smartmall.php?editstockentry=true");
        reader.addParams("stockid",stockUpdate.getId());
        reader.addParams("quantity",quantity);
        reader.addParams("costprice",costPrice);
        reader.setOnInternetCompleteListener(result -> {
            if (result.equalsIgnoreCase("OK")) onActionCompleteListener.onComplete("");
            else showalert(result);
        });
        reader.setProgressMessage("Updating inventory");
        // Unlike the full load, this request uses the reader's own progress display.
        reader.setShowProgress(true);
        reader.setOnErrorListener(message -> {
            showAlert("Could not connect", new OnAlertButtonClickListener() {
                @Override
                public void onSelect() {
                    editStockEntryOnline(stockUpdate,quantity,costPrice,onActionCompleteListener);
                }

                @Override
                public void onCancel() {

                }
            },"Retry","Cancel");

        });
        reader.start();

    }
    void setUpListeners(){
        // Adds stock to currentProduct; once that completes, the product list is reloaded with the
        // same row highlighted and the stock panel is rebuilt from dBase.
        findViewById(R.id.addmore).setOnClickListener(view -> {
            addMoreToStock(currentProduct, result -> {
                refreshProductAdapter(currentSelection);
                setUpStockUpdateAdapter(currentProduct);

            });
        });
        // Opens a bottom sheet titled with currentProduct's name that offers editing or deleting
        // that product.
        findViewById(R.id.morebtn).setOnClickListener(view -> {
            ArrayList<DynamicMenuButton> btns=new ArrayList<>();
            btns.add(new DynamicMenuButton("Edit Product",()->{
                updateProduct(currentProduct);
            }));
            btns.add(new DynamicMenuButton("Delete Product",()->{
                deleteProduct(currentProduct);
            }));
           showBottomSheet(currentProduct.getName(), btns, R.drawable.def_logo);
        });
        TextView finder=(TextView)findViewById(R.id.finder);
        finder.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                try {
                    productArrayList.clear();
                    productArrayList.addAll(dBase.findProducts(s.toString(), true));
                    productAdapter.notifyDataSetChanged();
                }catch (Exception e){
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Asks for confirmation; on Delete the server is asked first, and only after an "OK" reply is
     * the product removed from dBase and the selection reset to the first row.
     */
    private void deleteProduct(final Product product) {
        showAlert("Deleting this product will delete all the transactions associated with it. Continue?", new OnAlertButtonClickListener() {
            @Override
            public void onSelect() {
                deleteProductOnline(product, result -> {
                    dBase.deleteProduct(product);
                    currentSelection = 0;
                    refreshProductAdapter(0);
                    try {
                        // The stock panel shows the product now first in the list, the one
                        // marked by the refresh; with no product left the exception is ignored
                        // and the stock panel is left as it was.
                        currentProduct=productArrayList.get(0);
                        setUpStockUpdateAdapter(currentProduct);
                    }catch (Exception e){

                    }
                    showAlert("Product deleted");
                });
            }

            @Override
            public void onCancel() {

            }
        },"Delete","Cancel");

    }

    /**
     * The listener receives "OK" only when the server replies "OK"; any other reply is shown as an
     * alert and the listener is not called.
     */
    void deleteProductOnline(final Product product, final OnActionCompleteListener onActionCompleteListener){
        InternetReader reader=new InternetReader(this);
        reader.setUrl("smartmall.php?deleteproduct=true");
        reader.addParams("id",product.getId());
        reader.setProgressMessage("Updating product details");
        reader.setOnInternetCompleteListener(result -> {
            if (result.equalsIgnoreCase("OK")) onActionCompleteListener.onComplete("OK");
            else showalert(result);
        });
        reader.start();
    }
    /**
     * Opens NewProductActivity with request code 1456 in edit mode, passing the product's toString
     * form under "data"; whatever result comes back reloads the screen through refreshView.
     */
    private void updateProduct(Product product) {
        HashMap<String, String> data = new HashMap<>();
        data.put("data", product.toString());
        data.put("edit", "true");

        startActivity(NewProductActivity.class, 1456, data, result -> refreshView());
    }

    /**
     * Fills the header above the stock list; the title is read from currentProduct rather than the
     * parameter, so currentProduct must already be set, as setUpStockUpdateAdapter does before
     * calling it.
     */
    void setUpStockHeader(Product product) {
        TextView title = (TextView) findViewById(R.id.textView47);
        TextView threshold = (TextView) findViewById(R.id.threshold);
        TextView sellingPrice = (TextView) findViewById(R.id.sellingprice);
        TextView totalSales = (TextView) findViewById(R.id.totalsales);
        TextView barcode = (TextView) findViewById(R.id.barcode);

        threshold.setText(product.getThreshold());
        sellingPrice.setText(product.getFormattedPrice());
        barcode.setText(product.getBarCode());
        totalSales.setText(product.getTotalSales());
        title.setText(currentProduct.getName());
        findViewById(R.id.topdesc).setVisibility(View.VISIBLE);
        TextView total = (TextView) findViewById(R.id.total2);

        // The header total is the stock value that dBase reports for this product, formatted as
        // currency.
        total.setText(Global.formatCurrency(String.valueOf(dBase.getTotalStockValue(product))));
    }

    /**
     * Builds a new stock adapter on each call from dBase.getInventoryUpdates, so the panel always
     * reflects the stored entries; currentProduct is assigned first because setUpStockHeader reads
     * it.
     */
    private void setUpStockUpdateAdapter(final Product product) {
        this.currentProduct = product;
        setUpStockHeader(product);
        final DynamicRecyclerAdapter stockUpdateAdapter = new DynamicRecyclerAdapter(this, dBase.getInventoryUpdates(currentProduct)) {
            @Override
            public void getView(int position, Object object, View view) {
                TextView quantityView = (TextView) view.findViewById(R.id.quantity);
                TextView totalPriceView = (TextView) view.findViewById(R.id.time);
                TextView dateView = (TextView) view.findViewById(R.id.textView38);
                TextView costPriceView = (TextView) view.findViewById(R.id.costprice);
                final StockUpdate stockUpdate = (StockUpdate) object;

                totalPriceView.setText(stockUpdate.getFormattedTotalCostPrice());
                quantityView.setText(stockUpdate.getCount());
                costPriceView.setText(stockUpdate.getFormattedCostPrice());
                dateView.setText(Global.formatDate(stockUpdate.getTime()));

                // Tapping a stock row opens a bottom sheet whose single action edits that entry.
                view.setOnClickListener(view1 -> {
                    ArrayList<DynamicMenuButton> btns=new ArrayList<>();
                    btns.add(new DynamicMenuButton("Edit Stock Entry", ()->updateStockEntry(stockUpdate)));
                    showBottomSheet("Edit Inventory",btns, R.drawable.def_logo);
                });

            }

            @Override
            public int getLayout() {
                return R.layout.stockupdate;
            }

            @Override
            public boolean isFiltered(Object obj, String constraint) {
                return false;
            }
        };
        stockUpdateRecyclerView.setAdapter(stockUpdateAdapter);
        stockUpdateRecyclerView.setLayoutManager(stockUpdateAdapter.getVerticalLayoutManager());
    }

    private void updateStockEntry(final StockUpdate stockUpdate) {
        // The dialog is prefilled with the entry's current count and cost price; both answers must
        // be non-empty and confirmed, then the server is updated, and only after its "OK" reply is
        // the local entry changed and both lists redrawn.
        showDoubleTextProviderDialog("What quantity do you want to add", "How much did you buy each item", stockUpdate.getCount(), stockUpdate.getCostPrice(), 2, 2, new DoubleStringSelectionListener() {
            @Override
            public void onSelection(final String quantity, final String costprice, String extra) {
                if (quantity.length() > 0 && costprice.length() > 0) {
                    showAlert("Click OK to update inventory", new OnAlertButtonClickListener() {
                        @Override
                        public void onSelect() {
                            editStockEntryOnline(stockUpdate,quantity,costprice, result -> {
                                dBase.editStockBalance(stockUpdate, quantity, costprice);
                                refreshProductAdapter(currentSelection);
                                setUpStockUpdateAdapter(currentProduct);
                                toast("Inventory updated successfully");
                            });
                        }

                        @Override
                        public void onCancel() {

                        }
                    }, "OK", "Cancel");

                } else {
                    toast("Please complete the form");
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Reloads every product from dBase with getAllProducts(true,-1) and marks the row at selection
     * only if it exists; for example, selection 3 with three products leaves no row marked. The
     * total is then recalculated, and a missing adapter is ignored.
     */
    void refreshProductAdapter(int selection) {
        productArrayList.clear();
        productArrayList.addAll(dBase.getAllProducts(true,-1));
        if(productArrayList.size()>selection)
        productArrayList.get(selection).setSelected(true);
        updateTotal();
        try {
            productAdapter.notifyDataSetChanged();
        }catch (Exception ignore){

        }
    }

    /**
     * Fills productArrayList first, then builds the adapter on that same list, so later in-place
     * refreshes show up through notifyDataSetChanged.
     */
    void setUpProductAdapter(int selection) {
        refreshProductAdapter(selection);

        productAdapter = new DynamicRecyclerAdapter(this, productArrayList) {
            @Override
            public void getView(final int position, Object object, View view) {
                final Product product = (Product) object;
                TextView title = (TextView) view.findViewById(R.id.text1);
                TextView count = (TextView) view.findViewById(R.id.count);

                TextView subtotal = (TextView) view.findViewById(R.id.subtotal);
                TextView category = (TextView) view.findViewById(R.id.category);
                subtotal.setVisibility(View.VISIBLE);

                TextView price = (TextView) view.findViewById(R.id.subtitle);
                title.setText(product.getName());
                category.setText(product.getCategoryName());
                View stockColor = view.findViewById(R.id.stockcolor);
                // The stripe color comes from the product's stock state through
                // getStockBgColor(false).
                stockColor.setBackgroundColor(getRealColor(product.getStockBgColor(false)));

                count.setText(product.getBalance() + "");
                price.setText(product.getFormattedPrice() );
                subtotal.setText(Global.formatCurrency(String.valueOf(dBase.getTotalStockValue(product))));
                // The selected row shows white text on gray and every other row black text on
                // white, all read from each product's selected flag.
                title.setTextColor(product.isSelected()?getRealColor(R.color.white):getRealColor(R.color.black));

                price.setTextColor(product.isSelected()?getRealColor(R.color.white):getRealColor(R.color.black));
                View backView = view.findViewById(R.id.bodyBack);
                backView.setBackgroundColor(product.isSelected() ? getRealColor(R.color.gray) : getRealColor(R.color.white));
                // Tapping stores the position, clears every selected flag, marks this product,
                // rebuilds the stock panel for it and redraws the list so only one row is
                // highlighted.
                view.setOnClickListener(view1 -> {
                    currentSelection = position;
                    clearSelection(productArrayList);
                    product.setSelected(true);
                    setUpStockUpdateAdapter(product);
                    notifyDataSetChanged();

                });

            }

            @Override
            public int getLayout() {
                return R.layout.product_item_inventory_double_line;
            }

            @Override
            public boolean isFiltered(Object obj, String constraint) {
                return false;
            }
        };
        productRecyclerView.setLayoutManager(productAdapter.getVerticalLayoutManager());
        productRecyclerView.setAdapter(productAdapter);
    }

    /**
     * Adds up the stock value of every given product; tot is an int, so += narrows each value to
     * int before it is added.
     */
    private String getTotal(ArrayList<Product> totalList) {
        int tot = 0;
        for (Product p : totalList) {
            tot += dBase.getTotalStockValue(p);
        }
        return String.valueOf(tot);
    }

    private void clearSelection(ArrayList<Product> productArrayList) {
        for (Product p : productArrayList) {
            p.setSelected(false);
        }
    }


    /**
     * Opens NewProductActivity with request code 1323; whatever result comes back reloads the
     * screen.
     */
    void insertNewProduct() {
        startActivity(NewProductActivity.class, 1323, result -> refreshView());
    }

    /**
     * Reloads products with getAllProducts(false,-1) and reselects the row at currentSelection, so
     * it expects at least currentSelection+1 products; it then redraws the list, the total and the
     * stock panel for that product.
     */
    void refreshView() {
        productArrayList.clear();
        productArrayList.addAll(dBase.getAllProducts(false,-1));
        productArrayList.get(currentSelection).setSelected(true);
        currentProduct = productArrayList.get(currentSelection);
        try {
            productAdapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
        updateTotal();
        setUpStockUpdateAdapter(currentProduct);
    }
    /**
     * The total covers whatever productArrayList holds when it is called.
     */
    void updateTotal(){
        TextView total = (TextView) findViewById(R.id.total);
        total.setText((Global.formatCurrency(getTotal(productArrayList))));
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_inventory_manager, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action_add menu item closes this screen.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_add) {
            finish();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }
}
