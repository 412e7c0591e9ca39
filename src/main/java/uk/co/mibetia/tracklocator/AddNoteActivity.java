package uk.co.mibetia.tracklocator;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

/**
 * Takes a title and a description and saves them, with the TRACK, TIMESTAMP, LATITUDE and
 * LONGITUDE it is started with, as note numNotes + 1: the five fields joined by "$;$" in the order
 * that NoteActivity.showNotes splits them.
 */
public class AddNoteActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText titleText;
    private EditText descriptionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_note_layout);
        titleText = (EditText) findViewById(R.id.noteTitle);
        descriptionText = (EditText) findViewById(R.id.noteDescription);
        findViewById(R.id.saveNoteBtn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Bundle extras = getIntent().getExtras();
        String latLon = extras.getDouble("LATITUDE") + ", " + extras.getDouble("LONGITUDE");
        String note = titleText.getText() + "$;$" + descriptionText.getText()
                + "$;$" + extras.getString("TRACK") + "$;$" + extras.getString("TIMESTAMP") + "$;$" + latLon;

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        int key = sharedPrefs.getInt("numNotes", 0) + 1;
        sharedPrefs.edit().putString(Integer.toString(key), note).putInt("numNotes", key).apply();
        finish();
    }
}
