// Stand-in for the WizardPager library (not served here): lists every page's title and value; a tap edits that page.
package com.tech.freak.wizardpager.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tech.freak.wizardpager.model.AbstractWizardModel;
import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.model.ReviewItem;

import java.util.ArrayList;

public class ReviewFragment extends ListFragment implements ModelCallbacks {
    private Callbacks mCallbacks;
    private AbstractWizardModel mWizardModel;
    private final ArrayList<ReviewItem> mItems = new ArrayList<>();
    private final BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
            row.setPadding(0, pad, 0, pad);
            TextView title = new TextView(context);
            title.setText(mItems.get(position).getTitle());
            TextView value = new TextView(context);
            value.setText(mItems.get(position).getDisplayValue());
            value.setTypeface(Typeface.DEFAULT_BOLD);
            row.addView(title);
            row.addView(value);
            return row;
        }
    };

    public interface Callbacks {
        AbstractWizardModel onGetModel();

        void onEditScreenAfterReview(String pageKey);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallbacks = (Callbacks) context;
        mWizardModel = mCallbacks.onGetModel();
        mWizardModel.registerListener(this);
        onPageTreeChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = TextFragment.pageLayout(getActivity(), "Review");
        ListView list = new ListView(getActivity());
        list.setId(android.R.id.list);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(mAdapter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mWizardModel.unregisterListener(this);
        mCallbacks = null;
    }

    @Override
    public void onPageTreeChanged() {
        onPageDataChanged(null);
    }

    @Override
    public void onPageDataChanged(Page changedPage) {
        mItems.clear();
        // Items keep page order, whereas the library sorts review items by a weight that this
        // stub's ReviewItem does not carry.
        for (Page page : mWizardModel.getCurrentPageSequence()) {
            page.getReviewItems(mItems);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        mCallbacks.onEditScreenAfterReview(mItems.get(position).getPageKey());
    }
}
