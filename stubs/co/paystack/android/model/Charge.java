// Stand-in for the Paystack Android SDK (billing service, not served here): what a card charge asks for.
package co.paystack.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Charge {
    private Card card;
    private int amount;
    private String email;
    private String reference;
    private final JSONObject customFields = new JSONObject();

    public Charge setCard(Card card) {
        this.card = card;
        return this;
    }

    /** Amount in the currency's smallest unit; must be positive. */
    public Charge setAmount(int amount) {
        if (amount <= 0) throw new IllegalArgumentException("Invalid amount: " + amount);
        this.amount = amount;
        return this;
    }

    public Charge setEmail(String email) {
        this.email = email;
        return this;
    }

    public Charge setReference(String reference) {
        this.reference = reference;
        return this;
    }

    public Charge putCustomField(String name, String value) throws JSONException {
        customFields.put(name, value);
        return this;
    }

    public Card getCard() {
        return card;
    }

    public int getAmount() {
        return amount;
    }

    public String getEmail() {
        return email;
    }

    public String getReference() {
        return reference;
    }

    public JSONObject getCustomFields() {
        return customFields;
    }
}
