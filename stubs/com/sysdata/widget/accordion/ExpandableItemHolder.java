// Stand-in for the FancyAccordionView library (not served here): wraps an item shown as an expandable row.
package com.sysdata.widget.accordion;

public class ExpandableItemHolder extends ItemAdapter.ItemHolder<Item> {
    public ExpandableItemHolder(Item item) {
        super(item);
    }
}
