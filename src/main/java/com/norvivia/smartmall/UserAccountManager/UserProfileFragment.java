/*
 * Profile tab showing the current user, their shop and its subscription state. From it the user
 * can message support or sales over WhatsApp, renew a subscription, edit the user or shop, change
 * the password and toggle whether the dashboard is open to all. Edits happen in other activities,
 * whose result callbacks log in again and call refreshFragment. While shouldRefresh is set,
 * refreshFragment logs in once more and redraws the labels through refreshView. shouldPost keeps
 * the dashboard switch from posting when the code itself changes its state.
 */
package com.norvivia.smartmall.UserAccountManager;

import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.ManagedFragment;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.ShopManager.EditShopActivity;
import com.norvivia.smartmall.ShopManager.SubscriptionActivity;
import com.norvivia.smartmall.Utils.DoubleStringSelectionListener;
import com.norvivia.smartmall.Utils.DynamicMenuButton;
import com.norvivia.smartmall.Utils.InternetReader;
import com.norvivia.smartmall.Utils.LoginListener;
import com.norvivia.smartmall.Utils.OnActionCompleteListener;

import java.util.ArrayList;
import java.util.HashMap;

public class UserProfileFragment extends ManagedFragment
{
   final String careLine = "2348000000000";
   /**
    * Set just before an editing or subscription screen is launched, and cleared after a successful
    * refresh. While it is false, refreshFragment does nothing, including the call at the start of
    * setUpView on first display.
    */
   boolean shouldRefresh = false;
   /**
    * Stays false until the switch's initial state and listener are in place. It goes false again
    * briefly while a failed update reverts the switch.
    */
   boolean shouldPost = false;

