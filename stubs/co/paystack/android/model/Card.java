// Stand-in for the Paystack Android SDK (billing service, not served here): a card with real number, CVC and expiry checks.
package co.paystack.android.model;

import java.util.Calendar;

public class Card {
    private final String number;
    private final Integer expiryMonth;
    private final Integer expiryYear;
    private final String cvc;

    private Card(Builder b) {
        number = b.number == null ? null : b.number.replaceAll("[\\s-]", "");
        expiryMonth = b.expiryMonth;
        expiryYear = b.expiryYear;
        cvc = b.cvc == null ? null : b.cvc.trim();
    }

    public boolean isValid() {
        return validNumber() && validCVC() && validExpiryDate();
    }

    /** 12 to 19 digits passing the Luhn check. */
    public boolean validNumber() {
        if (number == null || !number.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = number.length() - 1, k = 0; i >= 0; i--, k++) {
            int d = number.charAt(i) - '0';
            if (k % 2 == 1) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    public boolean validCVC() {
        return cvc != null && cvc.matches("\\d{3,4}");
    }

    /** Month 1-12, and the card is still valid this month. */
    public boolean validExpiryDate() {
        if (expiryMonth == null || expiryYear == null || expiryMonth < 1 || expiryMonth > 12) return false;
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1;
        return expiryYear > year || (expiryYear == year && expiryMonth >= month);
    }

    public static class Builder {
        private final String number;
        private final Integer expiryMonth;
        private final Integer expiryYear;
        private final String cvc;

        public Builder(String number, Integer expiryMonth, Integer expiryYear, String cvc) {
            this.number = number;
            this.expiryMonth = expiryMonth;
            this.expiryYear = expiryYear;
            this.cvc = cvc;
        }

        public Card build() {
            return new Card(this);
        }
    }
}
