/*
 * A RecyclerView adapter that puts each Note's five text fields and its selected flag into one
 * inflated note_list_row. Selection state is kept in the Note objects rather than in the views.
 * Because of this, a recycled row shows the right checkbox, and the host activity can read the
 * notes to decide which buttons to enable.
 */
package uk.co.mibetia.tracklocator;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the notes it is given, a row each. A row's checkbox marks its note as selected and lets
 * NoteActivity enable or disable its delete and send buttons.
 */
public class NoteListAdapter extends RecyclerView.Adapter<NoteListAdapter.NoteViewHolder> {

    /**
     * Looks each row's views up once, so binding does no further findViewById calls.
     */
    public class NoteViewHolder extends RecyclerView.ViewHolder {
        public TextView title, description, track, time, latLon;
        public CheckBox selected;

        public NoteViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.note_title);
            description = (TextView) view.findViewById(R.id.note_description);
            track = (TextView) view.findViewById(R.id.note_track);
            time = (TextView) view.findViewById(R.id.note_time);
            latLon = (TextView) view.findViewById(R.id.note_latlon);
            selected = (CheckBox) view.findViewById(R.id.note_check);
        }
    }

    /**
     * The caller's list is kept, not copied, so the caller's edits show once the adapter is
     * notified.
     */
    private List<Note> noteList;

    public NoteListAdapter(List<Note> noteList) {
        this.noteList = noteList;
    }

    /**
     * Indexes straight into the list, so a position outside 0..size-1 throws
     * IndexOutOfBoundsException.
     */
    public Note getItem(int position) {
        return noteList.get(position);
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.note_list_row, parent, false);
        return new NoteViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(NoteViewHolder holder, int position) {
        // final so that the checkbox listener below captures the note bound now, not whichever
        // note the holder shows later.
        final Note note = noteList.get(position);
        holder.title.setText(note.getTitle());
        holder.description.setText(note.getDescription());
        holder.track.setText(note.getTrack());
        holder.time.setText(note.getTime());
        holder.latLon.setText(note.getLatLon());
        // The listener is cleared first, so setting a recycled row's state reports nothing.
        holder.selected.setOnCheckedChangeListener(null);
        holder.selected.setChecked(note.isSelected());
        // The callback casts the checkbox's context to NoteActivity, so the row must live in a
        // NoteActivity or the cast fails.
        holder.selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writing into the Note keeps the choice after the row is recycled, and it is what
                // setChecked restores on the next bind.
                note.setSelected(isChecked);
                ((NoteActivity) buttonView.getContext()).buttonUpdate();
            }
        });
    }

    @Override
    public int getItemCount() {
        return noteList.size();
    }
}
