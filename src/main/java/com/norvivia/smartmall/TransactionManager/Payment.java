package com.norvivia.smartmall.TransactionManager;

import org.json.JSONObject;

/**
 * A repayment made on a credit sale (getcredithistory).
 */
public class Payment {

    private String id = "", amount = "0", date = "";

    public Payment fromJsonObject(String data) {
        try {
            JSONObject o = new JSONObject(data);
            id = o.getString("id");
            amount = o.getString("amount");
            date = o.getString("date");
        } catch (Exception ignored) {
        }
        return this;
    }

    public String getId() {
        return id;
    }

    public String getAmount() {
        return amount;
    }

    public String getDate() {
        return date;
    }
}
