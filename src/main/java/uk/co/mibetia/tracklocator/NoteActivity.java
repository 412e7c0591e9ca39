/*
 * Lists the notes kept in the default shared preferences, newest first, and lets the user add,
 * delete, email or pick one. Track info and coordinates arrive as intent extras and are passed on
 * when adding a note. onResume rereads the note count and rebuilds the adapter, so the list is
 * refreshed each time the activity comes back. Which notes are checked lives in each Note's
 * selected flag inside the adapter, and the delete and send paths read it back by walking the
 * adapter. Tapping a row shows a Snackbar whose Select action returns that Note to the caller and
 * closes the activity.
 */
package uk.co.mibetia.tracklocator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NoteActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set by a row tap and read later by the Snackbar's Select action, so the note returned is the
     * one tapped most recently.
     */
    Note selectedNote;

    private RecyclerView recyclerView;
    private List<Note> noteList;
    /**
     * Preference keys of the checked notes, refreshed by buttonUpdate and cleared after sending or
     * deleting.
     */
    private List<Integer> selected;

    private FloatingActionButton addButton;
    private FloatingActionButton deleteButton;
    private FloatingActionButton sendButton;

    private SharedPreferences sharedPrefs;

    /**
     * trackInfo and the coordinates come from the extras in onCreate and are forwarded unchanged.
     * timestamp is set afresh on each add click.
     */
    private String trackInfo, timestamp;
    /**
     * Highest note key, read from the "numNotes" preference. Keys run from 1 to this value, with
     * gaps where notes were deleted.
     */
    private int maxNotes;
    private double rLatitude, rLongitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notes_layout);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        Bundle extras = getIntent().getExtras();

        // Without extras, the track stays null and the coordinates stay 0.0, and they are
        // forwarded that way.
        if (extras != null) {
            trackInfo = extras.getString("TRACK");
            rLatitude = extras.getDouble("LATITUDE");
            rLongitude = extras.getDouble("LONGITUDE");
        }

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Created here so that the send and delete paths can clear it even before buttonUpdate has
        // run.
        selected = new ArrayList<>();

        addButton = (FloatingActionButton) findViewById(R.id.addNoteBtn);
        addButton.setOnClickListener(this);

        deleteButton = (FloatingActionButton) findViewById(R.id.delNoteBtn);
        deleteButton.setOnClickListener(this);

        sendButton = (FloatingActionButton) findViewById(R.id.sendNoteBtn);
        sendButton.setOnClickListener(this);

        // The same list object is kept for the activity's life. showNotes clears and refills it,
        // so the click listener's noteList.get(position) always reads the list behind the current
        // adapter.
        noteList = new ArrayList<>();

        recyclerView = (RecyclerView) findViewById(R.id.note_recycler);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Configure the item click on note selection
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(
                new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, int position, View v) {

                        // Get the clicked on note:
                        selectedNote = noteList.get(position);

                        // Snackbar to display message:
                        final Snackbar snackbar =  Snackbar.make(v, "Clicked " + selectedNote.getTitle(), Snackbar.LENGTH_LONG);
                        View snackBarView = snackbar.getView();
                        snackBarView.setBackgroundColor(ContextCompat.getColor(NoteActivity.this, R.color.primary));

                        TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(ContextCompat.getColor(NoteActivity.this, R.color.accent));

                        // The caller reads the chosen note from the "result" extra along with
                        // RESULT_OK.
                        snackbar.setAction("Select", new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {

                                // Return the selected Note in an Intent to the calling activity:
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("result", selectedNote);
                                setResult(RESULT_OK, returnIntent);
                                finish();
                            }
                        });
                        snackbar.show();
                    }
                }
        );
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // Rereading here, and not only in onCreate, means notes saved while this activity was
        // paused appear when it resumes.
        maxNotes = sharedPrefs.getInt("numNotes", 0);
        showNotes(this.maxNotes);
    }

    // Shows the saved notes, newest first
    public void showNotes(int maxNotes)
    {
        noteList.clear();

        if (maxNotes > 0)
        {
            // Counting down from the highest key gives newest first, and a missing key (a deleted
            // note) is skipped. Example: with numNotes 3 and key "2" removed, the list holds note
            // 3 and then note 1.
            for(int i = maxNotes; i > 0; i--)
            {
                String aNote = sharedPrefs.getString(Integer.toString(i), null);
                if (aNote != null)
                {
                    // Split the note data into an array for (re)use:
                    String[] parts = aNote.split("\\$;\\$");

                    // Build the note from its parts:
                    Note note = new Note();
                    // Only title and description are trimmed; the other three fields are kept
                    // exactly as stored.
                    note.setTitle(parts[0].trim());
                    note.setDescription(parts[1].trim());
                    note.setTrack(parts[2]);
                    note.setTime(parts[3]);
                    note.setLatLon(parts[4]);
                    // The key number is kept on the note so that deletion can remove the matching
                    // preference.
                    note.setIndex(i);

                    noteList.add(note);
                }
            }
        }
        // A new adapter is set on every call, built from freshly made Note objects, so no checked
        // state carries over from the previous list.
        recyclerView.setAdapter(new NoteListAdapter(noteList));
    }

    // Enables the delete and send buttons only while notes are selected
    public void buttonUpdate() {

        // Get a list of all the selected (checked) notes in the recyclerView:
        selected = getSelectedNoteIndexes();

        // Delete and send are enabled only while at least one note is checked.
        if (!selected.isEmpty()) {
            deleteButton.setEnabled(true);
            sendButton.setEnabled(true);
        }
        else {
            deleteButton.setEnabled(false);
            sendButton.setEnabled(false);
        }

    }

    // Get a list of all the selected (checked) notes in the recyclerView:
    private List<Note> getSelectedNotes() {

        // Get all items from the recycler view
        List<Note> selectedNotes = new ArrayList<>();
        // Both walks read items from the adapter and cast it to NoteListAdapter, so they depend on
        // showNotes having set the adapter first, which onResume does.
        int count = recyclerView.getAdapter().getItemCount();

        NoteListAdapter adapter = (NoteListAdapter) recyclerView.getAdapter();
        // 'Walk' through all items in the recyclerView and identify selected:
        for (int i = 0; i < count; i++) {
            Note n = adapter.getItem(i);
            if (n.isSelected()) {
                selectedNotes.add(n);
            }
        }
        return selectedNotes;
    }

    // Get a list of all the selected (checked) note indexes in the recyclerView:
    private List<Integer> getSelectedNoteIndexes() {

        // Get all items from the recycler view
        List<Integer> selectedNotes = new ArrayList<>();
        int count = recyclerView.getAdapter().getItemCount();

        NoteListAdapter adapter = (NoteListAdapter) recyclerView.getAdapter();
        // 'Walk' through all items in recyclerView and identify selected:
        for (int i = 0; i < count; i++) {
            Note n = adapter.getItem(i);
            if (n.isSelected()) {
                // Preference keys are collected rather than list positions, so the result can go
                // straight to editor.remove.
                selectedNotes.add(n.getIndex());
            }
        }
        return selectedNotes;

    }

    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.addNoteBtn: {
                // A time of 14:05:09 gives a value ending in "_1405_09". Locale.UK keeps the
                // digits and format the same whatever the device locale.
                timestamp = new SimpleDateFormat("yyyy-MM-dd_HHmm_ss", Locale.UK).format(new Date());
                Intent addNoteIntent = new Intent(NoteActivity.this, AddNoteActivity.class);
                addNoteIntent.putExtra("TRACK", trackInfo);
                addNoteIntent.putExtra("TIMESTAMP", timestamp);
                addNoteIntent.putExtra("LATITUDE", rLatitude);
                addNoteIntent.putExtra("LONGITUDE", rLongitude);

                // When AddNoteActivity finishes, onResume reloads the notes; onActivityResult does
                // not read the result.
                startActivityForResult(addNoteIntent, 3);
                break;
            }

            case R.id.delNoteBtn: {
                // Get a list of all the selected notes in the recyclerView:
                List<Note> notes = getSelectedNotes();

                // The user is told with a toast rather than shown an empty confirmation.
                if (notes.isEmpty())
                    showToast("No notes selected");
                else
                {

                    AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this);
                    deleteDialog.setTitle(R.string.deleteTitle);
                    // Not cancelable, so the dialog closes only through Yes or No.
                    deleteDialog.setCancelable(false);

                    // performDelete reads the checked notes again itself, at the moment Yes is
                    // pressed.
                    deleteDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Delete the required preferences:
                            performDelete();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    Dialog delDialog = deleteDialog.create();
                    delDialog.show();
                }
                break;
            }

            case R.id.sendNoteBtn: {
                // Send the email
                // Get a list of all the selected notes in the recyclerView:
                List<Note> selectedNotes = getSelectedNotes();

                if (selectedNotes.isEmpty())
                {
                    showToast("No notes selected");
                }
                else
                {
                    String allTitles = "";
                    String allBodies = "";

                    // Construct the email body from the selected notes:
                    for (Note n : selectedNotes)
                    {
                        // Each title is quoted and followed by a space. For notes titled A and B,
                        // the subject becomes Track Locator: "A" "B" with a trailing space.
                        allTitles += "\"" + n.getTitle() + "\" ";

                        // One block per note, with labelled lines and a blank line between notes.
                        // The footer is appended once, after all the notes.
                        allBodies = allBodies +
                                "Title: " + n.getTitle().trim() +
                                "\nDescription: " + n.getDescription().trim() +
                                "\nTrack: " + n.getTrack() +
                                "\nTimestamp: " + n.getTime() +
                                "\nCoordinates: " + n.getLatLon() +
                                "\n\n";
                    }
                    String footer = "\nSent from Track Locator on Android, Version: " + getString(R.string.version);

                    selected.clear();

                    try {
                        // The message/rfc822 type steers the chooser toward email apps. If no app
                        // can take it, the exception is only printed and the user sees nothing.
                        Intent sendNoteIntent = new Intent(Intent.ACTION_SEND);

                        //set MIME data type to message rfc822
                        sendNoteIntent.setType("message/rfc822");
                        sendNoteIntent.putExtra(Intent.EXTRA_SUBJECT, "Track Locator: " + allTitles);
                        sendNoteIntent.putExtra(Intent.EXTRA_TEXT, allBodies + footer);

                        startActivity(Intent.createChooser(sendNoteIntent, "Choose Email client: "));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;


            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    // Delete all selected notes
    public void performDelete()
    {
        // Each removal is committed inside the loop, so each key is written out as soon as it is
        // removed.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        List<Integer> indexes = getSelectedNoteIndexes();
        for (Integer i : indexes) {
            editor.remove(Integer.toString(i)); editor.commit();
        }
        selected.clear();

        // numNotes is not changed here, so the remaining notes keep their keys and showNotes skips
        // the gaps.
        maxNotes = sharedPrefs.getInt("numNotes", 0);
        showNotes(this.maxNotes);
        // Checks the buttons again against the rebuilt list.
        buttonUpdate();
    }

}
