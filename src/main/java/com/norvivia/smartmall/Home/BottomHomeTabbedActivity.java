/*
 * Hosts the signed-in home screen: a pager of four or five tab fragments that the bottom
 * navigation bar switches, plus the options menu, a notification badge and a Bluetooth receipt
 * printer. onCreate sends users who are not logged in to the intro screen. Otherwise it builds the
 * bar and the pager: getFragmentCount decides whether a dashboard tab exists, and getFragment
 * picks the fragment for each page. Printing runs in steps: setUpBluetoothPrinter enables
 * Bluetooth and creates mService, connectToPrinter picks a device and connects, and the
 * BluetoothStateListener sends state changes to the page on screen through getCurrentFragment.
 * bluetoothConnectionListener and bluetoothTurnOnRequestListener hold the pending callbacks
 * between these steps and onActivityResult.
 */
package com.norvivia.smartmall.Home;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.mikepenz.actionitembadge.library.utils.BadgeDrawableBuilder;
import com.mikepenz.actionitembadge.library.utils.BadgeStyle;
import com.mikepenz.actionitembadge.library.utils.UIUtil;
import com.norvivia.smartmall.Dashboard.DashboardFragment;
import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.InventoryManager.InventoryManagerActivity;
import com.norvivia.smartmall.ManagedActivity;
import com.norvivia.smartmall.ManagedFragment;
import com.norvivia.smartmall.Notification.NotificationFragment;
import com.norvivia.smartmall.ProductManager.NewProductActivity;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.SetUpActivity.IntroActivity;
import com.norvivia.smartmall.SetUpActivity.SetUpFragment;
import com.norvivia.smartmall.ShopManager.SubscriptionActivity;
import com.norvivia.smartmall.ShopManager.UserManagerActivity;
import com.norvivia.smartmall.TransactionManager.MainTransactionFragment;
import com.norvivia.smartmall.TransactionManager.NewTransactionFragment;
import com.norvivia.smartmall.UserAccountManager.LoginActivity;
import com.norvivia.smartmall.UserAccountManager.UserProfileFragment;
import com.norvivia.smartmall.UserGuide.UserGuideActivity;
import com.norvivia.smartmall.Utils.BluetoothConnectionListener;
import com.norvivia.smartmall.Utils.BluetoothStateListener;
import com.norvivia.smartmall.Utils.BluetoothTurnOnRequestListener;
import com.norvivia.smartmall.Utils.CustomViewPager;
import com.norvivia.smartmall.Utils.DynamicTabAdapter;
import com.norvivia.smartmall.Utils.InternetReader;
import com.norvivia.smartmall.Utils.JazzyViewPager;
import com.norvivia.smartmall.Utils.LoginListener;
import com.norvivia.smartmall.Utils.OnActionCompleteListener;
import com.norvivia.smartmall.Utils.OnAlertButtonClickListener;
import com.norvivia.smartmall.zj.com.cn.bluetooth.sdk.BluetoothService;
import com.norvivia.smartmall.zj.com.cn.bluetooth.sdk.DeviceListActivity;
import com.norvivia.smartmall.zj.com.command.sdk.PrinterCommand;

public class BottomHomeTabbedActivity extends ManagedActivity {

    /**
     * Charset name passed to every PrinterCommand.POS_Print_Text call in printString.
     */
    private static final String CHINESE = "GBK";
    DynamicTabAdapter dynamicTabAdapter;
    BottomNavigationView navigation;

    public CustomViewPager viewPager;
    Menu menu;
    TextView subscribe;
    /**
     * Created on first use by getFragment for page 0 while the account is not set up, then reused,
     * and refreshed again by onResume; it stays null if that branch never runs.
     */
    SetUpFragment setUpFragment;

    // Intent request codes
    public static final int REQUEST_CONNECT_DEVICE = 1;
    /**
     * Checked in onActivityResult to tell the system enable-Bluetooth prompt apart from other
     * results; REQUEST_CONNECT_DEVICE tags the device picker opened in connectToPrinter.
     */
    public static final int REQUEST_ENABLE_BT = 2;

