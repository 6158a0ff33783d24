// Stand-in for the WizardPager library (not served here): a page that takes digits only.
package com.tech.freak.wizardpager.model;

import android.support.v4.app.Fragment;

import com.tech.freak.wizardpager.ui.TextFragment;

public class NumberPage extends TextPage {
    public NumberPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return TextFragment.create(getKey(), true);
    }
}
