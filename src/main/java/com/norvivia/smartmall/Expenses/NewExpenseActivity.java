/*
 * Screen for entering one expense as a date, title and amount and uploading it to the server.
 * Tapping the date field opens a date picker that fills it in, and the save menu action sends the
 * typed values together with the current user and shop ids. The activity closes once the user
 * dismisses the success alert.
 */
package com.norvivia.smartmall.Expenses;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.norvivia.smartmall.ManagedActivity;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.Utils.InternetReader;
import com.norvivia.smartmall.Utils.OnAlertButtonClickListener;

public class NewExpenseActivity extends ManagedActivity {

    EditText date,title,amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_expense);
        setTitle("New Expense");

        date=(EditText) findViewById(R.id.date);
        title=(EditText) findViewById(R.id.title);
        amount=(EditText) findViewById(R.id.amount);


        date.setOnClickListener(view -> {
            selectDate((datePickerDialog, year, monthOfYear, dayOfMonth) -> {
                // The picker reports months from zero, hence the +1, and nothing is zero-padded,
                // so month index 0 and day 9 give year-1-9.
                date.setText(year+"-"+(monthOfYear+1)+"-"+dayOfMonth);
            });
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_expense, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_save) {
            // Returning true marks the save item as handled, so the superclass never sees it.
            saveExpense();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a request with the text fields exactly as typed and the ids of the current user and
     * shop, then runs it with a progress message.
     */
    private void saveExpense() {
        InternetReader internetReader=new InternetReader(this);
        internetReader.setUrl("smartmall.php?newexpense=true");
        internetReader.addParams("userid",getCurrentUser().getId());
        internetReader.addParams("shopid",getCurrentShop().getId());
        internetReader.addParams("title",title.getText().toString());
        internetReader.addParams("amount",amount.getText().toString());
        internetReader.addParams("date",date.getText().toString());
        internetReader.setProgressMessage("Uploading transaction");
        internetReader.setShowProgress(true);
        // The response string s is never read, so every completed request shows the same
        // confirmation whatever the server returned.
        internetReader.setOnInternetCompleteListener(s -> {
            showAlert("Transaction saved", new OnAlertButtonClickListener() {
                @Override
                public void onSelect() {
                    // Only choosing CLOSE finishes the activity, and the onCancel path leaves the
                    // form open.
                    finish();
                }

                @Override
                public void onCancel() {

                }
            },"CLOSE");
        });
        // On failure the status code is dropped, a toast is shown, and the form keeps its values
        // so the user can save again.
        internetReader.setOnErrorListener(statusCode -> {
            toast("Could not connect");
        });
        // Called last, after the URL, all parameters and both listeners are set on the reader.
        internetReader.start();
    }
}
