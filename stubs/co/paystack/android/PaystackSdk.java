// Stand-in for the Paystack Android SDK (billing service, not served here): every charge answers unpaid.
package co.paystack.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.paystack.android.model.Charge;

public final class PaystackSdk {

    /** Test hook: decides whether a charge is paid. Unset (the default), every charge is declined. */
    public interface ChargeDecider {
        boolean isPaid(Charge charge);
    }

    /** Only test code may set this. */
    public static ChargeDecider chargeDecider;

    private PaystackSdk() {
    }

    public static void initialize(Context context) {
        // No key and no connection: there is nothing to set up.
    }

    /** Answers on the main thread: onSuccess only when the test hook says paid, else onError with the reason. */
    public static void chargeCard(Activity activity, Charge charge, Paystack.TransactionCallback callback) {
        Transaction transaction = new Transaction(charge.getReference());
        ChargeDecider decider = chargeDecider;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (decider != null && decider.isPaid(charge)) {
                callback.onSuccess(transaction);
            } else {
                callback.onError(new Exception("Payment declined: card payments are not available here, the charge was not made"), transaction);
            }
        });
    }
}
