/*
 * Hosts one history list inside the bottom-tab activity, chosen from the launching intent's "type"
 * extra. Expenses get an ExpenseHistoryFragment; any other type gets a TransactionHistoryFragment
 * that receives the type and the "istoday" flag as arguments. The title is then set to match.
 */
package com.norvivia.smartmall.TransactionManager;

import android.os.Bundle;
import android.view.Menu;

import com.norvivia.smartmall.Expenses.ExpenseHistoryFragment;
import com.norvivia.smartmall.Home.BottomHomeTabbedActivity;
import com.norvivia.smartmall.R;

public class AllTransactionActivity extends BottomHomeTabbedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_transaction);

        // The intent must carry a "type" extra, which is compared case-insensitively with the
        // Transaction constants.
        String mode = getIntent().getStringExtra("type");

        if (mode.equalsIgnoreCase(Transaction.EXPENSE)) {
            loadFragment(new ExpenseHistoryFragment(), R.id.insert);
            setTitle("All Expenses");
        } else {
            TransactionHistoryFragment fragment = new TransactionHistoryFragment();
            Bundle bundle = new Bundle();
            boolean isToday = getIntent().getBooleanExtra("istoday", false);
            bundle.putBoolean("istoday", isToday);
            bundle.putString("type", mode);
            fragment.setArguments(bundle);

            loadFragment(fragment, R.id.insert);
            // The today title takes precedence; otherwise any type other than CASH is titled as
            // credit.
            if (isToday) {
                setTitle("Today's Transactions");
            }
            else {
                if (mode.equalsIgnoreCase(Transaction.CASH)) {
                    setTitle("All Cash Transactions");
                }
                else {
                    setTitle("All Credit Transactions");
                }
            }
        }
    }

    /**
     * Back simply finishes this activity.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Nothing is inflated, so the menu has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
