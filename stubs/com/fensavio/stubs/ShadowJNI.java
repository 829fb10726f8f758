package com.fensavio.stubs;

import com.fensavio.analysis.JNI;
import com.fensavio.main.GMSScoreFragment;
import com.fensavio.musicscore.AccidentalType;
import com.fensavio.musicscore.AreaPoint;
import com.fensavio.musicscore.DrawBar;
import com.fensavio.musicscore.DrawClef;
import com.fensavio.musicscore.DrawKeysignature;
import com.fensavio.musicscore.DrawNote;
import com.fensavio.musicscore.DrawRest;
import com.fensavio.musicscore.DrawTimesignature;
import com.fensavio.musicscore.LinePoint;
import com.fensavio.musicscore.MusicalDrawUIElementABS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the native engine "native-audio-jni" behind com.fensavio.analysis.JNI (not in the
 * tree): a Robolectric shadow. Each native of JNI except init has its stand-in here.
 */
@Implements(JNI.class)
public class ShadowJNI {

    // ---- microphone and pitch (recording): the microphone is a WAV file named by the setting
    // "mic.wav" (16-bit PCM; the first channel is heard), delivered in time with updateTick from
    // start() on; every 10 ms of sound is one frame, its pitch found by normalized autocorrelation.
    private static final int FRAME_MS = 10;
    private static final int WINDOW_MS = 40;
    private static final double MIN_HZ = 70, MAX_HZ = 1000, CLARITY = 0.8;
    private static final int BLIP_MS = 60;     // a note or a gap shorter than this is not kept on its own
    private static final int[] MAJOR = {0, 2, 4, 5, 7, 9, 11};
    private static short[] micPcm = new short[0];
    private static int micRate = 16000;
    private static boolean micOn;
    private static long micLastTick = -1;
    private static double micPos;                // samples delivered so far
    private static int micFramesDone;            // frames analysed so far
    private static boolean micKeeping;
    private static final ArrayList<double[]> kept = new ArrayList<>(); // {midi or 0, loudness}
    private static double[] lastFrame = {0, 0, 0, 0, 0, 0};           // {hz, midi, peak, period, loudness, voiced}
    private static int quantization = 16, keyDiatonic = 1, intensityThreshold = 200000, intensityRatio = 20;
    private static double intensityDiv = 1.0;
    private static boolean intensityRatioEnabled, bpmFreeMode;

