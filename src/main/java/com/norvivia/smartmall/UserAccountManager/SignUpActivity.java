/*
 * Registration form that doubles as a profile editor. When the launching intent carries "edit" as
 * true, the "data" extra is parsed into currentUser and the form is filled from it, with the
 * password fields hidden and the phone field disabled. Submitting runs isEntriesVerified and, only
 * if it passes, register, which posts the form to the sign-up or edit endpoint. A new account is
 * then logged in with the entered phone and password. An edit instead returns RESULT_OK to the
 * caller and closes.
 */
package com.norvivia.smartmall.UserAccountManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.Home.BottomHomeTabbedActivity;
import com.norvivia.smartmall.ManagedActivity;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.Utils.InternetReader;
import com.norvivia.smartmall.Utils.LoginListener;
import com.norvivia.smartmall.Utils.OnAlertButtonClickListener;

public class SignUpActivity extends ManagedActivity{

    EditText firstname;
    EditText lastname;
    EditText email;
    EditText phonenum;
    EditText pass1;
    EditText pass2;
    Spinner role;
    public Button submit;
    /**
     * Set once in onCreate from the "edit" extra. It picks the button label, skips the password
     * checks and chooses the create or update path on submit.
     */
    public boolean isEdit = false;
    /**
     * getCurrentUser is overridden to return this field. So the ids that register sends come from
     * the parsed "data" extra in edit mode, and from a freshly constructed User otherwise.
     */
    User currentUser = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        firstname = (EditText) findViewById(R.id.firstname);
        lastname = (EditText) findViewById(R.id.lastname);
        email = (EditText) findViewById(R.id.email);
        phonenum = (EditText) findViewById(R.id.phone);
        pass1 = (EditText) findViewById(R.id.pass1);
        pass2 = (EditText) findViewById(R.id.pass2);
        role = (Spinner) findViewById(R.id.role);
        // isRoleShown returns false in this class, so the spinner is hidden, the role check is
        // skipped and no role parameter is sent.
        role.setVisibility(isRoleShown() ? View.VISIBLE: View.GONE);
        submit = (Button)findViewById(R.id.register);
        isEdit = Global.toBoolean(getIntent().getStringExtra("edit"));
        if(isEdit)
        {
            submit.setText("UPDATE PROFILE");
            currentUser = new User().fromJSONObject(getIntent().getStringExtra("data"));
            loadActivity();
        }

