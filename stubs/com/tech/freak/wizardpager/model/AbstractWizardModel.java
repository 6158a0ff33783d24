// Stand-in for the WizardPager library (not served here): holds the wizard's pages and forwards their changes to listeners.
package com.tech.freak.wizardpager.model;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWizardModel implements ModelCallbacks {
    protected final Context parentActivity;
    private final List<ModelCallbacks> mListeners = new ArrayList<>();
    private final PageList mRootPageList;

    public AbstractWizardModel(Context context) {
        parentActivity = context;
        mRootPageList = onNewRootPageList();
    }

    protected abstract PageList onNewRootPageList();

    @Override
    public void onPageDataChanged(Page page) {
        // A copy, because a listener may register or unregister others while being told.
        for (ModelCallbacks l : new ArrayList<>(mListeners)) {
            l.onPageDataChanged(page);
        }
    }

    /** No page here adds or removes pages, so the tree never changes. */
    @Override
    public void onPageTreeChanged() {
    }

    public Page findByKey(String key) {
        return mRootPageList.findByKey(key);
    }

    /** Restores page data saved by {@link #save()}, one Bundle per page key. */
    public void load(Bundle savedValues) {
        for (String key : savedValues.keySet()) {
            findByKey(key).resetData(savedValues.getBundle(key));
        }
    }

    public Bundle save() {
        Bundle bundle = new Bundle();
        for (Page page : getCurrentPageSequence()) {
            bundle.putBundle(page.getKey(), page.getData());
        }
        return bundle;
    }

    public void registerListener(ModelCallbacks listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(ModelCallbacks listener) {
        mListeners.remove(listener);
    }

    public List<Page> getCurrentPageSequence() {
        return new ArrayList<>(mRootPageList);
    }
}