    /**
     * Shared progress dialog for printer connects: the connect choice in
     * connectToPrinterIfNotConnected shows it, and dismissProgressDialog or a failed connect
     * closes it.
     */
    ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_home_tabbed);

        progressDialog = new ProgressDialog(this);

        // Returning here skips all view setup, because the activity is already finishing.
        if (getCurrentUser().isNotLoggedIn()) {
            startActivity(IntroActivity.class);
            finish();
            return;
        }
        subscribe = (TextView) findViewById(R.id.subscribe);
        navigation = (BottomNavigationView) findViewById(R.id.navigation);
        // Four pages means there is no dashboard page, so its tab is removed and the remaining
        // tabs line up with pages 0 to 3.
        if (getFragmentCount() == 4) {
            navigation.getMenu().removeItem(R.id.navigation_dashboard);
        }
        navigation.setOnNavigationItemSelectedListener(
                this::processBottomNavigationClick);

        setUpTabPager();

        // The callback's argument is ignored and the notificationCount field is read instead; on
        // error that field stays at its previous value, 0 at start, so no badge is added.
        loadNotificationCount(result -> {
            runOnUiThread(() -> updateNotificationIcon(notificationCount));
        });

        // The returned value is discarded at this call; getFragment and
        // processBottomNavigationClick make the same check for themselves.
        currentAccountHasNotBeenSetUp();

        checkUpdate(false);


    }

    /**
     * Runs only once setUpBluetoothPrinter has an enabled adapter and mService; if Bluetooth is
     * off, the device picker opens only after the user accepts the enable prompt. An address that
     * fails checkBluetoothAddress is dropped without notice. An exception while connecting closes
     * the progress dialog and starts the whole device selection again. The result of the connect
     * arrives later through the BluetoothStateListener.
     */
    public void connectToPrinter() {
        setUpBluetoothPrinter(() -> {
            startActivity(DeviceListActivity.class, REQUEST_CONNECT_DEVICE, result -> {

                // The picker's result object is cast straight to an Intent and its extras are read
                // without a check.
                String address = ((Intent) result).getExtras()
                        .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                if (BluetoothAdapter.checkBluetoothAddress(address)) {
                    try {
                        BluetoothDevice device = mBluetoothAdapter
                                    .getRemoteDevice(address);
                            // Attempt to connect to the device
                            mService.connect(device);
                    } catch (Exception e) {
                        progressDialog.dismiss();
                        connectToPrinter();
                    }
                }
            });
        });
    }

    /**
     * Stores the listener so that dismissProgressDialog can answer it later. If a printer is
     * already connected, onConnected fires at once. Otherwise the alert's onSelect path calls
     * onIgnore, while onCancel shows the progress dialog and starts connectToPrinter, leaving the
     * listener to be answered when dismissProgressDialog is called.
     */
    public void connectToPrinterIfNotConnected(BluetoothConnectionListener bluetoothConnectionListener) {
        this.bluetoothConnectionListener = bluetoothConnectionListener;
        if (isBluetoothConnected()) {
            bluetoothConnectionListener.onConnected();
        } else {
            showAlert("There's no bluetooth POS printer connected to your device. Would you like to continue without it?", new OnAlertButtonClickListener() {
                @Override
                public void onSelect() {
                    bluetoothConnectionListener.onIgnore();
                }

                @Override
                public void onCancel() {
                    progressDialog.setMessage("Connecting to bluetooth printer");
                    progressDialog.show();
                    connectToPrinter();
                }
            }, "Continue", "Connect");
        }
    }

    public void dismissProgressDialog(String message) {
        dismissProgressDialog(message, true);
    }

    /**
     * Does nothing unless the progress dialog is showing, so the listener is answered only for a
     * connect started from connectToPrinterIfNotConnected. With dismiss true it closes the dialog,
     * shows message as a toast and calls onConnected or onIgnore, depending on the connection
     * state at that moment. With dismiss false it only replaces the dialog text.
     * bluetoothConnectionListener must already be set.
     */
    public void dismissProgressDialog(String message, boolean dismiss) {
        if (progressDialog.isShowing()) {
            if (dismiss) {
                progressDialog.dismiss();
                toastShort(message);
                if (isBluetoothConnected()) {
                    bluetoothConnectionListener.onConnected();
                } else {
                    bluetoothConnectionListener.onIgnore();
                }
            } else {
                progressDialog.setMessage(message);
            }
        }
    }

    BluetoothConnectionListener bluetoothConnectionListener;

    /**
     * First step of printer setup; it stores the listener and then takes one of three paths. With
     * no adapter it shows a toast and never calls the listener. With Bluetooth off it opens the
     * system enable prompt, and onActivityResult calls this method again if the user accepts. With
     * Bluetooth on it creates mService only if none exists yet, so later calls reuse it, and then
     * calls onTurnedOn.
     */
    public void setUpBluetoothPrinter(BluetoothTurnOnRequestListener bluetoothTurnOnRequestListener) {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.bluetoothTurnOnRequestListener = bluetoothTurnOnRequestListener;
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available",
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else {
            if (mService == null) {

                // Initialize the BluetoothService to perform bluetooth connections
                mService = new BluetoothService(this, mHandler, new BluetoothStateListener() {
                    @Override
                    public void onConnected() {
                        runOnUiThread(() -> {
                            getCurrentFragment().onConnected();
                        });
                    }

                    @Override
                    public void onConnecting() {
                        runOnUiThread(() -> getCurrentFragment().onConnecting());
                    }

                    @Override
                    public void onConnectionLost() {
                        runOnUiThread(() -> getCurrentFragment().onConnectionLost());
                    }

                    @Override
                    public void onUnableToConnect() {
                        runOnUiThread(() -> getCurrentFragment().onUnableToConnect());
                    }

                    @Override
                    public void onBlueToothNotAvailable() {
                        runOnUiThread(() -> getCurrentFragment().onBlueToothNotAvailable());
                    }

                    @Override
                    public void onDeviceNameReady(String deviceName) {
                        runOnUiThread(() -> getCurrentFragment().onDeviceNameReady(deviceName));
                    }
                });
            }
            bluetoothTurnOnRequestListener.onTurnedOn();
        }
    }

    /**
     * Page 1 is always answered by the NewTransactionFragment singleton, whatever getFragment(1)
     * would build. Other pages are answered by the fragment the pager holds for them.
     */
    ManagedFragment getCurrentFragment() {
        if (viewPager.getCurrentItem() == 1) {
            return NewTransactionFragment.getInstance();
        } else {
            return (ManagedFragment) dynamicTabAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
        }
    }

    // The Handler that gets information back from the BluetoothService
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages are ignored; state changes arrive through BluetoothStateListener
        }
    };

    /**
     * Both are assigned only in setUpBluetoothPrinter, and mService is kept after its first
     * creation.
     */
    public BluetoothAdapter mBluetoothAdapter = null;
    public BluetoothService mService = null;

    /**
     * Sends a receipt as six separate writes: shop name (with different format arguments from the
     * rest), address, phone with a blank line, value, a paper cut, then printer initialisation.
     * Each write checks the connection on its own, so if the link drops midway, each remaining
     * write is skipped with its own toast.
     */
    public void printString(String value) {

        SendDataByte(PrinterCommand.POS_Print_Text(getCurrentShop().getName() + "\n", CHINESE, 0,
                1, 1, 0));
        SendDataByte(
                PrinterCommand.POS_Print_Text(getCurrentShop().getAddress() + "\n", CHINESE, 0, 0, 0, 0));
        SendDataByte(PrinterCommand.POS_Print_Text(getCurrentShop().getPhoneNumber() + "\n\n", CHINESE, 0, 0, 0,
                0));
        SendDataByte(PrinterCommand.POS_Print_Text(value, CHINESE, 0, 0, 0,
                0));
        SendDataByte(PrinterCommand.POS_Set_Cut(1));
        SendDataByte(PrinterCommand.POS_Set_PrtInit());
    }

    /**
     * Writes the raw command bytes only while mService reports STATE_CONNECTED; otherwise it shows
     * a not-connected toast and drops the data. mService must already exist.
     */
    private void SendDataByte(byte[] data) {

        if (mService.getState() != BluetoothService.STATE_CONNECTED) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        mService.write(data);

    }

    /**
     * Replaced by a newly inflated badge on each updateNotificationIcon call with a positive
     * count.
     */
    FrameLayout badge;
    TextView badgeView;

    /**
     * Latest count parsed from the server reply; only the success callback of
     * loadNotificationCount writes it.
     */
    int notificationCount = 0;

    /**
     * Posts the shop id and parses the reply with Global.getIntegerValue into notificationCount.
     * The listener gets an empty string on success and null on error, so a caller can tell the two
     * apart. Progress display is switched off, so the progress message is never shown.
     */
    void loadNotificationCount(OnActionCompleteListener onActionCompleteListener) {
        InternetReader internetReader = new InternetReader(this);
        internetReader.addParams("myid", getCurrentShop().getId());
        internetReader.setUrl("smartmall.php?getNotificationCount=true");
        internetReader.setOnInternetCompleteListener(response -> {
            notificationCount = Global.getIntegerValue(response);
            onActionCompleteListener.onComplete("");
        });
        internetReader.setProgressMessage("Loading groups");
        internetReader.setShowProgress(false);
        internetReader.setOnErrorListener(error -> {
            onActionCompleteListener.onComplete(null);
        });
        internetReader.start();

    }

    void updateNotificationIcon(int notificationCount) {
        // A count of zero or less adds no badge at all.
        if (notificationCount < 1) {
            return;
        }

        Log.d("gggggg", notificationCount + "<<<");

        BottomNavigationMenuView bottomNavigationMenuView =
                (BottomNavigationMenuView) navigation.getChildAt(0);

        // The notification item and its page are second from the end: bar child and page 3 with
        // five tabs, 2 with four (as processBottomNavigationClick counts).
        BottomNavigationItemView notificationItemView = (BottomNavigationItemView)
                bottomNavigationMenuView.getChildAt(getFragmentCount() - 2);


        BadgeStyle badgeStyle = ActionItemBadge.BadgeStyles.RED.getStyle();
        // Inflated with the bar's menu view only for layout parameters (attach is false); it is
        // attached to the notification item below.
        badge = (FrameLayout) LayoutInflater.from(this).inflate(badgeStyle.getLayout(), bottomNavigationMenuView, false);

        badgeView = (TextView) badge.findViewById(R.id.menu_badge);
        View itemIcon = badge.findViewById(R.id.menu_badge_icon);
        // Only the number is shown; the icon in the library's badge layout is hidden.
        itemIcon.setVisibility(View.GONE);
        badgeView.setText(String.valueOf(notificationCount));

        //define background drawable
        BadgeDrawableBuilder builder = new BadgeDrawableBuilder()
                .corners(badgeStyle.getCorner())
                .color(badgeStyle.getColor())
                .colorPressed(badgeStyle.getColorPressed())
                .strokeColor(badgeStyle.getStrokeColor())
                .stroke(badgeStyle.getStroke());
        UIUtil.setBackground(badgeView, builder.build(this));
        //apply bar item styles
        badgeView.setTextColor(badgeStyle.getTextColor());

        notificationItemView.addView(badge);

        // Tapping the badge opens the notification page, hides the badge and selects the tab.
        // Selecting the tab also sends the same item through processBottomNavigationClick.
        badge.setOnClickListener(v -> {
            viewPager.setCurrentItem(getFragmentCount() - 2);
            badge.setVisibility(View.GONE);
            navigation.setSelectedItemId(R.id.navigation_notification);
        });
    }

    /**
     * Pages are built on demand by getFragment, the page count is fixed by getFragmentCount when
     * the adapter is made, and paging by swipe is turned off, so only the bar and the badge change
     * pages.
     */
    void setUpTabPager() {
        viewPager = (CustomViewPager) findViewById(R.id.pager);
        viewPager.setTransitionEffect(JazzyViewPager.TransitionEffect.Standard);

        dynamicTabAdapter = new DynamicTabAdapter(this, getSupportFragmentManager(), viewPager, getFragmentCount()) {
            @Override
            public Fragment getItem(int position) {
                return getFragment(position);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return null;
            }
        };
        viewPager.setAdapter(dynamicTabAdapter);
        viewPager.setPagingEnabled(false);

        // 4 dp converted to pixels for this screen, then truncated; for example, at density 2.0
        // the margin is 8 px.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                .getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every page change passes the new position to the NewTransactionFragment
                // singleton, whichever page is now shown.
                NewTransactionFragment.getInstance().hideMenu(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Five pages when the shop shows the dashboard to everyone or the user owns the shop, four
     * otherwise. Tab removal in onCreate and the page indexes in processBottomNavigationClick and
     * updateNotificationIcon are all derived from this count.
     */
    int getFragmentCount() {
        if (getCurrentShop().isAllowDashBoardToAll()) {
            return 5;
        } else {
            if (getCurrentUser().isShopOwner()) {
                return 5;
            } else {
                return 4;
            }
        }
    }

    /**
     * Maps a page index to its fragment, using canViewDashboard to decide whether a dashboard
     * comes first; without one, every later fragment moves down one place. With the dashboard the
     * order is 0 DashboardFragment, 1 NewTransactionFragment, 2 MainTransactionFragment, 3
     * NotificationFragment, 4 UserProfileFragment; without it, 0 NewTransactionFragment through 3
     * UserProfileFragment. While setup is pending, page 0 is the kept SetUpFragment. Indexes above
     * 4 give null.
     */
    ManagedFragment getFragment(int position) {
        if (position == 0) {
            if (currentAccountHasNotBeenSetUp()) {
                if (setUpFragment == null) {
                    setUpFragment = new SetUpFragment();
                }
                return setUpFragment;
            } else {
                return getCurrentShop().canViewDashboard(this) ?
                        new DashboardFragment() :
                        NewTransactionFragment.getInstance();
            }
        } else if (position == 1) {
            return getCurrentShop().canViewDashboard(this) ?
                    NewTransactionFragment.getInstance() :
                    new MainTransactionFragment();
        } else if (position == 2) {
            return getCurrentShop().canViewDashboard(this) ?
                    new MainTransactionFragment() :
                    new NotificationFragment();
        } else if (position == 3) {
            return getCurrentShop().canViewDashboard(this) ?
                    new NotificationFragment() :
                    new UserProfileFragment();
        } else if (position == 4) {
            return new UserProfileFragment();
        }
        return null;
    }

    private boolean processBottomNavigationClick(MenuItem item) {
        // While setup is pending, the click is consumed by returning true but the pager is not
        // moved.
        if (currentAccountHasNotBeenSetUp()) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.navigation_dashboard:
                viewPager.setCurrentItem(0);

                return true;
            case R.id.navigation_new_transaction:

                // Indexes count back from the end so one switch serves both layouts: new
                // transaction is 4 - 4 = 0 with four pages and 5 - 4 = 1 with five.
                viewPager.setCurrentItem(getFragmentCount() - 4);
                NewTransactionFragment.getInstance().hideMenu(1);
                NewTransactionFragment.getInstance().hideMenus(1);
                return true;


            case R.id.navigation_history:
                viewPager.setCurrentItem(getFragmentCount() - 3);
                return true;

            case R.id.navigation_notification:

                viewPager.setCurrentItem(getFragmentCount() - 2);
                return true;

            case R.id.navigation_profile:

                viewPager.setCurrentItem(getFragmentCount() - 1);
                return true;
        }
        // Item ids not matched above return false.
        return false;
    }

    /**
     * Replaces whatever is in fragment_container with fragment; any exception from the transaction
     * is caught and ignored.
     */
    void loadFragment(Fragment fragment) {
        try {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
        } catch (Exception ignored) {

        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        menu = optionsMenu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);

        setUpSearch(menu);
        // The more-actions item is visible only to the shop owner.
        menu.findItem(R.id.moreaction).setVisible(getCurrentUser().isShopOwner());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();


        if (id == R.id.manageinventory) {

            // Inventory editing opens only when no transaction is waiting to upload; otherwise the
            // user is asked to upload first.
            if (!dBase.hasTransactionsYetToBeUploaded()) {
                startActivity(InventoryManagerActivity.class);
            } else {
                showAlert("You have some transactions that are yet to be uploaded. You should upload them now before editing the inventory");
            }
            return true;
        } else if (menuItem.getItemId() == R.id.newproduct) {

            startActivity(NewProductActivity.class);
            return true;
        } else if (menuItem.getItemId() == R.id.action_help) {
            startActivity(UserGuideActivity.class);
            return true;
        } else if (id == R.id.action_share) {
            shareApp();
            return true;
        } else if (id == R.id.refresh) {
            // Refresh logs in again and, on success, reruns onResume to refresh the fragments and
            // the subscription bar; a failed login does nothing.
            Login(new LoginListener() {
                @Override
                public void onLoggedIn() {
                    onResume();
                }

                @Override
                public void onFail(String reason) {

                }
            });

            return true;
        } else if (id == R.id.manageusers) {
            startActivity(UserManagerActivity.class);
            return true;
        } else if (id == R.id.action_logout) {
            // Clearing these two saved records logs the user out; this activity finishes before
            // the login screen is started.
            global.saverec("login", "");
            global.saverec("step1done", "");
            toast("You have been logged out successfully");
            finish();
            startActivity(LoginActivity.class);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    void setUpSearch(Menu menu) {
        SearchView sv = (SearchView) MenuItemCompat.getActionView(menu
                .findItem(R.id.action_search));
        // Both query callbacks return true without acting on the text; the searchable
        // configuration set below points the search at this activity.
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }
        });

        SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        sv.setSearchableInfo(manager.getSearchableInfo(new ComponentName(this, BottomHomeTabbedActivity.class)));
        sv.setIconifiedByDefault(false);
    }


    @Override
    public void onResume() {
        // Each refresh has its own try block, so an exception in one, such as a null
        // setUpFragment, does not skip the others.
        try {
            setUpFragment.refreshFragment();
        } catch (Exception ignored) {
        }
        try {
            getCurrentFragment().refreshFragment();
        } catch (Exception ignored) {
        }

        try {
            subscribe.setText(getCurrentShop().getSubscriptionMessage());
            View view = findViewById(R.id.bottomlayout);
            view.setOnClickListener(v -> {
                startActivity(SubscriptionActivity.class);
            });
            // The subscription bar is shown only when the shop should be warned and has finished
            // setup; tapping it opens SubscriptionActivity.
            view.setVisibility(getCurrentShop().shouldBeWarned() && !getCurrentShop().hasNotBeenSetUp() ? View.VISIBLE : View.GONE);
        } catch (Exception ignored) {
        }
        super.onResume();
    }

    public void shareApp() {
        shareEverywhere("Download " + getString(R.string.app_name) + " App. I'm sure you will love it. " + getDownloadPath());
    }

    public void shareEverywhere(String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /**
     * Returns false on any exception, including a null mService before printer setup.
     */
    public boolean isBluetoothConnected() {
        try {
            return mService.getState() == BluetoothService.STATE_CONNECTED;
        } catch (Exception ignored) {

        }
        return false;
    }

    /**
     * Kept from setUpBluetoothPrinter so that onActivityResult can resume setup after the enable
     * prompt.
     */
    BluetoothTurnOnRequestListener bluetoothTurnOnRequestListener;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("xxxxxxxx", "returnign result " + requestCode + ">>>" + resultCode + ">>> expected -1");

        // Only an accepted enable request continues the printer setup, which makes the print
        // service before calling the listener. A refusal goes to super and the listener is not called.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            setUpBluetoothPrinter(bluetoothTurnOnRequestListener);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        double_press_back();
    }

    @Override
    public String getDownloadPath() {
        return "http://play.google.com/store/apps/details?id=com.norvivia.smartmall";
    }
}
