/*
 * Shows the products of one transaction, loaded from the server by the "id" extra of the launching
 * intent. onCreate builds the list through setUpAdapter, starts a first load, and reloads on
 * pull-to-refresh. getTransactionDetails sends the request to getUrl and hands the reply to
 * parseData. Subclasses override setUpAdapter, parseData and getUrl to reuse this load cycle for
 * other lists, as CreditSaleRepaymentActivity does for repayments.
 */
package com.norvivia.smartmall.TransactionManager;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norvivia.smartmall.ManagedActivity;
import com.norvivia.smartmall.ProductManager.Product;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.Utils.DynamicRecyclerAdapter;
import com.norvivia.smartmall.Utils.InternetReader;

import java.util.ArrayList;

import org.json.JSONArray;

public class TransactionDetailActivity extends ManagedActivity {

    /**
     * Package-visible so a subclass's setUpAdapter can assign its own adapter here.
     */
    DynamicRecyclerAdapter dynamicRecyclerAdapter;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Stays empty when a subclass replaces setUpAdapter and parseData.
     */
    private final ArrayList<Product> productArrayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Transaction Details");
        setContentView(R.layout.activity_transaction_detail);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler1);

        // Must come before the next two lines, which read dynamicRecyclerAdapter; any override of
        // setUpAdapter must assign it.
        setUpAdapter();
        recyclerView.setLayoutManager(dynamicRecyclerAdapter.getVerticalLayoutManager());
        recyclerView.setAdapter(dynamicRecyclerAdapter);

        // Posted to the layout's queue so the spinner is turned on after the view is attached, and
        // then the first fetch runs.
        swipeRefreshLayout.post(() -> {
            swipeRefreshLayout.setRefreshing(true);
            getTransactionDetails();
        });
        // Each pull repeats the same request and replaces the list.
        swipeRefreshLayout.setOnRefreshListener(this::getTransactionDetails);
    }

    public void setUpAdapter() {
        dynamicRecyclerAdapter = new DynamicRecyclerAdapter(this, productArrayList) {
            @Override
            public void getView(int position, Object object, View v) {
                Product product = (Product) object;
                TextView titleTextView = ((TextView) v.findViewById(R.id.text1));
                ((TextView) v.findViewById(R.id.help)).setVisibility(View.GONE);
                TextView subtitle = (TextView) v.findViewById(R.id.subtitle);
                ((TextView) v.findViewById(R.id.count)).setText(""+product.getCount());
                titleTextView.setText(product.getName());
                subtitle.setText(product.getFormattedPrice());
            }

            @Override
            public int getLayout() {
                return R.layout.product_item_history;
            }

            @Override
            public boolean isFiltered(Object object, String constraint) {
                return false;
            }
        };
    }

    void getTransactionDetails() {
        InternetReader internetReader = new InternetReader(this);
        internetReader.setUrl(getUrl());
        // The id comes from the launching intent, as set by Transaction.viewTransaction and
        // viewPaymentHistory.
        internetReader.addParams("id", getIntent().getStringExtra("id"));
        internetReader.setProgressMessage("Uploading transaction");
        // No progress dialog is shown; the swipe spinner is the only loading cue.
        internetReader.setShowProgress(false);
        internetReader.setOnInternetCompleteListener(data -> {
            // Parsing runs before the spinner stops; the spinner is stopped on error too.
            parseData(data);
            swipeRefreshLayout.setRefreshing(false);
        });
        internetReader.setOnErrorListener(error -> {
            swipeRefreshLayout.setRefreshing(false);
            toast("Could not connect");
        });
        internetReader.start();
    }

    /**
     * Expects a JSON array of products. A response that is not an array leaves the current list
     * unchanged; an element that is not a product ends the list there. Either failure shows
     * "Could not connect".
     */
    public void parseData(String data) {
        try {
            JSONArray jsonArray = new JSONArray(data);
            productArrayList.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                final Product product = new Product().fromJsonObject(jsonArray.getJSONObject(i).toString());
                productArrayList.add(product);
            }
        } catch (Exception e){
            toast("Could not connect");
        }
        // Runs even after an error, so a list that failed midway shows the products read before
        // the failure.
        dynamicRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Subclasses replace this endpoint, and the request still carries the same "id" parameter.
     */
    public String getUrl(){
        return "smartmall.php?gettransaction=true";
    }
}
