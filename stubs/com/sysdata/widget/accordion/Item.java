// Stand-in for the FancyAccordionView library (not served here): an accordion entry, told apart by its unique id.
package com.sysdata.widget.accordion;

public abstract class Item {
    public abstract int getUniqueId();
}
