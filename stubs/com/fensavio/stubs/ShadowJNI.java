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
 * tree): a Robolectric shadow. So far the melody store, the score layout, chord naming/choosing and
 * a melody-only MIDI file; the other natives answer 0/null/false until their issues fill them in.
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
        return 0; // the melody-only file has no intro
    }

    @Implementation
    protected static boolean setDrawElementFromSavedPnDAData(Object target, String path, int clef, int[] info,
                                                             int[] p, int[] d, int[] annexes, boolean horizontal) {
        setPitchAndDurationSavedPnDAData(p, d, annexes);
        int space = Math.max(4, info[2] / (2 * info[0]));
        int staffStartY = space * 6;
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
        int staffStartY = space * 6;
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

    /** A format-0 Standard MIDI File of the stored melody (480 ticks a quarter) at the bpm. */
    @Implementation
    protected static byte[] getMidi(int bpm, String genre, int key, int alternative, int[] chordIds,
                                    int[] volumes, int[] programs) {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        int tempo = 60000000 / Math.max(1, bpm);
        writeVar(track, 0);
        track.write(new byte[]{(byte) 0xFF, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo}, 0, 6);
        int wait = 0;
        for (int i = 0; i < pitches.length && i < durations.length; i++) {
            if (pitches[i] <= 0) {
                wait += durations[i];
                continue;
            }
            writeVar(track, wait);
            track.write(new byte[]{(byte) 0x90, (byte) pitches[i], 100}, 0, 3);
            writeVar(track, durations[i]);
            track.write(new byte[]{(byte) 0x80, (byte) pitches[i], 0}, 0, 3);
            wait = 0;
        }
        writeVar(track, wait);
        track.write(new byte[]{(byte) 0xFF, 0x2F, 0}, 0, 3);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        byte[] body = track.toByteArray();
        file.write(new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0x01, (byte) 0xE0}, 0, 14);
        file.write(new byte[]{'M', 'T', 'r', 'k', (byte) (body.length >> 24), (byte) (body.length >> 16),
                (byte) (body.length >> 8), (byte) body.length}, 0, 8);
        file.write(body, 0, body.length);
        return file.toByteArray();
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
}
