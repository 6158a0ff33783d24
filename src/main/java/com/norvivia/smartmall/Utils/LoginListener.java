package com.norvivia.smartmall.Utils;

/**
 * Outcome of a login: logged in, or failed with the server reply or an error text.
 */
public interface LoginListener {
    void onLoggedIn();

    void onFail(String message);
}
