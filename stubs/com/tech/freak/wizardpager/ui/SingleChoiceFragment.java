// Stand-in for the WizardPager library (not served here): page fragment with a single-choice list.
package com.tech.freak.wizardpager.ui;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.model.SingleFixedChoicePage;

public class SingleChoiceFragment extends ListFragment {
    private static final String ARG_KEY = "key";
    private SingleFixedChoicePage mPage;

    public static SingleChoiceFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        SingleChoiceFragment fragment = new SingleChoiceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPage = (SingleFixedChoicePage) ((PageFragmentCallbacks) getActivity()).onGetPage(getArguments().getString(ARG_KEY));
        LinearLayout root = TextFragment.pageLayout(getActivity(), mPage.getTitle());
        ListView list = new ListView(getActivity());
        list.setId(android.R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice,
                android.R.id.text1, mPage.getChoices()));
        int selected = mPage.getChoices().indexOf(mPage.getValue());
        if (selected >= 0) {
            getListView().setItemChecked(selected, true);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        mPage.getData().putString(Page.SIMPLE_DATA_KEY, mPage.getChoices().get(position));
        mPage.notifyDataChanged();
    }
}
