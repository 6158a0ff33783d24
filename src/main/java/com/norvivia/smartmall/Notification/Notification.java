package com.norvivia.smartmall.Notification;

import android.support.v4.app.Fragment;

import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.ManagedActivity;
import com.norvivia.smartmall.Utils.InternetReader;
import com.norvivia.smartmall.Utils.OnAlertButtonClickListener;

import org.json.JSONObject;

/**
 * A shop notification from getAllNotifications: who it is from, its message and date, and whether
 * it has been acted upon.
 */
public class Notification {

    private String id = "", message = "", date = "", firstname = "", lastname = "";
    private boolean actedUpon = false, fromGroup = false;

    /**
     * message and date are required; a missing one stops parsing there.
     */
    public Notification fromString(JSONObject json) {
        try {
            id = json.optString("id");
            message = json.getString("message");
            date = json.getString("date");
            firstname = json.optString("firstname");
            lastname = json.optString("lastname");
            actedUpon = Global.toBoolean(json.optString("actedupon"));
            fromGroup = Global.toBoolean(json.optString("fromgroup"));
        } catch (Exception ignored) {
        }
        return this;
    }

    /**
     * Opens the notification in full and marks it acted upon, here and on the server (whose count of
     * those not acted upon is the badge), so its row in the list is no longer bold.
     */
    public void view(ManagedActivity activity) {
        actedUpon = true;
        InternetReader reader = new InternetReader(activity);
        reader.addParams("id", id);
        reader.addParams("shopid", activity.getCurrentShop().getId());
        reader.setUrl("smartmall.php?viewnotification=true");
        reader.setShowProgress(false);
        reader.setOnInternetCompleteListener(response -> {
        });
        reader.setOnErrorListener(error -> {
        });
        reader.start();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NotificationFragment && ((NotificationFragment) fragment).notificationAdapter != null) {
                ((NotificationFragment) fragment).notificationAdapter.notifyDataSetChanged();
            }
        }
        activity.showAlert(getLastname() + " " + getFirstname(), getMessage() + "\n\n" + Global.formatDate(getDate()), new OnAlertButtonClickListener() {
            @Override
            public void onSelect() {
            }

            @Override
            public void onCancel() {
            }
        }, "OK");
    }

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public boolean isActedUpon() {
        return actedUpon;
    }

    public boolean isFromGroup() {
        return fromGroup;
    }
}