    @Override
    public void setUpView()
    {
        refreshFragment();
        ImageView bizedit = (ImageView)root.findViewById(R.id.editbiz);
        ImageView useredit = (ImageView)root.findViewById(R.id.edituser);
        TextView shopIDV = (TextView)root.findViewById(R.id.shopid);
        TextView lastSubV = (TextView)root.findViewById(R.id.lastsub);
        TextView subdaysV = (TextView)root.findViewById(R.id.subdays);
        View buyprinter = root.findViewById(R.id.buyprinter);

        buyprinter.setOnClickListener(v -> {
            managedActivity.sendWhatsAppMessage(Global.businessLine, "I need a POS Printer. My shop id is " + managedActivity.getCurrentShop().getId());
        });

        lastSubV.setText(Global.formatDate(managedActivity.getCurrentShop().getLastSubscription()));
        subdaysV.setText(managedActivity.getCurrentShop().getSubscriptionDaysLeft());
        shopIDV.setText(managedActivity.getCurrentShop().getId());


        root.findViewById(R.id.whatsapp).setOnClickListener(v -> {
            managedActivity.sendWhatsAppMessage(careLine, getString(R.string.app_name) + ". I need more help");
        });

        // Both edit icons appear only for shop owners, so other users reach neither edit menu,
        // password change included; the dashboard switch is not hidden.
        bizedit.setVisibility(managedActivity.getCurrentUser().isShopOwner() ? View.VISIBLE : View.GONE);
        useredit.setVisibility(managedActivity.getCurrentUser().isShopOwner() ? View.VISIBLE : View.GONE);
        // One map serves both the user and shop edits. Each launch rewrites "data" first, and the
        // shop path also rewrites "edit", so one launch's payload does not carry into the next.
        HashMap<String, String> editMap = new HashMap<>();
        editMap.put("edit","true");
        editMap.put("data",managedActivity.getCurrentUser().toString());

        refreshView();

        Button recharge = (Button) root.findViewById(R.id.recharge);
        recharge.setOnClickListener(v -> {
            shouldRefresh = true;
            // The result callback is empty, so the subscription outcome shows only on a later
            // refreshFragment call, which still finds shouldRefresh set.
            managedActivity.startActivity(SubscriptionActivity.class, 2345, new HashMap<String, String>(), response -> {
            });
         });

        useredit.setOnClickListener(v -> {
            ArrayList<DynamicMenuButton> dynamicMenuButtons = new ArrayList<>();
            dynamicMenuButtons.add(new DynamicMenuButton("Edit Profile", () -> {
                shouldRefresh = true;
                editMap.put("data", managedActivity.getCurrentUser().toString());
                // When the edit screen returns, this callback logs in again. It then calls
                // refreshFragment, which logs in and redraws because shouldRefresh was set just
                // above.
                managedActivity.startActivity(SignUpActivity.class, 4545, editMap, response -> {
                    managedActivity.Login(new LoginListener() {
                        @Override
                        public void onLoggedIn() {
                            refreshFragment();
                        }

                        @Override
                        public void onFail(String message) {

                        }
                    });
                });
            }));
            dynamicMenuButtons.add(new DynamicMenuButton("Change Password", () -> {
                showChangePasswordDialog("", "");
            }));
            managedActivity.showBottomSheet("Update Account", dynamicMenuButtons, R.drawable.def_logo);
        });

        SwitchCompat allowdashboard = (SwitchCompat)root.findViewById(R.id.allowdashboard);
        // The stored state is applied before the listener is attached, so loading it does not
        // trigger an upload.
        allowdashboard.setChecked(managedActivity.getCurrentShop().isAllowDashBoardToAll());
        allowdashboard.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(shouldPost)
                updateAllowDashboard(allowdashboard, isChecked);
        });

        shouldPost = true;
        bizedit.setOnClickListener(v -> {

            editMap.put("edit","true");
            editMap.put("data", managedActivity.getCurrentShop().toString());
            shouldRefresh = true;
            managedActivity.startActivity(EditShopActivity.class, 34234, editMap, response -> {

                managedActivity.Login(new LoginListener() {
                    @Override
                    public void onLoggedIn() {
                        refreshFragment();
                    }

                    @Override
                    public void onFail(String message) {

                    }
                });
            });
        });
    }

    /**
     * Posts the user id, the shop id and the new state as "true" or "false". Any reply counts as
     * success and shows a toast. On a connection error the switch is flipped back with shouldPost
     * cleared, because setChecked calls the listener synchronously and would otherwise post the
     * reverted state.
     */
    private void updateAllowDashboard(SwitchCompat allowdashboard, boolean isChecked)
    {
        InternetReader reader = new InternetReader(managedActivity);
        reader.setUrl("smartmall.php?allowdashboardtoall=true");
        reader.addParams("userid", managedActivity.getCurrentUser().getId());
        reader.addParams("shopid", managedActivity.getCurrentShop().getId());
        reader.addParams("state", String.valueOf(isChecked));
        reader.setProgressMessage("Uploading shop profile");
        reader.setShowProgress(true);
        reader.setOnInternetCompleteListener(response -> {
            managedActivity.toast("Shop profile updated");

        });

        reader.setOnErrorListener(error -> {

            // Revert the switch without posting the change again
            shouldPost = false;
            allowdashboard.setChecked(!isChecked);
            managedActivity.toast("Could not connect");
            shouldPost = true;
        });

        reader.start();
    }

    /**
     * The two arguments prefill the new and retyped fields. A failed attempt reopens the dialog
     * with those entries kept, while the current-password field starts empty again.
     */
    void showChangePasswordDialog(String pass2, String pass3)
    {

        managedActivity.showMultipleTextProviderDialog("Current Password", "New Password", "Re-type password", "", pass2, pass3,
                InputType.TYPE_TEXT_VARIATION_PASSWORD, InputType.TYPE_TEXT_VARIATION_PASSWORD, InputType.TYPE_TEXT_VARIATION_PASSWORD, new DoubleStringSelectionListener() {
            @Override
            public void onSelection(String pass1, String pass2, String pass3) {

                // Checked in order: the current password must equal global's stored login
                // password, the new one must be at least 4 characters, and the retype must match.
                // For example, "abc" fails at 3 characters while "abcd" passes. Each failure shows
                // a toast and reopens the dialog.
                if (!pass1.equals(managedActivity.global.getLoginPassword()))
                {
                    managedActivity.toast("The password you have provided is incorrect");
                    showChangePasswordDialog(pass2, pass3);
                    return;
                }
                else if(pass2.length() < 4) {
                    managedActivity.toast("Password should have more that 4 characters");
                    showChangePasswordDialog(pass2, pass3);
                    return;

                }else if(!pass2.equals(pass3))
                {
                    managedActivity.toast("Passwords do not match");
                    showChangePasswordDialog(pass2, pass3);
                    return;
                }else{
                    // The listener is empty because changePassword shows its own success and
                    // failure alerts.
                    changePassword(pass2, response -> {

                    });
                }
            }

            @Override
            public void onCancel() {

            }
        });

    }
    /**
     * Reads every label from managedActivity's current user and shop at call time. The
     * subscription labels set in setUpView are written again here, so a refresh updates them too.
     */
    void refreshView()
    {
        TextView name = (TextView)root.findViewById(R.id.name);
        TextView phone = (TextView)root.findViewById(R.id.phone);
        TextView role = (TextView)root.findViewById(R.id.role);
        TextView bizadd = (TextView)root.findViewById(R.id.bizadd);
        TextView bizname = (TextView)root.findViewById(R.id.bizname);
        TextView bizphone = (TextView)root.findViewById(R.id.bizphone);
        TextView bizemail = (TextView)root.findViewById(R.id.bizemail);

        bizadd.setText(managedActivity.getCurrentShop().getAddress());
        bizname.setText(managedActivity.getCurrentShop().getName());
        bizphone.setText(managedActivity.getCurrentShop().getPhoneNumber());
        bizemail.setText(managedActivity.getCurrentShop().getEmail());
        name.setText(managedActivity.getCurrentUser().getFullName());
        phone.setText(managedActivity.getCurrentUser().getPhoneNumber());
        role.setText(managedActivity.getCurrentUser().getRole());

        TextView lastSubV = (TextView)root.findViewById(R.id.lastsub);
        TextView subdaysV = (TextView)root.findViewById(R.id.subdays);

        lastSubV.setText(Global.formatDate(managedActivity.getCurrentShop().getLastSubscription()));
        subdaysV.setText(managedActivity.getCurrentShop().getSubscriptionDaysLeft());
    }

    @Override
    public void hideMenu(int currentMenuID) {

    }

    @Override
    public void refreshFragment()
    {
        if (!shouldRefresh) return;

        // shouldRefresh is cleared only after a successful login, so a failed login leaves it set
        // and the next call tries again.
        managedActivity.Login(new LoginListener() {
            @Override
            public void onLoggedIn() {

                refreshView();
                shouldRefresh = false;
            }

            @Override
            public void onFail(String message) {

            }
        });
    }

    @Override
    public int getLayout() {
        return R.layout.user_profile_fragment;
    }

    /**
     * Posts the user id and the new password. A reply other than "OK" (in any case) is shown, and
     * the method returns without calling the listener. On success the listener runs, an alert
     * confirms, and global.savePassword stores the new value, so the current-password check in
     * showChangePasswordDialog accepts it next time.
     */
    public void changePassword(String password, OnActionCompleteListener listener)
    {
        InternetReader reader = new InternetReader(managedActivity);
        reader.setUrl("smartmall.php?changeownerpassword=true");
        reader.addParams("userid", managedActivity.getCurrentUser().getId());

        reader.addParams("password", password);
        reader.setShowProgress(true);
        reader.setProgressMessage("Updating password");
        reader.setOnInternetCompleteListener(response -> {
            if (!response.equalsIgnoreCase("OK")) {
                managedActivity.showAlert(response);
                return;
            }
            listener.onComplete(response);
            managedActivity.showAlert("Password updated");
            managedActivity.global.savePassword(password);
        });
        reader.setOnErrorListener(error -> {

            managedActivity.showAlert(error);
        });

        reader.start();
    }
}
