/*
 * Application object that keeps a static handle to itself and, on start, sets up multidex, the
 * Paystack SDK and the exception helper. It also hosts shared helpers. Small records are saved as
 * MCrypt-encrypted private files under fixed names: session token, host address, update flag and
 * password. Runnables are posted through a Handler made at construction. Static helpers parse and
 * format numbers, currency, dates, plurals and e-mail addresses. Record getters rely on readrec
 * returning its default, an empty string, when a file is missing or cannot be decrypted, and they
 * fall back from there.
 */
package com.norvivia.smartmall;

import android.content.Context;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import co.paystack.android.PaystackSdk;

import com.norvivia.smartmall.Utils.ExceptionHelper;
import com.norvivia.smartmall.Utils.InternetReader;
import com.norvivia.smartmall.Utils.MCrypt;
import com.norvivia.smartmall.Utils.MyBase64;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Global extends MultiDexApplication {

    /**
     * Assigned in the constructor, so getInstance throws IllegalStateException until the platform
     * has built the application object.
     */
    private static Global instance;

    public static final String naira = "\u20A6";
    public static String businessLine = "2340000000000";
    public String techCareLine = "2340000000000";
    /**
     * Made with the no-argument Handler constructor, so it posts to the looper of the thread that
     * constructs the application, which the runOnUiThread methods rely on.
     */
    private final Handler handler;

    public Global() {
        instance = this;
        handler = new Handler();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PaystackSdk.initialize(getApplicationContext());
        ExceptionHelper.init(this);
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext because MultiDex.install needs the base context to be
        // attached.
        MultiDex.install(this);
    }
    public static Global getInstance() {
        if (instance == null) {
            throw new IllegalStateException();
        }
        return instance;
    }

    public static String getDate() {
        Calendar now = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//2001-07-04 12:08:56
        return formatter.format(now.getTime());
    }

    public static String getSimpleDate() {
        Calendar now = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(now.getTime());
    }

    public void runOnUiThread(Runnable r) {
        this.handler.post(r);
    }

    public void runOnUiThreadDelay(Runnable r, long delay) {
        this.handler.postDelayed(r, delay);
    }

    public void saveSessionToken(String token) {
        saverec("sdasflkj", token);
    }

    /**
     * An empty result means no readable record, so 32 random bytes are Base64-encoded, saved and
     * returned; later calls then read back the same token.
     */
    public String getSessionToken() {
        String token = readrec("sdasflkj");
        if (token.length() < 1) {       //we d ont have it yet
            final byte[] seed = new byte[32];
            new SecureRandom().nextBytes(seed);
            MyBase64 base64 = new MyBase64();
            token = base64.encode(seed);
            saveSessionToken(token);
        }
        return token;
    }

    public static String toSentenceCase(String toFix) {
        return toSentenceCase(toFix, false);
    }

    /**
     * Only a string longer than one character, with an uppercase first character and
     * lcaseAlreadyAllowed true, is returned untouched; every other input goes through capitalize.
     */
    public static String toSentenceCase(String toFix, boolean lcaseAlreadyAllowed) {
        if (toFix.length() > 1) {
            String first = toFix.substring(0, 1);
            if (!first.toLowerCase().equals(first)) { //the first is already capital
                if (lcaseAlreadyAllowed) {
                    return toFix; //return as it is
                }
            }
        }
        return capitalize(toFix);
    }

    private static String capitalize(String line) {
        StringBuffer result = new StringBuffer();
        // CASE_INSENSITIVE lets [a-z] match ASCII letters of either case, so each run of letters
        // is rewritten, and other characters pass through via appendReplacement and appendTail;
        // "o'neil 2x" becomes "O'Neil 2X".
        Pattern p = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(line);
        while (m.find()) {
            m.appendReplacement(result, m.group(1).toUpperCase() + m.group(2).toLowerCase());
        }
        return m.appendTail(result).toString();
    }

    /**
     * "12.9" fails Integer.parseInt, falls back to getDouble and is truncated by the cast to 12;
     * unparseable text or null ends as 0.
     */
    public static int getIntegerValue(String value) {
        try {
            int number = Integer.parseInt(value);
            return number;
        } catch (Exception e) {
            Log.d("xxxxx", "error parsing " + value + " trying double");
            int dub = (int) getDouble(value);
            return dub;
        }
    }

    public static double getDouble(String value) {
        try {
            double number = Double.parseDouble(value);
            return number;
        } catch (Exception e) {
            Log.d("xxxxx", "erro rparsing double " + value);
            return 0;
        }
    }

    /**
     * Reads one character at a time until -1 and closes the reader; on any failure it returns text
     * starting with "error in convert" instead of throwing.
     */
    public String Input2string(InputStreamReader is) {
        try {
            StringBuffer readin = new StringBuffer();

            int x;
            while ((x = is.read()) != -1) {
                readin.append((char) x);
            }
            is.close();
            return readin.toString();
        } catch (Exception e) {
            return "error in convert " + e.toString();
        }
    }

    /**
     * A null string throws inside the try and is caught, so the result is false.
     */
    public static boolean toBoolean(String string) {
        boolean status = false;
        try {
            status = string.equalsIgnoreCase("true") || string.equalsIgnoreCase("1") ? true : false;
        } catch (Exception e) {

        }
        return status;
    }

    /**
     * Splits on the literal delimiter, not a regular expression, and keeps empty pieces: "a,,b,"
     * with "," gives "a", "", "b", "". A line without the delimiter comes back as a one-element
     * array.
     */
    public static String[] split(String line, String delim) {
        String[] parts = new String[1];    //single for default
        parts[0] = line;
        if (line.indexOf(delim) == -1) {
            return parts;
        }
        String remaining = line;
        Vector< String> receiver = new Vector<String>();
        try {
            int cpos = 0;
            while (cpos != -1) {
                cpos = remaining.indexOf(delim);
                if (cpos != -1) {
                    receiver.addElement(remaining.substring(0, cpos));
                    remaining = remaining.substring(cpos + delim.length(), remaining.length());
                } else {
                    receiver.addElement(remaining.substring(0, remaining.length())); // still add last item
                }
            }
            parts = new String[receiver.size()];
            for (int i = 0; i < parts.length; i++) {
                parts[i] = receiver.elementAt(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new String[]{line};
        }
        return parts;
    }

    /**
     * MODE_PRIVATE replaces any earlier content of the record.
     */
    public void saverec(String recName, String record) {
        try {
            FileOutputStream fos = openFileOutput(recName, Context.MODE_PRIVATE);
            try {
                MCrypt mcrypt = new MCrypt();
                /* Encrypt */
                fos.write(mcrypt.encrypt(record));
            } catch (Exception e) {
                e.printStackTrace();
            }
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String readrec(String recName, Context ctx) {
        return readrec(recName, "", ctx);
    }

    /**
     * Lines are joined without separators before decryption, and any exception, such as a missing
     * file or a failed decrypt, yields defaultValue; this static form takes a context so it can be
     * called without the instance.
     */
    public static String readrec(String recName, String defaultValue, Context ctx) {
        try {
            FileInputStream fis = ctx.openFileInput(recName);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
            }
            bufferedReader.close();
            String contents = new String(sb);
            MCrypt mcrypt = new MCrypt();
            String decrypted = mcrypt.decryptToStringAndBase64Decode(contents);
            return decrypted;
        } catch (Exception e) {

        }
        return defaultValue;
    }

    public String readrec(String recName) {
        return readrec(recName, "");
    }

    public String readrec(String recName, String defaultValue) {
        Context ctx = getApplicationContext();
        return readrec(recName, defaultValue, ctx);
    }

    public void updateConnectionIPAddress(String IPADDRESS) {
        saverec("ipaddress_", IPADDRESS);
    }

    public String getConnectionIPAddress() {
        String IP = readrec("ipaddress_");      //get saved
        // Falls back to InternetReader.defaultHost when no address has been saved.
        IP = (IP.length() < 1) ? InternetReader.defaultHost : IP;
        return IP;
    }

    public void registerUpdate(boolean status) {
        saverec("newupdate", String.valueOf(status));
    }

    /**
     * Only "true" in any letter case counts; a missing record reads as "" and gives false.
     */
    public boolean isUpdateAvailable() {
        String status = readrec("newupdate");
        if (status.equalsIgnoreCase("true")) {
            return true;
        }
        return false;
    }

    public String getAppName() {
        return getResources().getString(R.string.app_name);
    }

    /**
     * Commas and the naira sign are stripped, the number is cut to an int and regrouped for the
     * default locale: "₦1,234.56" becomes 1234 and shows as "₦1,234" where commas group digits.
     */
    public static String formatCurrency(String strAmount) {
        String textAmount = strAmount.replace(",", "");
        textAmount = textAmount.replace(Global.naira, "");//remove naria
        String toShow = Global.naira + NumberFormat.getInstance().format(Global.getIntegerValue(textAmount));
        return toShow;

    }

    /**
     * The full timestamp format is tried first, then the date-only one, so "2019-03-21" becomes
     * "21-Mar-2019"; input matching neither is returned unchanged.
     */
    public static String formatDate(String decodeValue) {
        try {
            //2019-03-21 08:35:25
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MMM-yyyy h:mm a");
            Date date = sdf.parse(decodeValue);
            String realTime = outputFormat.format(date);
            return realTime;
        } catch (Exception e) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MMM-yyyy");
                Date date = sdf.parse(decodeValue);
                String realTime = outputFormat.format(date);
                return realTime;
            } catch (Exception e2) {
                /**failed**/
            }
        }

        return decodeValue;
    }

    public static boolean isValidEmailAddress(String email) {
        String ePattern = "[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+";
        boolean status1 = email.matches(ePattern);
        ePattern = "[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+.+[a-z]+";
        boolean status2 = email.matches(ePattern);
        return ((status1 || status2) && (email.length() > 0)) ? true : false;
    }

    public static String formatReturnText(String count, String string) {
        return formatReturnText(Global.getIntegerValue(count), string);
    }

    /**
     * Every count except exactly 1 gets the "s", so formatText(0, "item") gives "0 items".
     */
    public static String formatReturnText(int count, String string) {
        return count != 1 ? string + "s" : string;
    }

    public static String formatText(int count, String word) {
        return count + " " + formatReturnText(count, word);
    }

    public void savePassword(String token) {
        saverec("password", token);
    }

    /**
     * Returns "" when no password record can be read.
     */
    public String getLoginPassword() {
        return readrec("password");
    }
}
