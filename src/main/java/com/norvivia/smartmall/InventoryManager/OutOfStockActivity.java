/*
 * Lists the products that dBase.getProductsOutOfStock returns, each row showing the product's
 * name, category, count, price and a stock-colored stripe. Tapping a row runs addMoreToStock for
 * that product, and its callback reloads the list from dBase so it matches the current result.
 * productArrayList is the list the adapter was built on, so it is refilled in place rather than
 * replaced.
 */
package com.norvivia.smartmall.InventoryManager;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvivia.smartmall.ManagedActivity;
import com.norvivia.smartmall.ProductManager.Product;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.Utils.DynamicListAdapter;

import java.util.ArrayList;

public class OutOfStockActivity extends ManagedActivity {
    DynamicListAdapter dynamicListAdapter;
    /**
     * Given to the adapter at creation; only refilled in place afterwards, so the adapter keeps
     * seeing it.
     */
    ArrayList<Product> productArrayList=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_out_of_stock);
        ListView listView = (ListView) findViewById(R.id.listView);

        // Loaded once when the screen opens; later changes appear only through the reload in a
        // row's tap callback.
        productArrayList.addAll(dBase.getProductsOutOfStock());
        dynamicListAdapter=new DynamicListAdapter(productArrayList,this) {
            @Override
            public boolean isFiltered(Object obj, String constraint) {
                // No row is ever hidden by a filter constraint.
                return false;
            }

            @Override
            public View setUpView(View view, Object object, int position) {
                final Product product=(Product)object;
                TextView title = (TextView) view.findViewById(R.id.text1);
                TextView help = (TextView) view.findViewById(R.id.help);
                TextView subtotal = (TextView) view.findViewById(R.id.subtotal);
                help.setVisibility(View.VISIBLE);


                // The stripe color comes from getStockBgColor(true), the inventory screen passes
                // false for its rows.
                view.findViewById(R.id.stockcolor).setBackgroundColor(getRealColor(product.getStockBgColor(true)));
                subtotal.setText("Tap to add more items to inventory");
                help.setText(product.getCategoryName());
                TextView price = (TextView) view.findViewById(R.id.subtitle);
                TextView count = (TextView) view.findViewById(R.id.count);

                // The count shown is the product's count field, not its balance string.
                count.setText(product.getCount()+"");
                title.setText(product.getName());
                price.setText(product.getFormattedPrice());
                view.setOnClickListener(view1 -> {
                    // After stock is added, the list is cleared and refetched from dBase, then
                    // redrawn.
                    addMoreToStock(product,r->{
                            productArrayList.clear();
                        productArrayList.addAll(dBase.getProductsOutOfStock());
                        dynamicListAdapter.notifyDataSetChanged();
                        });
                });
                return view;
            }

            @Override
            public int getView() {
                // Layout inflated for each product row.
                return R.layout.product_item_double_line;
            }
        };
        listView.setAdapter(dynamicListAdapter);

    }
}
