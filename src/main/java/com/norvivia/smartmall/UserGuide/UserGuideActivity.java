/*
 * Screen that lists help topics from the server in an accordion. onCreate registers the collapsed
 * and expanded holder factories and restores the expanded item id from saved state. It then posts
 * a first load that shows the refresh spinner and calls reload. reload fetches the help JSON
 * through InternetReader, and on success loadData turns each array entry into a HelpObject and
 * replaces the accordion's items. A pull-to-refresh gesture calls reload again.
 */
package com.norvivia.smartmall.UserGuide;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;

import com.norvivia.smartmall.ManagedActivity;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.Utils.InternetReader;
import com.sysdata.widget.accordion.ExpandableItemHolder;
import com.sysdata.widget.accordion.FancyAccordionView;
import com.sysdata.widget.accordion.ItemAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserGuideActivity extends ManagedActivity {
    /**
     * This is the Bundle key read in onCreate to restore the expanded item; -1 is used when the
     * key is absent.
     */
    private static final String KEY_EXPANDED_ID = "expandedId";

    SwipeRefreshLayout swipeRefreshLayout;
    FancyAccordionView fancyAccordionView;
    /**
     * This listener is handed to both factories and does nothing, so clicking an item runs no code
     * in this activity.
     */
    private ItemAdapter.OnItemClickedListener mListener = new ItemAdapter.OnItemClickedListener() {
        @Override
        public void onItemClicked(@NonNull ItemAdapter.ItemViewHolder holder, int position) {

        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);
        // This must run before the post below, because it assigns swipeRefreshLayout.
        initSwipeRefresh();

        fancyAccordionView = (FancyAccordionView) findViewById(R.id.fancy_accordion_view);

        fancyAccordionView.setCollapsedViewHolderFactory(MyCollapsedViewHolder.Factory.create(R.layout.userguide_layout_collapsed), mListener);
        fancyAccordionView.setExpandedViewHolderFactory(MyExpandedViewHolder.Factory.create(R.layout.sample_layout_expanded), mListener);

        if (savedInstanceState != null) {
            // The expanded id is restored before any items are loaded.
            fancyAccordionView.setExpandedItemId(savedInstanceState.getLong(KEY_EXPANDED_ID, -1));
        }
        // Posting defers the first load until the view's message queue runs, after layout, so the
        // spinner turned on here is shown.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                reload();
            }
        });
    }

    private void initSwipeRefresh() {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);
        // During a pull gesture the layout shows its own spinner, so reload only has to clear it.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        reload();
                    }
                }
        );
    }

    /**
     * Each call builds a fresh InternetReader. Its progress dialog is turned off because the swipe
     * spinner shows that loading is under way, and both the success and the error callback clear
     * that spinner.
     */
    private void reload(){
        InternetReader internetReader = new InternetReader(this);
        internetReader.setUrl("smartmall.php?gethelp=true");
        internetReader.setShowProgress(false);
        internetReader.setProgressMessage("Loading account details");
        internetReader.setOnInternetCompleteListener((response)->{
            swipeRefreshLayout.setRefreshing(false);
            loadData(response);
        });
        internetReader.setOnErrorListener((error)->{
           showAlert("Could not connect");
            swipeRefreshLayout.setRefreshing(false);
        });
        internetReader.start();
    }

    /**
     * Each array element must have string fields id, title and body. For example,
     * [{"id":"1","title":"A","body":"B"}] yields one item titled A.
     */
    private void loadData(String response){
        List<ExpandableItemHolder> data = new ArrayList<ExpandableItemHolder>();
        try {
            JSONArray array = new JSONArray(response);
            for (int i = 0; i < array.length(); i++) {
                JSONObject eachData = array.getJSONObject(i);
                HelpObject item = new HelpObject(eachData.getString("id"), eachData.getString("title"), eachData.getString("body"));

                data.add(new ExpandableItemHolder(item));
            }
        }catch(Exception e){

        }
        fancyAccordionView.setAdapterItems(data);
    }
}
