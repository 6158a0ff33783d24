/*
 * Runs the shop-creation wizard from AirtimeWizardModel in a ViewPager, with one page per question
 * plus a final review page. The model reports changes through onPageTreeChanged and
 * onPageDataChanged. These recompute the cut-off, the index of the first required page still
 * unanswered, which limits how far the pager can go, and they refresh the Next and Previous
 * buttons. Pressing Next on the review page runs placeOrder, which checks the phone and email and
 * posts the answers to the server. On a positive reply it marks setup step one done and logs in
 * again.
 */
package com.norvivia.smartmall.ShopManager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.norvivia.smartmall.Global;
import com.norvivia.smartmall.ManagedActivity;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.Utils.InternetReader;
import com.norvivia.smartmall.Utils.LoginListener;
import com.norvivia.smartmall.Utils.OnAlertButtonClickListener;
import com.tech.freak.wizardpager.model.AbstractWizardModel;
import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.model.ReviewItem;
import com.tech.freak.wizardpager.ui.PageFragmentCallbacks;
import com.tech.freak.wizardpager.ui.ReviewFragment;
import com.tech.freak.wizardpager.ui.StepPagerStrip;

import java.util.ArrayList;
import java.util.List;

public class NewShopActivity extends ManagedActivity implements
        PageFragmentCallbacks,
        ReviewFragment.Callbacks,
        ModelCallbacks {
    private ViewPager mPager;
    private AbstractWizardModel mWizardModel;
    private MyPagerAdapter mPagerAdapter;

    /**
     * Set when the user jumps from the review page back to one question; Next then returns
     * straight to review instead of going to the following page.
     */
    private boolean mEditingAfterReview;

    /**
     * Lets onPageSelected skip its reset once, for the page change that onEditScreenAfterReview
     * triggers itself.
     */
    private boolean mConsumePageSelectedEvent;

    private Button mNextButton;
    private Button mPrevButton;

    private List<Page> mCurrentPageSequence;
    private StepPagerStrip mStepPagerStrip;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_shop);

        mWizardModel = new AirtimeWizardModel(this);
        setTitle("Create New Shop");
        // Restores answers that onSaveInstanceState saved under the same "model" key, before the
        // listener is registered and the pages are built.
        if (savedInstanceState != null) {
            mWizardModel.load(savedInstanceState.getBundle("model"));
        }

        mWizardModel.registerListener(this);

        mPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mPagerAdapter);
        mStepPagerStrip = (StepPagerStrip) findViewById(R.id.strip);
        mStepPagerStrip.setOnPageSelectedListener(new StepPagerStrip.OnPageSelectedListener() {
            @Override
            public void onPageStripSelected(int position) {
                // Clamps a tapped strip step to the last page the adapter currently allows, so
                // steps past the cut-off can't be reached.
                position = Math.min(mPagerAdapter.getCount() - 1, position);
                if (mPager.getCurrentItem() != position) {
                    mPager.setCurrentItem(position);
                }
            }
        });

        mNextButton = (Button) findViewById(R.id.next_button);

        mPrevButton = (Button) findViewById(R.id.prev_button);

        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mStepPagerStrip.setCurrentPage(position);

                invalidateOptionsMenu();
                // Any exception from the page lookup or the cut-off update is swallowed, so page
                // changes still update the strip and the buttons.
                try {
                    setUpFragment(mWizardModel.getCurrentPageSequence().get(position));
                }catch (Exception e){}

                // Skipped when the change came from onEditScreenAfterReview, so the editing flag
                // it just set survives this event.
                if (mConsumePageSelectedEvent) {
                    mConsumePageSelectedEvent = false;
                    return;
                }

                mEditingAfterReview = false;
                updateBottomBar();
            }
        });

        mNextButton.setOnClickListener(view -> {
            // The review page sits at index size(), one past the last question, so Next there
            // submits instead of moving on.
            if (mPager.getCurrentItem() == mCurrentPageSequence.size()) {
                placeOrder();
            } else {
                if (mEditingAfterReview) {
                    mPager.setCurrentItem(mPagerAdapter.getCount() - 1);
                } else {
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                }
            }
        });

        mPrevButton.setOnClickListener(view -> mPager.setCurrentItem(mPager.getCurrentItem() - 1));

        // Must run before updateBottomBar, because updateBottomBar reads mCurrentPageSequence and
        // the cut-off that this call sets.
        onPageTreeChanged();
        updateBottomBar();
    }

    @Override
    public void onPageTreeChanged() {
        mCurrentPageSequence = mWizardModel.getCurrentPageSequence();
        recalculateCutOffPage();
        // The strip shows one extra step for the review page, so six questions give seven steps.
        mStepPagerStrip.setPageCount(mCurrentPageSequence.size() + 1); // + 1 = review step
        mPagerAdapter.notifyDataSetChanged();
        updateBottomBar();
    }

    /**
     * Next is disabled only on the cut-off page itself. For example, if page two is the first
     * unanswered required page, Next is greyed out there while pages zero and one stay free to
     * move through. Previous is hidden on the first page.
     */
    private void updateBottomBar() {
        int position = mPager.getCurrentItem();
        if (position == mCurrentPageSequence.size()) {
            mNextButton.setText(R.string.finish);
            mNextButton.setBackgroundResource(R.drawable.finish_background);
            mNextButton.setTextAppearance(this, R.style.TextAppearanceFinish);
        } else {
            mNextButton.setText(mEditingAfterReview
                    ? R.string.review
                    : R.string.next);
            mNextButton.setBackgroundResource(R.drawable.selectable_item_background);
            TypedValue v = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, v, true);
            mNextButton.setTextAppearance(this, v.resourceId);
            mNextButton.setEnabled(position != mPagerAdapter.getCutOffPage());
        }

        mPrevButton.setVisibility(position <= 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWizardModel.unregisterListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("model", mWizardModel.save());
    }

    @Override
    public AbstractWizardModel onGetModel() {
        return mWizardModel;
    }

    @Override
    public void onEditScreenAfterReview(String pageKey) {
        // Searches from the end, so if two pages shared a key the later one would be chosen.
        for (int i = mCurrentPageSequence.size() - 1; i >= 0; i--) {
            if (mCurrentPageSequence.get(i).getKey().equals(pageKey)) {
                mConsumePageSelectedEvent = true;
                mEditingAfterReview = true;
                mPager.setCurrentItem(i);
                updateBottomBar();
                break;
            }
        }
    }

    @Override
    public void onPageDataChanged(Page page) {
        setUpFragment(page);
    }

    /**
     * Only required pages can move the cut-off, so changes to optional ones, such as the referrer
     * page, skip the recalculation. The adapter and buttons are refreshed only when the cut-off
     * actually changed.
     */
    void setUpFragment(Page page){

        try {
            if (page.isRequired()) {
                if (recalculateCutOffPage()) {
                    mPagerAdapter.notifyDataSetChanged();
                    updateBottomBar();
                }
            }
        }catch (Exception e){

        }
    }

    void placeOrder(){
        ArrayList<ReviewItem> reviews = new ArrayList<ReviewItem>();

        for (Page page : mWizardModel.getCurrentPageSequence()) {
            page.getReviewItems(reviews);
        }

        // Review items are read by position, following the page order of AirtimeWizardModel: 0
        // name, 1 address, 2 state, 3 phone, 4 email, 5 referrer. When a check fails, the pager
        // jumps to the page at the same index.
        String phone=reviews.get(3).getDisplayValue(),email=reviews.get(4).getDisplayValue();
        // Requires at least eleven characters, one more than the edit screen asks for.
        if(phone.length()<11){
            toast("The phone number provided is not valid");
            mPager.setCurrentItem(3);
            return;
        }

        if(!Global.isValidEmailAddress(email)){
            toast("The email provided is not valid");
            mPager.setCurrentItem(4);
            return;
        }

        InternetReader internetReader=new InternetReader(this);
        internetReader.setUrl("smartmall.php?newshop=true");
        internetReader.addParams("name", reviews.get(0).getDisplayValue());
        internetReader.addParams("address", reviews.get(1).getDisplayValue());
        // Sends the result of looking up the chosen state name in getStates(false), the list the
        // state page was filled from, rather than the name itself.
        internetReader.addParams("state",String.valueOf(findInArray(getStates(false), reviews.get(2).getDisplayValue())));
        internetReader.addParams("phone",phone);
        internetReader.addParams("email", email);
        internetReader.addParams("agentid", reviews.get(5).getDisplayValue());
        internetReader.addParams("userid",getCurrentUser().getId());
        internetReader.setProgressMessage("Creating your new shop. Please give us a moment");
        internetReader.setOnInternetCompleteListener(response->{
            // A reply that getIntegerValue does not read as above zero is shown to the user as an
            // alert.
            if(!(Global.getIntegerValue(response)>0)){
                showalert(response);
            }else {
                // SetUpFragment checks this record for step one, and it is saved before the login,
                // whether or not the login later succeeds.
                global.saverec("step1done","true");
                Login(new LoginListener() {

                    @Override
                    public void onLoggedIn() {
                        showAlert("New Shop created successfully", new OnAlertButtonClickListener() {
                            @Override
                            public void onSelect() {
                                // The activity closes only when the success alert is confirmed; a
                                // failed login leaves it open with no message.
                                finish();
                            }

                            @Override
                            public void onCancel() {

                            }
                        }, "OK");
                    }

                    @Override
                    public void onFail(String error) {

                    }
                });


            }
        });
        internetReader.start();
    }

    @Override
    public Page onGetPage(String key) {
        return mWizardModel.findByKey(key);
    }

    /**
     * Returns whether the cut-off moved. The cut-off is the index of the first required page not
     * yet completed, or size() + 1 when none remain. For example, with six pages and the third
     * unanswered it is 2, and once all are answered it is 7.
     */
    private boolean recalculateCutOffPage() {
        // Cut off the pager adapter at first required page that isn't completed
        int cutOffPage = mCurrentPageSequence.size() + 1;
        for (int i = 0; i < mCurrentPageSequence.size(); i++) {
            Page page = mCurrentPageSequence.get(i);
            if (page.isRequired() && !page.isCompleted()) {
                cutOffPage = i;
                break;
            }
        }

        if (mPagerAdapter.getCutOffPage() != cutOffPage) {
            mPagerAdapter.setCutOffPage(cutOffPage);
            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Shows the question fragments in sequence order with a ReviewFragment at the end, but never
     * past the cut-off.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {
        private int mCutOffPage;
        private Fragment mPrimaryItem;

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            if (i >= mCurrentPageSequence.size()) {
                return new ReviewFragment();
            }

            return mCurrentPageSequence.get(i).createFragment();
        }

        /**
         * Reporting POSITION_NONE for every fragment except the one on screen makes
         * notifyDataSetChanged rebuild the others, so pages after a changed cut-off are recreated
         * from the model.
         */
        @Override
        public int getItemPosition(Object object) {
            if (object == mPrimaryItem) {
                // Re-use the current fragment (its position never changes)
                return POSITION_UNCHANGED;
            }

            return POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            mPrimaryItem = (Fragment) object;
        }

        @Override
        public int getCount() {
            // With a cut-off of 2 and six pages this gives min(3, 7) = 3, so the user can reach
            // the blocking page but not go past it; with a cut-off of 7 it gives 7, which includes
            // review. Before the sequence is loaded, only one page is counted.
            return Math.min(mCutOffPage + 1, mCurrentPageSequence == null ? 1 : mCurrentPageSequence.size() + 1);
        }

        /**
         * A negative value means no limit and is stored as Integer.MAX_VALUE.
         */
        public void setCutOffPage(int cutOffPage) {
            if (cutOffPage < 0) {
                cutOffPage = Integer.MAX_VALUE;
            }
            mCutOffPage = cutOffPage;
        }

        public int getCutOffPage() {
            return mCutOffPage;
        }
    }
}
