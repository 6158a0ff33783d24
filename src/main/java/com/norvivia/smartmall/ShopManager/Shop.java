/*
 * Holds one shop's details, fills them from a server login response and writes them back out as
 * JSON through toString. Subscription state is worked out from the expiration timestamp.
 * getSubscriptionDaysRemaining turns it into whole days, clamped at zero, and the warning, message
 * and expiry checks all build on that count. Parsing never throws: a bad response leaves the
 * object as it was, and a missing required key stops filling at that point.
 */
package com.norvivia.smartmall.ShopManager;

import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.ManagedActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Shop {

    String name = "";
    String id = "";
    String address = "";
    String ownerid = "";
    String state = "";
    String phoneNumber = "";
    String email = "";
    int usercount = 0;
    String expiration = "",lastSubscription = "";
    /**
     * Defaults to true, so the dashboard stays open to every user unless a parsed response sets it
     * otherwise.
     */
    private boolean allowDashBoardToAll = true;

    public int getUsercount() {
        return usercount;
    }

    public void setUsercount(int usercount) {
        this.usercount = usercount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getOwnerid() {
        return ownerid;
    }

    public void setOwnerid(String ownerid) {
        this.ownerid = ownerid;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id",getId());
            jsonObject.put("name",getName());
            jsonObject.put("address",getAddress());
            jsonObject.put("state",getState());
            jsonObject.put("ownerid",getOwnerid());
            jsonObject.put("phone",getPhoneNumber());
            jsonObject.put("last_sub",getLastSubscription());
            jsonObject.put("expiration",getExpiration());
            // The count and the flag are written as strings, and fromJSONObject reads them back
            // with getString.
            jsonObject.put("usercount",String.valueOf(getUsercount()));
            jsonObject.put("allowdashboardtoall",String.valueOf(isAllowDashBoardToAll()));
        } catch (Exception e) {}
        return jsonObject.toString();
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean hasNotBeenSetUp() {
        // A shop counts as not set up when its id is empty or it has no users yet, e.g. id "7"
        // with usercount 0.
        return getId().length() < 1 || getUsercount() < 1;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Shop fromLoginString(String serverResponse) {
        try {
            JSONArray jsonArray = new JSONArray(serverResponse);
            // The shop object is the second element of the response array; any parse failure
            // returns this unchanged.
            JSONObject userObject = jsonArray.getJSONObject(1);
            return fromJSONObject(userObject);
        } catch (Exception ignored) {

        }
        return this;
    }

    private Shop fromJSONObject(JSONObject userObject) {
        try {
            // These six keys are required: the first one missing jumps to the outer catch, so it
            // and every later field keep their previous values.
            setName(userObject.getString("name"));
            setAddress(userObject.getString("address"));
            setState(userObject.getString("state"));
            setPhoneNumber(userObject.getString("phone"));
            setEmail(userObject.getString("email"));
            setId(userObject.getString("id"));
            // Expiration, last_sub and usercount each have their own catch, so a missing key keeps
            // the old value and parsing moves on.
            try{
                setExpiration(userObject.getString("expiration"));
            }catch (Exception ignored){}
            try {
                setLastSubscription(userObject.getString("last_sub"));
            }catch (Exception ignored){}
            try {
                setUsercount(Global.getIntegerValue(userObject.getString("usercount")));
            } catch (Exception ignored) {
            }
            // This key sits outside any inner try, but it is the last step, so a missing key skips
            // nothing else.
            setAllowDashBoardToAll(Global.toBoolean(userObject.getString("allowdashboardtoall")));
        } catch (Exception ignored) {
        }
        return this;

    }

    public String getExpiration() {
        return expiration;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public String getLastSubscription() {
        return lastSubscription;
    }

    public void setLastSubscription(String lastSubscription) {
        this.lastSubscription = lastSubscription;
    }

    public String getSubscriptionDaysLeft(){
        if(getSubscriptionDaysRemaining() < 0){
            return "0 days";
        }
        // Global.formatText builds the label from the day count and the unit word.
        return Global.formatText(getSubscriptionDaysRemaining(),"day");
    }

    public int getSubscriptionDaysRemaining(){
        try{
            String dateString = getExpiration();
            // Expiration must match this pattern in the device's default time zone; an empty or
            // differently formatted value throws and yields 0.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date myDate = sdf.parse(dateString);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(myDate);
            Calendar now = Calendar.getInstance();

            long diff = calendar.getTimeInMillis() - now.getTimeInMillis();
            // Integer division truncates toward zero: 36 hours left gives 1, 23 hours gives 0, and
            // 30 hours past gives -1, which is clamped to 0 below.
            long days =  diff / (24 * 60 * 60 * 1000);
            if(days < 0){
                return 0;
            }
            return (int)days;
        }catch(Exception ignored){
            return 0;
        }
    }

    public boolean shouldBeWarned(){
        // The warning also fires for expired or unparseable dates, since both count as 0 days.
        return getSubscriptionDaysRemaining() <= 5;
    }

    public String getSubscriptionMessage(){
        int daysRemaining = getSubscriptionDaysRemaining();
        // Zero covers an expired shop, an unparseable date and a shop with less than 24 hours
        // left.
        if(daysRemaining <= 0) {
            return "Your shop has no active subscription. Tap here to subscribe";
        }
        return "Subscription to this shop expires in " + Global.formatText(daysRemaining,"day") + ". Tap here to re-subscribe";
    }

    public boolean hasExpired(){
        // Because days are truncated, a shop with under a day remaining already counts as expired.
        return getSubscriptionDaysRemaining() <= 0;
    }

    public boolean isAllowDashBoardToAll() {
        return allowDashBoardToAll;
    }

    public void setAllowDashBoardToAll(boolean allowDashBoardToAll) {
        this.allowDashBoardToAll = allowDashBoardToAll;
    }

    public boolean canViewDashboard(ManagedActivity activity) {
        // The shop owner can always view the dashboard; other users can only when the shop flag
        // allows it.
        return activity.getCurrentUser().isShopOwner() || isAllowDashBoardToAll();
    }
}
