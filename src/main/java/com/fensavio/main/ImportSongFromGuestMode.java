/*
 * Lets a signed-in user pick songs from the guest-mode album file and upload them into their
 * current album. onCreate reads the guest album and the counts passed in the intent into static
 * fields. onStart shows a PreferenceFragment with one checkbox per guest song, or closes when
 * there are none. Ticking a box adds the song to a shared static selection set while enforcing a
 * per-album and a total limit. complete sends one insert request per selected song, and
 * importSongCallBack tallies the replies and shows a summary once every request has answered; the
 * static nested fragment reaches all this shared data through the static fields.
 */
package com.fensavio.main;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fensavio.client.AlbumDao;
import com.fensavio.client.CallBackInterface;
import com.fensavio.client.SongDao;
import com.fensavio.client.UserClient;
import com.fensavio.plan.BuyItemManager;
import com.fensavio.utils.Utils;

import java.util.HashSet;
import java.util.List;

public class ImportSongFromGuestMode extends ActivitiesManagerActivity implements CallBackInterface.SongDaoImportCallBack{
    /**
     * Static so the static nested fragment can reach the activity; it is reassigned on every
     * onCreate.
     */
    private static ImportSongFromGuestMode context;
    /**
     * Songs currently ticked; as a set, the same song counts once. Its size is also the number of
     * callbacks that importSongCallBack waits for.
     */
    private static HashSet<SongDao> songDaoHashSet;
    private static List<SongDao> songDaoList;
    private int sucessedInsSongIndex;
    private int importCallBackCount;
    /**
     * Taken from the intent extras song_count and current_album_song_count, 0 when absent; they
     * are the starting points for the two limits checked when a song is ticked.
     */
    private static int songCount, currentAlbumSongCount;
    /**
     * Per-album cap checked when ticking; onStart raises it to 300 when the function_pro item is
     * present.
     */
    private static int songLimit = 15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_songs_activity);
        Intent intent = getIntent();
        setResizeText(R.id.import_songs, 70);
        setResizeText(R.id.cancel, 55);
        setResizeText(R.id.complete, 55);
        setResizeText(R.id.import_songs_description, 50);
        songCount = intent.getIntExtra("song_count", 0);
        currentAlbumSongCount = intent.getIntExtra("current_album_song_count", 0);
        context = this;
        AlbumDao guestDao = Utils.getGuestAlbumDao(guestModeSaveFilePath);
        // A missing guest album leaves songDaoList null, which onStart handles the same way as an
        // empty list.
        songDaoList = guestDao != null ? guestDao.getSongList() : null;
        songDaoHashSet = new HashSet<>();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(songDaoList != null && songDaoList.size() > 0) {
            // Cleared on each start, so a selection from before the activity stopped does not
            // carry over to the list rebuilt below.
            songDaoHashSet.clear();
            if(BuyItemManager.getBuyItem("function_pro") != null){
                songLimit = 300;
            }
            // commitAllowingStateLoss lets the replace go through even after the activity's state
            // has been saved.
            getFragmentManager().beginTransaction().replace(R.id.import_songs_fragment,
                    new ImportSongsFragment()).commitAllowingStateLoss();
        }else{
            // With nothing to import, a toast is shown and the screen closes at once.
            Toast.makeText(context, getString(R.string.empty_guest_song),Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    public void complete(View view){

        // An empty selection only shows a prompt, and no request is sent.
        if(songDaoHashSet.size() < 1){
            Utils.getPlanPopupDialogWithOk(context, context.getString(R.string.import_songs), context.getString(R.string.select_import_songs)).show();
        }else if(ParentLibraryActivity.CURRENT_UID != ParentLibraryActivity.GUEST_MODE_UID && ParentLibraryActivity.CURRENT_AID != -1){
            Utils.firebaseLogEvent(0, "album_import");
            for(SongDao songDao : songDaoHashSet){
                // Songs with a pdVer other than 2 are first passed through
                // Utils.getPitchesDurationsAnnexList; songs at version 2 are sent as they are.
                if(songDao.getPdVer() != 2){
                    Utils.getPitchesDurationsAnnexList(songDao);
                }
                // The guest song objects are rewritten in place with the signed-in uid, the target
                // album id and the same default song name for every song.
                songDao.setUid(ParentLibraryActivity.CURRENT_UID);
                songDao.setAid(ParentLibraryActivity.CURRENT_AID);
                songDao.setSongName(context.getString(R.string.my_song));
                // Each request reports back through importSongCallBack on this activity.
                UserClient.insImportSongsRequest(songDao, ImportSongFromGuestMode.this);
            }
        }
    }
    public void cancel(View view){
        finish();
    }
    @Override
    public void importSongCallBack(boolean suceesed){
        // Counts every callback and, separately, the inserts that succeeded; the dialog opens once
        // the callback count reaches the selection size.
        importCallBackCount++;
        if(suceesed){
            sucessedInsSongIndex++;
        }
        // Example: with 3 songs selected and replies true, false, true, the dialog opens on the
        // third reply and reports 2.
        if(importCallBackCount == songDaoHashSet.size()) {
            Dialog dialog = Utils.getPlanPopupDialogWithOk(context, getString(R.string.import_successfully), sucessedInsSongIndex + " " + getStringSongImportSucceed());
            LinearLayout okBtn = dialog.findViewById(R.id.ok);
            // Replaces the OK action so that dismissing the dialog also closes the import screen.
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.show();
        }
    }

    private String getStringSongImportSucceed(){
        // Korean and Japanese use only the are_imported text, with no song noun. Other languages
        // choose by the success count: 2 gives the songs text in lower case then are_imported,
        // while 1 or 0 gives song then is_imported.
        String currentLanguage = getResources().getConfiguration().locale.getLanguage();
        if("ko".equals(currentLanguage) || "ja".equals(currentLanguage)){
            return getString(R.string.are_imported);
        }
        if(sucessedInsSongIndex > 1){
            return getString(R.string.songs).toLowerCase() + " " + getString(R.string.are_imported);
        }else{
            return getString(R.string.song).toLowerCase() + " " + getString(R.string.is_imported);
        }
    }

    public static class ImportSongsFragment extends PreferenceFragment {
        private PreferenceScreen preferenceScreen;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The settings XML supplies the base screen, and one checkbox per guest song is
            // appended to it.
            addPreferencesFromResource(R.xml.settings_activity_pref);
            preferenceScreen = getPreferenceScreen();

            if(songDaoList != null) {
                for (int i = 0; i < songDaoList.size(); i++) {
                    // The loop index doubles as the key that the checkbox listener uses to look up
                    // the song in songDaoList.
                    CheckBoxPreference checkBoxPreference  = getCheckBoxPreference(songDaoList.get(i).getSongName(), i);
                    preferenceScreen.addPreference(checkBoxPreference);
                }
            }
        }

        private CheckBoxPreference getCheckBoxPreference(final String title, final int keyIndex) {
            final int prefHeight = (int)context.getPxSizeByHeight(218);
            CheckBoxPreference checkBoxPreference = new CheckBoxPreference(context){
                @Override
                protected View onCreateView(ViewGroup parent) {
                    // The default view is built but its result is dropped; the custom row returned
                    // below carries the checkbox that drives the selection.
                    super.onCreateView(parent);
                    View layout = context.getLayoutInflater().inflate(R.layout.preference_check_box_item, null);
                    layout.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            prefHeight));
                    TextView textView = layout.findViewById(R.id.title);
                    textView.setText(title);

                    context.setResizeText((ViewGroup)layout, R.id.title, 55);

                    final CheckBox checkBox = layout.findViewById(R.id.check_box);
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if(isChecked){
                                // Checked before adding: with songLimit 15, an album of 10 songs
                                // and 5 already ticked gives 10+5=15 >= 15, so the tick is
                                // refused.
                                if(currentAlbumSongCount + songDaoHashSet.size() >= songLimit){
                                    Utils.getPlanPopupDialogWithOk(context, getString(R.string.save_over_300_desc)).show();
                                    // Unticking fires this listener again with isChecked false,
                                    // and removing a song that was never added leaves the set
                                    // unchanged.
                                    checkBox.setChecked(false);
                                    return;
                                }else if(songCount + songDaoHashSet.size() >= 10000) {
                                    Utils.showUpgradePlanPopup("", context, getString(R.string.cong_10000));
                                    checkBox.setChecked(false);
                                    return;
                                }
                                songDaoHashSet.add(songDaoList.get(keyIndex));
                            }else{
                                songDaoHashSet.remove(songDaoList.get(keyIndex));
                            }
                        }
                    });

                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the title toggles the checkbox, so the same listener and
                            // limit checks apply.
                            checkBox.setChecked(!checkBox.isChecked());
                        }
                    });
                    return layout;
                }
            };
            return checkBoxPreference;
        }
    }
}
