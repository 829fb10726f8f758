package com.fensavio.stubs;

import static org.junit.Assert.assertEquals;

import com.fensavio.musicscore.DrawBar;
import com.fensavio.musicscore.DrawNote;
import com.fensavio.musicscore.DrawRest;
import com.fensavio.musicscore.MusicalDrawUIElementABS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The score layout's rules the editor rests on: measures of the time signature, ties over bar lines, rests. */
@RunWith(RobolectricTestRunner.class)
public class ScoreLayoutTest {

    static List<String> measures(int upper, int lower, int[] pitches, int[] durations) {
        int[] info = {20, 720, 1280, 0, upper, lower, 2};
        List<String> out = new ArrayList<>();
        for (List<MusicalDrawUIElementABS> measure : ShadowJNI.layout(0, info, pitches, durations, true)) {
            StringBuilder s = new StringBuilder();
            for (MusicalDrawUIElementABS e : measure) {
                if (e instanceof DrawNote) {
                    DrawNote n = (DrawNote) e;
                    s.append(n.getPitch()).append('/').append(n.getDuration()).append(n.getTieType() > 0 ? "~" + n.getTieType() : "").append(' ');
                } else if (e instanceof DrawRest) {
                    s.append("r/").append(((DrawRest) e).getDuration()).append(' ');
                } else if (e instanceof DrawBar) {
                    s.append('|');
                }
            }
            if (s.length() > 0) out.add(s.toString()); // the clef/key/time header has none of these
        }
        return out;
    }

    @Test
    public void notesAreCutAndTiedAtBarLinesRestsAreNotAndTheLastMeasureIsFilled() {
        // 4/4: dotted half C4, half D4 over the bar line, then a rest of five quarters
        assertEquals(java.util.Arrays.asList("60/1440 62/480~1 |", "62/480~2 r/1440 |", "r/960 r/960 |"),
                measures(4, 4, new int[]{60, 62, 0}, new int[]{1440, 960, 2400}));
        // 3/4: a whole note fills a measure (dotted half) and is tied into the next, filled with rests
        assertEquals(java.util.Arrays.asList("67/1440~1 |", "67/480~2 r/960 |"),
                measures(3, 4, new int[]{67}, new int[]{1920}));
    }
}
