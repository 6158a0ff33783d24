/*
 * Lets the user edit the current shop. onCreate fills the name, address, email, phone and state
 * fields from the current shop, and the register button passes their values to updateShop.
 * updateShop checks the values in order and stops at the first failure with a toast. It then posts
 * them with the shop and user ids to the server and finishes with RESULT_OK once the request
 * completes.
 */
package com.norvivia.smartmall.ShopManager;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.ManagedActivity;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.Utils.InternetReader;

public class EditShopActivity extends ManagedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Edit Shop Details");
        setContentView(R.layout.activity_edit_shop);
        TextView name=(TextView)findViewById(R.id.name),
        address=(TextView)findViewById(R.id.address),
            email=(TextView)findViewById(R.id.email),
            phone=(TextView)findViewById(R.id.phone);
        Spinner state=(Spinner)findViewById(R.id.state);
        addItemsOnSpinner(state,getStates(true));
        Button register=(Button)findViewById(R.id.register);
name.setText(getCurrentShop().getName());
        address.setText(getCurrentShop().getAddress());
        email.setText(getCurrentShop().getEmail());
        phone.setText(getCurrentShop().getPhoneNumber());
        // The stored state is used directly as the spinner position, so it must be an index into
        // the list from getStates(true).
        state.setSelection(Global.getIntegerValue(getCurrentShop().getState()));


        register.setOnClickListener(v->{
            updateShop(name.getText().toString(),address.getText().toString(),
                    phone.getText().toString(),state.getSelectedItemPosition(),email.getText().toString());
        });



    }

    /**
     * Checks run in the order written and only the first failing one is reported; for example, a
     * nine-digit phone is rejected before the email is looked at. Any completed response, whatever
     * its body, counts as success.
     */
    void updateShop(String name,String address,String phone,int state,String email){
        if(name.length()<1){
            toast("Please enter a name");
            return;
        }
        if(address.length()<1){
            toast("Please enter an address");
            return;
        }
        if(phone.length()<10){
            toast("Please enter a valid phone number");
            return;
        }
        if(!Global.isValidEmailAddress(email)){
            toast("Please enter a valid email address");
            return;
        }

        // Position zero is rejected, so the first spinner entry can never be saved as a state.
        if(state<1){
            toast("Please select a state");
            return;
        }

        InternetReader reader=new InternetReader(this);
        reader.setOnInternetCompleteListener(response->{

            setResult(Activity.RESULT_OK);
            finish();
        });
        // On a connection error the screen stays open with the entered values, so the user can
        // press register again.
        reader.setOnErrorListener(error->{
            toast("Could not connect");
        });
        reader.addParams("name",name);
        reader.addParams("address",address);
        reader.addParams("email",email);
        reader.addParams("phone",phone);
        reader.addParams("state",String.valueOf(state));
        reader.addParams("shopid",getCurrentShop().getId());
        reader.addParams("userid",getCurrentUser().getId());
        reader.setUrl("smartmall.php?updateshop=true");
        reader.setShowProgress(true);
        reader.setProgressMessage("Updating shop details");
        reader.start();
    }
}
