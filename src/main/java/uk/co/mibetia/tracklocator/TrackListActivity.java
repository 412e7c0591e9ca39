/*
 * Shows the track map that BaseActivity passes in a RecyclerView and returns the tapped track to
 * the caller. ItemClickSupport supplies the tapped position. The position is mapped back to a
 * TrackInfo through the map's values() order and sent back with RESULT_OK before the screen
 * closes.
 */
package uk.co.mibetia.tracklocator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Map;

/**
 * Lists the nearby tracks passed as "tracks". A tap returns that row's TrackInfo as "result".
 */
public class TrackListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_list_layout);

        // BaseActivity puts a HashMap<String, TrackInfo> under "tracks". The cast is unchecked, so
        // another extra type would fail only when a value is read.
        @SuppressWarnings("unchecked")
        final Map<String, TrackInfo> tracks = (Map<String, TrackInfo>) getIntent().getSerializableExtra("tracks");
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.track_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new TrackListAdapter(tracks));

        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(
                new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                        // Rows follow the map's values() order, as TrackListAdapter binds them.
                        Intent returnIntent = new Intent();
                        // The array is rebuilt on each tap. For example, tapping the second row
                        // (position 1) returns the second value in values() order.
                        returnIntent.putExtra("result", tracks.values().toArray(new TrackInfo[0])[position]);
                        // The caller gets this as request code 2 with RESULT_OK. Leaving by Back
                        // sets no result.
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                });
    }
}
