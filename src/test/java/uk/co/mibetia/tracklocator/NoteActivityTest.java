/*
 * Tests NoteActivity, the list of notes, with Robolectric. Notes are added through AddNoteActivity
 * as a user would add them, and then the test checks the rows, select, delete and send. The notes
 * field holds the controller of the list under test, which open() sets. addNote, row and text all
 * work on that list, so open must be called first. Between the test's steps, AppDriver.idle() runs
 * before rows or results are read.
 */
package uk.co.mibetia.tracklocator;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoteActivityTest {
    /**
     * Keeping the controller, not just the activity, lets addNote pause and resume the same list.
     */
    private ActivityController<NoteActivity> notes;

    private NoteActivity open(Intent intent) {
        notes = Robolectric.buildActivity(NoteActivity.class, intent).setup();
        return notes.get();
    }

    private NoteActivity open() {
        // With these extras alone, and no main activity, a note's track and coordinates come from
        // these values (see the KLB track in the select and send tests).
        return open(new Intent(RuntimeEnvironment.getApplication(), NoteActivity.class)
                .putExtra("TRACK", "KLB_5km+322m").putExtra("LATITUDE", 52.482).putExtra("LONGITUDE", -1.888));
    }

    /** Adds a note as a user does: the add button, AddNoteActivity, then back to the list. */
    private void addNote(String title, String description) {
        notes.get().findViewById(R.id.addNoteBtn).performClick();
        Intent intent = shadowOf(notes.get()).getNextStartedActivity();
        AddNoteActivity add = Robolectric.buildActivity(AddNoteActivity.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.noteTitle)).setText(title);
        ((EditText) add.findViewById(R.id.noteDescription)).setText(description);
        add.findViewById(R.id.saveNoteBtn).performClick();
        assertTrue(add.isFinishing());
        // Pause and resume stand in for coming back from AddNoteActivity, and the new note must be
        // in the list when it resumes.
        notes.pause().resume();
        AppDriver.idle();
    }

    private View row(int position) {
        // ViewGroup.getChildAt gives null past the last laid-out row, which the delete test uses
        // to show that only two rows remain.
        return ((RecyclerView) notes.get().findViewById(R.id.note_recycler)).getChildAt(position);
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    @Test
    public void notesAddedFromTheMenuAreListedNewestFirst() {
        AppDriver app = new AppDriver();
        app.pressStart();
        app.fix(52.4821, -1.8899);
        shadowOf(app.activity).clickMenuItem(R.id.menu_notes);
        open(shadowOf(app.activity).getNextStartedActivityForResult().intent);
        addNote("Signal", "Post leaning");
        addNote("Fence", "Gap by the bridge");

        // Newest first: Fence, added last, is row 0.
        assertEquals("Fence", text(0, R.id.note_title));
        assertEquals("Gap by the bridge", text(0, R.id.note_description));
        // The note's track text has its own format: underscore, "mi" and "yd", unlike the label's
        // "|10+|543y".
        assertEquals("Main Line North_10mi+543yd", text(0, R.id.note_track));
        // The time has the pattern of four digits, dash, two, dash, two, underscore, four digits,
        // underscore, two digits.
        assertTrue(text(0, R.id.note_time).matches("\\d{4}-\\d\\d-\\d\\d_\\d{4}_\\d\\d"));
        // The latitude is the track position's 52.482, not the fix's 52.4821.
        assertEquals("52.482, -1.89", text(0, R.id.note_latlon));
        assertEquals("Signal", text(1, R.id.note_title));
        // The count of notes is kept in default shared preferences under "numNotes".
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app.activity).getInt("numNotes", 0));
    }

    @Test
    public void selectOnATappedNoteReturnsIt() {
        open();
        addNote("Signal", "Post leaning");
        addNote("Fence", "Gap by the bridge");
        // Row 1 is Signal, the older note. The tap shows a snackbar, and its action returns the
        // note.
        row(1).performClick();
        AppDriver.idle();
        notes.get().findViewById(R.id.snackbar_action).performClick();
        assertTrue(notes.get().isFinishing());
        // The chosen Note comes back under the extra "result", and its track is the TRACK extra as
        // given.
        Note note = (Note) shadowOf(notes.get()).getResultIntent().getSerializableExtra("result");
        assertEquals("Signal", note.getTitle());
        assertEquals("KLB_5km+322m", note.getTrack());
    }

    @Test
    public void deleteRemovesTheCheckedNotesAfterYes() {
        open();
        addNote("A", "first");
        addNote("B", "second");
        addNote("C", "third");
        notes.get().findViewById(R.id.delNoteBtn).performClick();
        // With nothing checked, delete shows only a toast and no dialog.
        assertEquals("No notes selected", ShadowToast.getTextOfLatestToast());

        // The order is C, B, A, so row 1 is B.
        row(1).findViewById(R.id.note_check).performClick();
        notes.get().findViewById(R.id.delNoteBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(notes.get().getString(R.string.deleteTitle), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        assertEquals("C", text(0, R.id.note_title));
        assertEquals("A", text(1, R.id.note_title));
        assertNull(row(2));
        // After the delete, no string is left under preference key "2".
        assertNull(PreferenceManager.getDefaultSharedPreferences(notes.get()).getString("2", null));
    }

    @Test
    public void sendMailsTheCheckedNotesThroughAChooser() {
        open();
        addNote("A", "first");
        addNote("B", "second");
        notes.get().findViewById(R.id.sendNoteBtn).performClick();
        // Send also needs at least one checked note.
        assertEquals("No notes selected", ShadowToast.getTextOfLatestToast());

        row(0).findViewById(R.id.note_check).performClick();
        row(1).findViewById(R.id.note_check).performClick();
        notes.get().findViewById(R.id.sendNoteBtn).performClick();
        Intent chooser = shadowOf(notes.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject lists each checked title in quotes, in row order (B before A), each followed
        // by a space.
        assertEquals("Track Locator: \"B\" \"A\" ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Each note becomes a block of Title, Description, Track, Timestamp and Coordinates lines.
        // Blocks are split by a blank line and end with the footer.
        assertTrue(body.startsWith("Title: B\nDescription: second\nTrack: KLB_5km+322m\nTimestamp: "));
        assertTrue(body.contains("\nCoordinates: 52.482, -1.888\n\nTitle: A\nDescription: first\n"));
        assertTrue(body.endsWith("Sent from Track Locator on Android, Version: 1.0"));
    }
}
