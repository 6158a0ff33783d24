/*
 * Adapts a list of arbitrary objects for a list view and lets the user narrow it with a text
 * query. The constructor passes the list to MyBaseAdapter and keeps it as both the full source
 * list and the current filtered list. getCount, getView and getArray all read the filtered list,
 * while the Filter from getFilter scans the full one. Subclasses return the layout from getView(),
 * bind each row in setUpView and decide matches in isFiltered. Publishing a result swaps the
 * filtered list and refreshes the view.
 */
package com.norvivia.smartmall.Utils;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;

import com.norvivia.smartmall.ManagedActivity;

import java.util.ArrayList;

public abstract class DynamicListAdapter extends MyBaseAdapter  implements Filterable {
    /**
     * Full source list that performFiltering scans in both of its branches, so clearing the query
     * can widen the view again.
     */
    ArrayList<?> arrayList = null ;

    /**
     * Starts as the same list object as arrayList and is replaced by every published filter
     * result.
     */
    private ArrayList<?> filteredArrayList ;
    AppCompatActivity activity ;
    public DynamicListAdapter(ArrayList<?> arrayList, ManagedActivity activity) {
        super(arrayList, activity) ;
        this.arrayList = arrayList ;
        this.filteredArrayList = arrayList ;
        this.activity = activity ;
    }


    public ArrayList<?> getArray(){
        return this.filteredArrayList ;
    }

    @Override
    public int getCount() {
        return filteredArrayList.size();
    }


    public abstract View setUpView(View convertView, Object myObject, int currentPos) ;
    @Override
    public View getView(View convertView, int currentPos) {
        // currentPos indexes the filtered list, so the subclass gets the item shown in that row,
        // not the item at the same index in the full list.
        return setUpView( convertView, filteredArrayList.get(currentPos), currentPos) ;
    }

    @Override
    public int getLayout() {
        return getView();
    }

    public abstract int getView() ;

    public abstract boolean isFiltered(Object myObject, String query) ;


    @Override
    public Filter getFilter() {
        try {
            return new Filter() {

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {


                    filteredArrayList = (ArrayList<?>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults results = new FilterResults();
                    ArrayList<Object> filteredItems = new ArrayList<>();

                    // The query is lower-cased, so "Shoe" reaches isFiltered as "shoe"; matching
                    // is case-insensitive only if isFiltered also lower-cases the item text.
                    String query = constraint == null ? "" : constraint.toString().toLowerCase();
                    if (constraint != null && query.length()>0){


                        // An item whose isFiltered call throws is left out of the result, and the
                        // scan goes on with the next item.
                        for (int i = 0; i < arrayList.size(); i++) {
                            try {

                                Object myObject = arrayList.get(i);
                                if (isFiltered(myObject, query)) {
                                    filteredItems.add(myObject);
                                }

                            } catch (Exception e) {

                            }
                        }

                        results.count = filteredItems.size();
                        results.values = filteredItems;
                    }
                    else{
                        // filterable is null or empty
                        results.count = arrayList.size();
                        // A null or empty query publishes the full source list object itself, so
                        // every item shows again.
                        results.values = arrayList ;
                    }
                    return results;
                }
            };
        }catch(Exception e){
            return null ;
        }

    }
}
