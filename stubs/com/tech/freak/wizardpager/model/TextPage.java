// Stand-in for the WizardPager library (not served here): a page that takes free text.
package com.tech.freak.wizardpager.model;

import android.support.v4.app.Fragment;

import com.tech.freak.wizardpager.ui.TextFragment;

public class TextPage extends Page {
    public TextPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return TextFragment.create(getKey(), false);
    }
}
