/*
 * Shows the repayments recorded against one credit sale and lets the user delete them. It reuses
 * TransactionDetailActivity's load cycle: the parent's onCreate calls the overridden setUpAdapter,
 * then fetches from the overridden getUrl with the intent's "id" and passes the reply to the
 * overridden parseData, which fills paymentArrayList. Deleting a payment posts to the server and,
 * on success, removes it from the local list without reloading.
 */
package com.norvivia.smartmall.TransactionManager;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.Utils.DynamicMenuButton;
import com.norvivia.smartmall.Utils.DynamicRecyclerAdapter;
import com.norvivia.smartmall.Utils.InternetReader;

import java.util.ArrayList;

import org.json.JSONArray;

public class CreditSaleRepaymentActivity extends TransactionDetailActivity {

    /**
     * Initialised at construction, so it already exists when the parent's onCreate calls
     * setUpAdapter.
     */
    ArrayList<Payment> paymentArrayList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the parent's onCreate and replaces its "Transaction Details" title.
        setTitle("Repayment History");
    }

    /**
     * The list is cleared only after the response parses as a JSON array. A response that is not
     * an array leaves the shown payments untouched; an element that is not a payment ends the
     * list there. Either failure shows "Could not connect".
     */
    @Override
    public void parseData(String data) {

        try {
            JSONArray jsonArray = new JSONArray(data);
            paymentArrayList.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                final Payment payment = new Payment().fromJsonObject(jsonArray.getJSONObject(i).toString());
                paymentArrayList.add(payment);
            }
        } catch (Exception e) {
            toast("Could not connect");
        }
        // Runs on failure too, so the list redraws with whatever it holds; after a parse error
        // partway through, that is the payments read so far.
        dynamicRecyclerAdapter.notifyDataSetChanged();
    }

    @Override
    public void setUpAdapter() {
        dynamicRecyclerAdapter = new DynamicRecyclerAdapter(this, paymentArrayList) {
            @Override
            public void getView(int position, Object object, View v) {
                final Payment payment = (Payment) object;
                TextView titleTextView = ((TextView) v.findViewById(R.id.text1));
                TextView subtitle = (TextView) v.findViewById(R.id.subtitle);
                titleTextView.setText(Global.formatCurrency(payment.getAmount()));
                subtitle.setText(Global.formatDate(payment.getDate()));
                // Tapping a row opens the delete option for that row's payment.
                v.setOnClickListener(v1 -> showOptions(payment));
            }

            @Override
            public int getLayout() {
                return R.layout.repayment_history;
            }

            @Override
            public boolean isFiltered(Object object, String constraint) {
                return false;
            }
        };
    }

    private void showOptions(final Payment payment) {
        ArrayList<DynamicMenuButton> buttonArrayList = new ArrayList<>();
        buttonArrayList.add(new DynamicMenuButton("Delete Payment", () -> deletePayment(payment)));
        // The sheet has an empty title and a single Delete action.
        showBottomSheet("", buttonArrayList, null);
    }

    private void deletePayment(final Payment payment) {
        InternetReader internetReader = new InternetReader(this);
        internetReader.setUrl("smartmall.php?deletecreditpayment=true");
        // Only the payment's id is sent to identify it.
        internetReader.addParams("id", payment.getId());
        internetReader.setProgressMessage("Deleting payment");
        internetReader.setShowProgress(true);
        // The local list changes only in this success callback; on error the row stays and a toast
        // is shown.
        internetReader.setOnInternetCompleteListener(data -> {
            toast("Payment deleted");
            paymentArrayList.remove(payment);
            dynamicRecyclerAdapter.notifyDataSetChanged();
        });
        internetReader.setOnErrorListener(error -> {
            toast("Could not connect");
        });
        internetReader.start();
    }

    @Override
    public String getUrl() {
        // Read by the inherited getTransactionDetails, which sends the credit sale's transaction
        // id, as set by viewPaymentHistory, with this URL.
        return "smartmall.php?getcredithistory=true";
    }
}
