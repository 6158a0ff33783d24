/*
 * Shows the new-transaction layout under the title "Product Categories"; beyond that, it adds no
 * setup of its own.
 */
package com.norvivia.smartmall.TransactionManager;

import android.os.Bundle;

import com.norvivia.smartmall.ManagedActivity;
import com.norvivia.smartmall.R;

public class ViewCategoryActivity extends ManagedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_transaction);
        setTitle("Product Categories");
    }
}
