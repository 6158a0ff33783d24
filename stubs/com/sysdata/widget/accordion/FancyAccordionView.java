// Stand-in for the FancyAccordionView library (not served here): a vertical list whose rows expand and collapse, one expanded at a time.
package com.sysdata.widget.accordion;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import java.util.List;

public class FancyAccordionView extends RecyclerView {
    private final ItemAdapter mItemAdapter = new ItemAdapter();

    public FancyAccordionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(mItemAdapter);
    }

    public void setCollapsedViewHolderFactory(ItemAdapter.ItemViewHolder.Factory factory, ItemAdapter.OnItemClickedListener listener) {
        mItemAdapter.setViewType(ItemAdapter.COLLAPSED, factory, listener);
    }

    public void setExpandedViewHolderFactory(ItemAdapter.ItemViewHolder.Factory factory, ItemAdapter.OnItemClickedListener listener) {
        mItemAdapter.setViewType(ItemAdapter.EXPANDED, factory, listener);
    }

    public void setExpandedItemId(long id) {
        mItemAdapter.setExpandedItemId(id);
    }

    public void setAdapterItems(List<ExpandableItemHolder> items) {
        mItemAdapter.setItems(items);
    }
}
