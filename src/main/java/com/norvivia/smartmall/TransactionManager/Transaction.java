/*
 * Models one sale as a cart of products with counts, a percentage discount, a type (CASH by
 * default, CREDIT or EXPENSE), and details such as seller, customer, repayment and expense.
 * Products in the cart are matched by equals: adding an equal product raises the existing entry's
 * count, and removing one lowers it until the entry goes. The total is computed from the cart and
 * the discount unless setTotal has fixed a server value. Instances are filled from server JSON by
 * fromJSONObject, serialised back by toString, printed as a text invoice, and opened by id in the
 * detail or repayment screens.
 */
package com.norvivia.smartmall.TransactionManager;

import android.content.Intent;

import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.Home.BottomHomeTabbedActivity;
import com.norvivia.smartmall.ManagedActivity;
import com.norvivia.smartmall.ProductManager.Product;
import com.norvivia.smartmall.UserAccountManager.User;
import com.norvivia.smartmall.Utils.BluetoothConnectionListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Transaction {

    public static final String CREDIT = "CREDIT";
    public static final String CASH = "CASH";
    public static final String EXPENSE = "EXPENSE";
    /**
     * total is read only once setTotal has set overrideCalculatedTotal; until then it stays null
     * and is ignored.
     */
    private String id = "", total;
    private String time = "";
    private User user = new User();
    private boolean overrideCalculatedTotal = false;
    private final ArrayList<Product> productArrayList = new ArrayList<>();
    private double discount = 0;
    /**
     * Amount fields are held as strings and parsed when read; type starts as CASH.
     */
    private String seller = "", type = CASH, customer = "", totalRepayment = "0", expense = "0", expenseLabel = "";

    /**
     * The default id is the creation time in milliseconds, and the time comes from
     * Global.getDate().
     */
    public Transaction() {
        setTime(Global.getDate());
        setId(String.valueOf(System.currentTimeMillis()));
        setType(CASH);
    }

    public void clear() {
        productArrayList.clear();
    }

    /**
     * Matching uses Product.equals. An equal product bumps the stored entry's count and the passed
     * object is dropped; only an unmatched product is stored itself.
     */
    private void findOrAddProduct(Product product) {
        for (Product p : productArrayList){
            if(p.equals(product)){
                p.addOneMore();
                return;
            }
        }
        productArrayList.add(product);
    }

    public void addOneProduct(Product product) {
        findOrAddProduct(product);
    }

    /**
     * Lowers the first equal entry's count by one, and an entry at count 1 is removed from the
     * list. Products not in the cart are ignored.
     */
    public void removeOneProduct(Product product) {
        for (Product p : productArrayList){
            if(p.equals(product)){
                if(p.getCount()>1){
                    p.removeOne();
                    return;
                }
                else{
                    productArrayList.remove(product);
                    return;
                }
            }
        }
    }

    public void setTotal(String total){
        this.total = total;
        overrideCalculatedTotal = true;
    }

    /**
     * A total set through setTotal, as fromJSONObject does, wins over the cart sum even if
     * products change later.
     */
    public double getTotal() {
        if(overrideCalculatedTotal){
            return Global.getDouble(total);
        }
        return getTotal(getDiscount());
    }

    /**
     * Also stores the given discount as a side effect. Example: entries totalling 2000 with
     * discount 10 give 2000 * 90 / 100 = 1800.
     */
    public double getTotal(double discount) {
        setDiscount(discount);
        double sumTotal = 0;
        for (Product p : productArrayList){
            sumTotal += p.getTotalAmount();
        }
        return sumTotal * (100 - getDiscount()) / 100;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            jsonObject.put("id", getId());
            jsonObject.put("time", getTime());
            // Writes the computed or overridden total, and the customer goes under the key
            // "creditor", matching fromJSONObject.
            jsonObject.put("total", getTotal());
            jsonObject.put("discount", getDiscount());
            jsonObject.put("type", getType());
            jsonObject.put("creditor", getCustomer());
            for (Product product : productArrayList) {
                jsonArray.put(new JSONObject(product.toString()));
            }
            jsonObject.put("products", jsonArray);
        } catch (Exception ignored) {
        }
        return jsonObject.toString();
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public ArrayList<Product> getProductArrayList() {
        return productArrayList;
    }

    public String getFormattedTotal() {
        return Global.formatCurrency(String.valueOf(getTotal()));
    }

    public Product findProduct(Product product) {
        for (Product p : productArrayList) {
            if (p.equals(product))
                return p;
        }
        // Returns the stored equal entry, with its count, or the argument itself when no equal
        // entry is in the cart.
        return product;
    }

    public int getTotalProducts(){
        return productArrayList.size();
    }

    public String getSeller() {
        return seller;
    }

    public void setSeller(String seller) {
        this.seller = seller;
    }

    public String getInvoice() {
        StringBuilder invoice = new StringBuilder();

        for (Product p : productArrayList) {
            invoice.append(p.getName()).append(" (").append(p.getCount()).append("): ")
                    .append(p.getFormattedTotal()).append("\n");
        }
        invoice.append("Total:").append(getFormattedTotal()).append("\n\n")
        .append("Thanks for your patronage\n\n\n\n");

        // The U+20A6 currency sign is replaced with "#" in the printed text.
        return invoice.toString().replace("\u20A6", "#");
    }

    public Transaction fromJSONObject(JSONObject jsonObject) {

        try {
            setId(jsonObject.getString("id"));
            setTime(jsonObject.getString("date"));
            // type, creditor and totalrepayment are optional: each is read in its own try, so a
            // missing key keeps the default. An empty type falls back to CASH.
            try {
                setType(jsonObject.getString("type").length()>0? jsonObject.getString("type") : CASH);
            } catch (Exception ignored){}
            try {
                setCustomer(jsonObject.getString("creditor"));
            } catch (Exception ignored){}
            try {
                setTotalRepayment(jsonObject.getString("totalrepayment"));
            } catch (Exception ignored){}
            // From here every key is required. The first missing one ends parsing silently and the
            // rest keep their defaults; for example, with no "amount" key, title and products are
            // never read.
            setSeller(jsonObject.getString("lastname") + " " + jsonObject.getString("firstname"));
            // Fixes the total to the server value, so getTotal no longer sums the products.
            setTotal(jsonObject.getString("total"));
            setExpense(jsonObject.getString("amount"));
            setExpenseLabel(jsonObject.getString("title"));
            JSONArray jsonArray = jsonObject.getJSONArray("products");
            for (int i = 0; i < jsonArray.length(); i++) {
                // Goes through addOneProduct, so equal products in the array merge into one entry.
                addOneProduct(new Product().fromJsonObject(jsonArray.getJSONObject(i).toString()));
            }
        } catch (Exception ignored) {
        }
        return this;
    }

    /**
     * Prints only once the printer connection succeeds; if connecting is skipped, a toast is shown
     * instead.
     */
    public void printInvoice(final BottomHomeTabbedActivity managedActivity) {
        managedActivity.connectToPrinterIfNotConnected(new BluetoothConnectionListener() {
            @Override
            public void onConnected() {
                managedActivity.printString(getInvoice());
            }

            @Override
            public void onIgnore() {
                managedActivity.toast("Bluetooth POS Printer Not Connected");
            }
        });
    }

    public void createUniqueId() {
        setId(String.valueOf(System.currentTimeMillis()));
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        // Empty strings are ignored and the previous type is kept.
        if (type.length() < 1) {
            return;
        }
        this.type = type;
    }

    public boolean isCredit() {
        return getType().equalsIgnoreCase(CREDIT);
    }

    public void viewTransaction(ManagedActivity managedActivity) {
        // Both viewers pass only the id, and each screen fetches its own data with it.
        Intent intent = new Intent(managedActivity, TransactionDetailActivity.class);
        intent.putExtra("id", getId());
        managedActivity.startActivity(intent);
    }

    public void viewPaymentHistory(ManagedActivity managedActivity) {
        Intent intent = new Intent(managedActivity, CreditSaleRepaymentActivity.class);
        intent.putExtra("id", getId());
        managedActivity.startActivity(intent);
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getCustomer() {
        return customer;
    }

    public String getTotalRepayment() {
        return totalRepayment;
    }

    public void setTotalRepayment(String totalRepayment) {
        this.totalRepayment = totalRepayment;
    }

    public String getFormattedTotalExpenses() {
        return Global.formatCurrency(String.valueOf(getExpense()));
    }

    public int getExpense() {
        // Parsed to an integer on each call via Global.getIntegerValue.
        return Global.getIntegerValue(expense);
    }

    public void setExpense(String expense) {
        this.expense = expense;
    }

    public void setExpenseLabel(String expenseLabel) {
        this.expenseLabel = expenseLabel;
    }

    public String getExpenseLabel() {
        return expenseLabel;
    }
}
