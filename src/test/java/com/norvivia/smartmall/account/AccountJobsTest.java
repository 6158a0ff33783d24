/*
 * Drives the account tasks (login, demo, sign-up, password reset, logout, profile edit and
 * password change) through the app's screens against a test server. Each step sets fields, clicks,
 * then runs the main looper until an alert, toast or finishing screen appears, since server
 * replies come back on other threads. When a screen finishes, follow launches whatever it started.
 * Server-side results are checked by calling the server's handler directly, apart from what the
 * app shows.
 */
package com.norvivia.smartmall.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.norvivia.smartmall.AppTest;
import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.Home.BottomHomeTabbedActivity;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.ShopManager.EditShopActivity;
import com.norvivia.smartmall.UserAccountManager.LoginActivity;
import com.norvivia.smartmall.UserAccountManager.PasswordResetActivity;
import com.norvivia.smartmall.UserAccountManager.SignUpActivity;
import com.norvivia.smartmall.UserAccountManager.UserProfileFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import server.SmartMallServer;

import java.util.HashMap;
import java.util.Map;

/** The account jobs through the app's screens against the server stand-in. */
public class AccountJobsTest extends AppTest {

    @Before
    public void start() {
        // Runs before every test, so each test talks to its own new server instance.
        useServer();
    }

    @Test
    public void logInOpensHomeWithSetUpSteps() {
        // The account is created straight on the server, so this test goes through the login
        // screen alone.
        server.handle("signup", form("firstname", "Ada", "lastname", "Obi", "email", "ada@example.com",
                "phone", "08011112222", "password", "secret"));
        Activity login = follow(launch(BottomHomeTabbedActivity.class));
        assertEquals(LoginActivity.class, login.getClass());
        type(login, R.id.password, "secret");
        click(login.findViewById(R.id.login));
        // No dialog has been shown yet in this test, so null proves a click with an empty phone
        // showed none.
        assertNull(latestDialog()); // an empty phone sends nothing
        type(login, R.id.phone, "08011112222");
        type(login, R.id.password, "wrong");
        click(login.findViewById(R.id.login));
        alert("Invalid login details. Please check your phone number and password");
        type(login, R.id.password, "secret");
        click(login.findViewById(R.id.login));
        // Waiting until the login screen is finishing makes sure the next screen's intent is
        // queued before follow reads it.
        waitFor(login::isFinishing);
        Activity home = follow(login);
        assertEquals(BottomHomeTabbedActivity.class, home.getClass());
        assertEquals("Login successful", latestToast());
        String shown = texts(home.getWindow().getDecorView());
        // Passing the screen text as the message prints all of it if the check fails.
        assertTrue(shown, shown.contains("Hello Ada") && shown.contains("Step 1: Create your shop"));
        assertEquals("08011112222", Global.getInstance().readrec("phone"));
    }

    @Test
    public void demoLinkLogsIntoTheDemoShop() {
        Activity login = follow(launch(BottomHomeTabbedActivity.class));
        assertTrue(texts(login.findViewById(R.id.signuplink)).contains("Click here to try a demo"));
        click(login.findViewById(R.id.signuplink));
        waitFor(login::isFinishing);
        BottomHomeTabbedActivity home = (BottomHomeTabbedActivity) follow(login);
        assertEquals("Login successful", latestToast());
        assertEquals("Demo Shop", home.getCurrentShop().getName());
        // After the demo login, the local database holds three products.
        assertEquals(3, home.dBase.getAllProducts(false, 0).size());
        // The demo account already has a shop, so the new-user steps must not be shown.
        assertFalse(texts(home.getWindow().getDecorView()).contains("Step 1: Create your shop"));
    }

