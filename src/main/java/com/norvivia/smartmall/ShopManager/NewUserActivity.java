/*
 * Reuses the parent sign-up form to create or edit an account under the current shop, swapping in
 * the title, button text, progress messages and server endpoints for the shop-user variants. After
 * a successful registration it records a per-shop flag and asks whether to add another account,
 * clearing the form on yes or closing the screen on no.
 */
package com.norvivia.smartmall.ShopManager;

import android.os.Bundle;

import com.norvivia.smartmall.UserAccountManager.SignUpActivity;
import com.norvivia.smartmall.Utils.OnAlertButtonClickListener;

public class NewUserActivity extends SignUpActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Add New User To Shop");
        submit.setText("CREATE ACCOUNT");
        // When the parent opened the form for editing, the create label set just above is
        // replaced.
        if(isEdit){
            submit.setText("UPDATE ACCOUNT");
        }
    }

    @Override
    public void onRegistrationSuccessful() {
        // The key carries the current shop's id, so the flag is stored separately for each shop.
        global.saverec("step3done_" + getCurrentShop().getId(), "true");
        showAlert("Registration complete. The login details for this account will be shown on the next page. Would you like to create another account?", new OnAlertButtonClickListener() {
            @Override
            public void onSelect() {
                clearPage();
            }

            @Override
            public void onCancel() {
                finish();
            }
        }, "Yes", "No");
    }

    @Override
    public String getProgressMessage(boolean add) {
        return add?  "Please wait while we create your account" : "Please wait while we update your accounts";
    }

    @Override
    public String getServerUrl(boolean add) {
        // The add flag picks the create endpoint when true and the edit endpoint otherwise,
        // matching getProgressMessage.
        return add? "smartmall.php?newshopuser=true" : "smartmall.php?shopuseredit=true";
    }

    @Override
    public boolean isRoleShown() {
        return true;
    }
}
