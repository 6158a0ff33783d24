/*
 * Shows the title and body of a help item in the accordion's expanded row. The nested Factory
 * inflates the layout id passed to createViewHolder and wraps it in a MyExpandedViewHolder, whose
 * constructor looks up both TextViews once. onBindItemView fills them from the HelpObject inside
 * the ExpandableItemHolder, so each bound item must be a HelpObject.
 */
package com.norvivia.smartmall.UserGuide;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvivia.smartmall.R;
import com.sysdata.widget.accordion.ExpandableItemHolder;
import com.sysdata.widget.accordion.ExpandedViewHolder;
import com.sysdata.widget.accordion.ItemAdapter;

public final class MyExpandedViewHolder extends ExpandedViewHolder {

    private TextView mTitleTextView;
    private TextView mDescriptionTextView;

    private MyExpandedViewHolder(@NonNull View itemView) {
        super(itemView);
        mTitleTextView = (TextView) itemView.findViewById(R.id.sample_layout_expanded_title);
        // Both lookups need views with these ids in the expanded layout; a missing id leaves its
        // field null, and binding then fails.
        mDescriptionTextView = (TextView) itemView.findViewById(R.id.sample_layout_expanded_description);
    }

    @Override
    protected void onBindItemView(@NonNull ExpandableItemHolder itemHolder) {
        mTitleTextView.setText(((HelpObject)itemHolder.item).getTitle());
        // The body text appears only in the expanded row, while the collapsed holder shows just
        // the title.
        mDescriptionTextView.setText(((HelpObject)itemHolder.item).getBody());
    }

    @Override
    protected ItemAdapter.ItemViewHolder.Factory getViewHolderFactory() {
        return null;
    }

    @Override
    protected void onRecycleItemView() {

    }


    /**
     * Keeps the layout id given to create or the public constructor and reports it from
     * getItemViewLayoutId.
     */
    public static class Factory implements ItemAdapter.ItemViewHolder.Factory {
        @LayoutRes
        private final int mItemViewLayoutId;

        public static MyExpandedViewHolder.Factory create(@LayoutRes int itemViewLayoutId) {
            return new MyExpandedViewHolder.Factory(itemViewLayoutId);
        }

        public Factory(@LayoutRes int itemViewLayoutId) {
            mItemViewLayoutId = itemViewLayoutId;
        }

        @NonNull
        @Override
        public ItemAdapter.ItemViewHolder<?> createViewHolder(@NonNull ViewGroup rootView, int itemViewLayoutId) {
            // The view is inflated with the parent's layout params but is not attached; the list
            // attaches it itself.
            View itemView = LayoutInflater.from(rootView.getContext()).inflate(itemViewLayoutId, rootView, false);
            return new MyExpandedViewHolder(itemView);
        }

        @Override
        public int getItemViewLayoutId() {
            return mItemViewLayoutId;
        }
    }
}
