// Stand-in for the WizardPager library (not served here): lets a page fragment look up its page by key.
package com.tech.freak.wizardpager.ui;

import com.tech.freak.wizardpager.model.Page;

public interface PageFragmentCallbacks {
    Page onGetPage(String key);
}
