// Stand-in for the WizardPager library (not served here): listener told when page data or the page tree changes.
package com.tech.freak.wizardpager.model;

public interface ModelCallbacks {
    void onPageDataChanged(Page page);

    void onPageTreeChanged();
}
