/*
 * Shows a shop's sales dashboard: summary figures, three line charts of daily, monthly and yearly
 * sales, and a pie chart. Figures and chart series are first read from settings and records cached
 * on the activity, so the screen fills at once. refresh then fetches fresh values from the server
 * and writes them back to the same caches. Each setUp graph method draws only from its cached
 * record, and each load method saves its response there before calling it. setUpView defers view
 * binding through a TaskLoader, and refresh does nothing until that binding has set progressBar4.
 */
package com.norvivia.smartmall.Dashboard;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieEntry;
import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.InventoryManager.OutOfStockActivity;
import com.norvivia.smartmall.ManagedFragment;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.TransactionManager.AllTransactionActivity;
import com.norvivia.smartmall.Utils.DynamicMenuButton;
import com.norvivia.smartmall.Utils.GraphPlotterAndTextLoader;
import com.norvivia.smartmall.Utils.InternetReader;
import com.norvivia.smartmall.Utils.TaskLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardFragment extends ManagedFragment {
    LineChart chart;
    LineChart chart2;
    LineChart chart3;
    PieChart pieChart;
    Spinner monthspinner, yearspinner;
    TextView cashSales, creditSales, totalExpense,
            totalInventoryWorthTv, totalInventoryCountTv,
            outOfStockTv, totalProductsTv, passive;
    TextView totalSalesTv;
    RelativeLayout passiveearnings;
    LinearLayout pointsearned;
    ProgressBar progressBar, progressBar2, progressBar3, progressBar4;
    /**
     * These hold chart titles, not periods. They are overwritten in loadView before any graph is
     * drawn.
     */
    String dailyChartTitle = "Sales for month", monthlyChartTitle = "Sales for year", annualChartTitle = "Sales summary";
    /**
     * Daily chart targets, passed as the high and low values to setUpLineChart, where the monthly
     * and yearly charts pass literal values instead.
     */
    final float dailyTargetLow = 1;
    final float dailyTargetHigh = 5;

    @Override
    public void setUpView() {
        // The loader's task does no work and returns null; only its completion matters, because
        // onComplete is where loadView binds every view and starts the first refresh.
        new TaskLoader(1000, managedActivity, new TaskLoader.OnActionCompleteListener() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public Object runTask() {
                return null;
            }

            @Override
            public void onComplete(Object result) {
                loadView();
            }
        }).start();
    }

    /**
     * Binds views, fills them from cached settings, draws the charts from cached records, then
     * calls refresh. The order matters: the titles must be set before the setUp graph calls read
     * them, and every view must be bound before refresh, whose callbacks write to those views.
     */
    void loadView() {

        chart = (LineChart) root.findViewById(R.id.chart);
        chart2 = (LineChart) root.findViewById(R.id.chart2);
        chart3 = (LineChart) root.findViewById(R.id.chart3);
        pieChart = (PieChart) root.findViewById(R.id.piechart);
        RelativeLayout highlights = (RelativeLayout) root.findViewById(R.id.bright);
        TextView totalSalesLabel = root.findViewById(R.id.textView181);

        // Only the label changes for shop owners; the figure under it is filled the same way for
        // every user.
        if (managedActivity.getCurrentUser().isShopOwner()) {
            totalSalesLabel.setText("Total revenue");
        }

        root.findViewById(R.id.outofstock).setOnClickListener(v -> managedActivity.startActivity(OutOfStockActivity.class));

        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
        progressBar2 = (ProgressBar) root.findViewById(R.id.progressBar2);
        progressBar3 = (ProgressBar) root.findViewById(R.id.progressBar3);
        progressBar4 = (ProgressBar) root.findViewById(R.id.progressBar4);
        passiveearnings = (RelativeLayout) root.findViewById(R.id.passiveearnings);
        pointsearned = (LinearLayout) root.findViewById(R.id.pointsearned);

        // The passive earnings box and the student box get click listeners with empty bodies.
        passiveearnings.setOnClickListener(view -> {

        });

        pointsearned.setOnClickListener(v -> {
            managedActivity.showalert(
                    "In addition to your passive earnings, you earn 50 points any time you recruit a new downline " +
                            "and 100 points for each pack of the product you purchase. We pay you with items worth over " +
                            "₦50,000 when you hit your first 1000 points.");

        });
        monthspinner = (Spinner) root.findViewById(R.id.month);
        yearspinner = (Spinner) root.findViewById(R.id.year);
        totalSalesTv = (TextView) root.findViewById(R.id.acts);
        cashSales = (TextView) root.findViewById(R.id.cash);
        creditSales = (TextView) root.findViewById(R.id.credit);
        totalExpense = (TextView) root.findViewById(R.id.expenses);
        totalInventoryWorthTv = (TextView) root.findViewById(R.id.acts3);
        totalInventoryCountTv = (TextView) root.findViewById(R.id.acts2);
        passive = (TextView) root.findViewById(R.id.passive);
        outOfStockTv = (TextView) root.findViewById(R.id.acts4);
        totalProductsTv = (TextView) root.findViewById(R.id.acts4b);
        RelativeLayout studentbox = (RelativeLayout) root.findViewById(R.id.studentBox);
        studentbox.setOnClickListener(v -> {

        });

        // Calendar.MONTH is zero-based, so it indexes getMonths directly; for example March gives
        // 2, which selects "Mar".
        int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
        dailyChartTitle = "Daily sales for the month " + getMonths()[currentMonth];
        monthlyChartTitle = "Sales for the year " + Calendar.getInstance().get(Calendar.YEAR);
        annualChartTitle = "Sales over the years";
        managedActivity.addItemsOnSpinner(yearspinner, getYears());

        // Each cached setting defaults to "0" when absent, so a first launch shows zero figures
        // until refresh returns.
        totalSalesTv.setText(Global.formatCurrency(managedActivity.getSettings("stcount", "0")));
        cashSales.setText(Global.formatCurrency(managedActivity.getSettings("cashsales", "0")));
        // Any exception while formatting the cached credit figure is swallowed, leaving that
        // view's layout text.
        try {
            creditSales.setText(Global.formatCurrency(managedActivity.getSettings("creditsales", "0")));
        } catch (Exception e) {
        }

        totalExpense.setText(Global.formatCurrency(managedActivity.getSettings("totalexpenses", "0")));
        totalInventoryCountTv.setText(managedActivity.getSettings("schcount", "0"));
        outOfStockTv.setText(managedActivity.getSettings("outofstock", "0"));
        totalProductsTv.setText(managedActivity.getSettings("productcount", "0"));
        totalInventoryWorthTv.setText(Global.formatCurrency(managedActivity.getSettings("tcount", "0")));
        passive.setText(Global.formatCurrency(managedActivity.getSettings("agentpayment", "0")));
        setUpDailyGraph();
        setUpMonthGraph();
        setUpAnnualGraph();
        // The pie chart is drawn from two fixed values, not from any fetched or cached data.
        ArrayList<PieEntry> pieEntries = new ArrayList<>();
        pieEntries.add(new PieEntry(20000, "Expenditure"));
        pieEntries.add(new PieEntry(50000, "Revenue"));
        GraphPlotterAndTextLoader.getInstance().setUpPieChart(pieChart, pieEntries);
        refresh();

        // Each of the three summary boxes opens a bottom sheet whose buttons start
        // AllTransactionActivity with a "type" extra; only the cash sheet also offers a today-only
        // view through the "istoday" flag.
        root.findViewById(R.id.totalcredit).setOnClickListener(v -> {
            ArrayList<DynamicMenuButton> buttons = new ArrayList<>();
            buttons.add(new DynamicMenuButton("View All Credit Transactions", () -> {
                Intent intent = new Intent(managedActivity, AllTransactionActivity.class);
                intent.putExtra("type", "CREDIT");
                managedActivity.startActivity(intent);
            }));
            managedActivity.showBottomSheet("Credit Tx. Options", buttons, R.drawable.def_logo);
        });


        root.findViewById(R.id.totalcash).setOnClickListener(v -> {
            ArrayList<DynamicMenuButton> buttons = new ArrayList<>();
            buttons.add(new DynamicMenuButton("View Today's Transactions", () -> {
                Intent intent = new Intent(managedActivity, AllTransactionActivity.class);
                intent.putExtra("type", "CASH");
                intent.putExtra("istoday", true);
                managedActivity.startActivity(intent);
            }));

            buttons.add(new DynamicMenuButton("View All Cash Transactions", () -> {
                Intent intent = new Intent(managedActivity, AllTransactionActivity.class);
                intent.putExtra("type", "CASH");
                managedActivity.startActivity(intent);
            }));

            managedActivity.showBottomSheet("Cash Tx. Options", buttons, R.drawable.def_logo);
        });

        root.findViewById(R.id.totalexpense).setOnClickListener(v -> {
            ArrayList<DynamicMenuButton> buttons = new ArrayList<>();
            buttons.add(new DynamicMenuButton("View All Expenses", () -> {
                Intent intent = new Intent(managedActivity, AllTransactionActivity.class);
                intent.putExtra("type", "EXPENSE");
                managedActivity.startActivity(intent);
            }));
            managedActivity.showBottomSheet("Expense Tx. Options", buttons, R.drawable.def_logo);
        });

    }

    /**
     * Lists years from the current one down to 2014, newest first; a current year eleven past 2014
     * gives twelve entries. The yearly chart's axis labels index into this array by position.
     */
    public String[] getYears() {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int yearDifference = currentYear - 2014;
        String[] years = new String[yearDifference + 1];
        for (int i = 0; i < years.length; i++) {
            years[i] = String.valueOf(currentYear - i);
        }
        return years;
    }

    public String[] getMonths() {
        return new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun",
                "Jul", "Aug", "Sept", "Oct", "Nov", "Dec"};
    }

    /**
     * The month is the one-based month number as a string. On success the response becomes the
     * "daily" record and the chart is redrawn from that record, so the shown and cached data stay
     * the same. On error only the progress bar is hidden, leaving the previously cached chart in
     * place.
     */
    void loadDailyChart(String month, String year) {
        progressBar.setVisibility(View.VISIBLE);
        InternetReader reader = new InternetReader(managedActivity);
        reader.setShowProgress(false);
        reader.addParams("month", month);
        reader.addParams("year", year);
        reader.addParams("id", managedActivity.getCurrentUser().getId());
        reader.addParams("shopid", managedActivity.getCurrentShop().getId());
        reader.setUrl("smartmall.php?getmydailysales=true");
        reader.setOnInternetCompleteListener(result -> {
            progressBar.setVisibility(View.GONE);
            managedActivity.global.saverec("daily", result);
            setUpDailyGraph();
            // Stores the month spinner's current position under "selmon" after each successful
            // load.
            managedActivity.global.saverec("selmon", String.valueOf(monthspinner.getSelectedItemPosition()));
        });
        reader.setOnErrorListener(error -> progressBar.setVisibility(View.GONE));
        reader.start();
    }

    /**
     * Works like loadDailyChart but for one year, storing the result as "monthly" and the year
     * spinner's position as "selyear".
     */
    void loadMonthlyChart(String year) {
        progressBar2.setVisibility(View.VISIBLE);
        InternetReader reader = new InternetReader(managedActivity);
        reader.setShowProgress(false);
        reader.addParams("id", managedActivity.getCurrentUser().getId());
        reader.addParams("shopid", managedActivity.getCurrentShop().getId());
        reader.addParams("year", year);
        reader.setUrl("smartmall.php?getmymonthlysales=true");
        reader.setOnInternetCompleteListener(result -> {
            progressBar2.setVisibility(View.GONE);
            managedActivity.global.saverec("monthly", result);
            setUpMonthGraph();
            managedActivity.global.saverec("selyear", String.valueOf(yearspinner.getSelectedItemPosition()));
        });
        reader.setOnErrorListener(error -> progressBar2.setVisibility(View.GONE));
        reader.start();
    }

    /**
     * Uses target values of 100 and 20; the axis formatter turns each x index into a month
     * abbreviation, so point 0 is labelled "Jan".
     */
    void setUpMonthGraph() {
        GraphPlotterAndTextLoader.getInstance().setUpLineChart(managedActivity, chart2, getthisMonthsYVals(
                managedActivity.global.readrec("monthly")), monthlyChartTitle, 100f, 20f, (value, axis) -> getMonths()[(int) value],
                getMaximum(managedActivity.global.readrec("monthly")));
    }

    /**
     * Draws the "yearly" record with target values of 1200 and 240. The y-axis top comes from
     * getMaximum of the same record.
     */
    void setUpAnnualGraph() {
        GraphPlotterAndTextLoader.getInstance().setUpLineChart(managedActivity, chart3, getthisMonthsYVals(
                managedActivity.global.readrec("yearly")), annualChartTitle, 1200f, 240f,
                (value, axis) -> {
                    // only whole-number axis positions get a year label
                    String val = String.valueOf(value);
                    // String.valueOf of a whole float such as 3.0f gives "3.0", so the part after
                    // the dot is "0"; for 2.5f it is "5" and the label stays empty.
                    String[] parts = Global.split(val, ".");
                    boolean isMultiple = parts[1].equals("0");
                    return isMultiple ? getYears()[(int) value] : "";
                }, getMaximum(managedActivity.global.readrec("yearly")));
    }


    /**
     * Uses the daily target fields and passes no axis formatter, unlike the monthly and yearly
     * charts.
     */
    void setUpDailyGraph() {
        GraphPlotterAndTextLoader.getInstance().setUpLineChart(managedActivity, chart, getthisMonthsYVals(
                managedActivity.global.readrec("daily")), dailyChartTitle, dailyTargetHigh,
                dailyTargetLow, null, getMaximum(managedActivity.global.readrec("daily")));
    }

    /**
     * Takes no period parameters, only the user and shop ids; the result is stored as the "yearly"
     * record before the annual chart is redrawn.
     */
    void loadAnnualChart() {
        progressBar3.setVisibility(View.VISIBLE);
        InternetReader reader = new InternetReader(managedActivity);
        reader.setShowProgress(false);
        reader.addParams("id", managedActivity.getCurrentUser().getId());
        reader.addParams("shopid", managedActivity.getCurrentShop().getId());
        reader.setUrl("smartmall.php?getmyannualsales=true");
        reader.setOnInternetCompleteListener(result -> {
            progressBar3.setVisibility(View.GONE);
            managedActivity.global.saverec("yearly", result);
            setUpAnnualGraph();
        });
        reader.setOnErrorListener(error -> progressBar3.setVisibility(View.GONE));
        reader.start();
    }

    /**
     * Turns a JSON array of numeric strings into chart points whose x is the array index;
     * ["4","9"] gives (0,4) and (1,9). If the text is not an array, the list is empty; if one
     * element fails to parse, the points added before it are kept.
     */
    private ArrayList<Entry> getthisMonthsYVals(String response) {
        ArrayList<Entry> entries = new ArrayList<>();
        try {
            JSONArray jar = new JSONArray(response);
            for (int k = 0; k < jar.length(); k++) {
                entries.add(new Entry(k, Float.parseFloat(jar.getString(k))));
            }
        } catch (Exception e) {
        }
        return entries;
    }

    /**
     * Same conversion as getthisMonthsYVals, but it builds bar entries.
     */
    private ArrayList<BarEntry> getthisMonthsYBarVals(String response) {
        ArrayList<BarEntry> barEntries = new ArrayList<>();
        try {
            JSONArray jar = new JSONArray(response);
            for (int k = 0; k < jar.length(); k++) {
                barEntries.add(new BarEntry(k, Float.parseFloat(jar.getString(k))));
            }
        } catch (Exception e) {
        }

        return barEntries;
    }

    /**
     * Returns one year label per array element, counting up from 2014; the element values
     * themselves are ignored.
     */
    public static ArrayList<String> getYearXVals(String response) {
        ArrayList<String> yearLabels = new ArrayList<>();
        try {
            JSONArray jar = new JSONArray(response);
            for (int k = 0; k < jar.length(); k++) {
                yearLabels.add(String.valueOf((k + 2014)));
            }
        } catch (Exception e) {
        }

        return yearLabels;
    }

    /**
     * Returns the largest value plus 5, to be used as the chart's y-axis top; for example
     * ["3","10","7"] sorts to 3, 7, 10 and gives 15. Any failure returns 5: an empty array, where
     * get(-1) throws, a non-array string, or a value like "12.5" that Integer.valueOf rejects.
     */
    public int getMaximum(String result) {
        try {
            JSONArray jar = new JSONArray(result);
            List<Integer> values = new ArrayList<>();
            for (int k = 0; k < jar.length(); k++) {
                values.add(Integer.valueOf(jar.getString(k)));
            }
            Collections.sort(values);
            return values.get(values.size() - 1) + 5;
        } catch (Exception e) {
        }
        return 5;
    }

    @Override
    public int getLayout() {
        return R.layout.dashboard_fragment_new_flat;
    }

    @Override
    public void hideMenu(int id) {

    }

    @Override
    public void refreshFragment() {
        refresh();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_dashboard_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refreshpage) {
            refresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void refresh() {
        // The views are bound by loadView a second after setUpView, and loadView refreshes then.
        if (progressBar4 == null) {
            return;
        }
        // Fetches all summary figures in one request. Its callback hides progressBar4 first, so
        // the bar is hidden even when the result is null.
        managedActivity.getStringFromNet("smartmall.php?getdashboardvalues=true",
                false, "", result -> {
                    progressBar4.setVisibility(View.GONE);
                    if (result == null) return;
                    String response = (String) result;
                    // Stores the raw response under the key "getagentpayment", which is separate
                    // from the "agentpayment" key that loadView reads.
                    managedActivity.saveSettings("getagentpayment", response);
                    try {
                        // getString throws when a key is missing, which ends the outer try and
                        // leaves any later views and settings with their old values. Total
                        // expenses are wrapped in their own try, so a missing "totalexpenses" key
                        // skips only that figure.
                        JSONObject dashboardValues = new JSONObject(response);
                        totalSalesTv.setText(Global.formatCurrency(dashboardValues.getString("totalsales")));
                        cashSales.setText(Global.formatCurrency(dashboardValues.getString("cashsales")));
                        creditSales.setText(Global.formatCurrency(dashboardValues.getString("creditsales")));
                        try {
                            totalExpense.setText(Global.formatCurrency(dashboardValues.getString("totalexpenses")));
                            managedActivity.saveSettings("totalexpenses", dashboardValues.getString("totalexpenses"));
                        } catch (Exception e) {
                        }
                        totalInventoryWorthTv.setText(Global.formatCurrency(dashboardValues.getString("inventoryworth")));
                        totalInventoryCountTv.setText(dashboardValues.getString("inventorycount"));
                        passive.setText(Global.formatCurrency(dashboardValues.getString("revenue")));
                        // Writes each figure back under the settings key that loadView reads, so
                        // the next loadView shows these values before any new fetch completes.
                        managedActivity.saveSettings("stcount", dashboardValues.getString("totalsales"));
                        managedActivity.saveSettings("schcount", dashboardValues.getString("inventorycount"));
                        managedActivity.saveSettings("tcount", dashboardValues.getString("inventoryworth"));
                        managedActivity.saveSettings("agentpayment", dashboardValues.getString("revenue"));
                        managedActivity.saveSettings("outofstock", dashboardValues.getString("outofstock"));
                        managedActivity.saveSettings("productcount", dashboardValues.getString("productcount"));
                        managedActivity.saveSettings("creditsales", dashboardValues.getString("creditsales"));
                        managedActivity.saveSettings("cashsales", dashboardValues.getString("cashsales"));
                        outOfStockTv.setText(dashboardValues.getString("outofstock"));
                        totalProductsTv.setText(dashboardValues.getString("productcount"));
                    } catch (Exception e) {

                    }
                });
        // The three chart loads start at the same time as the summary request and do not wait for
        // it. The daily load adds 1 to the zero-based month, so March is sent as "3".
        loadAnnualChart();
        loadDailyChart(String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1),
                String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
        loadMonthlyChart(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
    }
}
