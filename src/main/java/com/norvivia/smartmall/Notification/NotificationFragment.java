/*
 * Shows the current shop's notifications in a list with pull-to-refresh. setUpView finds the views
 * and calls loadActivity, which builds the adapter over the shared notifications list, fills it at
 * once from a JSON string cached under a key for each shop, and then posts a network load. The
 * server reply replaces the list contents and is cached under the same key. The callback then
 * stops the refresh spinner and notifies the adapter. One fragment instance is kept in a static
 * field and handed out by getInstance, and tapping a row calls view on that notification.
 */
package com.norvivia.smartmall.Notification;

import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.ManagedFragment;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.Utils.DynamicListAdapter;
import com.norvivia.smartmall.Utils.InternetReader;
import com.norvivia.smartmall.Utils.OnActionCompleteListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFragment extends ManagedFragment {
    /**
     * Cleared and refilled in place, never reassigned, because the adapter is constructed with
     * this same object and the row and click handlers index into it by position.
     */
    public final NotificationListObject notifications = new NotificationListObject();
    /**
     * Holds the single instance that getInstance creates on first call and then returns every
     * time.
     */
    static NotificationFragment fragment;
    DynamicListAdapter notificationAdapter;
    SwipeRefreshLayout swipeRefreshLayout;
    ListView listView;


    public static ManagedFragment getInstance() {
        if (fragment == null) {
            fragment = new NotificationFragment();
        }
        return fragment;
    }

    @Override
    public int getLayout() {
        return R.layout.notification_fragment;
    }

    @Override
    public void setUpView() {
        // Both views must be found before loadActivity runs, since it sets the adapter and
        // listeners on them.
        swipeRefreshLayout = root.findViewById(R.id.activity_main_swipe_refresh_layout);
        listView = root.findViewById(R.id.listView);

        loadActivity();
    }

    @Override
    public void refreshFragment() {

    }

    @Override
    public void hideMenu(int code) {

    }

    /**
     * Replaces the current list with the entries. The first entry that throws stops the loop;
     * entries already added stay, and the adapter is not notified in that case.
     */
    private void parseNotifications(JSONArray array) {
        notifications.clear();
        try {
            for (int a = 0; a < array.length(); a++) {
                JSONObject object = array.getJSONObject(a);
                notifications.add(new Notification().fromString(object));
            }
            notificationAdapter.notifyDataSetChanged();
        } catch (Exception ignored) {
        }
    }

    void loadNotifications() {
        // Both a good reply and a failure (null) end here, so the spinner always stops; after a
        // failed parse the list has already been cleared and shows empty.
        loadNotifications(o -> {
            swipeRefreshLayout.setRefreshing(false);
            notificationAdapter.notifyDataSetChanged();
        });
    }

    public void loadNotifications(OnActionCompleteListener onActionCompleteListener) {
        InternetReader internetReader = new InternetReader(managedActivity);
        internetReader.addParams("shopid", managedActivity.getCurrentShop().getId());
        internetReader.addParams("myid", managedActivity.getCurrentUser().getId());
        internetReader.setUrl("smartmall.php?getAllNotifications=true");
        internetReader.setOnInternetCompleteListener((String result) -> {
            // The list is emptied before parsing, so a reply that is not a JSON array leaves it
            // empty.
            notifications.clear();
            try {
                JSONArray jsonArray = new JSONArray(result);
                // A bad entry stops the loop but still lets the raw reply be cached and the
                // partial list be passed on.
                try {
                    for (int a = 0; a < jsonArray.length(); a++) {
                        JSONObject object = jsonArray.getJSONObject(a);
                        notifications.add(new Notification().fromString(object));
                    }
                } catch (Exception ignored) {
                }
                // The key matches the one read in loadActivity, for example shop id "12" gives
                // "mynotification_12".
                managedActivity.global.saverec("mynotification_"+managedActivity.getCurrentShop().getId(), result);
                onActionCompleteListener.onComplete(notifications);
            } catch (JSONException e) {
                managedActivity.toast("Could not connect");
                onActionCompleteListener.onComplete(null);
            }
        });
        internetReader.setProgressMessage("Loading groups");
        internetReader.setShowProgress(false);
        // Network errors report null, the same as an unparsable reply.
        internetReader.setOnErrorListener(s -> onActionCompleteListener.onComplete(null));
        internetReader.start();
    }

     void loadActivity() {

        // The adapter is created before the cached data is parsed, because parseNotifications
        // notifies it.
        notificationAdapter = new DynamicListAdapter(notifications, managedActivity) {
            @Override
            public boolean isFiltered(Object object, String query) {
                return false;
            }

            @Override
            public int getView() {
                return R.layout.notification_list_item;
            }

            @Override
            public View setUpView(View view, Object object, int position) {
                try {
                    TextView message = view.findViewById(R.id.senderName);
                    TextView date = view.findViewById(R.id.sender_time);
                    TextView title = view.findViewById(R.id.title);

                    Notification notification = notifications.get(position);
                    message.setText(notification.getMessage());
                    date.setText(Global.formatDate(notification.getDate()));
                    title.setText(notification.getLastname() + " " + notification.getFirstname());
                    // Both branches use black; only the weight differs, bold marking a
                    // notification not yet acted upon.
                    if (notification.isActedUpon()) {
                        title.setTextColor(ContextCompat.getColor(managedActivity, R.color.black));
                        message.setTextColor(ContextCompat.getColor(managedActivity, R.color.black));
                        message.setTypeface(null, Typeface.NORMAL);
                        title.setTypeface(null, Typeface.NORMAL);
                    } else {
                        title.setTextColor(ContextCompat.getColor(managedActivity, R.color.black));
                        message.setTextColor(ContextCompat.getColor(managedActivity, R.color.black));
                        message.setTypeface(null, Typeface.BOLD);
                        title.setTypeface(null, Typeface.BOLD);
                    }

                } catch (Exception ignored) {
                }
                return view;
            }
        };

        listView.setAdapter(notificationAdapter);
        // The post queues the network load, so the cached entries parsed just below are shown
        // first.
        swipeRefreshLayout.post(() -> {
            swipeRefreshLayout.setRefreshing(true);
            loadNotifications();
        });

        try {
            String notify = managedActivity.global.readrec("mynotification_"+managedActivity.getCurrentShop().getId());
            JSONArray jsonArray = new JSONArray(notify);
            parseNotifications(jsonArray);
        } catch (JSONException ignored) {
        }
        // Resolves to the no-argument overload, since the refresh callback takes no arguments.
        swipeRefreshLayout.setOnRefreshListener(this::loadNotifications);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Notification notification = notifications.get(position);
            notification.view(managedActivity);
        });

    }
}
