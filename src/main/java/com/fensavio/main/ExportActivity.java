/*
 * Reads the file to export and its labels from the launching intent, fills in the screen, and sets
 * result 1111 straight away. The two button handlers then act on the same exportFile. shareExport
 * sends a content URI to a chooser. saveExport copies the file into externalAudioPath. Both use
 * only the file chosen in onCreate.
 */
package com.fensavio.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.fensavio.utils.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Shows what the song list exports (its audio, or its MIDI in modes 8 and 9) and hands the file on:
 * shared through the app's FileProvider or saved to the HumOn/audio folder. It returns 1111 so
 * that the library follows with the rate-us popup.
 */
public class ExportActivity extends ActivitiesManagerActivity {
    private File exportFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export_activity);
        Intent intent = getIntent();
        int exportMode = intent.getIntExtra("export_mode", 0);
        // Modes 8 and 9 read the export_midi extra. Any other mode, including a missing one (0),
        // reads export_wav. The extra must be present, because its name is shown three lines
        // below.
        exportFile = (File) intent.getSerializableExtra(exportMode == 8 || exportMode == 9 ? "export_midi" : "export_wav");
        ((TextView) findViewById(R.id.export_song_title)).setText(intent.getStringExtra("song_title"));
        ((TextView) findViewById(R.id.export_genre_text)).setText(intent.getStringExtra("genre_text"));
        ((TextView) findViewById(R.id.export_file_name)).setText(exportFile.getName());
        // Setting the result here means the caller receives 1111 whether the user shares, saves or
        // simply goes back.
        setResult(1111);
    }

    public void shareExport(View view) {
        // The authority string must equal the one the FileProvider is registered under, and
        // exportFile must lie in a path that provider exposes.
        Uri uri = FileProvider.getUriForFile(this, "com.fensavio.main_export", exportFile);
        Intent share = new Intent(Intent.ACTION_SEND);
        // The MIME type comes from the extension alone. "song.wav" gives audio/wav, and any other
        // name, such as "song.mid", gives audio/midi.
        share.setType(exportFile.getName().endsWith(".wav") ? "audio/wav" : "audio/midi");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this grant the receiving app could not open the content URI.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, getString(R.string.share)));
    }

    public void saveExport(View view) {
        File dir = new File(externalAudioPath);
        // The result of mkdirs is not checked. If the folder cannot be made, the copy throws
        // IOException and the error toast is shown instead.
        dir.mkdirs();
        try {
            Utils.copyFile(exportFile, new File(dir, exportFile.getName()));
            Toast.makeText(this, getString(R.string.saved_to_audio_folder), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.error_to_convert_media), Toast.LENGTH_SHORT).show();
        }
    }
}
