package com.norvivia.smartmall.ShopManager;

import com.norvivia.smartmall.Global;

import org.json.JSONObject;

/**
 * A subscription package from getpackages; amount is the monthly price in naira.
 */
public class SubscriptionOption {

    private String id = "", name = "", amount = "0", description = "";
    private boolean compulsory = false, selected = false;

    /**
     * id, name and amount are required; description, compulsory and selected are optional.
     */
    public SubscriptionOption fromJsonObject(JSONObject o) {
        try {
            id = o.getString("id");
            name = o.getString("name");
            amount = o.getString("amount");
            description = o.optString("description");
            compulsory = Global.toBoolean(o.optString("compulsory"));
            selected = Global.toBoolean(o.optString("selected"));
        } catch (Exception ignored) {
        }
        return this;
    }

    /**
     * Entry of the packages sent to subscribeshop. Compulsory options count as selected, since
     * they are always billed.
     */
    public JSONObject getSelectionAsJSON() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id);
            o.put("name", name);
            o.put("amount", amount);
            o.put("selected", String.valueOf(isSelected() || isCompulsory()));
        } catch (Exception ignored) {
        }
        return o;
    }

    public String getName() {
        return name;
    }

    public String getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public boolean isCompulsory() {
        return compulsory;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
