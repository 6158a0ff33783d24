package com.norvivia.smartmall.UserAccountManager;

import com.norvivia.smartmall.Global;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in user (element 0 of the login reply) or a shop user from getusers. toString gives
 * back the JSON that fromJSONObject reads.
 */
public class User {

    private String id = "", firstname = "", lastname = "", email = "", phoneNumber = "", role = "";
    private boolean suspended = false, shopOwner = false;

    /**
     * Index 0 of the spinner is a prompt; a role must be picked from index 1 on.
     */
    public static String[] getRoles() {
        return new String[]{"Select Role", "Manager", "Cashier"};
    }

    /**
     * Reads the user from the raw login reply. Anything unparsable leaves this user blank, i.e.
     * not logged in.
     */
    public User fromString(String loginResponse) {
        try {
            return fromJSONObject(new JSONArray(loginResponse).getJSONObject(0).toString());
        } catch (Exception ignored) {
        }
        return this;
    }

    /**
     * id, firstname and lastname are required; a missing one stops parsing there. The rest are
     * optional.
     */
    public User fromJSONObject(String data) {
        try {
            JSONObject json = new JSONObject(data);
            id = json.getString("id");
            firstname = json.getString("firstname");
            lastname = json.getString("lastname");
            email = json.optString("email");
            phoneNumber = json.optString("phone");
            role = json.optString("role");
            suspended = Global.toBoolean(json.optString("suspended"));
            shopOwner = Global.toBoolean(json.optString("isowner"));
        } catch (Exception ignored) {
        }
        return this;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", getId());
            json.put("firstname", getFirstname());
            json.put("lastname", getLastname());
            json.put("email", getEmail());
            json.put("phone", getPhoneNumber());
            json.put("role", role);
            json.put("suspended", String.valueOf(isSuspended()));
            json.put("isowner", String.valueOf(isShopOwner()));
        } catch (Exception ignored) {
        }
        return json.toString();
    }

    public boolean isNotLoggedIn() {
        return getId().length() < 1;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    /**
     * Surname first, as the server names sellers ("lastname firstname").
     */
    public String getFullName() {
        return (getLastname() + " " + getFirstname()).trim();
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * An owner without a stored role shows as "Shop Owner".
     */
    public String getRole() {
        return role.length() < 1 && isShopOwner() ? "Shop Owner" : role;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public boolean isShopOwner() {
        return shopOwner;
    }
}
