/*
 * Value object for a shop product, holding id, name, prices and stock figures mostly as strings,
 * plus a mutable count used as a quantity. It converts to JSON in toString and back in
 * fromJsonObject. Equality and hashing use the id alone. Numeric helpers parse the price strings
 * to doubles, giving 0 on failure, to compute totals, the stock colour and the out-of-stock state.
 * clone yields a copy with the count reset to 1.
 */
package com.norvivia.smartmall.ProductManager;

import android.support.annotation.NonNull;

import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Product implements Cloneable {

    String name = "", id = "", photo = "", barCode = "";
    /**
     * Starts at 1 so a product used as a line item counts as a single unit.
     */
    int count = 1;
    String price = "0";
    private boolean selected = false;
    private String costPrice = "0";
    private String timeAdded = "";
    /**
     * Defaults to "5"; an empty string means no threshold, and getStockBgColor then falls back to
     * 5.
     */
    private String threshold = "5";
    private String totalSales = "";
    private String balance = "";
    private String categoryName = "";

    public Product() {
    }

    public Product(String name, String price, String quantity) {
        // The id is the current time in milliseconds as text, for example "1700000000000".
        setId(String.valueOf(System.currentTimeMillis()));
        setName(name);
        setPrice(price);
        setCount(Global.getIntegerValue(quantity));
    }

    @NonNull
    @Override
    public Product clone() {
        try {
            // A shallow copy with the count reset to 1; if cloning throws, the same object is
            // returned instead of a copy.
            Product clone = (Product) super.clone();
            clone.setCount(1);
            return clone;
        } catch (Exception e) {
            return this;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getBarCode() {
        return barCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean equals(Object obj) {
        if (obj instanceof Product) {
            Product other = (Product) obj;
            // Products are equal when their ids match, whatever their other fields hold; any
            // non-Product gives false, since it cannot be the same reference.
            return getId().equals(other.getId());
        } else
            return this == obj;
    }

    public int hashCode() {
        // Built from the id, the same field equals uses, so equal products hash alike.
        return getId().hashCode();
    }

    public void addOneMore() {
        // None of these counters has a lower bound; a count below 1 is treated as out of stock.
        count++;
    }

    public void removeOne() {
        count--;
    }

    public void removeCount(int count) {
        this.count = this.count - count;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String toString() {
        // Count and total are written as strings; cost price, photo, time added and category are
        // not written, so a round trip through fromJsonObject loses them.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", getId());
            jsonObject.put("count", String.valueOf(getCount()));
            jsonObject.put("name", getName());
            jsonObject.put("barcode", getBarCode());
            jsonObject.put("price", getPrice());
            jsonObject.put("threshold", getThreshold());
            jsonObject.put("total", String.valueOf(getTotalAmount()));
            jsonObject.put("balance", getBalance());
            jsonObject.put("sales", getTotalSales());
        } catch (JSONException ignored) {
        }

        return jsonObject.toString();
    }

    public double getPriceAsDouble() {
        try {
            // Unparsable text gives 0, for example "abc" gives 0 and "12.5" gives 12.5.
            return Double.parseDouble(getPrice());
        } catch (Exception e) {
            return 0;
        }
    }

    public double getCostPriceAsDouble() {
        try {
            return Double.parseDouble(getCostPrice());
        } catch (Exception e) {
            return 0;
        }
    }

    public String getFormattedPrice() {
        return Global.formatCurrency(getPrice());
    }

    public String getFormattedCostPrice() {
        return Global.formatCurrency(getCostPrice());
    }

    public String getFormattedTotal() {
        return Global.formatCurrency(String.valueOf(getTotalAmount()));
    }

    public String getFormattedTotalCostPrice() {
        return Global.formatCurrency(String.valueOf(getTotalCostPrice()));
    }

    public double getTotalAmount() {
        // For example price "2.50" with count 4 gives 10.0.
        return getPriceAsDouble() * getCount();
    }

    public double getTotalCostPrice() {
        return getCostPriceAsDouble() * getCount();
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setCostPrice(String costPrice) {
        this.costPrice = costPrice;
    }

    public String getCostPrice() {
        return costPrice;
    }

    public Product fromJsonObject(String data) {
        try {
            // Id, name, price and balance use getString, which throws when a key is absent; that
            // jumps to the outer catch, keeping fields already set and skipping the rest. The
            // object is returned in every case.
            JSONObject jsonObject = new JSONObject(data);
            setId(jsonObject.getString("id"));
            setName(jsonObject.getString("name"));
            try {
                setCount(Global.getIntegerValue(jsonObject.getString("count")));
            } catch (Exception ignored) {
            }
            try {
                // Read after "count", so when both keys are present "quantity" wins.
                setCount(Global.getIntegerValue(jsonObject.getString("quantity")));
            } catch (Exception ignored) {
            }
            setPrice(jsonObject.getString("price"));
            try {
                setThreshold(jsonObject.getString("threshold"));
            } catch (Exception ignored) {
            }
            try{
                setBarCode(jsonObject.getString("barcode"));
            }catch (Exception ignored){

            }
            try {
                setTotalSales(jsonObject.getString("sales"));
            } catch (Exception ignored) {
            }
            setBalance(jsonObject.getString("balance"));
        } catch (Exception ignored) {
        }
        return this;
    }

    public void setTimeAdded(String timeAdded) {
        this.timeAdded = timeAdded;
    }

    public String getTimeAdded() {
        return timeAdded;
    }

    public String getThreshold() {
        return threshold;
    }

    public void setThreshold(String threshold) {
        this.threshold = threshold;
    }

    public int getStockBgColor(boolean usecount) {
        // Uses the balance unless usecount asks for the count. For example balance "0" gives red,
        // "3" with threshold "5" gives gplus_color_2, and "8" gives darkgreen.
        int qty = Global.getIntegerValue(getBalance());
        if (usecount) {
            qty = getCount();
        }

        if (qty < 1) {
            return R.color.red;
        } else if (hasThreshold()) {
            if (qty <= Global.getIntegerValue(getThreshold())) {
                return R.color.gplus_color_2;
            }
        } else {
            if (qty <= 5) {
                return R.color.gplus_color_2;
            }
        }

        return R.color.darkgreen;
    }

    boolean hasThreshold() {
        // Any non-empty text counts as a threshold, even if it does not parse as a number.
        return getThreshold().length() > 0;
    }

    public boolean isOutOfStock(boolean useCount) {
        // Uses the same source choice as getStockBgColor, so red there matches true here.
        if (useCount) {
            return getCount() < 1;
        } else {
            return Global.getIntegerValue(getBalance()) < 1;
        }
    }

    public void setTotalSales(String totalSales) {
        this.totalSales = totalSales;
    }

    public String getTotalSales() {
        return totalSales;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getBalance() {
        return balance;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public boolean hasBarCode(){
        // True for any non-empty barcode string.
        return getBarCode().length() > 0;
    }
}
