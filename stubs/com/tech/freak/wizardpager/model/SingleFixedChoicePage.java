// Stand-in for the WizardPager library (not served here): a page where one of fixed choices is picked.
package com.tech.freak.wizardpager.model;

import android.support.v4.app.Fragment;

import com.tech.freak.wizardpager.ui.SingleChoiceFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SingleFixedChoicePage extends Page {
    protected final List<String> mChoices = new ArrayList<>();

    public SingleFixedChoicePage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    public SingleFixedChoicePage setChoices(String... choices) {
        mChoices.clear();
        mChoices.addAll(Arrays.asList(choices));
        return this;
    }

    public List<String> getChoices() {
        return mChoices;
    }

    @Override
    public Fragment createFragment() {
        return SingleChoiceFragment.create(getKey());
    }
}
