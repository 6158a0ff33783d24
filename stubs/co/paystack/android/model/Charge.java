// Stand-in for the Paystack Android SDK (billing service, not served here): what a card charge asks for.
package co.paystack.android.model;

import org.json.JSONException;

/** Nothing is sent anywhere here, so only the reference (handed back on the transaction) is kept. */
public class Charge {
    private String reference;

    public Charge setCard(Card card) {
        return this;
    }

    /** Amount in the currency's smallest unit; must be positive. */
    public Charge setAmount(int amount) {
        if (amount <= 0) throw new IllegalArgumentException("Invalid amount: " + amount);
        return this;
    }

    public Charge setEmail(String email) {
        return this;
    }

    public Charge setReference(String reference) {
        this.reference = reference;
        return this;
    }

    public Charge putCustomField(String name, String value) throws JSONException {
        return this;
    }

    public String getReference() {
        return reference;
    }
}
