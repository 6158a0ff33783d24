/*
 * Lists the shop's transactions for a chosen date range and shows their summed total. Two date
 * pickers write the period into their label text. getHistory reads those labels, sends them with
 * the user, shop and type to the server, and fills the shared transactions list from the JSON
 * reply; if the request fails, it loads the same period from the local database instead. Every
 * load ends by stopping the refresh spinner and calling refreshFragment, which redraws the rows
 * and recomputes the total. Tapping a row opens a sheet of actions, and for credit transactions
 * this includes recording a repayment that is posted back to the server.
 */
package com.norvivia.smartmall.TransactionManager;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.ManagedFragment;
import com.norvivia.smartmall.ProductManager.Product;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.Utils.DynamicMenuButton;
import com.norvivia.smartmall.Utils.DynamicRecyclerAdapter;
import com.norvivia.smartmall.Utils.InternetReader;
import com.norvivia.smartmall.Utils.OnActionCompleteListener;
import com.norvivia.smartmall.Utils.StringSelectionListener;
import com.norvivia.smartmall.Utils.TaskLoader;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionHistoryFragment extends ManagedFragment {

    /**
     * The single shared instance handed out by getInstance, so the list, period and type set on it
     * carry over between uses.
     */
    static  TransactionHistoryFragment fragment;
    RecyclerView recyclerView;
    /**
     * Shared by the adapter, the total and both load paths. It is cleared and refilled in place
     * rather than replaced, so the adapter keeps reading the same list object.
     */
    public final ArrayList<Transaction> transactions=new ArrayList<>();
    public DynamicRecyclerAdapter dynamicRecyclerAdapter;
    SwipeRefreshLayout swipeRefreshLayout;
    public TextView total;
    boolean isToday=false;
    MenuItem saver;
    /**
     * Sent as the type parameter with every history request. It stays empty unless arguments
     * exist, in which case it takes the "type" argument.
     */
    String transactionType="";

    /**
     * Creates the fragment on the first call and returns that same object on every later call.
     */
    public static ManagedFragment getInstance() {
        if(fragment==null){
            fragment= new TransactionHistoryFragment();
        }
        return fragment;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void hideMenu(int position) {


    }

    @Override
    public void setUpView() {
        // Runs first because it gives both period labels their default text, which the istoday
        // check below may overwrite and getHistory later reads.
        setUpSpinners(root);

        swipeRefreshLayout=(SwipeRefreshLayout)root.findViewById(R.id.activity_main_swipe_refresh_layout);
        recyclerView=(RecyclerView)root.findViewById(R.id.recycler1);

        total=(TextView)root.findViewById(R.id.total);

        setLabelTitle(getLabelTitle());


        {
            if(getArguments()!=null){
                isToday=getArguments().getBoolean("istoday",false);
                transactionType=getArguments().getString("type");
                // With istoday set, both ends of the period become the current simple date, so the
                // query covers a single day.
                if(isToday){
                    setStartPeriod(Global.getSimpleDate());
                    setEndPeriod( Global.getSimpleDate());
                }

            }

            // Pulling down reruns the same fetch that refreshPage starts.
            swipeRefreshLayout.setOnRefreshListener(() -> {
                getHistory();
            });

        }




        // Binds rows straight to the shared transactions list; isFiltered always returns false, so
        // no row is ever filtered out.
        dynamicRecyclerAdapter=new DynamicRecyclerAdapter(managedActivity,transactions) {


            @Override
            public void getView(int i, Object data, View localConvertView) {
                setUpItemView(localConvertView, data);
            }

            @Override
            public int getLayout() {
                return R.layout.history_item_new;
            }

            @Override
            public boolean isFiltered(Object data, String filter) {
                return false;
            }
        };
        recyclerView.setAdapter(dynamicRecyclerAdapter);
        recyclerView.setLayoutManager(dynamicRecyclerAdapter.getVerticalLayoutManager());

// Runs last, once the adapter exists and the period labels hold their final text, so the first
// fetch uses those values.
refreshPage();
    }

    private void setLabelTitle(String labelTitle) {
        TextView label=(TextView)root.findViewById(R.id.label);
        label.setText(labelTitle);
    }

    /**
     * Binds one transaction row. A credit row shows its total with the repaid amount appended, in
     * red, and a cash row shows only the total, in black. The sold-by line names the customer only
     * for credit.
     */
    public void setUpItemView(View localConvertView, Object data) {
        final Transaction transaction=(Transaction)data;
        TextView subTotal=(TextView)localConvertView.findViewById(R.id.subtotal);
        TextView count=(TextView)localConvertView.findViewById(R.id.count);
        View topOptions=localConvertView.findViewById(R.id.topoptions);
        topOptions.setOnClickListener(v -> {
            showTransactionHxOptions(transaction);
        });

        count.setText(transaction.getFormattedTotal());
        if(transaction.isCredit()){
            count.setText(transaction.getFormattedTotal()+" ("+ Global.formatCurrency(transaction.getTotalRepayment())+" repaid)");

        }
        count.setTextColor(transaction.isCredit()?managedActivity.getRealColor(R.color.red): managedActivity.getRealColor(R.color.black));
        subTotal.setText(Global.formatDate(transaction.getTime()));
        TextView soldBy=(TextView)localConvertView.findViewById(R.id.soldby);
        soldBy.setText("Sold by: "+transaction.getSeller()+" ("+(transaction.isCredit()?"Credit - "+transaction.getCustomer():"Cash")+")");




    }

    /**
     * Queues the work on the refresh layout, so the spinner is switched on before getHistory
     * starts the request.
     */
    void refreshPage(){
        swipeRefreshLayout.post(new Runnable() {

            @Override public void run() {
                swipeRefreshLayout.setRefreshing(true);
                getHistory();
            }

        });
    }




    /**
     * Binds a transaction's products to a horizontal list that shows name, formatted price and
     * count, with the help text hidden.
     */
    void setUpHorizontalRecycler(RecyclerView recyclerView, Transaction transaction) {

        DynamicRecyclerAdapter   dynamicRecyclerAdapter=new DynamicRecyclerAdapter(managedActivity,transaction.getProductArrayList()) {


            @Override
            public void getView(int i, Object data, View localConvertView) {
                Product product=(Product)data;
                TextView name=(TextView)localConvertView.findViewById(R.id.text1);
                TextView help=(TextView)localConvertView.findViewById(R.id.help);
                help.setVisibility(View.GONE);
                TextView subtitle=(TextView)localConvertView.findViewById(R.id.subtitle);
                TextView count=(TextView)localConvertView.findViewById(R.id.count);
                // Concatenating with an empty string passes the count to setText as text.
                count.setText(""+product.getCount());
                name.setText(product.getName());
                subtitle.setText(product.getFormattedPrice());



            }


            @Override
            public int getLayout() {
                return R.layout.product_item_history;
            }

            @Override
            public boolean isFiltered(Object data, String filter) {
                return false;
            }
        };
        recyclerView.setAdapter(dynamicRecyclerAdapter);
        recyclerView.setLayoutManager(dynamicRecyclerAdapter.getHorizontalLayoutManager());
    }


    /**
     * View Transaction and Print Invoice are offered for every transaction, and the two repayment
     * entries are added only when the transaction is credit.
     */
    private void showTransactionHxOptions(final Transaction transaction) {
        ArrayList<DynamicMenuButton> opts = new ArrayList<>();

        opts.add(new DynamicMenuButton("View Transaction",()->{
            transaction.viewTransaction(managedActivity);
        }));
        if (transaction.isCredit()){
            opts.add(new DynamicMenuButton("Update Credit Repayment",()->{
                updateCreditTransaction(transaction,"");
            }));
            opts.add(new DynamicMenuButton("Payment History",()->{
                transaction.viewPaymentHistory(managedActivity);
            }));
        }

        opts.add(new DynamicMenuButton("Print Invoice",()->{
            transaction.printInvoice(managedActivity);
        }));


        managedActivity.showBottomSheet("", opts,null);
    }

    /**
     * Opens a numeric input prefilled with amount. Confirming posts the entered value, and
     * cancelling does nothing.
     */
    private void updateCreditTransaction(Transaction transaction,String amount) {

        managedActivity.showTextProviderDialog("Enter amount paid", amount, InputType.TYPE_CLASS_NUMBER, new StringSelectionListener() {
            @Override
            public void onSelection(String value) {
                postCreditTransaction(transaction,value);
            }

            @Override
            public void onCancel() {

            }
        },"UPDATE","CANCEL");
    }

    /**
     * Records a repayment of amount against this transaction for the current user and shop.
     */
    void postCreditTransaction(final Transaction transaction, String amount) {
        final InternetReader internetReader=new InternetReader(managedActivity);
        internetReader.setUrl("smartmall.php?addcredittransaction=true");
        internetReader.addParams("userid", managedActivity.getCurrentUser().getId());
        internetReader.addParams("shopid", managedActivity.getCurrentShop().getId());
        internetReader.addParams("transaction_id", transaction.getId());
        internetReader.addParams("amount", amount);

        internetReader.setProgressMessage("Updating transaction");
        internetReader.setShowProgress(true);
        // On success the user only sees a toast, and the list is not reloaded here.
        internetReader.setOnInternetCompleteListener(data -> {

            managedActivity.toast("Transaction Updated");
            
            
        });
        // On failure the input dialog reopens with the same amount, so the user can retry without
        // typing it again.
        internetReader.setOnErrorListener(errorData -> {
            managedActivity.toast("Could not connect");
            updateCreditTransaction(transaction,amount);
        });
        internetReader.start();

    }

    @Override
    public void refreshFragment() {
// Any exception is ignored. For example, before setUpView assigns the adapter and the total view,
// both are null and the call has no visible effect.
try {
    dynamicRecyclerAdapter.notifyDataSetChanged();
    total.setText(Global.formatCurrency(getTotal(transactions)));
}
catch (Exception ignored){}
    }

    /**
     * Adds each transaction's total into an int and returns the sum as a string for
     * formatCurrency. Totals 150 and 250 give "400", and an empty list gives "0".
     */
    public String getTotal(ArrayList<Transaction> data) {
        int sum=0;
        for(Transaction transaction:data){
            sum+=transaction.getTotal();
        }

        return ""+sum;
    }
    void setUpSpinners(View root){
        setUpCustomSpinner(root.findViewById(R.id.c_start), getDefaultStartDate(), "Select period start", date -> {
            setStartPeriod((String)date);
        });
        setUpCustomSpinner(root.findViewById(R.id.c_end), getDefaultEndDate(), "Select period end", date -> {
            setEndPeriod((String)date);
        });

        // The Go button reloads the list for whatever period the labels currently show.
        root.findViewById(R.id.gobtn).setOnClickListener(v -> {
            swipeRefreshLayout.post(new  Runnable() {

                @Override public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                    getHistory();
                }

            });
        });

    }

    /**
     * Updates the end label, which is the value getHistory sends, and also saves it under
     * "endperiod".
     */
    void setEndPeriod(String date) {
        View top=root.findViewById(R.id.c_end);
        ((TextView)top.findViewById(R.id.topic)).setText(date);
        managedActivity.global.saverec("endperiod",String.valueOf(date));

    }

    /**
     * Mirrors setEndPeriod for the start of the period, saving it under "startperiod".
     */
    void setStartPeriod(String date) {
        managedActivity.global.saverec("startperiod", String.valueOf(date));
        View top=root.findViewById(R.id.c_start);
        ((TextView)top.findViewById(R.id.topic)).setText(date);
    }

    /**
     * Builds the first day of the current month as year-MM-dd. Calendar months count from zero,
     * hence the +1, so month index 2 becomes "03" and day 1 becomes "01".
     */
    public  String getDefaultStartDate() {
        int year=Calendar.getInstance().get(Calendar.YEAR);
        int month=Calendar.getInstance().get(Calendar.MONTH)+1;
        int day=1;
        return year+"-"+formatDayOrMonth(month)+"-"+formatDayOrMonth(day);
    }
    /**
     * Same format as the start date, with the day fixed at 31 of the current month.
     */
    public   String getDefaultEndDate() {
        int year=Calendar.getInstance().get(Calendar.YEAR);
        int month=Calendar.getInstance().get(Calendar.MONTH)+1;
        int day=31;
        return year+"-"+formatDayOrMonth(month)+"-"+formatDayOrMonth(day);
    }

    public   String getLabelTitle(){return "TOTAL REVENUE";};


    private void getHistory() {
        InternetReader reader=new InternetReader(managedActivity);

        // The period is read from the label views, not from the saved records. The offline path
        // below reuses these same two strings.
        final String start= ((TextView)root.findViewById(R.id.c_start).findViewById(R.id.topic)).getText().toString();
        final String end= ((TextView)root.findViewById(R.id.c_end).findViewById(R.id.topic)).getText().toString();
        reader.setUrl(getUrl());
        reader.addParams("userid", managedActivity.getCurrentUser().getId());
        reader.addParams("shopid",managedActivity.getCurrentShop().getId());
        reader.addParams("start",start);
        reader.addParams("end", end);
        reader.addParams("type", transactionType);
        reader.setShowProgress(false);
        reader.setProgressMessage("Deleting account");
        // On a reply, the list is replaced first, then the spinner stops, and refreshFragment then
        // redraws the rows and the total from the new list.
        reader.setOnInternetCompleteListener(data -> {
            parseData(data);
            swipeRefreshLayout.setRefreshing(false);
            refreshFragment();
        });
        // Offline fallback: load locally stored history for the same period
        reader.setOnErrorListener(errorData ->new TaskLoader(managedActivity, new TaskLoader.OnActionCompleteListener() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public Object runTask() {
                // Reads locally stored transactions for the same start and end; the shared list is
                // replaced with them on the UI thread.
                loadsavedData(start,end);
                // No result is returned; onComplete redraws from the shared list that
                // loadsavedData refills.
                return null;
            }

            @Override
            public void onComplete(Object result) {
                // The toast reports the failed request even though stored data for the period may
                // now be shown.
                managedActivity.toast("Could not connect");
                swipeRefreshLayout.setRefreshing(false);
                refreshFragment();
            }
        }).start() );

        reader.start();

    }

    public void loadsavedData(String start, String end) {
        // The query runs on the calling thread, and only the list swap is handed to the UI thread.
        ArrayList<Transaction> storedTransactions=managedActivity.dBase.getCustomerTransactionHistory(managedActivity,start,end);
        // The adapter reads this list on the UI thread, so it is changed and notified there.
        managedActivity.runOnUiThread(() -> {
            transactions.clear();
            transactions.addAll(storedTransactions);
            dynamicRecyclerAdapter.notifyDataSetChanged();
        });
    }


    /**
     * Expects a JSON array of transaction objects. Input that is not an array leaves the list
     * unchanged. An element failing part way leaves the entries parsed before it. Either failure
     * shows "Could not connect".
     */
    void parseData(String s) {
        try {
            JSONArray jsonArray=new JSONArray(s);
            ArrayList<Transaction> parsed=new ArrayList<>();
                // Clearing before the loop means an empty array leaves the list empty.
                transactions.clear();
            for (int i=0;i<jsonArray.length();i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Transaction transaction = new Transaction().fromJSONObject(jsonObject);
                parsed.add(transaction);
                // The list is recopied after every element, which is how entries parsed before a
                // failing element stay in place.
                transactions.clear();
                transactions.addAll(parsed);
            }
        }

        catch (Exception e){
            managedActivity.toast("Could not connect");
        }

    }

    /**
     * Relative endpoint for the history request, passed to the reader in getHistory.
     */
    public   String getUrl(){return "smartmall.php?getsimplehistory=true";}



    @Override
    public int getLayout() {
        return R.layout.history_fragment;
    }

    /**
     * Shows subtitle and the initial text on a tappable view. A date picked from the dialog
     * reaches the listener as year-MM-dd; the picker's month counts from zero, so month 0 and day
     * 5 become "-01-05".
     */
    void setUpCustomSpinner(View spinnerView, String text, String subtitle, OnActionCompleteListener onActionCompleteListener){
        TextView topic=(TextView)spinnerView.findViewById(R.id.topic);
        TextView subtopic=(TextView)spinnerView.findViewById(R.id.subtopic);
        subtopic.setText(subtitle);
        topic.setText(text);

        spinnerView.setOnClickListener(v -> {
            managedActivity.selectDate((datePickerDialog, year, month, day) -> {
                onActionCompleteListener.onComplete( (year+"-"+
                        formatDayOrMonth(month+1)+"-"
                        +formatDayOrMonth(day)));
            });
        });

    }


    /**
     * Left-pads one-digit values with a zero, so 7 becomes "07" and 12 stays "12".
     */
    private String formatDayOrMonth(int val){
        String v=String.valueOf(val);
        if(v.length()==1){
                return "0"+v;

        }
        return v;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_hx_transaction, menu);
        saver = menu.findItem(R.id.action_settings);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The today item sets both ends of the period to the current simple date and reloads with
        // the spinner showing.
        if(id== R.id.today){
            managedActivity.toast("Loading today's transactions");
            setStartPeriod(Global.getSimpleDate());
            setEndPeriod(Global.getSimpleDate());
            refreshPage();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



}
