package com.norvivia.smartmall.InventoryManager;

import com.norvivia.smartmall.Global;

/**
 * One stock entry of a product: quantity added, unit cost and time. Id "0" marks an entry not yet
 * known to the server.
 */
public class StockUpdate {

    private String id = "0", productId = "", count = "0", time = "", costPrice = "0";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCostPrice() {
        return costPrice;
    }

    public void setCostPrice(String costPrice) {
        this.costPrice = costPrice;
    }

    public String getFormattedCostPrice() {
        return Global.formatCurrency(getCostPrice());
    }

    /**
     * Quantity times unit cost, e.g. 10 at 2.5 gives ₦25.
     */
    public String getFormattedTotalCostPrice() {
        return Global.formatCurrency(String.valueOf(Global.getDouble(getCount()) * Global.getDouble(getCostPrice())));
    }
}
