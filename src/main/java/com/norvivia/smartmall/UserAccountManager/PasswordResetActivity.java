/*
 * Finishes a password reset: the user enters an email or phone number, the emailed code and a new
 * password twice. The identifier can arrive prefilled through the "email" extra set by
 * LoginActivity, and the resend link asks for a fresh code through the inherited resetPassword.
 * After local checks, updatePassword sends the three values to the server. On success, the alert's
 * LOGIN button logs in with the same identifier and the new password and opens the home screen.
 */
package com.norvivia.smartmall.UserAccountManager;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.norvivia.smartmall.Home.BottomHomeTabbedActivity;
import com.norvivia.smartmall.ManagedActivity;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.Utils.InternetReader;
import com.norvivia.smartmall.Utils.LoginListener;
import com.norvivia.smartmall.Utils.OnAlertButtonClickListener;

public class PasswordResetActivity extends ManagedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset);
        setTitle("Reset Password");

        Button update = (Button) findViewById(R.id.update);
        TextView email = (TextView) findViewById(R.id.email);
        TextView code = (TextView) findViewById(R.id.code);
        TextView pass1 = (TextView) findViewById(R.id.pass1);
        TextView pass2 = (TextView) findViewById(R.id.pass2);
        TextView resend = (TextView)findViewById(R.id.resend);
        resend.setOnClickListener((view -> {

            // Only an empty field is rejected; any non-empty text, a phone number included, is
            // sent as the identifier.
            if(email.getText().length() < 1)
            {
                toast("Please enter a valid email address");
                return;
            }
            // The success alert's button handlers are empty, so the user stays on this screen to
            // type the new code.
            resetPassword(email.getText().toString(), response -> {
                showAlert("Password reset code has been sent to your email address. Please enter it in the space above", new OnAlertButtonClickListener() {
                    @Override
                    public void onSelect() {

                    }

                    @Override
                    public void onCancel() {

                    }
                }, "OK");
            });
        }));

        // getStringExtra returns null when the extra is absent, and the field then keeps its
        // layout text. LoginActivity's "Yes" path sends an empty string, which clears the field.
        String emailExtra = getIntent().getStringExtra("email");
        if(emailExtra != null) {
            email.setText(emailExtra);
        }

        update.setOnClickListener(v -> {
            // Checks run in order and stop at the first failure: identifier, code, then new
            // password must be non-empty. Last, the retyped password must equal the first exactly,
            // with focus moved to the retype field on a mismatch. No length rule applies beyond
            // being non-empty.
            if(email.getText().toString().length() < 1)
            {
                toast("Please verify the email address or phone number you provided");
                return;
            }
            if(code.getText().length() < 1)
            {
                toast("Please enter the code that was sent to your email");
                return;
            }
            if(pass1.getText().length() < 1)
            {
                toast("Please enter a valid password");
                return;
            }
            if(!pass2.getText().toString().equals(pass1.getText().toString()))
            {
                toast("Passwords do not match");
                pass2.requestFocus();
                return;
            }

            updatePassword(email.getText().toString(), code.getText().toString(), pass1.getText().toString());

        });
    }

    /**
     * Posts password, code and email to the reset-completion endpoint. Only a reply equal to "OK",
     * ignoring case, counts as success; other replies and connection errors go to showalert. The
     * follow-up login uses the identifier as typed, which may be a phone number rather than an
     * email.
     */
    private void updatePassword(String email, String code, String newpassword)
    {
        InternetReader reader = new InternetReader(this);
        reader.setUrl("smartmall.php?effectresetpassword=true");
        reader.addParams("password", newpassword);
        reader.addParams("code", code);
        reader.addParams("email", email);
        reader.setShowProgress(true);
        reader.setProgressMessage("Updating password");


        reader.setOnInternetCompleteListener(response -> {

            if(response.equalsIgnoreCase("OK"))
            {
                showAlert("Your password has been reset. Thank you for choosing " + getString(R.string.app_name), new OnAlertButtonClickListener() {
                    @Override
                    public void onSelect() {

                        Login(email, newpassword,new LoginListener()
                        {
                            @Override
                            public void onLoggedIn()
                            {
                                toast("Login Successful");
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
                    public void onCancel() {

                    }
                }, "LOGIN");

            }else{
                showalert(response);
            }

        });

        reader.setOnErrorListener(error -> showalert(error));
        reader.start();

    }
}
