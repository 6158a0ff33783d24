/*
 * Form screen for adding a new product or editing one, chosen by the "edit" intent extra. onCreate
 * binds the fields, reads the barcode and, when editing, the product JSON from the intent, and
 * wires the scan, clear, category and save buttons. saveChanges routes to updateProduct or
 * saveProductAndClose; each checks required fields, sends the values to the server, and writes to
 * the local database only after an "OK" reply. The chosen category id lives in currentCategory,
 * which the category sheet, parseData and both upload requests share.
 */
package com.norvivia.smartmall.ProductManager;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.ManagedActivity;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.ShopManager.ProductCategory;
import com.norvivia.smartmall.Utils.DynamicMenuButton;
import com.norvivia.smartmall.Utils.InternetReader;
import com.norvivia.smartmall.Utils.OnActionCompleteListener;
import com.norvivia.smartmall.Utils.OnAlertButtonClickListener;

import java.util.ArrayList;

public class NewProductActivity extends ManagedActivity {

    TextView name, price, count, barcode, cost, threshold, selectedCategory;
    /**
     * The barcode value that is sent and stored; the barcode TextView only displays it. It is
     * never null after onCreate.
     */
    String productBarCode = "";
    /**
     * Stays false, meaning new-product mode, when the extra is missing or its conversion throws.
     */
    boolean isEdit = false;
    Product currentProduct = new Product();
    /**
     * An empty string means no category, both on screen and in the requests.
     */
    String currentCategory = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_product);

        selectedCategory = findViewById(R.id.topic);

        findViewById(R.id.clearbarcode).setOnClickListener(v -> {
            // The confirmation is only offered when a barcode is set; confirming empties both the
            // value and its label.
            if (!productBarCode.isEmpty()) {
                showAlert("Would you like to clear the scanned barcode?", new OnAlertButtonClickListener() {
                    @Override
                    public void onSelect() {
                        productBarCode = "";
                        barcode.setText(productBarCode);
                    }

                    @Override
                    public void onCancel() {

                    }
                }, "Clear", "Cancel");
            }
        });

        Button scancode = findViewById(R.id.scancode);

        try {
            isEdit = Global.toBoolean(getIntent().getStringExtra("edit"));
        } catch (Exception ignored) {
        }

        barcode = findViewById(R.id.textView58);
        // getStringExtra returns null when the extra is absent, so it is replaced by an empty
        // string for the later isEmpty and length checks.
        productBarCode = getIntent().getStringExtra("barcode");
        if (productBarCode == null)
            productBarCode = "";
        barcode.setText(productBarCode);

        name = findViewById(R.id.name);
        price = findViewById(R.id.price);
        count = findViewById(R.id.count);
        cost = findViewById(R.id.cost);
        threshold = findViewById(R.id.threshold);


        // parseData runs after all fields are found because it writes to them, and it overwrites
        // the barcode read from the intent.
        if (isEdit) {
            setTitle("Edit Product");
            String data = getIntent().getStringExtra("data");
            parseData(data);

        }

        scancode.setOnClickListener(v -> scanBarCode(o -> {
            // The scan callback delivers the barcode as an Object, cast here to String.
            productBarCode = (String) o;
            barcode.setText(productBarCode);
            toast("Barcode added");
        }, false));

        findViewById(R.id.save).setOnClickListener(v -> saveChanges());
        findViewById(R.id.schoollist).setOnClickListener(v -> showCategories());
    }

    void showCategories() {
        // The sheet lists "No Category" first, then one entry per stored category, then "Create
        // New Category", whose callback reopens this sheet so the new category appears.
        ArrayList<DynamicMenuButton> dynamicMenuButtons = new ArrayList<>();
        dynamicMenuButtons.add(new DynamicMenuButton("No Category", () -> {
            currentCategory = "";
            selectedCategory.setText("No category");
        }));

        for (ProductCategory productCategory : dBase.getProductCategories(false)) {
            dynamicMenuButtons.add(new DynamicMenuButton(productCategory.getName(), () -> {
                // Each lambda captures its own loop category, so tapping an entry stores that
                // category's id.
                currentCategory = productCategory.getId();
                selectedCategory.setText(productCategory.getName());
            }));
        }

        dynamicMenuButtons.add(new DynamicMenuButton("Create New Category", () -> {
            createNewCategory(o -> showCategories());
        }));

        showBottomSheet("Select Category", dynamicMenuButtons, R.drawable.def_logo);
    }

    private void parseData(String data) {
        currentProduct = new Product().fromJsonObject(data);
        productBarCode = currentProduct.getBarCode();

        barcode.setText(currentProduct.getBarCode());
        // Quantity and cost are hidden when editing, since the edit request sends neither.
        count.setVisibility(View.GONE);
        cost.setVisibility(View.GONE);

        name.setText(currentProduct.getName());
        threshold.setText(currentProduct.getThreshold());
        price.setText(currentProduct.getPrice());

        // The id of the product's category is kept for saving; the next line shows its name.
        for (ProductCategory c : dBase.getProductCategories(false))
            if (c.getProducts().contains(currentProduct.getId())) currentCategory = c.getId();
        // By here currentCategory holds the last category whose product list contains this id, or
        // stays empty if none does.
        selectedCategory.setText(dBase.getProductCategory(currentProduct));
    }

    void updateProduct() {
        // Only name and price are required for an update; an empty threshold is sent as is.
        if (name.getText().toString().length() < 1) {
            toast("Please type the product name");
            return;
        }
        if (price.getText().toString().length() < 1) {
            toast("Please type the product selling price");
            return;
        }

        // The local update and success alert run only in the callback, which fires only on an "OK"
        // reply, so a rejected edit changes nothing locally.
        updateProductOnline(currentProduct, name.getText().toString(), price.getText().toString(), productBarCode, threshold.getText().toString(), o -> {
            dBase.updateProduct(currentProduct, name.getText().toString(), currentCategory, price.getText().toString(), productBarCode, threshold.getText().toString());
            showAlert("Product updated successfully", new OnAlertButtonClickListener() {
                @Override
                public void onSelect() {
                    Intent resultIntent = new Intent();
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }

                @Override
                public void onCancel() {

                }
            }, "OK");
        });
    }

    /**
     * The category comes from the currentCategory field, not a parameter, and the product is
     * identified by its id.
     */
    void updateProductOnline(Product product, String pName, String pPrice, String productBarCode, String threshold, OnActionCompleteListener onActionCompleteListener) {
        InternetReader internetReader = new InternetReader(this);
        internetReader.setUrl("smartmall.php?editproduct=true");
        internetReader.addParams("name", pName);
        internetReader.addParams("barcode", productBarCode);
        internetReader.addParams("category", currentCategory);
        internetReader.addParams("price", pPrice);
        internetReader.addParams("threshold", threshold);
        internetReader.addParams("id", product.getId());
        internetReader.setProgressMessage("Updating product details");
        internetReader.setOnInternetCompleteListener((String result) -> {

            // The match ignores case, so "ok" also counts as success; any other reply is shown in
            // an alert and the listener is not called.
            if (result.equalsIgnoreCase("OK")) {
                onActionCompleteListener.onComplete("OK");
            } else {
                showalert(result);
            }
        });
        internetReader.start();
    }


    void saveProductAndClose() {
        if (name.getText().toString().length() < 1) {
            toast("Please type the product name");
            return;
        }
        if (price.getText().toString().length() < 1) {
            toast("Please type the product selling price");
            return;
        }
        // A new product also needs a quantity, while cost price and threshold may be left empty.
        if (count.getText().toString().length() < 1) {
            toast("Please type the quantity you have currently");
            return;
        }

        // This constructor gives the product a time-based id, which is also sent to the server so
        // both copies share it.
        Product product = new Product(name.getText().toString(), price.getText().toString(), count.getText().toString());
        product.setBarCode(productBarCode);
        product.setCostPrice(cost.getText().toString());
        product.setThreshold(threshold.getText().toString());

        Log.d("ggggg", "saving to " + dBase.getDatabaseName());
        // The local barcode check runs before the product is sent. When a match exists, the alert
        // is shown and the product is stored neither on the server nor locally.
        Product existingProduct = dBase.findProductByBarCode(productBarCode);
        // An empty barcode skips the duplicate check entirely.
        if (productBarCode.length() > 0 && existingProduct != null) {
            showAlert("A product with a similar bar code already exists as '" + existingProduct.getName() + "'. Please confirm the bar code or simply update the quantity of the existing product");
            return;
        }
        // saveProductOnline calls back only with "OK", so the product goes into the local database
        // and its category only after the server accepts it.
        saveProductOnline(product, o -> {
            if (((String) o).equalsIgnoreCase("OK")) {
                dBase.addNewProduct(product);
                dBase.addProductToCategory(product, currentCategory);
                // onSelect resets the form for another entry, with the label back to "None" and
                // the barcode value emptied. onCancel returns RESULT_OK and closes.
                showAlert("New Product Saved. Would you like to add another product?", new OnAlertButtonClickListener() {
                    @Override
                    public void onSelect() {
                        name.setText("");
                        price.setText("");
                        cost.setText("");
                        count.setText("");
                        threshold.setText("");
                        barcode.setText("None");
                        productBarCode = "";
                        name.requestFocus();
                    }

                    @Override
                    public void onCancel() {
                        Intent resultIntent = new Intent();
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }
                }, "Yes", "No");
            }
        });

    }

    void saveProductOnline(Product product, OnActionCompleteListener onActionCompleteListener) {
        InternetReader internetReader = new InternetReader(this);
        internetReader.setUrl("smartmall.php?newproduct=true");
        internetReader.addParams("name", product.getName());
        // The count is sent as text under the name "quantity", the same key fromJsonObject reads
        // last.
        internetReader.addParams("quantity", String.valueOf(product.getCount()));
        internetReader.addParams("barcode", product.getBarCode());
        internetReader.addParams("price", product.getPrice());
        internetReader.addParams("costprice", product.getCostPrice());
        internetReader.addParams("threshold", product.getThreshold());
        internetReader.addParams("shopid", getCurrentShop().getId());
        internetReader.addParams("category", currentCategory);
        internetReader.addParams("id", product.getId());
        internetReader.setProgressMessage("Adding new product");
        internetReader.setOnInternetCompleteListener((String result) -> {

            if (result.equalsIgnoreCase("OK")) {
                onActionCompleteListener.onComplete("OK");
            } else {
                showalert(result);
            }
        });
        internetReader.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_product_new, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_add) {
            saveChanges();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * isEdit, set once in onCreate, picks between an update of the existing product and creation
     * of a new one.
     */
    void saveChanges() {
        if (isEdit) {
            updateProduct();
        } else {
            saveProductAndClose();
        }
    }

    @Override
    public void onBackPressed() {
        double_press_back();
    }
}
