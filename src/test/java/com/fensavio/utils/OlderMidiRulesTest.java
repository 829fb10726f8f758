/*
 * Builds one small 3/4 score through Utils and checks the older editor's rules from three sides:
 * the element list and the melody MIDI made from it, the multitrack MIDI with a chord per bar, and
 * which drawn elements carry each bar's chord. Every test calls score() afresh, so each works on
 * its own list of the same eight elements. The chord test calls AppStart.buildOlderDatabase before
 * it makes the file. The drawing test sets Utils' context and paint and the score's width and
 * height before it creates any view.
 */
package com.fensavio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Paint;

import com.fensavio.accompaniment.Genre;
import com.fensavio.midi.MusicScoreInformationToMakeMidi;
import com.fensavio.musicscore.element.BarLine;
import com.fensavio.musicscore.element.BasicMusicScoreElementIF;
import com.fensavio.musicscore.element.KeySignature;
import com.fensavio.musicscore.element.KindOfClef;
import com.fensavio.musicscore.element.Note;
import com.fensavio.musicscore.element.NoteAndRestDuration;
import com.fensavio.musicscore.element.Notes;
import com.fensavio.musicscore.element.Rest;
import com.fensavio.musicscore.element.TimeSignature;
import com.fensavio.musicscore.ui.DefineStandardScoreValueFromDeviceWidthHeight;
import com.fensavio.musicscore.ui.DrawBarView;
import com.fensavio.musicscore.ui.DrawNotes;
import com.fensavio.musicscore.ui.DrawRestView;
import com.fensavio.musicscore.ui.UIforBasicMusicScoreElementABS;
import com.fensavio.record.PitchAndDuration;
import com.fensavio.start.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/** The rules the older editor builds its score and MIDI by: bars, ties, ticks and a chord per bar. */
@RunWith(RobolectricTestRunner.class)
public class OlderMidiRulesTest {

    // in 3/4 (1440 ticks a bar): a half, then a half that crosses the bar line; the last bar is filled
    private static List<BasicMusicScoreElementIF> score() {
        // At 480 ticks a quarter, C4 takes 960 of the 1440-tick bar, so D4's 960 splits into 480
        // before the bar line and 480 after it, and a 960-tick half rest completes the second bar.
        return Utils.getBasicElementAsEditedTimeSignature(120, new TimeSignature(3, 4),
                new KeySignature(KeySignature.SHARP_KEY, 0), NoteAndRestDuration.QUARTER,
                Arrays.asList(new PitchAndDuration(60, 960), new PitchAndDuration(62, 960)));
    }

    /**
     * Takes the first note of a Notes element, since every note here stands alone; the cast fails
     * on any element that is not a Notes.
     */
    private static Note note(BasicMusicScoreElementIF element) {
        return ((Notes) element).getNoteAt(0);
    }

    @Test
    public void aNoteOverTheBarLineIsTiedAndPlayedOnce() throws Exception {
        List<BasicMusicScoreElementIF> e = score();
        // key, time, C half, D quarter | D quarter (tied), half rest ||
        assertEquals(8, e.size());
        assertEquals(NoteAndRestDuration.HALF, note(e.get(2)).getNoteDuration());
        assertEquals(NoteAndRestDuration.QUARTER, note(e.get(3)).getNoteDuration());
        // The tie is a back-link to the first-bar D object itself, so the test uses assertSame,
        // not equals.
        assertSame(note(e.get(3)), note(e.get(5)).getPreviousSlurNote());
        assertEquals(NoteAndRestDuration.HALF, ((Rest) e.get(6)).getRestDuration());
        assertEquals(BarLine.END_OF_BAR, ((BarLine) e.get(7)).getKindOfBarLine());
        assertEquals(2, Utils.getNumOfBarInMusicScore(e));

        Sequence midi = MidiSystem.getSequence(Utils.makeMidiFileElementList(100, 0, e, 120));
        assertEquals(480, midi.getResolution());
        List<String> notes = new ArrayList<>();
        Track melody = midi.getTracks()[0];
        for (int i = 0; i < melody.size(); i++) {
            MidiEvent ev = melody.get(i);
            if (!(ev.getMessage() instanceof ShortMessage)) continue;
            ShortMessage m = (ShortMessage) ev.getMessage();
            // A note-on with velocity 0 would be listed as "on", so the expected list also pins
            // that each note ends with a real NOTE_OFF message.
            if (m.getCommand() == ShortMessage.NOTE_ON || m.getCommand() == ShortMessage.NOTE_OFF)
                notes.add((m.getCommand() == ShortMessage.NOTE_ON ? "on " : "off ") + m.getData1() + "@" + ev.getTick());
        }
        // The tied D sounds once for 960 ticks, from 960 to 1920, and is not struck again at the
        // bar line.
        assertEquals(Arrays.asList("on 60@0", "off 60@960", "on 62@960", "off 62@1920"), notes);
        // The length stops at tick 1920, so the half rest that completes the last bar adds no
        // event after the tied D.
        assertEquals(2000000, midi.getMicrosecondLength()); // four beats at 120 bpm
    }

