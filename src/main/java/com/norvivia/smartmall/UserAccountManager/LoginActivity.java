/*
 * Sign-in screen with three ways in: a credential form, a one-tap demo login with fixed
 * credentials, and a link to SignUpActivity. A successful login through the inherited Login method
 * shows a toast, closes this screen and opens BottomHomeTabbedActivity. The password-reset flow
 * first asks whether the user already holds a code. It can request one from the server through
 * resetPassword, then hands off to PasswordResetActivity with the identifier the user typed, or
 * with an empty one.
 */
package com.norvivia.smartmall.UserAccountManager;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.TextView;

import com.norvivia.smartmall.Home.BottomHomeTabbedActivity;
import com.norvivia.smartmall.ManagedActivity;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.Utils.InternetReader;
import com.norvivia.smartmall.Utils.LoginListener;
import com.norvivia.smartmall.Utils.OnActionCompleteListener;
import com.norvivia.smartmall.Utils.OnAlertButtonClickListener;
import com.norvivia.smartmall.Utils.StringSelectionListener;

public class LoginActivity extends ManagedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        TextView newbie = (TextView) findViewById(R.id.textView33);
        TextView register = (TextView) findViewById(R.id.register);
        newbie.setText("Are you new to " + getString(R.string.app_name) + "? Click here to try a demo");
        findViewById(R.id.textView34).setOnClickListener((view -> startPasswordReset()));
        // Finishing after launching sign-up takes the login screen off the back stack, so leaving
        // sign-up does not come back here.
        register.setOnClickListener(v -> {
            startActivity(SignUpActivity.class);
            finish();
        });
        // Demo account login
        findViewById(R.id.signuplink).setOnClickListener(v -> {
            // Success and failure are handled the same way as in the form login below; only the
            // credentials differ.
            Login("08000000000", "DEMO_PASSWORD", new LoginListener()
            {
                @Override
                public void onLoggedIn()
                {
                    toast("Login successful");
                    finish();
                    startActivity(BottomHomeTabbedActivity.class);
                }

                @Override
                public void onFail(String message)
                {
                    showAlert(message);

                }
            }, true);
        });

        TextView phone = (TextView) findViewById(R.id.phone);
        TextView password = (TextView) findViewById(R.id.password);
        Button login = (Button) findViewById(R.id.login);
        // The phone field is prefilled from global.readrec, with an empty string as the default,
        // so the user may only need to type the password.
        phone.setText(global.readrec("phone", ""));

        login.setOnClickListener((v) -> {

            // Both fields must be non-empty, otherwise the tap is ignored with no message. Nothing
            // is trimmed, so a field holding only spaces passes this check.
            if (password.getText().toString().length() > 0 && phone.getText().toString().length() > 0) {
                Login(phone.getText().toString(), password.getText().toString(), new LoginListener() {
                    @Override
                    public void onLoggedIn() {
                        toast("Login successful");
                        finish();
                        startActivity(BottomHomeTabbedActivity.class);
                    }

                    @Override
                    public void onFail(String message) {
                        showAlert(message);
                    }
                }, true);
            }
        });


    }

    /**
     * "Yes" goes straight to PasswordResetActivity with an empty email extra. "No" asks for a
     * phone number or email and requests a code for it, and only after the server accepts does it
     * pass that same text on as the email extra.
     */
    public void startPasswordReset()
    {
        showAlert("Do you have a password reset code already?", new OnAlertButtonClickListener() {
            @Override
            public void onSelect() {

                Intent intent = new Intent(LoginActivity.this, PasswordResetActivity.class);
                intent.putExtra("email", "");
                startActivity(intent);
                finish();
            }

            @Override
            public void onCancel() {

                showTextProviderDialog("Enter your phone number or email address", "", InputType.TYPE_CLASS_TEXT, new StringSelectionListener() {
                    @Override
                    public void onSelection(String selection)
                    {
                        // resetPassword calls this listener only when the server replies "OK". It
                        // shows failures itself, so this lambda handles success alone.
                        resetPassword(selection, response -> showAlert("Password reset code has been sent to your email address. Please enter it in the next page", new OnAlertButtonClickListener() {
                            @Override
                            public void onSelect() {
                                Intent intent = new Intent(LoginActivity.this, PasswordResetActivity.class);
                                intent.putExtra("email", selection);
                                startActivity(intent);
                                finish();
                            }

                            @Override
                            public void onCancel() {

                            }
                        }, "OK"));
                    }

                    @Override
                    public void onCancel()
                    {

                    }
                });
            }
        }, "Yes", "No");
    }

    /**
     * Overrides the ManagedActivity version and posts the identifier as "id" to the reset endpoint
     * behind a progress message. A reply equal to "OK" in any letter case goes to the listener.
     * Any other reply, or a connection error, is shown with showalert and the listener is not
     * called.
     */
    @Override
    public void resetPassword(String id, OnActionCompleteListener listener)
    {
        InternetReader reader = new InternetReader(this);
        reader.setUrl("smartmall.php?resetpassword=true");
        reader.addParams("id", id);
        reader.setShowProgress(true);

        reader.setProgressMessage("Sending password reset code to registered email address");
        reader.setOnInternetCompleteListener(response -> {

            if (response.equalsIgnoreCase("OK"))
            {
                listener.onComplete(response);
            }
            else
            {
                showalert(response);
            }
        });
        reader.setOnErrorListener(error -> showalert(error));

        reader.start();
    }
}
