// Stand-in for the FancyAccordionView library (not served here): RecyclerView adapter showing each item collapsed, or expanded when it is the one expanded id.
package com.sysdata.widget.accordion;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {
    static final int COLLAPSED = 0;
    static final int EXPANDED = 1;
    static final long NO_ID = -1;

    private final ItemViewHolder.Factory[] mFactories = new ItemViewHolder.Factory[2];
    private final OnItemClickedListener[] mListeners = new OnItemClickedListener[2];
    private final List<ExpandableItemHolder> mItems = new ArrayList<>();
    private long mExpandedId = NO_ID;

    public interface OnItemClickedListener {
        void onItemClicked(@NonNull ItemViewHolder<?> viewHolder, int position);
    }

    public static class ItemHolder<T extends Item> {
        public final T item;

        public ItemHolder(T item) {
            this.item = item;
        }
    }

    public abstract static class ItemViewHolder<T extends ItemHolder> extends RecyclerView.ViewHolder {
        public interface Factory {
            @NonNull
            ItemViewHolder<?> createViewHolder(@NonNull ViewGroup parent, int itemViewLayoutId);

            int getItemViewLayoutId();
        }

        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        protected void onBindItemView(@NonNull T itemHolder) {
        }

        protected void onRecycleItemView() {
        }

        protected abstract Factory getViewHolderFactory();
    }

    void setViewType(int viewType, ItemViewHolder.Factory factory, OnItemClickedListener listener) {
        mFactories[viewType] = factory;
        mListeners[viewType] = listener;
        notifyDataSetChanged();
    }

    public void setItems(List<ExpandableItemHolder> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /** At most one item is expanded; NO_ID collapses all. */
    public void setExpandedItemId(long id) {
        mExpandedId = id;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).item.getUniqueId() == mExpandedId ? EXPANDED : COLLAPSED;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemViewHolder.Factory factory = mFactories[viewType];
        ItemViewHolder<?> holder = factory.createViewHolder(parent, factory.getItemViewLayoutId());
        // A tap expands a collapsed row (collapsing the other) or collapses the expanded one.
        holder.itemView.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            setExpandedItemId(viewType == EXPANDED ? NO_ID : mItems.get(position).item.getUniqueId());
            mListeners[viewType].onItemClicked(holder, position);
        });
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        holder.onBindItemView(mItems.get(position));
    }

    @Override
    public void onViewRecycled(@NonNull ItemViewHolder holder) {
        holder.onRecycleItemView();
    }
}
