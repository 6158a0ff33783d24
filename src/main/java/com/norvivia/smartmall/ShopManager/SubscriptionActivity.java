/*
 * Lets a shop user pick subscription packages and a duration, keeps a running total, and sends the
 * choice to a payment screen. Packages come from the server into a list shared with the recycler
 * adapter. Flipping a row's switch changes that option's selection and recomputes the total, which
 * is the monthly sum times the duration chosen from a 3, 6 or 12 month sheet. Pressing pay first
 * fetches the account details, then opens SubscriptionPaymentActivity with total, account,
 * duration and selection. A successful result from that screen is passed back to this screen's
 * caller, and this screen closes.
 */
package com.norvivia.smartmall.ShopManager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.ManagedActivity;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.Utils.DynamicMenuButton;
import com.norvivia.smartmall.Utils.DynamicRecyclerAdapter;
import com.norvivia.smartmall.Utils.InternetReader;
import com.norvivia.smartmall.Utils.OnActionCompleteListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionActivity extends ManagedActivity {


    SwipeRefreshLayout swipeRefreshLayout;
    DynamicRecyclerAdapter dynamicRecyclerAdapter;
    /**
     * The adapter holds this same list, so loadPage refills it in place rather than replacing it.
     */
    final ArrayList<SubscriptionOption> subscriptionOptions = new ArrayList<>();
    /**
     * Number of months, defaulting to 3 to match the first sheet option; updateTotal multiplies by
     * it.
     */
    int duration = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        swipeRefreshLayout = findViewById(R.id.activity_main_swipe_refresh_layout);
        RecyclerView recyclerView = findViewById(R.id.recycler1);
        setTitle("Update Subscription");
        dynamicRecyclerAdapter = new DynamicRecyclerAdapter(this, subscriptionOptions) {
            @Override
            public void getView(int position, Object object, View view) {
                TextView title = (TextView) view.findViewById(R.id.title);
                TextView subtitle = (TextView) view.findViewById(R.id.phone);
                TextView description = (TextView) view.findViewById(R.id.description);

                SubscriptionOption option = (SubscriptionOption) object;
                SwitchCompat status = view.findViewById(R.id.status);

                title.setText(option.getName());
                subtitle.setText(Global.formatCurrency(option.getAmount()) + "/Month");
                description.setText(option.getDescription());

                // Compulsory options show as on even when not selected; updateTotal counts them
                // either way. A recycled row's listener still holds the option it showed before,
                // so it is dropped before the switch is set.
                status.setOnCheckedChangeListener(null);
                status.setChecked(option.isSelected() || option.isCompulsory());

                // compulsory options cannot be switched off
                status.setOnCheckedChangeListener((compoundButton, b) -> {
                    if (option.isCompulsory() && !b) {
                        // The listener is still attached, so this setChecked runs it again with b
                        // true, which marks the option selected and recomputes the total.
                        status.setChecked(true);
                        return;
                    }
                    option.setSelected(b);
                    updateTotal();
                });
            }

            @Override
            public int getLayout() {
                return R.layout.subscription_item;
            }

            @Override
            public boolean isFiltered(Object object, String query) {
                return false;
            }
        };
        recyclerView.setAdapter(dynamicRecyclerAdapter);
        recyclerView.setLayoutManager(dynamicRecyclerAdapter.getVerticalLayoutManager());

        // Posting delays the first load until the layout is attached, so the refresh spinner shows
        // during it.
        swipeRefreshLayout.post(() -> {
            swipeRefreshLayout.setRefreshing(true);
            loadPage();
        });
        swipeRefreshLayout.setOnRefreshListener(this::loadPage);

        setUpSpinner();

        findViewById(R.id.paymentbtn).setOnClickListener(view -> {
            // The payment screen opens only after the account details arrive; on a connection
            // error the user only sees a toast.
            getAccountNumbers(o -> {
                Intent intent = new Intent(this, SubscriptionPaymentActivity.class);
                // updateTotal also refreshes the on-screen total, so the label and the extra
                // match.
                intent.putExtra("total", updateTotal());
                intent.putExtra("account", (String) o);
                intent.putExtra("duration", String.valueOf(duration));
                intent.putExtra("selection", getSubscriptionOptions());


                // This request code is the one onActivityResult checks for.
                startActivityForResult(intent, 2349);
            });
        });
    }

    void getAccountNumbers(OnActionCompleteListener onComplete) {
        InternetReader internetReader = new InternetReader(this);
        internetReader.setUrl("smartmall.php?getaccountnumbers=true");
        internetReader.setShowProgress(true);
        internetReader.setProgressMessage("Loading payment details");
        // The raw server response string is handed on unchanged and becomes the account extra.
        internetReader.setOnInternetCompleteListener(string -> onComplete.onComplete(string));
        internetReader.setOnErrorListener(string -> toast("Could not connect"));
        internetReader.start();
    }

    void setUpSpinner() {

        LinearLayout schoollist = findViewById(R.id.schoollist);

        TextView durationTV = findViewById(R.id.duration);

        schoollist.setOnClickListener(view -> {
            ArrayList<DynamicMenuButton> buttons = new ArrayList<>();

            int[] months = new int[]{3, 6, 12};

            for (int x = 0; x < months.length; x++) {
                // Copying into a local gives each lambda its own fixed month value to capture.
                int month = months[x];
                buttons.add(new DynamicMenuButton(Global.formatText(months[x], "Month"), () -> {
                    SubscriptionActivity.this.duration = month;
                    durationTV.setText(Global.formatText(month, "Month"));

                    // Twelve months is shown as a year instead of the formatted month count.
                    if(month == 12){
                        durationTV.setText("1 Year");
                    }
                    updateTotal();
                }));
            }

            showBottomSheet("Select duration", buttons, R.drawable.def_logo);
        });
    }

    String updateTotal() {
        TextView totalTV = findViewById(R.id.totalsum);
        int total = 0;
        // Compulsory options count even when not selected, e.g. compulsory 1000 plus selected 500
        // over 6 months gives 9000.
        for (SubscriptionOption subscriptionOption : subscriptionOptions) {
            if (subscriptionOption.isSelected() || subscriptionOption.isCompulsory()) {
                total += Global.getIntegerValue(subscriptionOption.getAmount());
            }
        }

        total *= duration;

        totalTV.setText(Global.formatCurrency(String.valueOf(total)));
        return String.valueOf(total);
    }

    String getSubscriptionOptions() {
        JSONArray jsonArray = new JSONArray();
        for (SubscriptionOption subscriptionOption : subscriptionOptions) {
            // Every loaded option is included, selected or not, each as its own selection JSON.
            jsonArray.put(subscriptionOption.getSelectionAsJSON());
        }
        return jsonArray.toString();
    }

    void loadPage() {
        getStringFromNet("smartmall.php?getpackages=true", false,"",s -> {
            // There is no return here, so a null response still reaches the parse below, which
            // fails into the empty catch and leaves the list as it was.
            if(s == null){
                toast("Could not connect");
                swipeRefreshLayout.setRefreshing(false);
            }
            try {
                JSONArray jsonArray = new JSONArray((String) s);
                // Entries are parsed into a temporary list first, so a malformed entry leaves the
                // shown list untouched.
                ArrayList<SubscriptionOption> temp = new ArrayList<>();
                for (int x = 0; x < jsonArray.length(); x++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(x);
                    temp.add(new SubscriptionOption().fromJsonObject(jsonObject));
                }

                subscriptionOptions.clear();
                subscriptionOptions.addAll(temp);
                swipeRefreshLayout.setRefreshing(false);
                dynamicRecyclerAdapter.notifyDataSetChanged();
                updateTotal();
                // The total row becomes visible only after a successful load.
                findViewById(R.id.total).setVisibility(View.VISIBLE);
            } catch (Exception ignored) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("xxxxxxxx","returnign result "+requestCode + ">>>" + resultCode + ">>> expected -1");
        // Only an OK result from the payment request closes this screen and passes OK to its own
        // caller; any other result goes to the superclass.
        if(requestCode == 2349 && resultCode == RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
