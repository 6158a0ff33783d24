// Stand-in for the WizardPager library (not served here): page fragment with a text (or digits-only) input.
package com.tech.freak.wizardpager.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tech.freak.wizardpager.model.Page;

public class TextFragment extends Fragment {
    private static final String ARG_KEY = "key";
    private static final String ARG_NUMBER = "number";

    public static TextFragment create(String key, boolean numbersOnly) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        args.putBoolean(ARG_NUMBER, numbersOnly);
        TextFragment fragment = new TextFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** A vertical page layout headed by the title; shared by the wizard's fragments. */
    static LinearLayout pageLayout(Context context, String title) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        root.addView(titleView);
        return root;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Page page = ((PageFragmentCallbacks) getActivity()).onGetPage(getArguments().getString(ARG_KEY));
        LinearLayout root = pageLayout(getActivity(), page.getTitle());
        EditText input = new EditText(getActivity());
        input.setInputType(getArguments().getBoolean(ARG_NUMBER)
                ? InputType.TYPE_CLASS_NUMBER
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Shown before the watcher is added, so restoring it is not reported as a change.
        input.setText(page.getData().getString(Page.SIMPLE_DATA_KEY));
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                page.getData().putString(Page.SIMPLE_DATA_KEY, s.toString());
                page.notifyDataChanged();
            }
        });
        root.addView(input);
        return root;
    }
}
