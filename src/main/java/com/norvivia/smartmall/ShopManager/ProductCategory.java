package com.norvivia.smartmall.ShopManager;

import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.ManagedActivity;
import com.norvivia.smartmall.ProductManager.Product;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product category: its id, name and the ids of its products. Ids "-1" (all products) and "-2"
 * (new category) are the client's own entries.
 */
public class ProductCategory {

    private String id = "", name = "";
    private boolean selected = false;
    private ArrayList<String> products = new ArrayList<>();

    public ProductCategory() {
    }

    public ProductCategory(String id, String name) {
        setId(id);
        setName(name);
    }

    /**
     * Login's categories[] entry: {"id","name","products":[product ids]}; products may be absent.
     */
    public ProductCategory(JSONObject jsonObject) throws JSONException {
        setId(jsonObject.getString("id"));
        setName(jsonObject.getString("name"));
        JSONArray array = jsonObject.optJSONArray("products");
        for (int i = 0; array != null && i < array.length(); i++) {
            products.add(array.getString(i));
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public ArrayList<String> getProducts() {
        return products;
    }

    public void setProducts(ArrayList<String> products) {
        this.products = products;
    }

    /**
     * The category's visible products from the local DB, each with its count set to the stock
     * balance. Ids with no local product are skipped.
     */
    public ArrayList<Product> getProducts(ManagedActivity activity) {
        ArrayList<Product> list = new ArrayList<>();
        for (String productId : products) {
            Product product = activity.dBase.findProductById(productId);
            if (product != null) {
                product.setCount(Global.getIntegerValue(product.getBalance()));
                list.add(product);
            }
        }
        return list;
    }
}
