/*
 * Shows expense records in the shared transaction-history screen by overriding its hooks: how each
 * row is bound, how the footer total is summed and labelled, and which server endpoint supplies
 * the list. The base fragment owns the list, adapter and total view that these overrides use.
 */
package com.norvivia.smartmall.Expenses;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.TransactionManager.Transaction;
import com.norvivia.smartmall.TransactionManager.TransactionHistoryFragment;

import java.util.ArrayList;

public class ExpenseHistoryFragment extends TransactionHistoryFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void loadsavedData(String start, String end) {

    }

    @Override
    public void setUpItemView(View convertView, Object object) {

        Transaction transaction=(Transaction) object;

        TextView subTotal=(TextView) convertView.findViewById(R.id.subtotal);

        TextView count=(TextView) convertView.findViewById(R.id.count);
        count.setText(transaction.getFormattedTotalExpenses());

        subTotal.setText(Global.formatDate(transaction.getTime()));

        TextView sold=(TextView) convertView.findViewById(R.id.soldby);
        sold.setText(transaction.getExpenseLabel()+" By: " + transaction.getSeller() );

    }

    @Override
    public void refreshFragment() {
        // Any exception from notifying the adapter or writing the total is swallowed, so a failed
        // refresh leaves the screen as it was.
        try {
            dynamicRecyclerAdapter.notifyDataSetChanged();
            total.setText(Global.formatCurrency(getTotal(transactions)));
        } catch (Exception e) {

        }
    }

    @Override
    public String getTotal(ArrayList<Transaction> transactions) {
        int total=0;
        for (Transaction transaction:transactions){
            total+=transaction.getExpense();
        }
        return String.valueOf(total);
    }

    @Override
    public String getLabelTitle() {
        return "TOTAL EXPENSES";
    }

    @Override
    public String getUrl() {
        // A path relative to the server address, with a query flag that selects expenses.
        return "smartmall.php?getexpenses=true";
    }
}
