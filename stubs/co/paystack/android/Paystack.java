// Stand-in for the Paystack Android SDK (billing service, not served here): holds the charge callback type.
package co.paystack.android;

public class Paystack {

    public interface TransactionCallback {
        void onSuccess(Transaction transaction);

        void beforeValidate(Transaction transaction);

        void onError(Throwable error, Transaction transaction);
    }
}