    @Test
    public void signUpChecksTheFormThenRegistersAndLogsIn() {
        Activity login = follow(launch(BottomHomeTabbedActivity.class));
        click(login.findViewById(R.id.register));
        Activity form = follow(login);
        assertEquals(SignUpActivity.class, form.getClass());
        // Each row holds a field id, a value that passes its check, and the message shown while
        // that field fails; each pass clicks register, expects the message for the first failing
        // field, then fills that field so the next click reaches the next check.
        Object[][] checks = {{R.id.firstname, "Ada", "Kindly enter your first name"},
                {R.id.lastname, "Obi", "Kindly enter your last number"},
                {R.id.email, "ada@example.com", "Kindly enter your email"},
                {R.id.phone, "08011112222", "Phone number should be 11 digits without '+234'"},
                {R.id.pass1, "secret", "Kindly enter a password"},
                {R.id.pass2, "secret", "The passwords provided don't match"}};
        // Four digits make the phone step fail the 11-digit rule; the loop then types an 11-digit
        // number.
        type(form, R.id.phone, "0801");
        for (Object[] c : checks) {
            click(form.findViewById(R.id.register));
            assertShown((String) c[2]);
            type(form, (Integer) c[0], (String) c[1]);
        }
        click(form.findViewById(R.id.register));
        // All fields now pass, so register succeeds; OK on the alert leads on to the automatic
        // login.
        press(alert("Registration complete. Please wait while we log you in."), DialogInterface.BUTTON_POSITIVE);
        waitFor(form::isFinishing);
        Activity home = follow(form);
        assertEquals(BottomHomeTabbedActivity.class, home.getClass());
        assertTrue(texts(home.getWindow().getDecorView()).contains("Hello Ada"));
        // Confirms on the server that the account was stored with the last name from the form.
        assertTrue(server.handle("login", form("phone", "08011112222", "password", "secret")).contains("\"lastname\":\"Obi\""));
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedCode() {
        Activity login = follow(launch(BottomHomeTabbedActivity.class));
        click(login.findViewById(R.id.textView34));
        // No means no code yet, which opens a dialog asking for the phone.
        press(alert("Do you have a password reset code already?"), DialogInterface.BUTTON_NEGATIVE);
        Dialog ask = latestDialog();
        ((TextView) ask.findViewById(R.id.text)).setText(SmartMallServer.DEMO_PHONE);
        // Sending the phone makes the server create a reset code, which getLastResetCode reads
        // back below.
        press(ask, DialogInterface.BUTTON_POSITIVE);
        press(alert("Password reset code has been sent"), DialogInterface.BUTTON_POSITIVE);
        Activity reset = follow(login);
        assertEquals(PasswordResetActivity.class, reset.getClass());
        assertEquals(SmartMallServer.DEMO_PHONE, ((TextView) reset.findViewById(R.id.email)).getText().toString());
        type(reset, R.id.code, "000000");
        type(reset, R.id.pass1, "fresh1");
        type(reset, R.id.pass2, "fresh1");
        click(reset.findViewById(R.id.update));
        // A made-up code is rejected first; dismissing that alert keeps it from matching a later
        // wait.
        alert("The password reset code is not valid").dismiss();
        type(reset, R.id.code, server.getLastResetCode());
        click(reset.findViewById(R.id.update));
        press(alert("Your password has been reset"), DialogInterface.BUTTON_POSITIVE);
        waitFor(reset::isFinishing);
        assertEquals(BottomHomeTabbedActivity.class, follow(reset).getClass());
        // The reset path's toast spells Successful with a capital S, unlike the login screen's.
        assertEquals("Login Successful", latestToast());
        // The server no longer accepts the old demo password.
        assertTrue(loginReply(SmartMallServer.DEMO_PASSWORD).startsWith("Invalid login"));
    }

    @Test
    public void logOutReturnsToLoginAndClearsTheSavedLogin() {
        Activity home = loginAsDemo();
        Shadows.shadowOf(home).clickMenuItem(R.id.action_logout);
        assertEquals("You have been logged out successfully", latestToast());
        assertTrue(home.isFinishing());
        Activity login = follow(home);
        assertEquals(LoginActivity.class, login.getClass());
        // The saved login is emptied, so launching home again goes straight back to the login
        // screen.
        assertEquals("", Global.getInstance().readrec("login"));
        assertEquals(LoginActivity.class, follow(launch(BottomHomeTabbedActivity.class)).getClass());
    }

    @Test
    public void ownerEditsProfile() {
        Activity home = loginAsDemo();
        UserProfileFragment profile = profile(home);
        // The edit button opens a bottom sheet; the started intent is kept so the form's result
        // can be handed back to home.
        click(profile.root.findViewById(R.id.edituser));
        chooseInSheet("Edit Profile");
        Intent started = nextStarted();
        Activity form = launch(started);
        assertEquals("Demo", ((TextView) form.findViewById(R.id.firstname)).getText().toString());
        // The phone cannot be changed here; the second form below still shows the demo phone.
        assertFalse(form.findViewById(R.id.phone).isEnabled());
        type(form, R.id.firstname, "Dayo");
        type(form, R.id.lastname, "Bello");
        type(form, R.id.email, "dayo@example.com");
        click(form.findViewById(R.id.register));
        press(alert("Account update was successful"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
        ShadowActivity sf = Shadows.shadowOf(form);
        // Robolectric does not pass a finished activity's result to its caller, so the test
        // delivers it by hand.
        Shadows.shadowOf(home).receiveResult(started, sf.getResultCode(), sf.getResultIntent());
        TextView name = profile.root.findViewById(R.id.name);
        // The profile shows last name then first name: "Bello" and "Dayo" give "Bello Dayo".
        waitFor(() -> name.getText().toString().equals("Bello Dayo"));
        String reply = loginReply(SmartMallServer.DEMO_PASSWORD);
        assertTrue(reply, reply.contains("\"firstname\":\"Dayo\"") && reply.contains("dayo@example.com"));

        // After backing out of Edit Business, Edit Profile opens with the user as now edited.
        click(profile.root.findViewById(R.id.editbiz));
        // Edit Business is only started, never launched, standing for backing out of it.
        assertEquals(EditShopActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(profile.root.findViewById(R.id.edituser));
        chooseInSheet("Edit Profile");
        Activity again = launch(nextStarted());
        // The second form must show the edited first name rather than the one from login.
        assertEquals("Dayo", ((TextView) again.findViewById(R.id.firstname)).getText().toString());
        assertEquals(SmartMallServer.DEMO_PHONE, ((TextView) again.findViewById(R.id.phone)).getText().toString());
        click(again.findViewById(R.id.register));
        alert("Account update was successful");
    }

    @Test
    public void ownerChangesPassword() {
        Activity home = loginAsDemo();
        UserProfileFragment profile = profile(home);
        // Each row is current password, new password, confirmation and the expected toast; null
        // marks the try that should pass. For example, "abc" has 3 characters and fails the length
        // rule.
        String[][] tries = {{"nope", "abcd1", "abcd1", "The password you have provided is incorrect"},
                {SmartMallServer.DEMO_PASSWORD, "abc", "abc", "Password should have more that 4 characters"},
                {SmartMallServer.DEMO_PASSWORD, "abcd1", "abcd2", "Passwords do not match"},
                {SmartMallServer.DEMO_PASSWORD, "abcd1", "abcd1", null}};
        click(profile.root.findViewById(R.id.edituser));
        chooseInSheet("Change Password");
        for (String[] t : tries) {
            // Each rejected try shows a new dialog, so every pass reads the latest one again.
            Dialog d = latestDialog();
            ((TextView) d.findViewById(R.id.text)).setText(t[0]);
            ((TextView) d.findViewById(R.id.text2)).setText(t[1]);
            ((TextView) d.findViewById(R.id.text3)).setText(t[2]);
            press(d, DialogInterface.BUTTON_POSITIVE);
            if (t[3] != null) {
                assertEquals(t[3], latestToast());
                // After a rejected try a new dialog, not d, must be on screen.
                assertTrue(latestDialog() != d && latestDialog().isShowing());
            }
        }
        alert("Password updated");
        // The new password is also saved in the app's record store.
        assertEquals("abcd1", Global.getInstance().readrec("password"));
        assertTrue(loginReply("abcd1").contains("firstname"));
        assertTrue(loginReply(SmartMallServer.DEMO_PASSWORD).startsWith("Invalid login"));
    }

    /**
     * Turns alternating key and value arguments into a map: ("phone", "1", "password", "x") gives
     * two entries; an odd count throws on kv[i + 1].
     */
    private static Map<String, String> form(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Asks the server directly how it answers a login with the demo phone and the given password.
     */
    private String loginReply(String password) {
        return server.handle("login", form("phone", SmartMallServer.DEMO_PHONE, "password", password));
    }

    /**
     * A dialog with no message view reads as empty text.
     */
    private static String message(Dialog d) {
        TextView m = d.findViewById(android.R.id.message);
        return m == null ? "" : m.getText().toString();
    }

    /** Waits for a shown alert whose message contains the text. */
    private AlertDialog alert(String text) {
        // The message must match too, since an older alert can still be the latest until the
        // reply's alert is shown.
        waitFor(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing() && message(latestDialog()).contains(text));
        return (AlertDialog) latestDialog();
    }

    private void press(Dialog d, int button) {
        ((AlertDialog) d).getButton(button).performClick();
        // Running the looper lets the click's effects happen before the next step.
        idle();
    }

    /** The form's feedback: a shown alert (then dismissed) or else the latest toast. */
    private void assertShown(String text) {
        Dialog d = latestDialog();
        // An alert counts only if it is showing and has a message; otherwise the toast must be the
        // feedback.
        if (d instanceof AlertDialog && d.isShowing() && !message(d).isEmpty()) {
            assertTrue(message(d), message(d).contains(text));
            // Dismissing the alert keeps it from being read again at the next check.
            d.dismiss();
        } else {
            assertEquals(text, latestToast());
        }
    }

    private UserProfileFragment profile(Activity home) {
        ((BottomNavigationView) home.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_profile);
        // Running the looper lets the tab's fragment be added before the fragment manager is
        // searched.
        idle();
        for (Fragment f : ((AppCompatActivity) home).getSupportFragmentManager().getFragments()) {
            if (f instanceof UserProfileFragment) return (UserProfileFragment) f;
        }
        throw new AssertionError("no profile tab");
    }
}
