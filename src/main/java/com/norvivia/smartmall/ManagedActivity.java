/*
 * A shared base activity that keeps a static reference to its latest instance, loads the saved
 * login record into the current user and shop, and opens the shop database. It offers helpers for
 * alert and text-entry dialogs, date and time pickers, image picking with cropping, file
 * selection, barcode scanning, sound playback and server calls through InternetReader. Callbacks
 * are kept in fields before each external activity starts, and onActivityResult routes results by
 * request code to the dynamic listener, the crop flow or the file-pick flow. Login stores the
 * server reply and credentials, then rebuilds local products and categories before reporting
 * success, and category and stock edits log in again to refresh that data.
 */
package com.norvivia.smartmall;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.cocosw.bottomsheet.BottomSheet;
import com.edwardvanraak.materialbarcodescanner.MaterialBarcodeScanner;
import com.edwardvanraak.materialbarcodescanner.MaterialBarcodeScannerActivity;
import com.edwardvanraak.materialbarcodescanner.MaterialBarcodeScannerBuilder;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.norvivia.smartmall.Database.DatabaseHelper;
import com.norvivia.smartmall.Database.DbValues;
import com.norvivia.smartmall.ProductManager.Product;
import com.norvivia.smartmall.ShopManager.ProductCategory;
import com.norvivia.smartmall.ShopManager.Shop;
import com.norvivia.smartmall.UserAccountManager.User;
import com.norvivia.smartmall.Utils.Attachment;
import com.norvivia.smartmall.Utils.BaseActivity;
import com.norvivia.smartmall.Utils.DoubleStringSelectionListener;
import com.norvivia.smartmall.Utils.DynamicMenuButton;
import com.norvivia.smartmall.Utils.ExceptionHelper;
import com.norvivia.smartmall.Utils.FileUtils;
import com.norvivia.smartmall.Utils.ImageLoadingUtils;
import com.norvivia.smartmall.Utils.InternetReader;
import com.norvivia.smartmall.Utils.LoginListener;
import com.norvivia.smartmall.Utils.OnActionCompleteListener;
import com.norvivia.smartmall.Utils.OnAlertButtonClickListener;
import com.norvivia.smartmall.Utils.OnImageSelectListener;
import com.norvivia.smartmall.Utils.OnTrippleButtonClickListener;
import com.norvivia.smartmall.Utils.PermissionRequestListener;
import com.norvivia.smartmall.Utils.RealPathUtils;
import com.norvivia.smartmall.Utils.SelectAttachmentListener;
import com.norvivia.smartmall.Utils.StringSelectionListener;
import com.norvivia.smartmall.Utils.TaskLoader;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import net.yazeed44.imagepicker.model.ImageEntry;
import net.yazeed44.imagepicker.util.Picker;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagedActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, Picker.PickListener {
    public static final String DATEPICKER_TAG = "datepicker";
    public static final String TIMEPICKER_TAG = "timepicker";
    /**
     * Assigned on every onCreate and never cleared, so getInstance returns whichever instance was
     * created most recently.
     */
    private static ManagedActivity managedActivity;
    /**
     * Static and replaced on every scanBarCode call, so only the latest caller receives scan
     * results.
     */
    static OnActionCompleteListener onProductScannedListener;
    /**
     * Request code for the ACTION_GET_CONTENT pick started by selectFileFromPhone;
     * onActivityResult matches it to run the attachment branch.
     */
    public static final int FILE_PICKER_CODE = 890;
    public DatePickerDialog datePickerDialog;
    TimePickerDialog timePickerDialog;
    public DatabaseHelper dBase;
    public Picker.Builder pickerBuilder;
    public MediaPlayer mPlayer;
    /**
     * Static crop settings written by openMyCamera once permission is granted, and read by
     * startCropImageActivity(Uri) after the picker returns.
     */
    static boolean setFixedAspectRatio;
    /**
     * Set only inside openMyCamera's permission callback; setImage calls it and swallows the
     * exception when it is still null.
     */
    OnImageSelectListener onSingleImageSelectedListener;
    public DatePickerDialog.OnDateSetListener onDateSetListener;
    TimePickerDialog.OnTimeSetListener onTimeSetListener;
    ProgressDialog pd;
    /**
     * Shared by both text-entry dialog builders; their button handlers dismiss whatever dialog
     * this field holds at click time.
     */
    AlertDialog textProviderDialog;
    MaterialBarcodeScanner materialBarcodeScanner;
    /**
     * Captured from the scanner inside the result listener so a later scanBarCode call can close
     * the scanner screen before starting a new one.
     */
    public Activity barCodeScannerActivity;
    /**
     * Millisecond time of the previous back press; it starts at 0, so the first press never counts
     * as a double press.
     */
    private long lastBackPressTime;
    static CropImageView.CropShape cropShape = CropImageView.CropShape.RECTANGLE;
    public Uri mCropImageUri;
    public Global global;
    /**
     * dynamicRequestCode and onDynamicRequestListener form a single slot, so starting a second
     * tracked activity before the first returns replaces the first one's code and callback.
     */
    private int dynamicRequestCode;
    OnActionCompleteListener onDynamicRequestListener;
    private Shop currentShop = new Shop();
    private User currentUser = new User();
    boolean isVibrate = true;
    /**
     * True from the moment selectDate shows the picker until onDateSet runs; selectDate pairs it
     * with isAdded to skip a second open.
     */
    boolean isDateOpen = false;
    /**
     * Time of the last accepted barcode result, used to drop repeats that arrive within one
     * second.
     */
    private Long lastTime = 0L;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: global must be set before loadUserSettings reads from it, and
        // pd must exist before Login or insertProductsIntoDatabase call show or dismiss on it.
        super.onCreate(savedInstanceState);
        managedActivity = this;
        global = (Global) getApplicationContext();
        // The picker theme depends on whether this screen has a support action bar.
        pickerBuilder = (new Picker.Builder(this, this, getSupportActionBar() == null ? R.style.MIP_theme2 : R.style.AppTheme2));
        loadUserSettings();
        pd = new ProgressDialog(this);
        setContentView(R.layout.activity_managed);
        Calendar c = Calendar.getInstance();
        // Both pickers open on the current date and time; Calendar.MONTH is zero-based, so January
        // is passed as 0. The time picker uses 12-hour mode because its fourth argument is false.
        datePickerDialog = DatePickerDialog.newInstance(ManagedActivity.this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), isVibrate);
        timePickerDialog = TimePickerDialog.newInstance(ManagedActivity.this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false, isVibrate);
        initialiseDatabase();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the platform's permission results to the permissions library; without this the
        // PermissionsResultAction callbacks in getFilePickerPermission never run.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    public void initialiseDatabase() {
        // Replaces the helper each time it is called; insertProductsIntoDatabase also builds a
        // fresh one after a login.
        dBase = new DatabaseHelper(this, DbValues.getShopDBName(this));
    }

    public void loadUserSettings() {
        // The user and the shop are both parsed from the same saved "login" record, the one Login
        // stores from the server reply.
        setCurrentUser(new User().fromString(global.readrec("login")));
        setCurrentShop(new Shop().fromLoginString(global.readrec("login")));
    }

    /**
     * Places the text on the system clipboard under a fixed label, then shows msg as a long toast.
     */
    public void copyToClipBoard(String text, String msg) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("FusionMobile", text);
        clipboard.setPrimaryClip(clip);
        toast(msg);
    }

    /**
     * Opens the messaging service's send link, restricted to its app package; the message is
     * URL-encoded as UTF-8, while the number is appended unchanged. If no activity can handle the
     * intent, or anything throws, the user gets a not-installed toast instead.
     */
    public void sendWhatsAppMessage(String toNumber, String message) {
        try {
            PackageManager pm = ManagedActivity.getInstance().getPackageManager();
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            String url = "https://api.whatsapp.com/send?phone=" + toNumber + "&text=" + URLEncoder.encode(message, "UTF-8");
            sendIntent.setPackage("com.whatsapp");
            sendIntent.setData(Uri.parse(url));
            if (sendIntent.resolveActivity(pm) != null) {
                startActivity(sendIntent);
            } else {
                toast("WhatsApp is not Installed");
            }
        } catch (Exception e) {
            ManagedActivity.getInstance().toast("WhatsApp is not Installed");
        }
    }

    public Shop getCurrentShop() {
        return currentShop;
    }

    public void setCurrentShop(Shop currentShop) {
        this.currentShop = currentShop;
    }

    public User getCurrentUser() {
        // Reloads lazily, so a user saved to storage after this screen was created is picked up
        // the first time it is requested.
        if (currentUser.isNotLoggedIn())
            currentUser = new User().fromString(global.readrec("login"));
        return currentUser;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }

    /**
     * On Honeycomb and later the display size fills a Point; older versions use the older width
     * getter. startCropImageActivity uses the result for its square ratio.
     */
    public int getWidth() {
        Point size = new Point();
        WindowManager windowManager = getWindowManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Display display = getWindowManager().getDefaultDisplay();
            display.getSize(size);
            return size.x;
        } else {
            Display display = windowManager.getDefaultDisplay();
            return display.getWidth();
        }
    }

    /**
     * Same as getWidth, but for the vertical size.
     */
    public int getHeight() {
        Point size = new Point();
        WindowManager windowManager = getWindowManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Display display = getWindowManager().getDefaultDisplay();
            display.getSize(size);
            return size.y;
        } else {
            Display display = windowManager.getDefaultDisplay();
            return display.getHeight();
        }
    }


    /**
     * Returns the package versionName string, or "1.0" when the package lookup fails; checkUpdate
     * sends this value to the server as "version".
     */
    public String getVersionCode() {
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            return "1.0";
        }
    }

    public void showUpdateNotification() {
        // The flag is set before the dialog shows, so a later checkUpdate(false) shows this notice
        // again without going to the network until Update is chosen or a check clears it.
        global.registerUpdate(true);
        this.showAlert("A newer version of " + getString(R.string.app_name) + " is now available. Click 'Update' to get it now.", new OnAlertButtonClickListener() {
            @Override
            public void onSelect() {
                // Update opens the store page from getUpdateURL and clears the flag; Cancel leaves
                // it set.
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getUpdateURL()));
                startActivity(marketIntent);
                global.registerUpdate(false);

            }

            @Override
            public void onCancel() {

            }
        }, "Update", "Cancel");
    }

    public String getUpdateURL() {
        return getDownloadPath();
    }

    public void showalert(String s) {
        this.showAlert(s);
    }

    /**
     * A message with a single OK button, no title and a listener that does nothing.
     */
    public void showAlert(String s) {
        this.showAlert(null, s, new OnAlertButtonClickListener() {
            @Override
            public void onSelect() {

            }

            @Override
            public void onCancel() {

            }
        }, "OK");
    }

    /**
     * Unlike the neighbouring overload, the button labels come before the handler here; both end
     * in the six-argument form with no neutral button.
     */
    public AlertDialog.Builder showAlert(String s, String option1, String option2, final OnAlertButtonClickListener handler) {
        return showAlert(null, s, handler, option1, option2, null);
    }

    /**
     * With option2 null, only the positive button is shown.
     */
    public AlertDialog.Builder showAlert(String s, OnAlertButtonClickListener handler, String option) {
        return showAlert(s, handler, option, null);
    }

    public AlertDialog.Builder showAlert(String s, OnAlertButtonClickListener handler, String option1, String option2) {
        return showAlert(null, s, handler, option1, option2, null);
    }

    public void showAlert(String title, String s, OnAlertButtonClickListener handler, String option) {
        showAlert(title, s, handler, option, null, null);
    }

    /**
     * Adapts a two-button listener to the three-button one; a neutral click is reported as
     * onCancel.
     */
    public AlertDialog.Builder showAlert(String title, String s, OnAlertButtonClickListener handler, String option1, String option2, String option3) {
        return showAlert(title, s, new OnTrippleButtonClickListener() {
            @Override
            public void onSelect() {
                handler.onSelect();
            }

            @Override
            public void onCancel() {
                handler.onCancel();
            }

            @Override
            public void onNeutral() {
                handler.onCancel();
            }
        }, option1, option2, option3);
    }

    /**
     * The dialog is built non-cancelable and only becomes cancelable by back or outside tap when
     * option1 is not "Cancel" and option2 is present and not "Cancel". For example, ("Update",
     * "Cancel") stays modal, while ("Yes", "No") can be dismissed. option1 must be non-null
     * because equalsIgnoreCase is called on it.
     */
    public AlertDialog.Builder showAlert(String title, String s, final OnTrippleButtonClickListener handler, String option1, String option2, String option3) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(s)
                .setCancelable(false)
                .setPositiveButton(option1, (dialog, id) -> {
                    // The positive button dismisses before calling the handler, while the negative
                    // one calls the handler first and then dismisses.
                    dialog.dismiss();
                    handler.onSelect();

                });
        if (!option1.equalsIgnoreCase("Cancel")) {
            if (option2 != null) {
                if (!option2.equalsIgnoreCase("Cancel")) {
                    builder.setCancelable(true);
                }
            }
        }

        if (title != null) {
            builder.setTitle(title);
        }
        if (option3 != null) {
            builder.setNeutralButton(option3, (dialog, which) -> {
                dialog.dismiss();
                handler.onNeutral();
            });
        }
        if (option2 != null) {
            builder.setNegativeButton(option2, (dialog, id) -> {
                handler.onCancel();
                dialog.dismiss();
            });
        }

        // Any exception from show is swallowed, so the dialog simply does not appear; the builder
        // is returned either way.
        try {
            builder.show();
        } catch (Exception e) {
        }
        return builder;
    }

    public void checkUpdate(boolean force) {
        // A cached update flag shows the notice without a request unless force is set.
        if (global.isUpdateAvailable() && !force)
            showUpdateNotification();
        else {
            InternetReader httpConnect = new InternetReader(this);
            httpConnect.setOnInternetCompleteListener(response -> update(response, force));
            // Errors are only shown on forced checks, so a background check fails silently.
            httpConnect.setOnErrorListener(errorString -> {
                if (force) {
                    showalert(errorString);
                }
            });
            httpConnect.addParams("version", String.valueOf(getVersionCode()));
            httpConnect.addParams("app", global.getAppName());
            httpConnect.setUrl("smartmall.php?update=true");
            // A progress dialog appears only for user-forced checks.
            if (force)
                httpConnect.setShowProgress(true);
            else
                httpConnect.setShowProgress(false);
            httpConnect.start();
        }

    }

    /**
     * Only a reply equal to "true", ignoring case, shows the notice; any other reply clears the
     * cached flag, and a forced check confirms the app is current.
     */
    public void update(String response, boolean force) {
        if (response.equalsIgnoreCase("true"))
            showUpdateNotification();
        else {
            global.registerUpdate(false);
            if (force) {
                showalert("You have the latest version");
            }
        }
    }

    /**
     * Can return null before any instance has run onCreate.
     */
    public static ManagedActivity getInstance() {
        return managedActivity;
    }

    public void startActivity(Class<?> other) {
        startActivity(new Intent(this, other));
    }

    public void startActivity(Class<?> other, int requestCode, OnActionCompleteListener action) {
        startActivity(other, requestCode, null, action);
    }

    /**
     * Each extra is put as a String. The code and listener are stored before launching, and
     * onActivityResult invokes the listener only for this code with RESULT_OK, passing the
     * returned Intent; a cancelled result gets no callback.
     */
    public void startActivity(Class<?> other, int requestCode, HashMap<String, String> extras, OnActionCompleteListener action) {
        dynamicRequestCode = requestCode;
        onDynamicRequestListener = action;
        Intent intent = new Intent(this, other);
        if (extras != null) {
            for (Map.Entry<String, String> extra : extras.entrySet()) {
                String value = extra.getValue();
                intent.putExtra(extra.getKey(), value);
            }
        }
        startActivityForResult(intent, requestCode);
    }

    public void getFilePickerPermission(PermissionRequestListener permissionRequestListener) {
        // The default set of storage read, storage write and camera, used by both image picking
        // and barcode scanning.
        getFilePickerPermission(permissionRequestListener, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA});
    }

    public void getFilePickerPermission(PermissionRequestListener permissionRequestListener, String[] permission) {
        // When every permission is already held, onGranted runs right away on the calling thread,
        // with no request made.
        if (!PermissionsManager.hasAllPermissions(this, permission)) {
            PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, permission, new PermissionsResultAction() {
                @Override
                public void onGranted() {
                    permissionRequestListener.onGranted();
                }

                // A denial shows a Retry/Cancel prompt; Retry goes through the one-argument
                // overload, so it asks for the default three permissions, and Cancel reports
                // onDenied.
                @Override
                public void onDenied(String permission) {
                    showAlert("Please select 'Allow' to grant us necessary permissions to serve you well", new OnAlertButtonClickListener() {
                        @Override
                        public void onSelect() {
                            getFilePickerPermission(permissionRequestListener);
                        }

                        @Override
                        public void onCancel() {
                            permissionRequestListener.onDenied();
                        }
                    }, "Retry", "Cancel");
                }
            });
        } else {
            permissionRequestListener.onGranted();
        }
    }

    public void openMyCamera(boolean multipleImages) {
        // A no-op listener, so setImage has something to call when the caller wants no result.
        OnImageSelectListener onImageSelectListener = (image, bitmap, base64_encoded) -> {
        };
        openMyCamera(multipleImages, onImageSelectListener);
    }

    public void openMyCamera(boolean multipleImages, OnImageSelectListener onImageSelectListener) {
        openMyCamera(multipleImages, onImageSelectListener, false);
    }

    public void openMyCamera(boolean multipleImages, OnImageSelectListener onImageSelectListener, boolean fixedAspectRatio) {
        openMyCamera(multipleImages, onImageSelectListener, fixedAspectRatio, CropImageView.CropShape.RECTANGLE);
    }

    /**
     * After permission, the listener, aspect flag and crop shape are stored for the crop step, and
     * the image picker opens in single or multiple mode. onPickedSuccessfully crops only when
     * exactly one image comes back, so a multi-image pick leads to no crop or callback here. A
     * denial does nothing.
     */
    public void openMyCamera(boolean multipleImages, OnImageSelectListener onImageSelectListener, boolean fixedAspectRatio, CropImageView.CropShape cropShape) {
        getFilePickerPermission(new PermissionRequestListener() {
            @Override
            public void onGranted() {
                onSingleImageSelectedListener = onImageSelectListener;
                setFixedAspectRatio = fixedAspectRatio;
                ManagedActivity.cropShape = cropShape;
                if (!multipleImages)
                    pickerBuilder.setPickMode(Picker.PickMode.SINGLE_IMAGE).build().startActivity();
                else
                    pickerBuilder.setPickMode(Picker.PickMode.MULTIPLE_IMAGES).build().startActivity();
            }

            @Override
            public void onDenied() {

            }
        });
    }

    public void showClock(TimePickerDialog.OnTimeSetListener onTimeSetListener, String title) {
        // The dialog is shown and the listener stored before the title is set; onTimeSet reads the
        // listener later.
        timePickerDialog.setVibrate(isVibrate);
        timePickerDialog.setCloseOnSingleTapMinute(false);
        timePickerDialog.show(getSupportFragmentManager(), TIMEPICKER_TAG);
        this.onTimeSetListener = onTimeSetListener;
        // Forces the show transaction to run now so getDialog returns the created dialog for
        // setTitle; right after show it would still be null.
        getSupportFragmentManager().executePendingTransactions();
        timePickerDialog.getDialog().setTitle(title);
    }

    public void selectDate(DatePickerDialog.OnDateSetListener onDateSetListener) {
        datePickerDialog.setVibrate(isVibrate);
        // Checks both the flag and isAdded: a picker closed without picking never clears the flag,
        // but it is no longer added, so it can be opened again.
        if(isDateOpen && datePickerDialog.isAdded()){
            //avoid double opening; a picker dismissed without a date is no longer added
            return;
        }
        isDateOpen = true;
        // Years from 1940 to 2028 can be picked, and tapping a day does not close the dialog, so
        // the user confirms with the dialog's own button.
        datePickerDialog.setYearRange(1940, 2028);
        datePickerDialog.setCloseOnSingleTapDay(false);
        datePickerDialog.show(getSupportFragmentManager(), DATEPICKER_TAG);
        this.onDateSetListener = onDateSetListener;
    }

    /**
     * The chosen time is not passed on at once; a dismiss listener forwards the captured hour and
     * minute to the stored listener after the dialog closes.
     */
    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        timePickerDialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (onTimeSetListener != null)
                    onTimeSetListener.onTimeSet(view, hourOfDay, minute);
            }
        });
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        isDateOpen = false;// reset flag
        if (onDateSetListener != null)
            onDateSetListener.onDateSet(view, year, monthOfYear, dayOfMonth);
    }

    /**
     * Only a single image is handled; its file path becomes a file URI for the cropper, and the
     * result comes back in onActivityResult under the crop request code.
     */
    @Override
    public void onPickedSuccessfully(ArrayList<ImageEntry> images) {
        if (images.size() == 1) {
            ImageEntry image = images.get(0);
            startCropImageActivity(Uri.fromFile(new File(image.path)));
        }
    }

    public void startCropImageActivity(Uri imageUri) {
        startCropImageActivity(setFixedAspectRatio, imageUri, cropShape);
    }

    public void startCropImageActivity(boolean fixedAspectRatio, Uri imageUri, CropImageView.CropShape cropShape) {
        CropImage.ActivityBuilder cropBuilder;
        // A fixed ratio uses the screen width for both sides, which is a square: a 1080 px wide
        // screen gives 1080:1080, that is 1:1. Otherwise the user crops freely, with guidelines
        // shown either way.
        if (fixedAspectRatio) {
            cropBuilder = CropImage.activity(imageUri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setAspectRatio(getWidth(), getWidth())
                    .setFixAspectRatio(true);
        } else {
            cropBuilder = CropImage.activity(imageUri)
                    .setGuidelines(CropImageView.Guidelines.ON);
        }
        cropBuilder.setCropShape(cropShape);
        Log.d("ggggggg", fixedAspectRatio + ">>" + cropShape);
        cropBuilder.start(this);
    }

    /**
     * Passes the file, a compressed bitmap and a compressed Base64 string to the stored listener;
     * any failure, including a missing listener or an unreadable file, is swallowed and nothing is
     * reported.
     */
    public void setImage(String filePath) {
        try {
            onSingleImageSelectedListener.onImageSelected(new File(filePath), ImageLoadingUtils.getCompressedImageBitmap(filePath), ImageLoadingUtils.getCompressedBase64ImageString(filePath));
        } catch (Exception e) {
        }
    }

    /**
     * Uses the application context and long duration, so it works from any screen that reaches
     * this instance.
     */
    public void toast(String s) {
        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
    }

    public void toastShort(String s) {
        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
    }


    /**
     * The branches below are separate ifs rather than else-ifs, so each one is tested on its own
     * for every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("xxxxxxxx", "returnign result " + requestCode + ">>>" + resultCode + ">>> expected -1");

        if (requestCode == dynamicRequestCode && resultCode == Activity.RESULT_OK) {
            onDynamicRequestListener.onComplete(data);
        }

        //picks image then starts cropping
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Chooser results: if reading the URI needs storage permission, the URI is kept in
            // mCropImageUri and the permission is requested with code 0; otherwise cropping starts
            // at once.
            Uri imageUri = CropImage.getPickImageResultUri(this, data);
            // For API >= 23 we need to check specifically that we have permissions to read external storage.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                mCropImageUri = imageUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            } else {
                // no permissions required or already granted, can start crop image activity
                startCropImageActivity(imageUri);
            }
        }
        //cropped image
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                setImage(result.getUri().getPath());
                Attachment attachment = new Attachment();
                attachment.setType("IMAGE");
                attachment.setFilePath(result.getUri().getPath());
                onImageSelected(attachment);

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(this, "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
            }
        }
        //file picking
        if (requestCode == FILE_PICKER_CODE && resultCode == Activity.RESULT_OK) {
            try {
                String fileName = "";
                try {
                    fileName = RealPathUtils.queryName(getContentResolver(), data.getData());
                } catch (Exception e) {
                }
                Attachment attachment = new Attachment();
                attachment.setName(fileName);
                attachment.setUri(data.getData());
                attachment.setFilePath(FileUtils.getPath(this, data.getData()));
                attachment.guessFileTypeFromName(attachment.getName());
                if (attachment.isImage()) {
                    if (processImagesOnFileSelect)
                        startCropImageActivity(data.getData());
                    else {
                        onFileSelected(attachment);
                        if (selectAttachmentListener != null)
                            selectAttachmentListener.onAttached(attachment);
                    }
                } else {
                    onFileSelected(attachment);
                    if (selectAttachmentListener != null)
                        selectAttachmentListener.onAttached(attachment);
                }
            } catch (Exception e) {
                // Any failure while building the attachment is shown to the user with the
                // exception text.
                toast("Could not add attachment " + e.toString());
            }
        }
        // Called last, so fragments still receive every result after the branches above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Read by the file-pick branch and overwritten on each selectFileFromPhone call; defaults to
     * cropping images.
     */
    boolean processImagesOnFileSelect = true;

    SelectAttachmentListener selectAttachmentListener;

    public void selectFileFromPhone(SelectAttachmentListener selectAttachmentListener, boolean processImagesOnSelect) {
        selectFileFromPhone(selectAttachmentListener, "*/*", processImagesOnSelect);
    }

    /**
     * The listener and image-handling flag are stored before the picker starts, and
     * onActivityResult uses them under FILE_PICKER_CODE.
     */
    public void selectFileFromPhone(SelectAttachmentListener selectAttachmentListener, String mimeType, boolean processImagesOnSelect) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        this.selectAttachmentListener = selectAttachmentListener;
        this.processImagesOnFileSelect = processImagesOnSelect;
        startActivityForResult(intent, FILE_PICKER_CODE);
    }

    public void scanBarCode(OnActionCompleteListener onCompleteListener, boolean continous) {
        // Before a new scan, any scanner screen captured earlier is told to close; on the first
        // call the field is null and the exception is ignored.
        onProductScannedListener = onCompleteListener;
        try {
            ((MaterialBarcodeScannerActivity) managedActivity.barCodeScannerActivity).cancelAllEventsAndClose();
        } catch (Exception e) {

        }
        // Uses the default permission set, which includes the camera; a denial silently skips the
        // scan.
        getFilePickerPermission(new PermissionRequestListener() {
            @Override
            public void onGranted() {
                materialBarcodeScanner = new MaterialBarcodeScannerBuilder()
                        .withActivity(ManagedActivity.this)
                        .withEnableAutoFocus(true)
                        .withBleepEnabled(true)
                        .setContinousScan(false)
                        .withBackfacingCamera()
                        .withText("Scanning...")
                        .withCenterTracker()
                        .withFlashLightEnabledByDefault()
                        .withResultListener(barcode -> {
                            // Results are handled on the UI thread and accepted only when more
                            // than 1000 ms have passed since the last accepted one. For example,
                            // from a start of 0, a result at t is accepted, one at t+400 is
                            // dropped and one at t+1500 is accepted.
                            runOnUiThread(() -> {
                                Long now = System.currentTimeMillis();
                                Long diff = now - lastTime;
                                barCodeScannerActivity = materialBarcodeScanner.getMaterialBarCodeScannerActivity();
                                if (diff > 1000) {//prevent multiple calls
                                    lastTime = System.currentTimeMillis();
                                    onProductScannedListener.onComplete(barcode.rawValue);
                                }
                            });
                        })
                        .build();
                materialBarcodeScanner.startScan(ManagedActivity.this);
            }

            @Override
            public void onDenied() {

            }
        });
    }

    public void double_press_back() {
        double_press_back("Press back again to exit");
    }

    /**
     * Finishes the activity when this press comes within 2000 ms of the previous one, otherwise it
     * shows the message. The timestamp updates on every press: presses at 0 and 1500 ms exit,
     * while at 0 and 2500 ms the second only shows the toast.
     */
    public void double_press_back(String message) {
        if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            this.finish();
        } else {
            Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
        }
        lastBackPressTime = System.currentTimeMillis();
    }

    public void playsound(final int resource) {
        playsound(resource, false);
    }

    /**
     * Runs on the UI thread. It stops and releases the previous player, ignoring the error when
     * there is none, then creates and starts a new one. MediaPlayer.create returns null when it
     * fails, and the resulting exception is swallowed, so nothing plays.
     */
    public void playsound(final int resource, boolean loop) {
        runOnUiThread(() -> {
            try {
                mPlayer.stop();
                mPlayer.release();
            } catch (Exception e) {
            }
            try {
                mPlayer = MediaPlayer.create(getApplicationContext(), resource);
                mPlayer.setLooping(loop); // Set looping
                mPlayer.start();
            } catch (Exception e) {

            }
        });
    }

    /**
     * This passes "Cancel" as the negative label, and the next overload adds "OK" as the positive
     * one.
     */
    public void showTextProviderDialog(String hint, String defaultValue, int inputType, final StringSelectionListener listener) {
        showTextProviderDialog(hint, defaultValue, inputType, listener, "Cancel");
    }

    public void showTextProviderDialog(String hint, String defaultValue, int inputType, final StringSelectionListener listener, String option1) {
        showTextProviderDialog(hint, defaultValue, inputType, listener, "OK", option1);
    }

    /**
     * option1 labels the positive button and option2 the negative one. The keyboard is forced open
     * after the dialog shows.
     */
    public void showTextProviderDialog(final String hint, final String defaultValue, final int inputType, final StringSelectionListener listener, String option1, String option2) {
        final View view = LayoutInflater.from(this).inflate(R.layout.reason_provider, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final TextInputLayout inputLayout = view.findViewById(R.id.wrap);
        final EditText input = view.findViewById(R.id.text);
        input.setText(defaultValue);
        input.setSelectAllOnFocus(true);
        input.setInputType(inputType);
        // Exact comparison only, so a combined value such as class text plus the password
        // variation does not take this branch.
        if (inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        inputLayout.setHint(hint);
        builder.setView(view).setPositiveButton(option1, (dialogInterface, i) -> {
            // Empty input reopens a fresh dialog with the original default text through the short
            // overload (OK/Cancel labels); the listener is not called.
            if (input.getText().toString().length() < 1) {
                showTextProviderDialog(hint, defaultValue, inputType, listener);
                return;
            }
            closeKeyboard(view);
            input.clearFocus();
            // Dismisses through the shared field, which holds this dialog unless another text
            // dialog was opened after it.
            textProviderDialog.dismiss();
            listener.onSelection(input.getText().toString());
        }).setNegativeButton(option2, (dialogInterface, i) -> {
            closeKeyboard(view);
            input.clearFocus();
            textProviderDialog.dismiss();
            listener.onCancel();
        });
        // The dialog becomes non-cancelable only after show, and show failures are ignored the
        // same way as in showAlert.
        textProviderDialog = builder.create();
        try {
            textProviderDialog.show();
            textProviderDialog.setCanceledOnTouchOutside(false);
            textProviderDialog.setCancelable(false);
        } catch (Exception e) {
        }
        openKeyboard();
    }

    /**
     * Toggles the soft keyboard with the forced flag, so it opens even when no field has requested
     * it.
     */
    public void openKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The session token is saved and read through global under a fixed key.
     */
    void saveOnlineSession(String sessionToken) {
        global.saverec("onlinesss", sessionToken);
    }

    String getOnlineSessionToken() {
        return global.readrec("onlinesss");
    }


    /**
     * Hides the keyboard from the focused view, then twice from v with different flags, then
     * toggles it hidden; v may be null, and then only the focus and toggle steps run.
     */
    public void closeKeyboard(View v) {
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        if (v != null) {
            v.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Two fields only: hint3 null keeps the third hidden, and its input type is 0.
     */
    public void showDoubleTextProviderDialog(String hint, String hint2, String val, String val2, int input_type, int input_type2, DoubleStringSelectionListener listener) {
        showMultipleTextProviderDialog(hint, hint2, null, val, val2, null, input_type, input_type2, 0, listener);
    }

    public void showMultipleTextProviderDialog(String hint, String hint2, String hint3, String val, String val2, String val3, int input_type, int input_type2, int input_type3, DoubleStringSelectionListener listener) {
        showMultipleTextProviderDialog(hint, hint2, hint3, val, val2, val3, input_type, input_type2, input_type3, null, null, listener);
    }

    public void showMultipleTextProviderDialog(String hint, String hint2, String hint3, String val, String val2, String val3, int input_type, int input_type2, int input_type3, String pos_button, String neg_button, DoubleStringSelectionListener listener) {
        showMultipleTextProviderDialog(hint, hint2, hint3, val, val2, val3, input_type, input_type2, input_type3, pos_button, neg_button, listener, false);
    }

    public void showMultipleTextProviderDialog(String hint, String hint2, String hint3, String val, String val2, String val3, int input_type, int input_type2, int input_type3, String pos_button, String neg_button, DoubleStringSelectionListener listener, boolean show_neutral) {
        showMultipleTextProviderDialog(hint, hint2, hint3, val, val2, val3, input_type, input_type2, input_type3, pos_button, neg_button, listener, show_neutral, false, null);
    }

    /**
     * Builds a dialog from a layout with up to three fields; the third shows only when hint3 is
     * non-null, yet its text is always passed to the listener, empty when hidden unless the layout
     * sets text. Unlike the single-field dialog, empty values are not rejected.
     */
    public void showMultipleTextProviderDialog(final String hint, final String hint2, final String hint3, String val, String val2, String val3, final int input_type, final int input_type2, final int input_type3, String pos_button, String neg_button, final DoubleStringSelectionListener listener, boolean show_neutral, boolean forgot_password, OnActionCompleteListener onForgotPassword) {

        final View view = LayoutInflater.from(this).inflate(R.layout.double_text_provider, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final TextInputLayout inputLayout1 = view.findViewById(R.id.wrap);
        final EditText input1 = view.findViewById(R.id.text);
        final TextInputLayout inputLayout2 = view.findViewById(R.id.wrap2);
        final EditText input2 = view.findViewById(R.id.text2);

        final TextInputLayout inputLayout3 = view.findViewById(R.id.wrap3);
        final EditText input3 = view.findViewById(R.id.text3);


        input1.setText(val);
        input1.setSelectAllOnFocus(true);
        input1.setInputType(input_type);
        inputLayout1.setHint(hint);

        input2.setText(val2);
        input2.setSelectAllOnFocus(true);
        input2.setInputType(input_type2);
        inputLayout2.setHint(hint2);


        // The forgot-password link is shown only on request; any exception from its callback,
        // including a null one, is ignored.
        if (forgot_password) {
            view.findViewById(R.id.forgotpassword).setVisibility(View.VISIBLE);
            view.findViewById(R.id.forgotpassword).setOnClickListener(view1 -> {
                try {
                    onForgotPassword.onComplete(null);
                } catch (Exception e) {
                }
            });
        }

        if (hint3 != null) {
            inputLayout3.setVisibility(View.VISIBLE);
            input3.setText(val3);
            input3.setSelectAllOnFocus(true);
            input3.setInputType(input_type3);
            inputLayout3.setHint(hint3);
        }

        if (input_type == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            input1.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        if (input_type2 == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            input2.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        if (input_type3 == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            input3.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // Button labels fall back to "OK" and "Cancel" when null.
        if (pos_button == null) pos_button = "OK";
        builder.setView(view).setPositiveButton(pos_button, (dialogInterface, i) -> {
            textProviderDialog.dismiss();
            listener.onSelection(input1.getText().toString(), input2.getText().toString(), input3.getText().toString());
        }).setNegativeButton(neg_button == null ? "Cancel" : neg_button, (dialogInterface, i) -> {
            textProviderDialog.dismiss();
            listener.onCancel();
        });
        // The optional neutral "Cancel" only closes the dialog, without notifying the listener.
        if (show_neutral)
            builder.setNeutralButton("Cancel", (dialog, which) -> {
            });

        textProviderDialog = builder.create();
        try {
            textProviderDialog.show();
            textProviderDialog.setCanceledOnTouchOutside(false);
            textProviderDialog.setCancelable(false);
        } catch (Exception e) {
        }
    }

    /**
     * Draws the drawable into a bitmap, using 1x1 when it has no intrinsic size, then center-crops
     * to a square and rounds it into a circle. For example, 200x100 is cropped at x = 100 - 50 =
     * 50 to 100x100, with a corner radius of 50.
     */
    private Drawable getRoundedBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        else
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        if (bitmap.getWidth() >= bitmap.getHeight())
            bitmap = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2 - bitmap.getHeight() / 2, 0, bitmap.getHeight(), bitmap.getHeight());
        else
            bitmap = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 2 - bitmap.getWidth() / 2, bitmap.getWidth(), bitmap.getWidth());

        RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        roundedDrawable.setCornerRadius(bitmap.getWidth() / 2);
        roundedDrawable.setAntiAlias(true);
        return roundedDrawable;
    }

    public void showBottomSheet(String title, ArrayList<DynamicMenuButton> options, int icon) {
        // Shows a titled sheet with a resource icon, filled from options by showSheet.
        BottomSheet bottomSheet = new BottomSheet.Builder(this).title(title).icon(icon).sheet(R.menu.dynamic_menu).build();
        showSheet(bottomSheet, options);

    }

    public void showBottomSheet(String title, ArrayList<DynamicMenuButton> options, Drawable d) {
        BottomSheet bottomSheet;
        // With no drawable, the sheet gets neither title nor icon; the title argument is ignored
        // in that case.
        if (d == null) {
            bottomSheet = new BottomSheet.Builder(this).sheet(R.menu.dynamic_menu).build();
        } else
            bottomSheet = new BottomSheet.Builder(this).title(title).icon(getRoundedBitmap(d)).sheet(R.menu.dynamic_menu).build();
        showSheet(bottomSheet, options);
    }

    /**
     * Items are added in list order, so menu index i matches options index i for icons and clicks;
     * an image value of 0 means no icon.
     */
    private void showSheet(BottomSheet bottomSheet, ArrayList<DynamicMenuButton> options) {
        for (DynamicMenuButton item : options) {
            bottomSheet.getMenu().add(item.getTitle());
        }
        for (int i = 0; i < bottomSheet.getMenu().size(); i++) {
            DynamicMenuButton dynamicMenuButton = options.get(i);
            if (dynamicMenuButton.getImage() != 0) {
                bottomSheet.getMenu().getItem(i).setIcon(dynamicMenuButton.getImage());
            }
        }
        Menu menu = bottomSheet.getMenu();
        for (int menuPosition = 0; menuPosition < options.size(); menuPosition++) {
            final int listPosition = menuPosition;
            menu.getItem(menuPosition).setOnMenuItemClickListener(menuItem -> {
                options.get(listPosition).getOnClickListener().onItemClicked();
                return true;
            });
        }
        bottomSheet.show();
    }

    public void addItemsOnSpinner(Spinner spinner, String[] items) {
        addItemsOnSpinner(spinner, items, 0);
    }

    /**
     * Fills the spinner with plain text rows and selects defaultSelection only when it is within
     * the array, for example index 3 of a 3-item array is skipped; all exceptions, such as a null
     * spinner, are swallowed.
     */
    public void addItemsOnSpinner(Spinner spinner, String[] items, int defaultSelection) {
        try {
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_1, android.R.id.text1, items);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.isEnabled();
            spinner.setAdapter(dataAdapter);
            if (items.length > defaultSelection)
                spinner.setSelection(defaultSelection);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the first index whose entry equals the trimmed target ignoring case, or contains it
     * with case kept, and 0 when nothing matches. For {"Lagos","Abuja"}, " abuja " gives 1 and
     * "Kano" gives 0; a null target throws.
     */
    public static int findInArray(String[] arr, String target) {
        target = target.trim();
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].equalsIgnoreCase(target) || arr[i].contains(target)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * A reply containing "firstname" counts as success: the raw reply is saved as the login record
     * with the phone and password, and the local database is rebuilt before onLoggedIn. Any other
     * reply is passed to onFail unchanged, and connection errors report "Could not connect".
     */
    public void Login(String phone, String password, LoginListener loginListener, boolean showProgress) {
        InternetReader httpConnect = new InternetReader(ManagedActivity.this);
        httpConnect.setUrl("smartmall.php?login=true");
        httpConnect.addParams("phone", phone);
        httpConnect.addParams("password", password);
        httpConnect.setShowProgress(showProgress);
        httpConnect.setProgressMessage("Loading account details");
        httpConnect.setOnInternetCompleteListener(response -> {
            if (response.contains("firstname")) {
                pd.setMessage("Setting up account");
                pd.show();
                global.saverec("login", response);
                global.saverec("phone", phone);
                global.saverec("password", password);
                insertProductsIntoDatabase(response, loginListener);
            } else {
                loginListener.onFail(response);
            }
        });
        httpConnect.setOnErrorListener(errorString -> loginListener.onFail("Could not connect"));
        httpConnect.start();
    }

    /**
     * The task reloads user and shop from the record just saved, opens a fresh helper, clears
     * products and reads the reply as a JSON array whose element at index 1 holds "inventory" and
     * "categories". Each product's count comes from its balance. Parse errors are only logged, and
     * onComplete still dismisses pd and reports a login.
     */
    private void insertProductsIntoDatabase(String response, LoginListener loginListener) {
        new TaskLoader(ManagedActivity.this, new TaskLoader.OnActionCompleteListener() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public Object runTask() {
                loadUserSettings();
                dBase = new DatabaseHelper(ManagedActivity.this, DbValues.getShopDBName(ManagedActivity.this));
                dBase.clearAllProducts(true);
                try {
                    JSONObject jsonObject = new JSONArray(response).getJSONObject(1);
                    JSONArray jsonArray = jsonObject.getJSONArray("inventory");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Product newProduct = new Product().fromJsonObject(jsonArray.getJSONObject(i).toString());
                        newProduct.setCount(Global.getIntegerValue(newProduct.getBalance()));
                        dBase.addNewProduct(newProduct, false, true);
                    }
                    JSONArray categoryArray = jsonObject.getJSONArray("categories");
                    for (int i = 0; i < categoryArray.length(); i++) {
                        ProductCategory productCategory = new ProductCategory(categoryArray.getJSONObject(i));
                        dBase.addCategory(productCategory);
                    }
                } catch (Exception e) {
                    Log.d("gggggg", e.toString());
                }
                return null;
            }


            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onComplete(Object result) {
                pd.dismiss();
                loginListener.onLoggedIn();
            }
        }).start();
    }

    /**
     * Logs in again with the stored phone and password, always with a progress dialog; category
     * and stock changes use this to refresh local data.
     */
    public void Login(LoginListener loginListener) {
        Login(global.readrec("phone"), global.readrec("password"), loginListener, true);
    }

    public int getRealColor(int resId) {
        return ContextCompat.getColor(this, resId);
    }

    /**
     * After the server replies, login runs again so the local category table is rebuilt, and only
     * then is the caller given the reply; a failed re-login is silent.
     */
    public void createNewCategory(OnActionCompleteListener onActionCompleteListener) {
        showTextProviderDialog("Name of Category", "", InputType.TYPE_CLASS_TEXT, new StringSelectionListener() {
            @Override
            public void onSelection(String val) {
                if (val.length() < 1) {
                    toast("Please enter a valid category name");
                    createNewCategory(onActionCompleteListener);
                } else {
                    InternetReader httpConnect = new InternetReader(ManagedActivity.this);
                    httpConnect.setUrl("smartmall.php?newcategory=true");
                    httpConnect.addParams("shopid", currentShop.getId());
                    httpConnect.addParams("name", val);
                    httpConnect.setShowProgress(true);
                    httpConnect.setProgressMessage("Creating new category");
                    httpConnect.setOnInternetCompleteListener(response -> {
                        Login(new LoginListener() {
                            @Override
                            public void onLoggedIn() {
                                onActionCompleteListener.onComplete(response);
                            }

                            @Override
                            public void onFail(String response) {

                            }
                        });
                    });
                    httpConnect.setOnErrorListener(errorString -> toast("Could not connect"));
                    httpConnect.start();
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Posts the category id and new name, then logs in again so the local data matches before the
     * caller gets the reply.
     */
    public void editCategory(ProductCategory productCategory, OnActionCompleteListener onActionCompleteListener) {
        showTextProviderDialog("Name of Category", productCategory.getName(), InputType.TYPE_CLASS_TEXT, new StringSelectionListener() {
            @Override
            public void onSelection(String val) {
                if (val.length() < 1) {
                    toast("Please enter a valid category name");
                    createNewCategory(onActionCompleteListener);
                } else {
                    InternetReader httpConnect = new InternetReader(ManagedActivity.this);
                    httpConnect.setUrl("smartmall.php?editcategory=true");
                    httpConnect.addParams("categoryid", productCategory.getId());
                    httpConnect.addParams("name", val);
                    httpConnect.setShowProgress(true);
                    httpConnect.setProgressMessage("Updating category name");
                    httpConnect.setOnInternetCompleteListener(response -> {
                        Login(new LoginListener() {
                            @Override
                            public void onLoggedIn() {
                                onActionCompleteListener.onComplete(response);
                            }

                            @Override
                            public void onFail(String response) {

                            }
                        });
                    });
                    httpConnect.setOnErrorListener(errorString -> toast("Could not connect"));
                    httpConnect.start();
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * One sheet option per local category; tapping one posts the category and product ids, and the
     * caller hears back only after the re-login refresh.
     */
    public void addProductToCategory(Product currentProduct, OnActionCompleteListener onActionCompleteListener) {
        ArrayList<DynamicMenuButton> options = new ArrayList<>();
        for (ProductCategory category : dBase.getProductCategories(false)) {
            options.add(new DynamicMenuButton(category.getName(), () -> {
                InternetReader httpConnect = new InternetReader(ManagedActivity.this);
                httpConnect.setUrl("smartmall.php?setcategory=true");
                httpConnect.addParams("categoryid", category.getId());
                httpConnect.addParams("productid", currentProduct.getId());
                httpConnect.setShowProgress(true);
                httpConnect.setProgressMessage("Updating product category");
                httpConnect.setOnInternetCompleteListener(response -> {
                    Login(new LoginListener() {
                        @Override
                        public void onLoggedIn() {
                            onActionCompleteListener.onComplete(response);
                        }

                        @Override
                        public void onFail(String response) {

                        }
                    });
                });
                httpConnect.setOnErrorListener(errorString -> toast("Could not connect"));
                httpConnect.start();
            }));
        }
        showBottomSheet("Select New Category For " + currentProduct.getName(), options, R.drawable.def_logo);
    }

    /**
     * Any reply from the server counts as success and the caller gets an empty string. A
     * connection error offers Retry, which repeats the same request with the same arguments.
     */
    public void updateStockOnline(final Product currentProduct, final String val, final String costprice, OnActionCompleteListener onActionCompleteListener) {
        InternetReader httpConnect = new InternetReader(ManagedActivity.this);
        httpConnect.addParams("shopid", getCurrentShop().getId());
        httpConnect.setUrl("smartmall.php?updatestock=true");
        httpConnect.addParams("productid", currentProduct.getId());
        httpConnect.addParams("quantity", val);
        httpConnect.addParams("time_added", Global.getDate());
        httpConnect.addParams("costprice", costprice);
        httpConnect.addParams("shopid", getCurrentShop().getId());
        httpConnect.setOnInternetCompleteListener(result -> onActionCompleteListener.onComplete(""));
        httpConnect.setProgressMessage("Updating inventory");
        httpConnect.setShowProgress(true);
        httpConnect.setOnErrorListener(errorString -> {
            showAlert("Could not connect", new OnAlertButtonClickListener() {
                @Override
                public void onSelect() {
                    updateStockOnline(currentProduct, val, costprice, onActionCompleteListener);
                }

                @Override
                public void onCancel() {

                }
            }, "Retry", "Cancel");
        });
        httpConnect.start();
    }

    /**
     * Both numbers are required, and a confirmation follows. The local stock balance changes only
     * after the server call returns, so a failed request leaves local data as it was.
     */
    public void addMoreToStock(Product currentProduct, OnActionCompleteListener onActionCompleteListener) {
        showDoubleTextProviderDialog("What quantity do you want to add?", "How much did you buy each item above?", "", "", InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_NUMBER, new DoubleStringSelectionListener() {
            @Override
            public void onSelection(String val, String costprice, String selected) {
                if (val.length() > 0 && costprice.length() > 0) {
                    showAlert("Click OK to add " + val + " more items to your inventory", new OnAlertButtonClickListener() {
                        @Override
                        public void onSelect() {
                            updateStockOnline(currentProduct, val, costprice, result -> {
                                dBase.addToStockBalance(currentProduct, val, costprice);
                                onActionCompleteListener.onComplete("");
                                toast("Inventory updated successfully");
                            });
                        }

                        @Override
                        public void onCancel() {

                        }
                    }, "OK", "Cancel");
                } else {
                    toast("Please complete the form");
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Restarts this screen with its own intent, with transitions turned off around both finish and
     * restart so the reload looks instant.
     */
    public void refreshActivity() {
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }


    public String getActivityName() {
        return getClass().getSimpleName();
    }

    /**
     * Keys are scoped by screen class name and shop id: in screen "ReportActivity", shop "7" and
     * key "sort" are stored as "ReportActivity_7_sort".
     */
    public void saveSettings(String key, String value) {
        global.saverec(getActivityName() + "_" + currentShop.getId() + "_" + key, value);
    }

    public String getSettings(String key) {
        return getSettings(key, "");
    }

    public String getSettings(String key, String def) {
        return global.readrec(getActivityName() + "_" + currentShop.getId() + "_" + key, def);
    }

    /**
     * Treats the url as relative to the server base path.
     */
    public void getStringFromNet(String url, boolean showProgressDialog, String message, OnActionCompleteListener onActionCompleteListener) {
        getStringFromNet(url, false, showProgressDialog, message, onActionCompleteListener);
    }

    /**
     * Always sends the current user and shop ids. On error, a visible request shows an alert and
     * never calls back, while a silent one calls back with null, so those callers must handle
     * null.
     */
    public void getStringFromNet(String url, boolean fullURL, boolean showProgressDialog, String message, OnActionCompleteListener onActionCompleteListener) {
        InternetReader internetReader = new InternetReader(this);
        internetReader.setOnInternetCompleteListener(onActionCompleteListener::onComplete);
        internetReader.setOnErrorListener(errorString -> {
            if (showProgressDialog) {
                showAlert(errorString);
            } else {
                onActionCompleteListener.onComplete(null);
            }
        });
        Map<String, String> data = new HashMap<>();
        data.put("userid", getCurrentUser().getId());
        data.put("shopid", getCurrentShop().getId());
        internetReader.setParams(data);
        if (fullURL) {
            internetReader.setFullUrl(url);
        } else {
            internetReader.setUrl(url);
        }
        internetReader.setProgressMessage(message);
        internetReader.setShowProgress(showProgressDialog);
        internetReader.start();
    }

    /**
     * True when the shop has not been set up or no products are stored locally.
     */
    public boolean currentAccountHasNotBeenSetUp() {
        return (currentShop.hasNotBeenSetUp() || dBase.getAllProducts(false, 0).size() < 1);
    }

    /**
     * Splits the raw comma-separated file; with a prompt, every state moves up one index, so "A,B"
     * becomes ["Select State","A","B"].
     */
    public String[] getStates(Boolean addPrompt) {
        String[] states = (Global.split(readFileFromRaw(R.raw.states), ","));
        if (addPrompt) {
            String[] statesWithPrompt = new String[states.length + 1];
            statesWithPrompt[0] = "Select State";
            for (int i = 1; i < statesWithPrompt.length; i++) {
                statesWithPrompt[i] = states[i - 1];
            }
            return statesWithPrompt;
        } else {
            return states;
        }

    }

    public String readFileFromRaw(int rawId) {
        String output = "";
        InputStream inputStream = getResources().openRawResource(rawId);
        output = Input2string(new InputStreamReader(inputStream));
        return output;

    }

    /**
     * Reads one character at a time. On failure it returns an error text instead of throwing, so
     * callers get that text as content; the stream is closed only on success.
     */
    public static String Input2string(InputStreamReader stream) {
        try {
            StringBuffer fileData = new StringBuffer();
            int readChar;
            while ((readChar = stream.read()) != -1) {
                fileData.append((char) readChar);
            }
            stream.close();

            return fileData.toString();
        } catch (Exception e) {
            return "error in convert " + e.toString();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only at first start.
        ExceptionHelper.checkForCrash(managedActivity);
    }

    /**
     * Only a reply of "OK", ignoring case, reaches the caller; any other reply or connection error
     * is shown as an alert.
     */
    public void resetPassword(String phoneNumber, OnActionCompleteListener onActionCompleteListener) {
        InternetReader httpConnect = new InternetReader(this);
        httpConnect.setUrl("smartmall.php?resetpassword=true");
        httpConnect.addParams("id", phoneNumber);
        httpConnect.setShowProgress(true);
        httpConnect.setProgressMessage("Sending password reset code to registered email address");
        httpConnect.setOnInternetCompleteListener(response -> {
            if (response.equalsIgnoreCase("OK")) {
                onActionCompleteListener.onComplete(response);
            } else
                showalert(response);
        });
        httpConnect.setOnErrorListener(errorString -> showalert(errorString));
        httpConnect.start();
    }

    /**
     * Replaces the fragment in the given container; exceptions, such as a commit after the state
     * is saved, are swallowed and the fragment is not shown.
     */
    public void loadFragment(Fragment fragment, int layoutId) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(layoutId, fragment);
            fragmentTransaction.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Fixed store listing page for this package, opened by showUpdateNotification through
     * getUpdateURL.
     */
    public String getDownloadPath() {
        return "http://play.google.com/store/apps/details?id=com.norvivia.smartmall";
    }

    /**
     * Empty hooks that subclasses can override; here the file-pick branch calls onFileSelected and
     * the crop branch calls onImageSelected.
     */
    @Override
    public void onFileSelected(Attachment attachment) {
    }

    @Override
    public void onImageSelected(Attachment attachment) {
    }

    @Override
    public void onAudioRecorded(Attachment attachment) {
    }

    @Override
    public void onVideoRecorded(Attachment attachment) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void refreshUI() {
    }
}