    @Test
    public void eachBarPlaysItsChordMovedToTheKey() throws Exception {
        AppStart.buildOlderDatabase();
        Application app = RuntimeEnvironment.getApplication();
        MusicScoreInformationToMakeMidi info = new MusicScoreInformationToMakeMidi();
        info.setBasicMusicScoreElementIfList(score());
        info.setBpm(120);
        info.setTimeSignature(new TimeSignature(3, 4));
        info.setGenre(Genre.Ballad);
        info.setExtractedChords(new String[]{"C", "Am"});
        info.setKeyAddPitchUpNumberOfExtractedChord(Utils.getKeyIntValuePitchUpOrDown(2, 6));
        info.setMelodyVolume(100);
        File file = Utils.makeMidiAndChordsMultiTrackFileFromElementList(app, info);
        Sequence midi = MidiSystem.getSequence(file);

        // the second bar starts at 1440 in 3/4: B minor (A minor a tone up), the bass on its root
        TreeSet<Integer> secondBar = new TreeSet<>();
        Track[] tracks = midi.getTracks();
        for (int t = 1; t < tracks.length; t++) {
            for (int i = 0; i < tracks[t].size(); i++) {
                MidiEvent ev = tracks[t].get(i);
                if (!(ev.getMessage() instanceof ShortMessage)) continue;
                ShortMessage m = (ShortMessage) ev.getMessage();
                // Track 0, the melody, is skipped. Channel 9, the tenth, is General MIDI
                // percussion, whose note numbers pick drums, so it is left out. The set counts a
                // pitch struck on several tracks once.
                if (m.getCommand() == ShortMessage.NOTE_ON && m.getChannel() != 9 && ev.getTick() == 1440) secondBar.add(m.getData1());
            }
        }
        // In MIDI numbering 47 and 59 are B, 62 is D and 66 is F sharp: the B minor triad with its
        // root also an octave lower.
        assertEquals(new TreeSet<>(Arrays.asList(47, 59, 62, 66)), secondBar);
    }

    @Test
    public void aBarsChordSitsOnItsFirstNoteOrRest() {
        // as the score fragment sets them up before it draws
        Utils.setContextOfMusicscoreFragement(RuntimeEnvironment.getApplication());
        Utils.setPaintOfMusicscoreFragement(new Paint());
        DefineStandardScoreValueFromDeviceWidthHeight.setMusicScoreWidthAndHight(RuntimeEnvironment.getApplication());
        List<UIforBasicMusicScoreElementABS> ui = new ArrayList<>();
        for (BasicMusicScoreElementIF e : score()) {
            // Key and time signatures get no view, so ui holds C, D, bar line, tied D, rest and
            // end bar line at indices 0 to 5.
            if (e instanceof Notes) ui.add(new DrawNotes((Notes) e, 0, KindOfClef.G));
            else if (e instanceof Rest) ui.add(new DrawRestView((Rest) e, 0));
            else if (e instanceof BarLine) ui.add(new DrawBarView((BarLine) e, 0));
        }
        // Each chord lands on the first note or rest of its bar, and the tied D that opens bar two
        // still takes Am. The other elements checked get an empty string, not null.
        Utils.setChordForEachMesureInStaff(ui, new String[]{"C", "Am"});
        // C half, D quarter | D quarter, half rest ||
        assertEquals(Arrays.asList("C", "", "Am", ""), Arrays.asList(ui.get(0).getChord(), ui.get(1).getChord(),
                ui.get(3).getChord(), ui.get(4).getChord()));
    }
}
