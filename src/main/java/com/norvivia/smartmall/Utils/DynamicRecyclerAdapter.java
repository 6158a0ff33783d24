/*
 * Drives a RecyclerView over a list of arbitrary objects, with an optional header row in front and
 * text filtering. When a header layout is set, adapter position 0 is the header and each later
 * position maps to list index position minus one. getItemViewType, onCreateViewHolder,
 * onBindViewHolder and getItemCount all follow that shift. The list is held twice: the full source
 * list for the Filter to scan, and the filtered list that rendering reads, which is replaced when
 * results are published. Subclasses supply the row layout, bind rows in getView and decide matches
 * in isFiltered, and helper methods build layout managers.
 */
package com.norvivia.smartmall.Utils;

import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.norvivia.smartmall.ManagedActivity;

import java.util.ArrayList;

public abstract class DynamicRecyclerAdapter extends RecyclerView.Adapter<DynamicRecyclerAdapter.MyViewHolder> implements Filterable {

    /**
     * While true, every adapter position is shifted by one: the count grows by one and the list
     * index is position - 1.
     */
    boolean hasHeader = false ;
    int headerLayoutId = 0 ;

    public void setHeaderView(int headerView, OnHeaderAttachedListener onHeaderAttachedListener) {
        this.headerLayoutId = headerView;
        // Only a non-zero layout id turns the header on and stores the listener, which
        // onBindViewHolder then calls for position 0. Id 0 turns the header off.
        if(headerView != 0) {
            this.hasHeader = true;
            this.onHeaderAttachedListener = onHeaderAttachedListener ;
        } else {
            this.hasHeader = false;
        }
    }

    OnHeaderAttachedListener onHeaderAttachedListener ;

    public DynamicRecyclerAdapter(ManagedActivity activity, ArrayList<?> arrayList){
        this.activity = activity ;
        this.arrayList = arrayList ;
        this.filteredArrayList = arrayList ;
    }

    public GridLayoutManager getDynamicGridLayoutManager(){

        // Index 0 is the landscape column count and index 1 the count for every other orientation,
        // so this default gives 3 columns in landscape and 2 otherwise.
        int[] defaultColumnCounts = {3,2} ;
        return getDynamicGridLayoutManager(defaultColumnCounts) ;
    }
    public GridLayoutManager getDynamicGridLayoutManager(int[] columnCounts){
        // Any orientation other than landscape uses index 1, and the array needs at least two
        // entries.
        int columns = columnCounts[1] ;
        if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            columns = columnCounts[0] ;
        }


        return new GridLayoutManager(activity, columns);
    }

    public RecyclerView.LayoutManager getHorizontalLayoutManager(){
        return new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
    }
    public RecyclerView.LayoutManager getVerticalLayoutManager(){
        return new LinearLayoutManager(activity);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {


        // The row layout is inflated first even for the header and then replaced. attachToRoot is
        // false because the RecyclerView attaches the holder's view itself.
        View view = activity.getLayoutInflater().inflate(getLayout(), parent, false);

        if(hasHeader && viewType == 0){

            view = activity.getLayoutInflater().inflate(getHeaderView(), parent, false);

        }

        return new MyViewHolder(view);
    }
    public abstract int getLayout() ;
    public abstract void getView(int pos, Object myObject, View itemLayoutView) ;

    private ManagedActivity activity ;
    private ArrayList<?> arrayList, filteredArrayList ;

    public ArrayList<?> getArrayList() {
        return this.filteredArrayList;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, int position) {


        // The header row is handed to the listener stored by setHeaderView rather than to the
        // subclass's getView.
        if(position == 0 && hasHeader) {
            onHeaderAttachedListener.getView(myViewHolder.itemView);
        }


        else {
            if(hasHeader) {
                // Converts the adapter position to a list index; with a header, position 3 binds
                // list item 2.
                position--;
            }
            getView(position, filteredArrayList.get(position), myViewHolder.itemView);
        }
    }

    @Override
    public int getItemViewType(int position) {

        // View type 0 marks the header and 1 marks every data row; onCreateViewHolder uses it to
        // choose which layout to inflate.
        if(hasHeader && position == 0)
            return 0 ;
        else
            return 1;
    }

    @Override
    public int getItemCount() {

        if(hasHeader) {
            // One extra slot for the header, so an empty list still shows the header row.
            return filteredArrayList.size() + 1;
        }
        else{
            return filteredArrayList.size();
        }
    }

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

                    // The query is lower-cased before reaching isFiltered, so "Bag" is tested as
                    // "bag".
                    String query = constraint == null ? "" : constraint.toString().toLowerCase();
                    if (constraint != null && query.length() > 0) {


                        // An item whose isFiltered call throws is dropped from the result without
                        // stopping the scan.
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
                    } else {
                        // filterable is null or empty
                        results.count = arrayList.size();
                        // A null or empty query publishes the full source list object itself.
                        results.values = arrayList;
                    }
                    return results;
                }
            };
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Returns the id stored by setHeaderView, which onCreateViewHolder inflates for view type 0.
     */
    public int getHeaderView() {
        Log.d("xxxxx>>> size", hasHeader + "  "  + headerLayoutId);
        return headerLayoutId;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Callback that receives the inflated header view each time position 0 is bound, so the caller
     * can fill it in.
     */
    public interface OnHeaderAttachedListener{
        void getView(View itemLayoutView) ;
    }
}
