/*
 * Shows a map of TrackInfo records in a RecyclerView, one row per map value with its elr, trid and
 * distance. The adapter keeps the caller's map, so the item count follows that map. Row order is
 * the order in which the map's values iterate.
 */
package uk.co.mibetia.tracklocator;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackListViewHolder> {

    public class TrackListViewHolder extends RecyclerView.ViewHolder {
        public TextView elr, trid, distance;

        public TrackListViewHolder(View view) {
            super(view);
            elr = (TextView) view.findViewById(R.id.elr);
            trid =(TextView) view.findViewById(R.id.trid);
            distance = (TextView) view.findViewById(R.id.distance);
        }
    }

    Map<String, TrackInfo> trackInfoMap;

    public TrackListAdapter(Map<String, TrackInfo> map) {
        trackInfoMap = map;
    }

    @Override
    public TrackListAdapter.TrackListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.track_list_view, parent, false);
        return new TrackListViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TrackListViewHolder holder, int position) {
        // Each bind copies every value into an array and takes the one at position. Row order
        // therefore depends on the Map implementation passed in.
        TrackInfo ti = trackInfoMap.values().toArray(new TrackInfo[0])[position];
        holder.elr.setText(ti.elr);
        holder.trid.setText(ti.trid);
        // Uses one decimal place in the default locale plus "m", so 12.34 shows as "12.3m".
        holder.distance.setText(String.format("%.1fm", ti.distance));
    }

    @Override
    public int getItemCount() {
        return trackInfoMap.size();
    }
}