    @Implementation
    protected static boolean start() {
        micPcm = new short[0];
        String path = System.getProperty("mic.wav");
        if (path != null && new java.io.File(path).isFile()) {
            try {
                readWav(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)));
            } catch (java.io.IOException e) {
                return false;
            }
        }
        micOn = true;
        micLastTick = -1;
        micPos = 0;
        micFramesDone = 0;
        lastFrame = new double[6];
        return true;
    }

    private static void readWav(byte[] b) {
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        int channels = 1;
        int at = 12;
        while (at + 8 <= b.length) {
            int size = buf.getInt(at + 4);
            String id = new String(b, at, 4, java.nio.charset.StandardCharsets.US_ASCII);
            if (id.equals("fmt ")) {
                channels = buf.getShort(at + 10);
                micRate = buf.getInt(at + 12);
            } else if (id.equals("data")) {
                int n = Math.min(size, b.length - at - 8) / (2 * channels);
                micPcm = new short[n];
                for (int i = 0; i < n; i++) {
                    micPcm[i] = buf.getShort(at + 8 + i * 2 * channels);
                }
                return;
            }
            at += 8 + size + (size & 1);
        }
    }

    @Implementation
    protected static void stop() {
        micOn = false;
    }

    @Implementation
    protected static void shutdown() {
        micOn = false;
        micKeeping = false;
    }

    /** The app's clock: the sound heard since the last tick arrives and is analysed frame by frame. */
    @Implementation
    protected static void updateTick(long tick) {
        if (!micOn) {
            return;
        }
        if (micLastTick >= 0 && tick > micLastTick) {
            micPos += (tick - micLastTick) * micRate / 1000.0;
        }
        micLastTick = tick; // the app's clock may restart at 0: the sound goes on from where it was
        int hop = micRate * FRAME_MS / 1000;
        int frames = (int) (micPos / hop);
        if (!micKeeping && frames > micFramesDone + 1) {
            micFramesDone = frames - 1; // only the latest frame matters to the meter
        }
        for (; micFramesDone < frames; micFramesDone++) {
            lastFrame = analyse(micPcm, micRate, (micFramesDone + 1) * hop);
            if (micKeeping) {
                kept.add(new double[]{lastFrame[5] > 0 ? lastFrame[1] : 0, lastFrame[4]});
            }
        }
    }

    /** Pitch and loudness of the window of sound that ends at sample end (silence past the file's end). */
    static double[] analyse(short[] pcm, int rate, int end) {
        int w = rate * WINDOW_MS / 1000;
        double[] x = new double[w];
        double energy = 0;
        for (int i = 0; i < w; i++) {
            int s = end - w + i;
            x[i] = s >= 0 && s < pcm.length ? pcm[s] : 0;
            energy += x[i] * x[i];
        }
        double loudness = Math.sqrt(energy / w) * 200; // the raw scale the callers' level table reads
        double[] out = {0, 0, 0, 0, loudness, 0};
        int minLag = (int) (rate / MAX_HZ), maxLag = Math.min(w / 2, (int) (rate / MIN_HZ));
        double[] nsdf = new double[maxLag + 2];
        for (int lag = minLag; lag <= maxLag + 1; lag++) {
            double acf = 0, m = 0;
            for (int i = 0; i + lag < w; i++) {
                acf += x[i] * x[i + lag];
                m += x[i] * x[i] + x[i + lag] * x[i + lag];
            }
            nsdf[lag] = m > 0 ? 2 * acf / m : 0;
        }
        double best = 0;
        for (int lag = minLag + 1; lag <= maxLag; lag++) {
            best = Math.max(best, nsdf[lag]);
        }
        // the first peak near the highest one is the period: a later one (twice the period) would be
        // an octave too low
        for (int lag = minLag + 1; lag <= maxLag; lag++) {
            if (nsdf[lag] > 0 && nsdf[lag] >= nsdf[lag - 1] && nsdf[lag] > nsdf[lag + 1] && nsdf[lag] >= 0.9 * best) {
                double a = nsdf[lag - 1], b = nsdf[lag], c = nsdf[lag + 1];
                double period = lag + 0.5 * (a - c) / (a - 2 * b + c);
                double hz = rate / period;
                out[0] = hz;
                out[1] = 69 + 12 * Math.log(hz / 440.0) / Math.log(2);
                out[2] = b;
                out[3] = period;
                out[5] = b >= CLARITY && loudness >= gate() ? 1 : 0;
                break;
            }
        }
        return out;
    }

    /** The loudness under which sound counts as silence: the noise level chosen (on the level table) or the threshold. */
    static double gate() {
        double level;
        if (intensityRatioEnabled) {
            int r = Math.max(0, Math.min(100, intensityRatio));
            level = r <= 40 ? 60000 + 6000 * r : r <= 70 ? 300000 + (r - 40) * 70000 / 3.0 : 1000000 + (r - 70) * 320000 / 3.0;
        } else {
            level = intensityThreshold;
        }
        return level / intensityDiv;
    }

    /** freq: {Hz, 2 x the semitone fraction, peak, period, loudness}; note: {pitch class, MIDI note}. */
    @Implementation
    protected static boolean detect(double[] freq, int[] note) {
        freq[4] = lastFrame[4];
        if (lastFrame[5] <= 0) {
            return false;
        }
        int midi = (int) Math.round(lastFrame[1]);
        freq[0] = lastFrame[0];
        freq[1] = 2 * (lastFrame[1] - midi);
        freq[2] = lastFrame[2];
        freq[3] = lastFrame[3];
        note[0] = midi % 12;
        note[1] = midi;
        return true;
    }

    @Implementation
    protected static boolean startRecording() {
        kept.clear();
        micKeeping = true;
        return micOn;
    }

    @Implementation
    protected static void stopRecording(int bpm) {
        micKeeping = false;
    }

    @Implementation
    protected static void setNoteQuantization(int value) {
        quantization = value;
    }

    @Implementation
    protected static void setKeyDiatonic(int value) {
        keyDiatonic = value;
    }

    @Implementation
    protected static void setIntensityThreshold(int value) {
        intensityThreshold = value;
    }

    @Implementation
    protected static void setIntensityThresholdDivFactor(double value) {
        intensityDiv = value;
    }

    @Implementation
    protected static void setIntensityThresholdRatio(int value) {
        intensityRatio = value;
    }

    @Implementation
    protected static void setIntensityThresholdRatioEnabled(boolean value) {
        intensityRatioEnabled = value;
    }

    @Implementation
    protected static void setBpmFreeMode(boolean value) {
        bpmFreeMode = value;
    }

    /**
     * Turns the kept frames into notes and rests at 480 ticks a quarter and hands them to the
     * recording screen; in free mode the tempo is measured and written into bpmMeasured.
     */
    @Implementation
    protected static boolean setDrawMusicScoreElementsBySequence480s(com.fensavio.main.RecordingHummingActivity activity,
            int index, boolean useMetronome, int bpm, Integer bpmMeasured, int restWidth, int width, int height) {
        ArrayList<double[]> frames = new ArrayList<>(kept);
        List<int[]> segments = segments(frames);
        int key = key(frames);
        if (bpmFreeMode) {
            bpm = measureBpm(segments);
            writeInteger(bpmMeasured, bpm);
        }
        ArrayList<com.fensavio.record.PitchAndDuration> notes = notes(segments, bpm, key, !bpmFreeMode);
        if (notes.isEmpty()) {
            activity.setFinishPndSet(true);
            return false;
        }
        int[] p = new int[notes.size()], d = new int[notes.size()];
        for (int i = 0; i < p.length; i++) {
            p[i] = notes.get(i).getPitch();
            d[i] = notes.get(i).getDuration();
        }
        setPitchAndDurationSavedPnDAData(p, d, new int[p.length]);
        activity.setPitchAndDurationList(notes);
        activity.setHummingKeysignature(key);
        activity.setSetDrawElements(true);
        activity.setFinishPndSet(true);
        return true;
    }

    /** Runs of one pitch {MIDI or 0, first frame, frame count}: pitches smoothed over 5 frames, blips joined to the run before. */
    static List<int[]> segments(List<double[]> frames) {
        int n = frames.size();
        int[] pitch = new int[n];
        for (int i = 0; i < n; i++) {
            if (frames.get(i)[0] <= 0) {
                continue;
            }
            ArrayList<Double> around = new ArrayList<>();
            for (int j = Math.max(0, i - 2); j <= Math.min(n - 1, i + 2); j++) {
                if (frames.get(j)[0] > 0) {
                    around.add(frames.get(j)[0]);
                }
            }
            java.util.Collections.sort(around);
            pitch[i] = (int) Math.round(around.get(around.size() / 2));
        }
        List<int[]> runs = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (!runs.isEmpty() && runs.get(runs.size() - 1)[0] == pitch[i]) {
                runs.get(runs.size() - 1)[2]++;
            } else {
                runs.add(new int[]{pitch[i], i, 1});
            }
        }
        int blip = BLIP_MS / FRAME_MS;
        List<int[]> joined = new ArrayList<>();
        for (int[] run : runs) {
            int[] last = joined.isEmpty() ? null : joined.get(joined.size() - 1);
            if (last != null && (run[2] < blip || last[0] == run[0])) {
                last[2] += run[2];
            } else if (last != null && last[2] < blip && last[0] > 0) {
                // a short note before this one: it goes into this one
                run[1] = last[1];
                run[2] += last[2];
                joined.set(joined.size() - 1, run);
            } else {
                joined.add(run);
            }
        }
        List<int[]> out = new ArrayList<>();
        for (int[] run : joined) {
            int[] last = out.isEmpty() ? null : out.get(out.size() - 1);
            if (run[0] > 0 && run[2] < blip) {
                continue;
            }
            if (last != null && last[0] == run[0]) {
                last[2] = run[1] + run[2] - last[1];
            } else {
                out.add(run);
            }
        }
        return out;
    }

    /** The major key whose scale holds the most voiced frames (its tonic, 0..11). */
    static int key(List<double[]> frames) {
        int[] count = new int[12];
        for (double[] f : frames) {
            if (f[0] > 0) {
                count[(int) Math.round(f[0]) % 12]++;
            }
        }
        int best = 0, bestScore = -1;
        for (int k = 0; k < 12; k++) {
            int score = 0;
            for (int degree : MAJOR) {
                score += count[(k + degree) % 12];
            }
            if (score > bestScore) {
                bestScore = score;
                best = k;
            }
        }
        return best;
    }

    /** The tempo that makes the middle note length one beat, between 60 and 180. */
    static int measureBpm(List<int[]> segments) {
        ArrayList<Integer> lengths = new ArrayList<>();
        for (int[] s : segments) {
            if (s[0] > 0) {
                lengths.add(s[2] * FRAME_MS);
            }
        }
        if (lengths.isEmpty()) {
            return 100;
        }
        java.util.Collections.sort(lengths);
        double bpm = 60000.0 / lengths.get(lengths.size() / 2);
        while (bpm < 60) bpm *= 2;
        while (bpm > 180) bpm /= 2;
        return (int) Math.round(bpm);
    }

    /** Notes and rests with their bounds on the grid of the quantization; leading silence kept only on the metronome's beat. */
    static ArrayList<com.fensavio.record.PitchAndDuration> notes(List<int[]> segments, int bpm, int key, boolean keepLead) {
        double ticksPerFrame = FRAME_MS * bpm * 480 / 60000.0;
        int grid = 1920 / quantization;
        ArrayList<com.fensavio.record.PitchAndDuration> notes = new ArrayList<>();
        int last = segments.size() - 1;
        while (last >= 0 && segments.get(last)[0] == 0) {
            last--;
        }
        int first = 0;
        while (!keepLead && first <= last && segments.get(first)[0] == 0) {
            first++;
        }
        int origin = first <= last ? segments.get(first)[1] : 0;
        for (int i = first; i <= last; i++) {
            int[] s = segments.get(i);
            int from = (int) Math.round((s[1] - origin) * ticksPerFrame / grid) * grid;
            int to = (int) Math.round((s[1] + s[2] - origin) * ticksPerFrame / grid) * grid;
            com.fensavio.record.PitchAndDuration previous = notes.isEmpty() ? null : notes.get(notes.size() - 1);
            if (to > from && s[0] == 0 && previous != null && previous.getPitch() == 0) {
                previous.setDuration(previous.getDuration() + to - from); // a note too short to keep left two rests
            } else if (to > from) {
                notes.add(new com.fensavio.record.PitchAndDuration(s[0] > 0 ? inKey(s[0], key) : 0, to - from));
            }
        }
        return notes;
    }

    /** Diatonic: the pitch moved to the nearest tone of the key's scale (downwards on a tie). */
    static int inKey(int pitch, int key) {
        if (keyDiatonic != 0) {
            return pitch;
        }
        for (int step : new int[]{0, -1, 1}) {
            int pc = ((pitch + step - key) % 12 + 12) % 12;
            for (int degree : MAJOR) {
                if (degree == pc) {
                    return pitch + step;
                }
            }
        }
        return pitch;
    }

    /** The engine hands the measured tempo back inside the Integer the caller passed. */
    private static void writeInteger(Integer target, int value) {
        try {
            java.lang.reflect.Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) f.get(null);
            unsafe.putInt(target, unsafe.objectFieldOffset(Integer.class.getDeclaredField("value")), value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
    // ---- end of microphone and pitch

    private static final int[] STANDARD_TICKS = {1920, 1440, 960, 720, 480, 360, 240, 180, 120, 90, 60, 30};
    private static final String[] SHARP_NAMES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    private static final String[] FLAT_NAMES = {"C", "Db", "D", "Eb", "E", "F", "Gb", "G", "Ab", "A", "Bb", "B"};
    private static final String[] TRIAD_SUFFIX = {"", "m", "dim", "aug", "sus4"};
    private static final String[] SEVENTH_SUFFIX = {"", "7", "M7", "m7"};
    // letter index (C=0 .. B=6) and alteration of each pitch class, sharp and flat spelling
    private static final int[] SHARP_LETTER = {0, 0, 1, 1, 2, 3, 3, 4, 4, 5, 5, 6};
    private static final int[] FLAT_LETTER = {0, 1, 1, 2, 2, 3, 4, 4, 5, 5, 6, 6};
    private static final int[] LETTER_PC = {0, 2, 4, 5, 7, 9, 11};
    private static final int[] SHARP_ORDER = {3, 0, 4, 1, 5, 2, 6};
    private static final int[] FLAT_ORDER = {6, 2, 5, 1, 4, 0, 3};
    // diatonic chords of a major key: root degree and triad type (0 major, 1 minor)
    private static final int[][] KEY_TRIADS = {{0, 0}, {7, 0}, {5, 0}, {9, 1}, {2, 1}, {4, 1}};

    private static int[] pitches = new int[0];
    private static int[] durations = new int[0];
    private static int measureTicks = 1920;

    @Implementation
    protected static boolean setPitchAndDurationSavedPnDAData(int[] p, int[] d, int[] annexes) {
        pitches = p.clone();
        durations = d.clone();
        return true;
    }

    @Implementation
    protected static int getIntroMs() {
        return introMs; // the intro of the last file getMidi made
    }

    @Implementation
    protected static boolean setDrawElementFromSavedPnDAData(Object target, String path, int clef, int[] info,
                                                             int[] p, int[] d, int[] annexes, boolean horizontal) {
        setPitchAndDurationSavedPnDAData(p, d, annexes);
        if ("com/fensavio/main/ScorePreviewActivity".equals(path)) {
            // a sheet of the given height holds the title and 8 lines, each 20 staff spaces high
            info = info.clone();
            info[2] = info[2] * 2 * info[0] / (9 * 20);
        }
        int space = Math.max(4, info[2] / (2 * info[0]));
        int staffStartY = staffStartY(clef, space, horizontal);
        int lineWidth = Math.max(1, space / 10);
        List<List<MusicalDrawUIElementABS>> measures = layout(clef, info, p, d, horizontal);
        if ("com/fensavio/main/ScorePreviewActivity".equals(path)) {
            ((com.fensavio.main.ScorePreviewActivity) target).setMeasuresOfDrawMusicScoreElements(
                    0xFFFFFFFF, clef, info[3], measures, 0, staffStartY, space, lineWidth);
        } else {
            ((GMSScoreFragment) target).setMeasuresOfDrawMusicScoreElements(
                    clef, clef, info[3], measures, 0, staffStartY, space, lineWidth);
        }
        return true;
    }

    /**
     * The editor's line opens scrolled 5 spaces down, leaving 1 space above the staff in view. The F clef
     * writes a melody 12 steps (6 spaces) higher on its staff than the G clef, so there its staff sits 6
     * spaces lower and the notes show where they do with the G clef.
     */
    private static int staffStartY(int clef, int space, boolean horizontal) {
        return space * (horizontal && clef != 0 ? 12 : 6);
    }

    /** One piece of the melody as it is written: a note or rest of a standard length. */
    private static class Piece {
        int pitch, ticks, tie, start;
    }

    /**
     * Cuts the melody at the bar lines of the time signature into written lengths (notes cut in
     * pieces are tied: 1 first, 3 middle, 2 last; rests are not), fills the last measure with
     * rests and places each measure's elements by their tick in the measure. info as the callers
     * pass it: {scale, width px, height px, key, ts upper, ts lower, measures a line}.
     */
    public static List<List<MusicalDrawUIElementABS>> layout(int clef, int[] info, int[] p, int[] d, boolean horizontal) {
        int space = Math.max(4, info[2] / (2 * info[0]));
        int staffStartY = staffStartY(clef, space, horizontal);
        int key = info[3];
        measureTicks = info[4] * (1920 / Math.max(1, info[5]));
        int perLine = Math.max(1, info[6]);

        List<List<Piece>> bars = new ArrayList<>();
        List<Piece> bar = new ArrayList<>();
        int tick = 0;
        for (int i = 0; i < p.length && i < d.length; i++) {
            List<Piece> parts = new ArrayList<>();
            int left = d[i];
            while (left >= 30) {
                int room = measureTicks - tick % measureTicks;
                int seg = Math.min(left, room);
                for (int std : STANDARD_TICKS) {
                    if (std <= seg) {
                        Piece piece = new Piece();
                        piece.pitch = p[i];
                        piece.ticks = std;
                        piece.start = tick % measureTicks;
                        parts.add(piece);
                        bar.add(piece);
                        tick += std;
                        left -= std;
                        break;
                    }
                }
                if (tick % measureTicks == 0) {
                    bars.add(bar);
                    bar = new ArrayList<>();
                }
            }
            if (p[i] > 0 && parts.size() > 1) {
                for (int j = 0; j < parts.size(); j++) {
                    parts.get(j).tie = j == 0 ? 1 : j == parts.size() - 1 ? 2 : 3;
                }
            }
        }
        if (!bar.isEmpty() || bars.isEmpty()) {
            while (tick % measureTicks != 0 || bar.isEmpty()) {
                int room = measureTicks - tick % measureTicks;
                for (int std : STANDARD_TICKS) {
                    if (std <= room) {
                        Piece rest = new Piece();
                        rest.ticks = std;
                        rest.start = tick % measureTicks;
                        bar.add(rest);
                        tick += std;
                        break;
                    }
                }
            }
            bars.add(bar);
        }

        List<List<MusicalDrawUIElementABS>> measures = new ArrayList<>();
        List<MusicalDrawUIElementABS> header = header(clef, key, info, space, staffStartY, true);
        int headerWidth = header.get(header.size() - 1).getEnd_x_with_space();
        int measureWidth = horizontal ? measureTicks * space * 5 / 480 + space * 3
                : (info[1] - headerWidth) / perLine;
        for (int m = 0; m < bars.size(); m++) {
            if (m == 0) {
                measures.add(header);
            } else if (!horizontal && m % perLine == 0) {
                measures.add(header(clef, key, info, space, staffStartY, false));
            }
            measures.add(measure(bars.get(m), clef, key, space, staffStartY, measureWidth, m == bars.size() - 1));
        }
        return measures;
    }

    private static List<MusicalDrawUIElementABS> measure(List<Piece> pieces, int clef, int key, int space,
                                                         int staffStartY, int width, boolean last) {
        List<MusicalDrawUIElementABS> list = new ArrayList<>();
        int usable = width - space * 3;
        for (int i = 0; i < pieces.size(); i++) {
            Piece piece = pieces.get(i);
            int x = space + piece.start * usable / measureTicks;
            int nextX = space + (piece.start + piece.ticks) * usable / measureTicks;
            MusicalDrawUIElementABS element;
            if (piece.pitch > 0) {
                element = note(piece, clef, key, space, staffStartY, x, nextX);
            } else {
                DrawRest rest = new DrawRest(piece.ticks, 0);
                rest.setStart_x(x);
                rest.setWidth(space * 6 / 5);
                rest.setStart_y(piece.ticks >= 960 ? staffStartY + space * (piece.ticks >= 1920 ? 1 : 3) / 2 : staffStartY + space);
                rest.setHeight(piece.ticks >= 960 ? space / 2 : space * 5 / 2);
                element = rest;
            }
            element.setCountOfDot(dots(piece.ticks));
            element.setEnd_x_with_space(nextX);
            list.add(element);
        }
        DrawBar drawBar = new DrawBar(last ? 1 : 0, 0);
        drawBar.setStart_x(width - 1);
        drawBar.setStart_y(staffStartY);
        drawBar.setWidth(1);
        drawBar.setHeight(space * 4);
        drawBar.setEnd_x_with_space(width);
        list.add(drawBar);
        return list;
    }

    private static DrawNote note(Piece piece, int clef, int key, int space, int staffStartY, int x, int nextX) {
        DrawNote note = new DrawNote(piece.pitch, piece.ticks, piece.tie);
        boolean flatKey = AccidentalType.getAccidentalTypeByKeysignature(key) == AccidentalType.FLAT;
        int pc = piece.pitch % 12;
        int letter = flatKey ? FLAT_LETTER[pc] : SHARP_LETTER[pc];
        int alteration = pc - LETTER_PC[letter];
        int step = letter + 7 * (piece.pitch / 12 - 1);
        int bottomStep = clef == 0 ? 30 : 18; // E4 or G2 on the bottom line
        int centerY = staffStartY + space * 4 - (step - bottomStep) * space / 2;
        int width = space * 13 / 10;
        note.setStart_x(x);
        note.setStart_y(centerY - space / 2);
        note.setWidth(width);
        note.setHeight(space);
        if (piece.ticks >= 960) {
            note.setInnerNoteArea(width * 3 / 5, space / 2);
        }
        if (alteration != keyAlteration(key, letter)) {
            int type = alteration == 0 ? AccidentalType.NATURAL.getValue()
                    : alteration > 0 ? AccidentalType.SHARP.getValue() : AccidentalType.FLAT.getValue();
            note.setAccidentalTypeValue(type);
            note.setAccidentalAreaPoint(new AreaPoint(x - space, centerY - space, space * 4 / 5, space * 2));
        }
        if (piece.ticks < 1920) {
            boolean down = centerY < staffStartY + space * 2;
            note.setStemUpDown(down);
            int stemX = down ? x : x + width;
            int endY = down ? centerY + space * 7 / 2 : centerY - space * 7 / 2;
            note.setStem(new LinePoint(stemX, centerY, stemX, endY));
            int base = dots(piece.ticks) == 1 ? piece.ticks * 2 / 3 : piece.ticks;
            List<AreaPoint> tails = new ArrayList<>();
            for (int t = 240; t >= base && t >= 30; t /= 2) {
                int offset = tails.size() * space * 4 / 5;
                tails.add(new AreaPoint(stemX, down ? endY - space * 2 - offset : endY + offset, space, space * 2));
            }
            if (!tails.isEmpty()) {
                note.setTailAreas(tails);
            }
        }
        if (piece.tie == 1 || piece.tie == 3) {
            note.setTieLinePoint(new LinePoint(x + width, centerY + space / 2, nextX, centerY + space / 2));
        }
        return note;
    }

    private static int dots(int ticks) {
        for (int std = 1920; std >= 30; std /= 2) {
            if (ticks == std) return 0;
            if (ticks == std * 3 / 2) return 1;
        }
        return 0;
    }

    /** +1, -1 or 0: how the key signature alters the letter. */
    private static int keyAlteration(int key, int letter) {
        int sharps = new int[]{0, 0, 2, 0, 4, 0, 6, 1, 0, 3, 0, 5}[key % 12];
        int flats = new int[]{0, 5, 0, 3, 0, 1, 0, 0, 4, 0, 2, 0}[key % 12];
        for (int i = 0; i < sharps; i++) if (SHARP_ORDER[i] == letter) return 1;
        for (int i = 0; i < flats; i++) if (FLAT_ORDER[i] == letter) return -1;
        return 0;
    }

    private static List<MusicalDrawUIElementABS> header(int clef, int key, int[] info, int space, int staffStartY, boolean withTime) {
        List<MusicalDrawUIElementABS> list = new ArrayList<>();
        DrawClef drawClef = new DrawClef(clef);
        drawClef.setStart_x(space / 2);
        drawClef.setStart_y(clef == 0 ? staffStartY - space * 3 / 2 : staffStartY);
        drawClef.setWidth(space * 3);
        drawClef.setHeight(clef == 0 ? space * 7 : space * 7 / 2);
        int x = space * 4;
        drawClef.setEnd_x_with_space(x);
        list.add(drawClef);

        DrawKeysignature keysignature = new DrawKeysignature(key);
        boolean flatKey = AccidentalType.getAccidentalTypeByKeysignature(key) == AccidentalType.FLAT;
        // staff steps above the bottom line (G clef) of the signs in order; the F clef is one line lower
        int[] sharpSteps = {8, 5, 9, 6, 3, 7, 4};
        int[] flatSteps = {4, 7, 3, 6, 2, 5, 1};
        List<AreaPoint> areas = new ArrayList<>();
        int count = 0;
        for (int letter = 0; letter < 7; letter++) if (keyAlteration(key, letter) != 0) count++;
        for (int i = 0; i < count; i++) {
            int stepAbove = (flatKey ? flatSteps : sharpSteps)[i] - (clef == 0 ? 0 : 2);
            int centerY = staffStartY + space * 4 - stepAbove * space / 2;
            areas.add(new AreaPoint(x, centerY - space, space * 4 / 5, space * 2));
            x += space;
        }
        keysignature.setKeysigAreaList(areas);
        keysignature.setStart_x(space * 4);
        keysignature.setStart_y(staffStartY);
        keysignature.setWidth(x - space * 4);
        keysignature.setHeight(space * 4);
        x += space / 2;
        keysignature.setEnd_x_with_space(x);
        list.add(keysignature);

        if (withTime) {
            DrawTimesignature time = new DrawTimesignature(info[4], info[5]);
            time.setStart_x(x);
            time.setStart_y(staffStartY);
            time.setWidth(space * 2);
            time.setHeight(space * 4);
            x += space * 3;
            time.setEnd_x_with_space(x);
            list.add(time);
        }
        return list;
    }

    @Implementation
    protected static int[] getChordIds(String genre, int key, int alternative) {
        int bars = 0;
        int total = 0;
        for (int d : durations) total += d;
        bars = Math.max(1, (total + measureTicks - 1) / measureTicks);
        int[][] weight = new int[bars][12];
        int tick = 0;
        for (int i = 0; i < pitches.length && i < durations.length; i++) {
            if (pitches[i] > 0) {
                for (int t = tick; t < tick + durations[i]; t += 30) {
                    weight[t / measureTicks][pitches[i] % 12] += 30;
                }
            }
            tick += durations[i];
        }
        int[] ids = new int[bars];
        for (int b = 0; b < bars; b++) {
            // rank the key's chords by the melody time on their tones; the alternative takes the next
            int[] score = new int[KEY_TRIADS.length];
            for (int c = 0; c < KEY_TRIADS.length; c++) {
                int root = (KEY_TRIADS[c][0] + key) % 12;
                int third = (root + (KEY_TRIADS[c][1] == 0 ? 4 : 3)) % 12;
                score[c] = weight[b][root] * 2 + weight[b][third] + weight[b][(root + 7) % 12];
            }
            int rank = alternative % 3;
            int chosen = 0;
            boolean[] used = new boolean[KEY_TRIADS.length];
            for (int r = 0; r <= rank; r++) {
                chosen = -1;
                for (int c = 0; c < KEY_TRIADS.length; c++) {
                    if (!used[c] && (chosen < 0 || score[c] > score[chosen])) chosen = c;
                }
                used[chosen] = true;
            }
            ids[b] = (KEY_TRIADS[chosen][1] << 4) + (KEY_TRIADS[chosen][0] + key) % 12;
        }
        return ids;
    }

    @Implementation
    protected static String[] getChordsForEdit(int[] chordIds, int key, boolean sharp) {
        String[] names = new String[chordIds.length];
        for (int i = 0; i < chordIds.length; i++) {
            int id = chordIds[i];
            String root = (sharp ? SHARP_NAMES : FLAT_NAMES)[(id & 0xF) % 12];
            int type = id >= 128 ? id >> 7 : id >> 4;
            String[] suffix = id >= 128 ? SEVENTH_SUFFIX : TRIAD_SUFFIX;
            names[i] = root + (type < suffix.length ? suffix[type] : "");
        }
        return names;
    }

    @Implementation
    protected static String[] getChords(GMSScoreFragment fragment, String genre, int key, int alternative,
                                        boolean sharp, int[] currentChordIds) {
        int[] ids = currentChordIds;
        if (ids == null || ids.length == 0) {
            ids = getChordIds(genre, key, alternative);
            fragment.setCurrentChordIDs(ids);
        }
        return getChordsForEdit(ids, key, sharp);
    }

    /**
     * A format-1 Standard MIDI File (480 ticks a quarter) at the bpm and key: a conductor track
     * (tempo, time and key signature), then one track a channel of the genre, melody first, with
     * the programs and volumes passed in (the genre's defaults where none are). A genre with
     * chords plays a plain accompaniment on the chord ids, one chord a bar, after a one-bar intro
     * on the first chord; the melody-only file (MELODY or no chords) has no intro.
     */
    @Implementation
    protected static byte[] getMidi(int bpm, String genre, int key, int alternative, int[] chordIds,
                                    int[] volumes, int[] programs) {
        String roles = genreRoles(genre);
        int[] ids = chordIds == null ? new int[0] : chordIds;
        boolean accompanied = roles.length() > 1 && ids.length > 0;
        int intro = accompanied ? measureTicks : 0;
        introMs = (int) ((long) intro * 60000 / (480L * Math.max(1, bpm)));
        int melodyTicks = 0;
        for (int i = 0; i < pitches.length && i < durations.length; i++) melodyTicks += durations[i];
        int bars = accompanied ? Math.max(ids.length, (melodyTicks + measureTicks - 1) / measureTicks) : 0;

        List<byte[]> tracks = new ArrayList<>();
        int tempo = 60000000 / Math.max(1, bpm);
        int upper = Math.max(1, measureTicks / 480);
        tracks.add(trackBytes(new ArrayList<>(), new byte[][]{
                {(byte) 0xFF, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo},
                {(byte) 0xFF, 0x58, 4, (byte) upper, 2, 24, 8},
                {(byte) 0xFF, 0x59, 2, (byte) KEY_SHARPS[((key % 12) + 12) % 12], 0}}, 0));
        int channel = 0;
        for (int t = 0; t < (accompanied ? roles.length() : 1); t++) {
            char role = roles.charAt(t);
            int ch = role == 'K' ? 9 : channel++;
            int program = programs != null && t < programs.length ? programs[t] : roleSpec(role)[0];
            int volume = volumes != null && t < volumes.length ? volumes[t] : roleSpec(role)[1];
            List<int[]> notes = new ArrayList<>(); // {tick, pitch, length, velocity}
            if (role == 'M') {
                int tick = intro;
                for (int i = 0; i < pitches.length && i < durations.length; i++) {
                    if (pitches[i] > 0) notes.add(new int[]{tick, pitches[i], durations[i], 100});
                    tick += durations[i];
                }
            } else {
                for (int b = -1; b < bars; b++) {
                    int id = ids[Math.max(0, Math.min(ids.length - 1, b))];
                    accompany(notes, role, chordTones(id), intro + b * measureTicks);
                }
            }
            tracks.add(trackBytes(notes, new byte[][]{
                    {(byte) (0xC0 | ch), (byte) (program & 0x7F)},
                    {(byte) (0xB0 | ch), 7, (byte) Math.max(0, Math.min(127, volume))}}, ch));
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, (byte) tracks.size(), 0x01, (byte) 0xE0}, 0, 14);
        for (byte[] body : tracks) {
            file.write(new byte[]{'M', 'T', 'r', 'k', (byte) (body.length >> 24), (byte) (body.length >> 16),
                    (byte) (body.length >> 8), (byte) body.length}, 0, 8);
            file.write(body, 0, body.length);
        }
        return file.toByteArray();
    }

    // sharps (+) or flats (-) of the major key on each tonic, for the key signature meta event
    private static final int[] KEY_SHARPS = {0, -5, 2, -3, 4, -1, 6, 1, -4, 3, -2, 5};
    private static int introMs;
    private static volatile long elapsedBytesForSaveMidi = -1;

    /**
     * The channels of each genre, one letter a channel in the order the mixer lists them: M melody,
     * P piano, D pad, B bass, K drum kit, G guitar, F flute, C clarinet, O bassoon, H harp,
     * S staccato strings, T strings, R organ, Y synth, X effects, E percussion.
     */
    private static String genreRoles(String genre) {
        switch (genre == null ? "" : genre) {
            case "PIANOGENRE": case "NEWAGE": return "MP";
            case "CLASSICAL": return "MFCOHS";
            case "BALLAD": case "RNB": case "SHUFFLE": return "MPDBK";
            case "ROCK": return "MGDBK";
            case "DISCO": return "MPDDBKX";
            case "8-BIT_P": return "MB";
            case "8-BIT_HO": return "MPBKX";
            case "HIPHOP_1": return "MPDDBK";
            case "CHILL_1": return "MPSBK";
            case "DEEP": case "TROPICAL": return "MPGDBKX";
            case "KIDS_FAST": return "MPBKE";
            case "SLOW": return "MPGRTBK";
            case "STRINGS@JEAN": return "MPGRTTBK";
            case "CLASSICAL@JOAN": return "MCOSTH";
            case "HIPHOP_SNOW": return "MFOPRBK";
            case "BOSSANOVA": return "MRPSSGGGBK";
            case "SYNTH_POP": return "MMYRPPTBK";
            default: return "M";
        }
    }

    /** {default program, default volume, then the programs the channel offers}. */
    private static int[] roleSpec(char role) {
        switch (role) {
            case 'M': return new int[]{0, 100, 0, 73, 40, 65, 80};
            case 'P': return new int[]{0, 80, 0, 4, 6, 11};
            case 'D': return new int[]{89, 60, 89, 88, 91, 52};
            case 'B': return new int[]{33, 90, 33, 32, 38, 43};
            case 'K': return new int[]{0, 90, 0, 8, 25, 40};
            case 'G': return new int[]{25, 75, 25, 24, 27, 29};
            case 'F': return new int[]{73, 70, 73, 72, 75};
            case 'C': return new int[]{71, 65, 71, 68, 69};
            case 'O': return new int[]{70, 70, 70, 58, 43};
            case 'H': return new int[]{46, 70, 46, 45, 8};
            case 'S': return new int[]{45, 70, 45, 48, 49};
            case 'T': return new int[]{48, 60, 48, 49, 50};
            case 'R': return new int[]{16, 60, 16, 19, 21};
            case 'Y': return new int[]{81, 70, 81, 80, 87};
            case 'X': return new int[]{98, 50, 98, 96, 102};
            default: return new int[]{115, 60, 115, 113, 114};
        }
    }

    private static final String[] GM_NAMES = new String[128];
    static {
        String[][] names = {{"0", "Grand Piano"}, {"4", "Electric Piano"}, {"6", "Harpsichord"}, {"8", "Celesta"},
                {"11", "Vibraphone"}, {"16", "Drawbar Organ"}, {"19", "Church Organ"}, {"21", "Accordion"},
                {"24", "Nylon Guitar"}, {"25", "Steel Guitar"}, {"27", "Clean Guitar"}, {"29", "Overdrive Guitar"},
                {"32", "Acoustic Bass"}, {"33", "Finger Bass"}, {"38", "Synth Bass"}, {"40", "Violin"},
                {"43", "Contrabass"}, {"45", "Pizzicato Strings"}, {"46", "Harp"}, {"48", "Strings"},
                {"49", "Slow Strings"}, {"50", "Synth Strings"}, {"52", "Choir Aahs"}, {"58", "Tuba"},
                {"65", "Alto Sax"}, {"68", "Oboe"}, {"69", "English Horn"}, {"70", "Bassoon"}, {"71", "Clarinet"},
                {"72", "Piccolo"}, {"73", "Flute"}, {"75", "Pan Flute"}, {"80", "Square Lead"}, {"81", "Saw Lead"},
                {"87", "Bass & Lead"}, {"88", "New Age Pad"}, {"89", "Warm Pad"}, {"91", "Choir Pad"},
                {"96", "Rain"}, {"98", "Crystal"}, {"102", "Echoes"}, {"113", "Agogo"}, {"114", "Steel Drums"},
                {"115", "Wood Block"}};
        for (String[] n : names) GM_NAMES[Integer.parseInt(n[0])] = n[1];
    }

    /** The tones of a chord id, lowest first, the root in octave 4 (see getChordsForEdit). */
    private static int[] chordTones(int id) {
        int root = 48 + (id & 0xF) % 12;
        int[] intervals;
        if (id >= 128) {
            int type = id >> 7;
            intervals = type == 2 ? new int[]{0, 4, 7, 11} : type == 3 ? new int[]{0, 3, 7, 10} : new int[]{0, 4, 7, 10};
        } else {
            int type = id >> 4;
            intervals = type == 1 ? new int[]{0, 3, 7} : type == 2 ? new int[]{0, 3, 6}
                    : type == 3 ? new int[]{0, 4, 8} : type == 4 ? new int[]{0, 5, 7} : new int[]{0, 4, 7};
        }
        int[] tones = new int[intervals.length];
        for (int i = 0; i < tones.length; i++) tones[i] = root + intervals[i];
        return tones;
    }

    /** One bar of a channel's part on a chord, from tick start: {tick, pitch, length, velocity}. */
    private static void accompany(List<int[]> notes, char role, int[] tones, int start) {
        int beats = Math.max(1, measureTicks / 480);
        switch (role) {
            case 'P': case 'S': // a block chord on each beat
                for (int b = 0; b < beats; b++)
                    for (int tone : tones) notes.add(new int[]{start + b * 480, tone + 12, role == 'S' ? 240 : 460, 70});
                break;
            case 'D': case 'C': case 'T': case 'R': // the chord held through the bar
                for (int tone : tones) notes.add(new int[]{start, tone + (role == 'C' ? 12 : 0), measureTicks, 60});
                break;
            case 'G': case 'F': case 'H': case 'Y': // eighth-note arpeggio
                for (int e = 0; e < beats * 2; e++)
                    notes.add(new int[]{start + e * 240, tones[e % tones.length] + (role == 'F' ? 24 : 12), 230, 70});
                break;
            case 'B': case 'O': // the root on the first and the middle beat
                for (int b = 0; b < beats; b += 2) notes.add(new int[]{start + b * 480, tones[0] - 24, 900, 90});
                break;
            case 'K': // kick, snare, hi-hat
                for (int b = 0; b < beats; b++) {
                    notes.add(new int[]{start + b * 480, b % 2 == 0 ? 36 : 38, 120, 100});
                    notes.add(new int[]{start + b * 480, 42, 120, 70});
                    notes.add(new int[]{start + b * 480 + 240, 42, 120, 60});
                }
                break;
            case 'X': // a long root high up
                notes.add(new int[]{start, tones[0] + 24, measureTicks, 50});
                break;
            default: // percussion on the off-beats
                for (int b = 0; b < beats; b++) notes.add(new int[]{start + b * 480 + 240, 76, 120, 80});
        }
    }

    /** A channel's track: the head events at tick 0, then each note's on and off in time order. */
    private static byte[] trackBytes(List<int[]> notes, byte[][] head, int ch) {
        List<int[]> events = new ArrayList<>(); // {tick, on 1 / off 0, pitch, velocity}
        for (int[] n : notes) {
            if (n[0] < 0 || n[1] <= 0 || n[1] > 127) continue;
            events.add(new int[]{n[0], 1, n[1], n[3]});
            events.add(new int[]{n[0] + Math.max(1, n[2]), 0, n[1], 0});
        }
        events.sort((a, b) -> a[0] != b[0] ? Integer.compare(a[0], b[0]) : Integer.compare(a[1], b[1]));
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (byte[] event : head) {
            writeVar(track, 0);
            track.write(event, 0, event.length);
        }
        int last = 0;
        for (int[] e : events) {
            writeVar(track, e[0] - last);
            last = e[0];
            track.write(new byte[]{(byte) ((e[1] == 1 ? 0x90 : 0x80) | ch), (byte) e[2], (byte) e[3]}, 0, 3);
        }
        writeVar(track, 0);
        track.write(new byte[]{(byte) 0xFF, 0x2F, 0}, 0, 3);
        return track.toByteArray();
    }

    /**
     * Fills the genre's default volume and program of each channel, and for each channel the names
     * and programs it offers; returns the channel count.
     */
    @Implementation
    protected static int getChannelVolumes(String genre, int[] volumes, int[] defaultPrograms,
                                           ArrayList<String[]> namesPerChannel, ArrayList<Integer[]> programsPerChannel) {
        String roles = genreRoles(genre);
        for (int i = 0; i < roles.length(); i++) {
            int[] spec = roleSpec(roles.charAt(i));
            if (i < volumes.length) volumes[i] = spec[1];
            if (i < defaultPrograms.length) defaultPrograms[i] = spec[0];
            String[] names = new String[spec.length - 2];
            Integer[] offered = new Integer[spec.length - 2];
            for (int j = 2; j < spec.length; j++) {
                offered[j - 2] = spec[j];
                names[j - 2] = roles.charAt(i) == 'K' ? new String[]{"Standard Kit", "Room Kit", "Electronic Kit", "Brush Kit"}[j - 2]
                        : GM_NAMES[spec[j]];
            }
            namesPerChannel.add(names);
            programsPerChannel.add(offered);
        }
        return roles.length();
    }

    /** For each channel, a program the channel offers and a volume near its default, at random. */
    @Implementation
    protected static void shuffleChannelInfo(String genre, int[] outVolumes, int[] outPrograms) {
        String roles = genreRoles(genre);
        java.util.Random random = new java.util.Random();
        for (int i = 0; i < roles.length() && i < outVolumes.length && i < outPrograms.length; i++) {
            int[] spec = roleSpec(roles.charAt(i));
            outPrograms[i] = spec[2 + random.nextInt(spec.length - 2)];
            outVolumes[i] = Math.max(20, Math.min(127, spec[1] - 20 + random.nextInt(41)));
        }
    }

    /** A four-bar demo of the genre: a short tune over I-vi-IV-V in C. */
    @Implementation
    protected static byte[] getReferenceStoreGenreMidi(String genre, int[] volumes, int[] programs) {
        int[] savedPitches = pitches, savedDurations = durations;
        pitches = new int[]{60, 64, 67, 69, 67, 64, 65, 67, 72, 71, 67, 0};
        durations = new int[]{480, 480, 960, 480, 480, 960, 480, 480, 960, 960, 480, 480};
        try {
            return getMidi(genre != null && genre.startsWith("8-BIT") ? 127 : 110, genre, 0, 0,
                    new int[]{0, (1 << 4) + 9, 5, 7}, volumes, programs);
        } finally {
            pitches = savedPitches;
            durations = savedDurations;
        }
    }

    /**
     * Renders the MIDI file to a 16-bit stereo WAV file with the genre's soundfont (the built-in
     * sounds where it is not there) through the JDK's synthesizer, offline, on a thread of its own;
     * limitMs > 0 cuts the sound there. getElaspedBytesForSaveMIDI reports 0, the bytes rendered,
     * then -1 once the file is written.
     */
    @Implementation
    protected static void saveMIDIWithGenreAsync(final String midiPath, final String genre, final String wavPath, final int limitMs) {
        elapsedBytesForSaveMidi = 0;
        Thread render = new Thread(() -> {
            try {
                renderWav(new java.io.File(midiPath), soundfontOf(genre), new java.io.File(wavPath), limitMs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            elapsedBytesForSaveMidi = -1;
        }, "saveMIDIWithGenre");
        render.setDaemon(true);
        render.start();
    }

    @Implementation
    protected static long getElaspedBytesForSaveMIDI() {
        return elapsedBytesForSaveMidi;
    }

    /** The soundfont the app keeps for the genre (GenreEnum.getSF2PullPath), null if none. */
    private static java.io.File soundfontOf(String genre) {
        try {
            android.content.Context context = (android.content.Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            for (com.fensavio.main.GenreEnum g : com.fensavio.main.GenreEnum.values()) {
                if (g.toString().equals(genre)) {
                    java.io.File file = new java.io.File(g.getSF2PullPath(context));
                    return file.isFile() ? file : null;
                }
            }
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void renderWav(java.io.File midi, java.io.File soundfont, java.io.File wav, int limitMs) throws Exception {
        javax.sound.midi.Sequence sequence = javax.sound.midi.MidiSystem.getSequence(midi);
        com.sun.media.sound.SoftSynthesizer synth = new com.sun.media.sound.SoftSynthesizer();
        javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(44100, 16, 2, true, false);
        javax.sound.sampled.AudioInputStream stream = synth.openStream(format, null);
        try {
            if (soundfont != null) {
                javax.sound.midi.Soundbank bank = new com.sun.media.sound.SF2Soundbank(soundfont);
                synth.unloadAllInstruments(synth.getDefaultSoundbank());
                synth.loadAllInstruments(bank);
            }
            javax.sound.midi.Receiver receiver = synth.getReceiver();
            // every event of every track in tick order, timed through the tempo changes
            List<javax.sound.midi.MidiEvent> events = new ArrayList<>();
            for (javax.sound.midi.Track track : sequence.getTracks())
                for (int i = 0; i < track.size(); i++) events.add(track.get(i));
            events.sort((a, b) -> Long.compare(a.getTick(), b.getTick()));
            double usPerTick = 500000.0 / sequence.getResolution();
            long lastTick = 0;
            double us = 0;
            for (javax.sound.midi.MidiEvent event : events) {
                us += (event.getTick() - lastTick) * usPerTick;
                lastTick = event.getTick();
                javax.sound.midi.MidiMessage message = event.getMessage();
                if (message instanceof javax.sound.midi.MetaMessage) {
                    javax.sound.midi.MetaMessage meta = (javax.sound.midi.MetaMessage) message;
                    byte[] d = meta.getData();
                    if (meta.getType() == 0x51 && d.length == 3) {
                        usPerTick = (((d[0] & 0xFF) << 16) | ((d[1] & 0xFF) << 8) | (d[2] & 0xFF)) / (double) sequence.getResolution();
                    }
                } else {
                    receiver.send(message, (long) us);
                }
            }
            long totalMs = (long) (us / 1000) + 1500;
            if (limitMs > 0) totalMs = Math.min(totalMs, limitMs);
            long totalBytes = totalMs * 441 / 10 * format.getFrameSize();
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            byte[] buffer = new byte[4410 * format.getFrameSize()];
            while (pcm.size() < totalBytes) {
                int read = stream.read(buffer, 0, (int) Math.min(buffer.length, totalBytes - pcm.size()));
                if (read < 0) break;
                pcm.write(buffer, 0, read);
                elapsedBytesForSaveMidi = Math.max(1, pcm.size());
            }
            byte[] data = pcm.toByteArray();
            javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(
                            new java.io.ByteArrayInputStream(data), format, data.length / format.getFrameSize()),
                    javax.sound.sampled.AudioFileFormat.Type.WAVE, wav);
        } finally {
            stream.close();
            synth.close();
        }
    }

    private static void writeVar(ByteArrayOutputStream out, int value) {
        int buffer = value & 0x7F;
        while ((value >>= 7) > 0) {
            buffer <<= 8;
            buffer |= ((value & 0x7F) | 0x80);
        }
        while (true) {
            out.write(buffer & 0xFF);
            if ((buffer & 0x80) != 0) buffer >>= 8;
            else break;
        }
    }

    // ---- older version's record screen and editor: metronome beats, the recorded melody as
    // objects (from the microphone block's frames), chords for the old editor's melody
    private static final byte[][] beatSounds = new byte[2][];
    /** How many times each beat sound (0 high, 1 low) has been played. */
    public static final int[] beatsPlayed = new int[2];
    private static int lastBeatDiv = -1, frameBeatDiv = -1;
    private static int[] originalCKeyChordIds = new int[0];

    @Implementation
    protected static void loadSound(int index, byte[] data) {
        beatSounds[index] = data;
    }

    @Implementation
    protected static void startSound(int index) {
        if (beatSounds[index] != null) {
            beatsPlayed[index]++;
        }
    }

    /**
     * Each frame first clears the beat (0, 0), then sets the beat it draws, if any: a beat that the
     * frame before did not set plays, the high sound on the bar's first beat, the low one on the others.
     */
    @Implementation
    protected static void updateBeat(int div, int timeSignatureBeats) {
        if (timeSignatureBeats <= 0) {
            lastBeatDiv = frameBeatDiv;
            frameBeatDiv = -1;
            return;
        }
        if (div != lastBeatDiv) {
            startSound(div % timeSignatureBeats == 0 ? 0 : 1);
        }
        lastBeatDiv = frameBeatDiv = div;
    }

    @Implementation
    protected static void stopRecording() {
        micKeeping = false;
    }

    /** The recorded notes and rests; the tempo (without the metronome, measured) is written into bpmMeasured. */
    @Implementation
    protected static com.fensavio.record.PitchAndDuration[] getAllPitchAndDurationObjectList(boolean useMetronome, int bpm, Integer bpmMeasured) {
        ArrayList<double[]> frames = new ArrayList<>(kept);
        List<int[]> segments = segments(frames);
        if (!useMetronome) {
            bpm = measureBpm(segments);
        }
        writeInteger(bpmMeasured, bpm);
        return notes(segments, bpm, key(frames), useMetronome).toArray(new com.fensavio.record.PitchAndDuration[0]);
    }

    /** The old editor's melody: bar lines are pitch -1 (the first one gives the measure's length). */
    @Implementation
    protected static void setPitchAndDuration(int[] p, int[] d, int length) {
        ArrayList<Integer> keptPitches = new ArrayList<>(), keptDurations = new ArrayList<>();
        int tick = 0;
        boolean barSeen = false;
        for (int i = 0; i < length; i++) {
            if (p[i] < 0) {
                if (!barSeen && tick > 0) measureTicks = tick;
                barSeen = true;
                continue;
            }
            keptPitches.add(p[i]);
            keptDurations.add(d[i]);
            tick += d[i];
        }
        pitches = keptPitches.stream().mapToInt(Integer::intValue).toArray();
        durations = keptDurations.stream().mapToInt(Integer::intValue).toArray();
    }

    /** One chord a measure in the key; the same choice moved to C is kept for getOriginalCKeyChords. */
    @Implementation
    protected static String[] getChordsStringArray(String genre, int key, int alternative, boolean sharp) {
        int k = ((key % 12) + 12) % 12;
        int[] ids = getChordIds(genre, k, alternative);
        originalCKeyChordIds = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            originalCKeyChordIds[i] = (ids[i] & ~0xF) | (((ids[i] & 0xF) - k + 12) % 12);
        }
        return getChordsForEdit(ids, k, sharp);
    }

    @Implementation
    protected static String[] getOriginalCKeyChords() {
        return getChordsForEdit(originalCKeyChordIds, 0, true);
    }
}
