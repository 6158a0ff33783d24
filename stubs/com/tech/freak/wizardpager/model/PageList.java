// Stand-in for the WizardPager library (not served here): an ordered list of wizard pages.
package com.tech.freak.wizardpager.model;

import java.util.ArrayList;
import java.util.Arrays;

public class PageList extends ArrayList<Page> {
    public PageList(Page... pages) {
        super(Arrays.asList(pages));
    }

    public Page findByKey(String key) {
        for (Page page : this) {
            if (page.getKey().equals(key)) {
                return page;
            }
        }
        return null;
    }
}
