// Stand-in for the FancyAccordionView library (not served here): base of the row holder shown for the expanded item.
package com.sysdata.widget.accordion;

import android.view.View;

public abstract class ExpandedViewHolder extends ItemAdapter.ItemViewHolder<ExpandableItemHolder> {
    protected ExpandedViewHolder(View itemView) {
        super(itemView);
    }
}
