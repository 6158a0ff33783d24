/*
 * Lists the users who have access to the current shop and lets the manager change their passwords,
 * edit their profiles or suspend them. Each time the screen resumes, it starts a pull-to-refresh
 * load that fetches the users from the server. parseUserData then rebuilds the shared users list,
 * with a placeholder help row first. Tapping a row opens a bottom sheet whose actions call the
 * server through InternetReader; a suspension change updates the User in place and refreshes the
 * adapter.
 */
package com.norvivia.smartmall.ShopManager;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.norvivia.smartmall.ManagedActivity;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.UserAccountManager.User;
import com.norvivia.smartmall.Utils.DoubleStringSelectionListener;
import com.norvivia.smartmall.Utils.DynamicMenuButton;
import com.norvivia.smartmall.Utils.DynamicRecyclerAdapter;
import com.norvivia.smartmall.Utils.InternetReader;
import com.norvivia.smartmall.Utils.OnAlertButtonClickListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserManagerActivity extends ManagedActivity {
    SwipeRefreshLayout swipeRefreshLayout;
    DynamicRecyclerAdapter dynamicRecyclerAdapter;
    /**
     * Shared between the adapter and parseUserData; the list is cleared and refilled in place,
     * which keeps the adapter bound to the same object.
     */
    final ArrayList<User> users = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_manager);
        setTitle("Manage Shop Access");
        // When launched with the "new" extra, the screen opens the new-user form right away and
        // stays underneath it.
        if(getIntent().getStringExtra("new") != null){
            startActivity(NewUserActivity.class);
        }
        RecyclerView recyclerView = findViewById(R.id.recycler1);
        swipeRefreshLayout = findViewById(R.id.activity_main_swipe_refresh_layout);
        dynamicRecyclerAdapter = new DynamicRecyclerAdapter(this, users) {
            @Override
            public void getView(int position, final Object item, View view) {
                final TextView title = view.findViewById(R.id.title);
                final TextView email = view.findViewById(R.id.email);
                final TextView phone = view.findViewById(R.id.phone);
                final TextView role = view.findViewById(R.id.role);
                final User user = (User) item;
                // The row whose id is "-2" is the placeholder added by parseUserData: it shows the
                // help view and hides the user details.
                view.findViewById(R.id.help).setVisibility(user.getId().equals("-2") ? View.VISIBLE : View.GONE);
                view.findViewById(R.id.userdetails).setVisibility(user.getId().equals("-2") ? View.GONE : View.VISIBLE);
                title.setText(user.getFullName());
                phone.setText(user.getPhoneNumber() + "@shop" + getCurrentShop().getId() + ".com");
                email.setText(user.getEmail());
                role.setText(user.isSuspended() ? user.getRole() + " (suspended)" : user.getRole());
                role.setTextColor(getRealColor(user.isSuspended() ? R.color.red : R.color.colorPrimary));
                view.findViewById(R.id.edituser).setOnClickListener(v -> {
                    editUser(user);
                });


            }

            @Override
            public boolean isFiltered(Object item, String filter) {
                return false;
            }

            @Override
            public int getLayout() {
                return R.layout.user_item;
            }
        };
        recyclerView.setAdapter(dynamicRecyclerAdapter);
        recyclerView.setLayoutManager(dynamicRecyclerAdapter.getVerticalLayoutManager());
        swipeRefreshLayout.setOnRefreshListener(() -> {
            loadAllUsers();
        });
    }

    /**
     * The suspend label and prompt are fixed from the user's state when the sheet is built; after
     * a change, they refresh the next time the sheet opens.
     */
    private void editUser(final User user) {
        ArrayList<DynamicMenuButton> buttons = new ArrayList<>();
        buttons.add(new DynamicMenuButton("Change Password", () -> {
            changePassword(user, "","");
        }));
        buttons.add(new DynamicMenuButton("Edit Profile", () -> {
            final HashMap<String,String> hashMap = new HashMap<>();
            hashMap.put("edit", "true");
            hashMap.put("data", user.toString());
            // The user is passed to the edit form as the string from user.toString() under "data",
            // with "edit" set to "true" and request code 4545.
            startActivity(NewUserActivity.class, 4545, hashMap, result -> {

            });
        }));
        buttons.add(new DynamicMenuButton(user.isSuspended() ? "Unsuspend Account" : "Suspend Account", () -> {
            showAlert("Are you sure you want to " + (user.isSuspended()?"unsuspend":"suspend")+ " this account?", new OnAlertButtonClickListener() {
                @Override
                public void onSelect() {
                    suspendUser(user);
                }

                @Override
                public void onCancel() {

                }
            },(user.isSuspended() ? "Unsuspend" : "Suspend"), "Cancel");
        }));
        showBottomSheet(user.getFullName(), buttons, R.drawable.def_logo);
    }

    /**
     * Toggles the state: a suspended user is unsuspended and an active one is suspended.
     */
    private void suspendUser(final User user){
        suspendUser(user, !user.isSuspended());
    }

    private void suspendUser(final User user, final boolean ban){
        InternetReader internetReader = new InternetReader(this);
        internetReader.setUrl("smartmall.php?suspendshopuser=true");
        // The server endpoint is chosen by the target state: ban=true suspends and false
        // unsuspends.
        if(!ban)
            internetReader.setUrl("smartmall.php?unsuspendshopuser=true");
        internetReader.addParams("userid", user.getId());
        internetReader.setShowProgress(true);
        // The message is built from the state before the change, so suspending an active user
        // shows "Suspending account".
        internetReader.setProgressMessage((user.isSuspended() ? "Unsuspending" : "Suspending") + " account");
        internetReader.setOnInternetCompleteListener(response -> {
            // Any completed response, whatever its text, sets the local flag to the target state.
            user.setSuspended(ban);
            dynamicRecyclerAdapter.notifyDataSetChanged();
        });
        internetReader.setOnErrorListener(error -> {
            toast("Could not connect");
        });
        internetReader.start();
    }


    /**
     * Opens a two-field dialog prefilled with the given text. If either check fails, it shows a
     * toast and reopens the dialog with the user's entries; for example, "abc" with "abc" reopens
     * because it is shorter than 4 characters.
     */
    private void changePassword(final User user, final String enteredPassword, final String enteredConfirmation){
        showDoubleTextProviderDialog("New Password", "Re-type password", enteredPassword, enteredConfirmation, InputType.TYPE_TEXT_VARIATION_PASSWORD, InputType.TYPE_TEXT_VARIATION_PASSWORD, new DoubleStringSelectionListener() {
            @Override
            public void onSelection(String firstEntry, String secondEntry, String thirdEntry) {
                if (firstEntry.length() < 4) {
                    toast("Password should have more that 4 characters");
                    changePassword(user, firstEntry, secondEntry);
                    return;
                }
                // The length check runs first, so the match check only sees passwords of 4 or more
                // characters.
                if (!firstEntry.equals(secondEntry)) {
                    toast("Passwords do not match");
                    changePassword(user, firstEntry, secondEntry);
                    return;
                }
                InternetReader internetReader = new InternetReader(UserManagerActivity.this);
                internetReader.setUrl("smartmall.php?changeshopuserpassword=true");
                internetReader.addParams("userid", user.getId());
                internetReader.addParams("password", firstEntry);
                internetReader.setShowProgress(true);
                internetReader.setProgressMessage("Updating account password");
                internetReader.setOnInternetCompleteListener(response -> {
                        showAlert(response.equalsIgnoreCase("OK") ? "Account password updated successfully" : response);
                });
                internetReader.setOnErrorListener(error -> {
                    toast("Could not connect");
                });
                internetReader.start();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void loadAllUsers(){
        InternetReader internetReader = new InternetReader(this);
        internetReader.setUrl("smartmall.php?getusers=true");
        internetReader.addParams("shopid", getCurrentShop().getId());
        // No progress dialog is shown because the swipe refresh spinner marks the load; both
        // listeners stop that spinner.
        internetReader.setShowProgress(false);
        internetReader.setProgressMessage("Loading account details");
        internetReader.setOnInternetCompleteListener(response -> {
            parseUserData(response);
            swipeRefreshLayout.setRefreshing(false);
        });
        internetReader.setOnErrorListener(error -> {
            toast("Could not connect");
            swipeRefreshLayout.setRefreshing(false);
        });
        internetReader.start();
    }


    /**
     * Rebuilds the list from scratch with the placeholder always at index 0. On a parse error the
     * list keeps the placeholder and any users parsed so far, and the server's reply is shown.
     * The adapter is notified either way.
     */
    private void parseUserData(final String data){
        users.clear();
        // Placeholder entry shown as the help item at the top of the list
        final User helpRow = new User();
        helpRow.setId("-2");
        users.add(helpRow);
        try {
            JSONArray jsonArray = new JSONArray(data);
            for(int i=0;i<jsonArray.length();i++){
                JSONObject userJson = jsonArray.getJSONObject(i);
                final User user = new User().fromJSONObject(userJson.toString());
                users.add(user);
            }
        } catch (Exception e) {
            showalert(data);
        }
        dynamicRecyclerAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_user_manager, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_add){
            startActivity(NewUserActivity.class);
            return true;
        }
        // Every menu item is reported as handled, including ones other than add.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting to the layout defers the refresh until the view is attached, so the spinner
        // shows; the users are reloaded on every resume, including the return from
        // NewUserActivity.
        swipeRefreshLayout.post(() -> {
            swipeRefreshLayout.setRefreshing(true);
            loadAllUsers();
        });
    }
}
