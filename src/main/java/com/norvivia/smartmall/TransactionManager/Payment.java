/*
 * Holds one repayment parsed from a JSON string, with id, amount and date all kept as text.
 */
package com.norvivia.smartmall.TransactionManager;

import org.json.JSONObject;

/**
 * A repayment made on a credit sale (getcredithistory).
 */
public class Payment {

    private String id = "", amount = "0", date = "";

    /**
     * Bad JSON or a missing key stops parsing there: fields already read keep their values, and
     * the rest keep their defaults, such as amount "0".
     */
    public Payment fromJsonObject(String data) {
        try {
            JSONObject json = new JSONObject(data);
            id = json.getString("id");
            amount = json.getString("amount");
            date = json.getString("date");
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
