/*
 * Shows the title of a help item in the accordion's collapsed row. The accordion gets holders from
 * the nested Factory, which inflates the layout id it is given and wraps it in a
 * MyCollapsedViewHolder. The constructor looks up the title TextView once, and onBindItemView
 * fills it from the HelpObject carried by the ExpandableItemHolder. Every bound item must be a
 * HelpObject, or the cast in onBindItemView throws.
 */
package com.norvivia.smartmall.UserGuide;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvivia.smartmall.R;
import com.sysdata.widget.accordion.CollapsedViewHolder;
import com.sysdata.widget.accordion.ExpandableItemHolder;
import com.sysdata.widget.accordion.ItemAdapter;

public final class MyCollapsedViewHolder extends CollapsedViewHolder {

    private TextView mTitleTextView;

    private MyCollapsedViewHolder(@NonNull View itemView) {
        super(itemView);
        // The view is looked up once per holder, so rebinding does no view search. If the inflated
        // layout has no view with this id, the field is null and the first bind fails.
        mTitleTextView = (TextView) itemView.findViewById(R.id.sample_layout_collapsed_title);
    }

    @Override
    protected void onBindItemView(@NonNull ExpandableItemHolder itemHolder) {
        // The holder's item is cast to HelpObject, so this row type only works with HelpObject
        // data.
        mTitleTextView.setText(((HelpObject)itemHolder.item).getTitle());
    }

    @Override
    protected ItemAdapter.ItemViewHolder.Factory getViewHolderFactory() {
        return null;
    }

    @Override
    protected void onRecycleItemView() {

    }

    /**
     * Keeps the layout id given to create and reports it through getItemViewLayoutId.
     * createViewHolder inflates whatever id the widget passes back in.
     */
    public static class Factory implements ItemAdapter.ItemViewHolder.Factory {
        @LayoutRes
        private final int mItemViewLayoutId;

        /**
         * Create a new factory for the collapsed view holder.
         *
         * @param itemViewLayoutId the layout resource of your collapsed view layout. In particular, it must contain
         *                         those views that has been declared on your {@link #onBindItemView(ExpandableItemHolder)}.
         * @return the instance of {@code MyCollapsedViewHolder.Factory}
         */
        public static MyCollapsedViewHolder.Factory create(@LayoutRes int itemViewLayoutId) {
            return new MyCollapsedViewHolder.Factory(itemViewLayoutId);
        }

        Factory(@LayoutRes int itemViewLayoutId) {
            mItemViewLayoutId = itemViewLayoutId;
        }

        @NonNull
        @Override
        public ItemAdapter.ItemViewHolder<?> createViewHolder(@NonNull ViewGroup rootView, int itemViewLayoutId) {
            // With attachToRoot false, the parent supplies layout params but does not attach the
            // view, because attaching is left to the list that owns the holder.
            View itemView = LayoutInflater.from(rootView.getContext()).inflate(itemViewLayoutId, rootView, false);
            return new MyCollapsedViewHolder(itemView);
        }

        @Override
        public int getItemViewLayoutId() {
            return mItemViewLayoutId;
        }
    }
}
