/*
 * Builds the fixed menu of a side list: the constructor fills the adapter's list with seven Entry
 * rows, each pairing a title, a subtitle and an action, and setUpView draws one row into the
 * side_list_item layout by looking the row up by position. Rows are read back through getEntries,
 * which casts the base class's array to a list of Entry.
 */
package com.norvivia.smartmall.Home;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.norvivia.smartmall.ManagedActivity;
import com.norvivia.smartmall.R;
import com.norvivia.smartmall.Utils.DynamicListAdapter;
import com.norvivia.smartmall.Utils.Entry;

import java.util.ArrayList;

public class SideListAdapter extends DynamicListAdapter {
    ArrayList<Entry> entries;
    public SideListAdapter(final ManagedActivity context) {
        // The base adapter is given an empty list; rows are then added to whatever list getEntries
        // returns.
        super(new ArrayList<>(), context);
        this.entries = getEntries();
        // Cleared first, so the menu holds exactly the seven rows added below, whatever the list
        // held before.
        entries.clear();
        // Selecting this row opens BottomHomeTabbedActivity through ManagedActivity's
        // startActivity(Class) helper.
        entries.add(new Entry("New Transaction","Record New Purchase By A Customer",()->context.startActivity(BottomHomeTabbedActivity.class)));
        entries.add(new Entry("Transaction History","View Previous Transactions Over a Period",()->{}));
        entries.add(new Entry("Manage Inventory","Add or Remove Products From your Inventory",()->{

        }));
        entries.add(new Entry("Need Help?","Read out FAQ or chat with our customer care",()->{

        }));
        entries.add(new Entry("Share with Friend","Read out FAQ or chat with our customer care",()->{

        }));
        // The subtitle is fixed when the adapter is built, for example version code 12 gives
        // "Current Version - v12"; selecting the row calls checkUpdate(true).
        entries.add(new Entry("Check for Update","Current Version - v"+context.getVersionCode(),()->context.checkUpdate(true)));
        entries.add(new Entry("About "+context.getString(R.string.app_name),"Add or Remove Products From your Inventory",()->{

        }));
    }
    @Override
    public boolean isFiltered(Object obj, String constraint) {
        // No row is ever hidden by a filter constraint.
        return false;
    }

    @Override
    public View setUpView(View view, Object entry, int pos) {
        TextView title = (TextView) view.findViewById(R.id.text1);
        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        ImageView imageView=view.findViewById(R.id.imageView);


        LinearLayout counterLayout = view.findViewById(R.id.counterLayout);
        // The counter area is hidden on every row.
        counterLayout.setVisibility(View.GONE);
        // The round icon shows the title's first character, for example "N" for "Need Help?", in a
        // random Material color, so a row's color can change each time it is bound; an empty title
        // would make substring(0,1) throw.
        TextDrawable drawable = TextDrawable.builder()
                .buildRound(entries.get(pos).getText().substring(0,1), ColorGenerator.MATERIAL.getRandomColor());
        imageView.setImageDrawable(drawable);

        title.setText(entries.get(pos).getText());
        subtitle.setText(entries.get(pos).getSubtitle());
        return view;
    }

    public ArrayList<Entry> getEntries() {
        // The unchecked cast holds only while the base list contains Entry objects, which the
        // constructor ensures.
        return (ArrayList<Entry>) getArray();
    }

    @Override
    public int getView(){
      return R.layout.side_list_item;
    };

}