        submit.setOnClickListener(view -> {
            if (isEntriesVerified())
            {
                if(!isEdit)
                {
                    register(true);
                }
                else
                    register(false);
            }
        });
        addItemsOnSpinner(role, User.getRoles());
    }

    public void clearPage(){
        firstname.setText("");
        lastname.setText("");
        email.setText("");
        phonenum.setText("");
        pass1.setText("");
        pass2.setText("");
    }

    /**
     * Checks stop at the first failure. Each one reports by toast, except the phone rule, which
     * uses an alert. The phone entry must be exactly 11 characters as typed, so any 11 characters
     * pass, letters or spaces included, while 10 or 12 fail. Password presence and equality are
     * checked only when creating an account.
     */
    boolean isEntriesVerified()
    {

        if(firstname.getText().toString().length() < 1){
            toast("Kindly enter your first name");
            return false;
        }
        else if(lastname.getText().toString().length() < 1)
        {
            toast("Kindly enter your last number");
            return false;
        }
        else if(email.getText().toString().length() < 1)
        {
            toast("Kindly enter your email");
            return false;
        }else if(phonenum.getText().toString().length() != 11){
            showAlert("Kindly enter a valid phone number. Phone number should be 11 digits without '+234'");
            return false;
        }else if(isRoleShown() && role.getSelectedItemPosition() < 1){
            toast("Please select a role for this account");
            return false;
        }else if(!isEdit){
            if(pass1.getText().toString().length() < 1)
            {
                toast("Kindly enter a password");
                return false;
            }
            else if(!pass1.getText().toString().equals(pass2.getText().toString()))
            {
                toast("The passwords provided don't match");
                return false;
            }
        }
        return true;
    }

    public void onRegistrationSuccessful(){

        showAlert("Registration complete. Please wait while we log you in.", new OnAlertButtonClickListener() {
            @Override
            public void onSelect() {
                updateProfile();
            }

            @Override
            public void onCancel() {

            }
        }, "OK",null);
    }

    /**
     * Sends the form fields plus the shop id and session token. "id" is added only for updates,
     * and the URL and progress text come from getServerUrl and getProgressMessage. Email and
     * password are trimmed before sending; names and phone are not.
     */
    void register(boolean createAccount)
    {
        InternetReader reader = new InternetReader(this);
        reader.addParams("myid", getCurrentUser().getId());
        reader.addParams("firstname",firstname.getText().toString());
        reader.addParams("lastname",lastname.getText().toString());
        reader.addParams("email",email.getText().toString().trim());
        reader.addParams("phone",phonenum.getText().toString());
        reader.addParams("password",pass1.getText().toString().trim());
        reader.addParams("shopid", getCurrentShop().getId());
        if(isRoleShown())
            reader.addParams("role",String.valueOf(role.getSelectedItem()));
        reader.addParams("token", global.getSessionToken());
        if(!createAccount)
        {
            reader.addParams("id",getCurrentUser().getId());
        }
        reader.setUrl(getServerUrl(createAccount));


        reader.setOnInternetCompleteListener(response -> {
            // Success is any reply that contains "OK" in that exact case, anywhere in the text,
            // unlike the whole-reply equalsIgnoreCase tests used by the password endpoints.
            if(response.contains("OK")){

                if(createAccount) {
                    onRegistrationSuccessful();
                }
                else{

                    showAlert("Account update was successful", new OnAlertButtonClickListener() {
                        @Override
                        public void onSelect() {
                            Intent intent = new Intent();
                            // RESULT_OK with an empty intent lets the launching screen, such as
                            // UserProfileFragment's edit action, react to the update.
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }

                        @Override
                        public void onCancel() {

                        }
                    },"Close");
                }

            }else{
                showalert(response);
            }

        });
        reader.setProgressMessage(getProgressMessage(createAccount));
        reader.setShowProgress(true);

        // Connection errors always show the same fixed text; the error detail is not displayed.
        reader.setOnErrorListener(error -> showalert("Could not connect."));
        reader.start();
    }


    /**
     * Logs in with the phone number and trimmed password that were just registered. On success it
     * closes this form and opens the home screen; on failure it shows the message and stays.
     */
    public void updateProfile()
    {
        Login(phonenum.getText().toString(), pass1.getText().toString().trim(), new LoginListener()
        {
            @Override
            public void onLoggedIn() {
                finish();
                startActivity(BottomHomeTabbedActivity.class);
            }

            @Override
            public void onFail(String message) {
                showalert(message);
            }
        }, true);

    }

    @Override
    public User getCurrentUser(){
        return currentUser;
    }

    /**
     * Hiding the password fields matches validation, which skips password checks while isEdit is
     * set. The disabled phone field is still sent as "phone" on update.
     */
    void loadActivity()
    {
        firstname.setText(getCurrentUser().getFirstname());
        lastname.setText(getCurrentUser().getLastname());
        email.setText(getCurrentUser().getEmail());
        phonenum.setText(getCurrentUser().getPhoneNumber());
        pass1.setVisibility(View.GONE);
        pass2.setVisibility(View.GONE);
        phonenum.setEnabled(false);
    }

    public String getProgressMessage(boolean isAccountInit)
    {
        return isAccountInit ? "Please wait while we create your account" : "Please wait while we update your accounts";
    }

    /**
     * true selects the sign-up endpoint and false the edit endpoint; getProgressMessage makes the
     * same choice for its text.
     */
    public String getServerUrl(boolean isAccountInit)
    {
        return isAccountInit ? "smartmall.php?signup=true" : "smartmall.php?edituser=true";
    }

    public boolean isRoleShown()
    {
        return false;
    }
}
