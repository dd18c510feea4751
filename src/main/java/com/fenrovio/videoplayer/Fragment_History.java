/*
 * Lists watch-history rows from the app database in a vertical list, reloading them in a
 * background task on each resume. The task rebuilds the model and id lists that the adapter holds,
 * appending one row at a time on the UI thread. It also swaps between the list and the empty-state
 * layout depending on whether any rows exist. A menu item clears all history: it cancels a running
 * load, deletes the rows, empties the lists and shows the empty layout.
 */
package com.fenrovio.videoplayer;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrovio.videoplayer.helper.DatabaseClass;
import com.fenrovio.videoplayer.history.AdapterHistory;
import com.fenrovio.videoplayer.history.ModelHistory;

import java.util.ArrayList;

public class Fragment_History extends Fragment {

    View rootView;
    /**
     * Models shown by the adapter, which receives this same list object, so it is edited in place.
     */
    ArrayList<ModelHistory> modelHistoryList = new ArrayList<>();
    /**
     * Video ids appended in step with modelHistoryList, one per model.
     */
    ArrayList<Integer> modelAllContentList = new ArrayList<>();
    RecyclerView recyclerView;
    public AdapterHistory adapterHistory;
    populateRecyclerView populateRecyclerView;
    DatabaseClass database;


    LinearLayout linlay_null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = new DatabaseClass(getActivity());
        // Required for this fragment's menu callbacks to be called.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_history, container, false);

        recyclerView = rootView.findViewById(R.id.recyclerView_historyList);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        // Tells RecyclerView that item changes do not change its own size, so it can skip relaying
        // itself out on each update.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // The adapter gets the same list objects, so clearing or appending here shows after
        // notifyDataSetChanged.
        adapterHistory = new AdapterHistory(modelHistoryList, modelAllContentList, getActivity(), recyclerView);
        recyclerView.setAdapter(adapterHistory);

        linlay_null = rootView.findViewById(R.id.linlay_null);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // An AsyncTask runs only once, so a running load is cancelled and a new task is started on
        // every resume.
        if (populateRecyclerView != null)
            populateRecyclerView.cancel(true);
        populateRecyclerView = new populateRecyclerView();
        populateRecyclerView.execute("");
    }

    @Override
    public void onDestroy() {
        // Cancels any running load so it stops at its next row check.
        if (populateRecyclerView != null)
            populateRecyclerView.cancel(true);
        super.onDestroy();
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the history menu, whose clear-all item is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.frag_history_item_options, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.options_clearallHistory){

            // A load still running would add the deleted rows back, so it is stopped first.
            if (populateRecyclerView != null)
                populateRecyclerView.cancel(true);
            // The rows are deleted from the database before the displayed lists are cleared.
            database.deleteAllHistoryData();

            // clearing shown data
            modelHistoryList.clear();
            modelAllContentList.clear();
            // Menu callbacks run on the UI thread, so runOnUiThread runs these runnables at once.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapterHistory.notifyDataSetChanged();
                }
            });

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recyclerView.setVisibility(View.INVISIBLE);
                    linlay_null.setVisibility(View.VISIBLE);
                }
            });

            ((Activity_Home) getActivity()).populateHistoryData();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class populateRecyclerView extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

        }
        @Override
        protected String doInBackground(String... strings) {
            // The lists shared with the adapter are rebuilt from scratch on each load, on the UI
            // thread where the adapter reads them.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    modelHistoryList.clear();
                    modelAllContentList.clear();
                    adapterHistory.notifyDataSetChanged();
                }
            });

            // Queried on the background thread; each row gives a video id, title, thumbnail and
            // date.
            Cursor allHistoryData = database.getAllHistoryData();

            // With no rows, the else branch shows the empty-state layout instead.
            if(allHistoryData.getCount() != 0){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.setVisibility(View.VISIBLE);
                        linlay_null.setVisibility(View.INVISIBLE);
                    }
                });



                allHistoryData.moveToFirst();
                // The body runs once per row; the condition advances the cursor and ends the loop
                // once the task is cancelled.
                do{

                    // vid_id is assigned once and so is effectively final, which lets the runnable
                    // below capture it.
                    int vid_id = allHistoryData.getInt(allHistoryData.getColumnIndex("video_id"));
                    String title = allHistoryData.getString(allHistoryData.getColumnIndex("title"));
                    String thumb = allHistoryData.getString(allHistoryData.getColumnIndex("thumb"));
                    String date = allHistoryData.getString(allHistoryData.getColumnIndex("date"));

                    final ModelHistory model = new ModelHistory(vid_id, title, thumb, date);

                    // Adds and notifies per row on the UI thread so entries appear during loading.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            modelHistoryList.add(model);
                            modelAllContentList.add(vid_id);
                            adapterHistory.notifyDataSetChanged();
                        }
                    });

                }while (allHistoryData.moveToNext() && !isCancelled());


            }else{
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.setVisibility(View.INVISIBLE);
                        linlay_null.setVisibility(View.VISIBLE);
                    }
                });

            }
            // Closed whether the loop ran to the end or stopped on cancel.
            if (allHistoryData != null){
                allHistoryData.close();
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String s) {
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

}
