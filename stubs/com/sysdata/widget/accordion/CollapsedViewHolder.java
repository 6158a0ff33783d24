// Stand-in for the FancyAccordionView library (not served here): base of the row holder shown for collapsed items.
package com.sysdata.widget.accordion;

import android.view.View;

public abstract class CollapsedViewHolder extends ItemAdapter.ItemViewHolder<ExpandableItemHolder> {
    protected CollapsedViewHolder(View itemView) {
        super(itemView);
    }
}
