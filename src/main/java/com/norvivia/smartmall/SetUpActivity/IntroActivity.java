package com.norvivia.smartmall.SetUpActivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norvivia.smartmall.UserAccountManager.LoginActivity;

/**
 * Entry for a logged-out user: hands over to the login screen and closes.
 */
public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
