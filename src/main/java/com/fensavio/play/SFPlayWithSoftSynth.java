/*
 * Plays a MIDI file through a SoftSynthesizer loaded with an SF2 soundbank, with its own clock in
 * place of a sequencer. synthOpen picks the soundbank by genre and opens the synthesizer and its
 * receiver. setSequence parses the file, and setPlayTimeByBpm turns every event into a map keyed
 * by millisecond offset at the chosen bpm. playTimer starts a 1 ms timer task that sends the
 * messages stored at elapsedMillisec and then advances it, stopping once past endTickMillisec.
 * elapsedMillisec, isSynthPlaying and the map are shared between the caller's thread and the timer
 * thread, so synthOpen and setSequence must run before playTimer.
 */
package com.fensavio.play;

import android.content.Context;

import com.fensavio.main.GenreEnum;
import com.sun.media.sound.SF2Soundbank;
import com.sun.media.sound.SoftSynthesizer;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SFPlayWithSoftSynth {
    private SoftSynthesizer softSynthesizer;
    public static boolean IS_POSSIBLE_TO_PLAY_WITH_SOFTSYNTH;

    private Receiver receiver;
    private Sequence midiSequence;

    private int keyPitchUpValue = 0;
    private boolean isSynthPlaying = false;
    /**
     * The map is built whole in a local variable and only then assigned here, and the field is
     * volatile, so the timer thread sees the old map or the new one but never one half filled
     * during a bpm change.
     */
    private volatile Map<Long, List<MidiMessage>> millisectTickMidiMessageMap;
    /**
     * Program change messages and channel volume messages, in track order, kept for
     * changedMessagedForCurrentPlay so that a start or seek past their ticks still has the right
     * instruments and volumes.
     */
    private List<MidiMessage> channelInstrumentNumList;
    private List<MidiMessage> channelVolumeList;

    private Timer playTimer;
    private long elapsedMillisec;
    private long endTick;
    /**
     * Playback length in milliseconds at the current bpm, plus a 500 ms tail; the timer task stops
     * once elapsedMillisec passes it.
     */
    private long endTickMillisec;
    private GenreEnum currentSelectedGenreEnum;
    private StopAction stopAction;
    private Thread drainThread;

    /**
     * At a fixed rate of 1 ms, each run advances elapsedMillisec by one, so the playback clock
     * counts timer runs rather than wall time. Creating the task resends instruments and volumes
     * before the first run.
     */
    public void playTimer() {
        isSynthPlaying = true;
        this.playTimer = new Timer();

        TimerTask midiEventTimerTask = new MidiEventTimerTask();
        playTimer.scheduleAtFixedRate(midiEventTimerTask, 0, 1);
    }


    public void synthOpen(GenreEnum genreEnum, Context context) throws OutOfMemoryError, IllegalStateException {
        // The soundbank is reloaded only when there is no synthesizer yet or the genre changed,
        // and not between two genres whose indexes are both 7 or less.
        if (softSynthesizer == null || this.currentSelectedGenreEnum != genreEnum) {

            // 장르 인덱스 7 이하끼리는 같은 사운드뱅크를 그대로 사용
            if (softSynthesizer != null && this.currentSelectedGenreEnum != null && this.currentSelectedGenreEnum.getGenreIndex() <= 7 && genreEnum.getGenreIndex() <= 7) {
                this.currentSelectedGenreEnum = genreEnum;
                return;
            }

            this.currentSelectedGenreEnum = genreEnum;

            try {
                String assetPullPath = genreEnum.getSF2PullPath(context);

                // A new bank is loaded into the existing synthesizer; the synthesizer is created
                // and opened only on first use, so the receiver is fetched only then.
                SF2Soundbank soundBank = new SF2Soundbank(new File(assetPullPath));
                if (softSynthesizer == null) {
                    softSynthesizer = new SoftSynthesizer();
                    try {
                        softSynthesizer.open();
                    } catch (MidiUnavailableException e) {
                        // No audio line can be had (no device): the synthesizer renders into a
                        // stream instead, drained in time.
                        startDrain(softSynthesizer.openStream(null, null));
                    } catch (IllegalStateException e) {
                        throw e;
                    }

                    receiver = softSynthesizer.getReceiver();
                }
                softSynthesizer.loadAllInstruments(soundBank);

            } catch (MidiUnavailableException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If the file can't be read or parsed, the error is only printed and the previous sequence and
     * map stay in place.
     */
    public void setSequence(File midiFile, int bpm) {
        try {
            midiSequence = MidiSystem.getSequence(midiFile);
            endTick = midiSequence.getTickLength();

            setPlayTimeByBpm(bpm);

        } catch (InvalidMidiDataException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    /**
     * Timing ignores tempo events in the file: ticks divided by the resolution give beats, times
     * 60000 / bpm ms a beat. With resolution 480 and bpm 120, a beat lasts 500 ms, so tick 960
     * lands at 1000 ms. Truncation to whole milliseconds lets close events share a key, kept in
     * track order within its list.
     */
    private void setPlayTimeByBpm(int bpm) {
        if (midiSequence != null && midiSequence.getTracks() != null) {
            Map<Long, List<MidiMessage>> newTickMidiMessageMap = new HashMap<>();
            channelInstrumentNumList = new ArrayList<>();
            channelVolumeList = new ArrayList<>();

            Track[] midiTracks = midiSequence.getTracks();
            float resolution = midiSequence.getResolution();
            float processingBpm = 60f / bpm * 1000;

            for (int i = 0; i < midiTracks.length; i++) {
                Track track = midiTracks[i];

                for (int j = 0; j < track.size(); j++) {
                    MidiMessage midiMessage = track.get(j).getMessage();

                    int tick = (int) (track.get(j).getTick() / resolution * processingBpm);

                    List<MidiMessage> midiMessageList = newTickMidiMessageMap.get((long) tick);
                    if (midiMessageList == null) {
                        midiMessageList = new ArrayList<>();
                    }

                    byte[] bytes = midiMessage.getMessage();

                    if (bytes != null && bytes.length == 2) {
                        // 192 : Program change
                        // 채널별 악기 적용
                        int statusByte = bytes[0] & 0xFF;
                        // The range 192 to 207 takes program change on any of the 16 channels.
                        if (statusByte >= 192 && statusByte <= 207) {
                            channelInstrumentNumList.add(midiMessage);
                        }
                    }

                    if (bytes != null && bytes.length == 3) {
                        // 176 : Control change
                        // 7 : Channel volume
                        int statusByte = bytes[0] & 0xFF;
                        int data1 = bytes[1] & 0xFF;
                        // The range 176 to 191 takes control change on any of the 16 channels.
                        if (statusByte >= 176 && statusByte <= 191 && data1 == 7) {
                            channelVolumeList.add(midiMessage);
                        }
                    }

                    // Every message, including those also kept in the two lists, goes into the map
                    // and is sent at its own time too.
                    midiMessageList.add(midiMessage);
                    newTickMidiMessageMap.put((long) tick, midiMessageList);

                }
            }

            millisectTickMidiMessageMap = newTickMidiMessageMap;

            // With endTick 9600, resolution 480 and bpm 120 this gives 10000 ms, so the end falls
            // at 10500.
            endTickMillisec = (int) (endTick / resolution * processingBpm) + 500;
        }
    }

    // 채널별 악기와 볼륨 메시지를 다시 전송
    public void changedMessagedForCurrentPlay() {
        // Sent in list order with timestamp -1 (immediate), so each channel ends up with the last
        // program change and volume found across the tracks.
        if (channelInstrumentNumList != null && receiver != null) {
            try {
                for (MidiMessage message : channelInstrumentNumList) {
                    receiver.send(message, -1);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();

            }
        }

        if (channelVolumeList != null && receiver != null) {
            try {
                for (MidiMessage message : channelVolumeList) {
                    receiver.send(message, -1);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * A cancelled Timer can't be rescheduled, so the field is dropped and playTimer creates a new
     * one.
     */
    public void stop() {
        isSynthPlaying = false;
        elapsedMillisec = 0;

        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }

        allChannelNotesOff();
    }

    /**
     * Seeking: notes sounding at the old position may get no note-off from the new one, so all
     * channels are silenced first.
     */
    public void setElapsedMillisec(long elapsedMillisec) {
        this.elapsedMillisec = elapsedMillisec;

        allChannelNotesOff();
    }

    public long getElapsedMillisec() {
        return elapsedMillisec;
    }

    /**
     * Keeps the musical position across a tempo change. 1000 ms at 120 bpm is beat 2; times 120 /
     * 60 it becomes 2000 ms, beat 2 at 60 bpm. The map is then rebuilt for the new bpm.
     */
    public void setElapsedMillisecByBpm(int prevBpm, int bpm) {
        allChannelNotesOff();

        elapsedMillisec = (long) (elapsedMillisec * ((float) prevBpm / bpm));

        setPlayTimeByBpm(bpm);
    }

    public void allChannelNotesOff() {
        // 악기 소리 모두 음소거
        if (softSynthesizer != null) {
            MidiChannel[] midiChannels = softSynthesizer.getChannels();

            for (int channelIdx = 0; channelIdx < midiChannels.length; ++channelIdx) {
                MidiChannel midiChannel = midiChannels[channelIdx];

                midiChannel.controlChange(121, 0); //reset controllers
                midiChannel.controlChange(120, 0); //stop sound
                midiChannel.controlChange(123, 0); //all notes off
            }
        }
    }

    public GenreEnum getCurrentSelectedGenreEnum() {
        return currentSelectedGenreEnum;
    }

    /**
     * Plays a half-second note on channel 0 at full velocity on its own thread, so the 500 ms
     * sleep doesn't block the caller. The note sounds an octave up unless that passes 127: pitch
     * 60 sounds 72, while pitch 120 would give 132 and so sounds 120.
     */
    public void midiNotePlay(int pitch) {
        Thread midiNotePlayThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (receiver != null) {
                    int sendMessagePitch = pitch + 12;
                    if (sendMessagePitch > 127) {
                        sendMessagePitch = pitch;
                    }

                    try {
                        ShortMessage noteOnShortMessage = new ShortMessage();
                        noteOnShortMessage.setMessage(ShortMessage.NOTE_ON, 0, sendMessagePitch, 127);
                        receiver.send(noteOnShortMessage, -1);

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        ShortMessage noteOffShortMessage = new ShortMessage();
                        noteOffShortMessage.setMessage(ShortMessage.NOTE_OFF, 0, sendMessagePitch, 0);
                        receiver.send(noteOffShortMessage, -1);

                    } catch (InvalidMidiDataException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });

        midiNotePlayThread.start();
    }

    public Sequence getMidiSequence() {
        return midiSequence;
    }

    public long getEndTickMillisec() {
        return endTickMillisec;
    }

    public void setKeyPitchUpValue(int keyPitchUpValue) {
        this.keyPitchUpValue = keyPitchUpValue;
    }

    public boolean isSynthPlaying() {
        return isSynthPlaying;
    }

    public void setSynthPlaying(boolean synthPlaying) {
        isSynthPlaying = synthPlaying;
    }

    /**
     * With softSynthesizer null afterwards, the next synthOpen opens a new synthesizer and loads a
     * soundbank, whatever genre was last chosen.
     */
    public void synthClose() throws IllegalStateException {
        if(this.receiver != null) {
            this.receiver.close();
        }
        this.receiver = null;

        if (drainThread != null) {
            drainThread.interrupt();
            drainThread = null;
        }

        if (softSynthesizer != null) {
            try {
                softSynthesizer.close();
            } catch (IllegalStateException e) {
                throw e;
            }
            softSynthesizer = null;
        }

        midiSequence = null;
    }

    /**
     * Reads the rendered stream at the pace it would play, so the synthesizer's time moves on as
     * it does on an audio line. The sound itself is dropped.
     */
    private void startDrain(final AudioInputStream stream) {
        drainThread = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioFormat format = stream.getFormat();
                int frameSize = format.getFrameSize();
                // 10 ms of frames a read
                byte[] buffer = new byte[(int) (format.getFrameRate() / 100) * frameSize];
                long startNanos = System.nanoTime();
                long frames = 0;
                try {
                    // Ends on end of stream, a read error, or the interrupt sent by synthClose,
                    // even mid-sleep.
                    while (!Thread.currentThread().isInterrupted()) {
                        int read = stream.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        frames += read / frameSize;
                        // Audio time rendered so far minus wall time since the start; when
                        // positive, the thread sleeps the difference, keeping rendering at
                        // real-time pace.
                        long aheadMillis = (long) (frames * 1000 / format.getFrameRate()) - (System.nanoTime() - startNanos) / 1000000;
                        if (aheadMillis > 0) {
                            Thread.sleep(aheadMillis);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // closed
                }
            }
        });
        // A daemon thread doesn't keep the JVM from exiting.
        drainThread.setDaemon(true);
        drainThread.start();
    }

    private class MidiEventTimerTask extends TimerTask {
        public MidiEventTimerTask() {
            changedMessagedForCurrentPlay();
        }

        @Override
        public void run() {
            // While paused, runs keep coming but elapsedMillisec stays put. The lookup uses the
            // current value and then increments it, so keys 0, 1, 2 and so on are checked in turn.
            if (isSynthPlaying) {
                // Every exception is caught here, because one escaping from a TimerTask ends the
                // Timer's thread and with it all later runs.
                try {
                    List<MidiMessage> midiMessageList = millisectTickMidiMessageMap.get(elapsedMillisec++);
                    if (midiMessageList != null) {
                        for (MidiMessage message : midiMessageList) {
                            receiver.send(message, -1);
                        }
                    }

                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Checked even while paused. stopAction runs on the timer thread, before stop cancels
            // this timer.
            if (endTickMillisec < elapsedMillisec) {
                if (stopAction != null) {
                    stopAction.action();
                }

                stop();
            }
        }
    }

    public void setStopAction(StopAction stopAction) {
        this.stopAction = stopAction;
    }

    public interface StopAction {
        void action();
    }
}
