/*
 * Stand-in for the MidiDriver library (org.billthefarmer.mididriver), which is not served by
 * Maven Central; this is not the real library. It hands the queued MIDI bytes to the JDK's
 * software synthesizer (Gervill, com.sun.media.sound.SoftSynthesizer). Where no audio line can be
 * had (no device, e.g. under Robolectric or CI), the synthesizer renders into a stream that is
 * drained in time and the sound is dropped.
 */
package org.billthefarmer.mididriver;

import com.sun.media.sound.SoftSynthesizer;

import java.io.IOException;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

public class MidiDriver {
    // Frames read from the drained stream at a time: 10 ms at the synthesizer's rate.
    private static final int DRAIN_MILLIS = 10;

    private OnMidiStartListener onMidiStartListener;
    private SoftSynthesizer synthesizer;
    private Receiver receiver;
    private Thread drainThread;

    public interface OnMidiStartListener {
        void onMidiStart();
    }

    public void setOnMidiStartListener(OnMidiStartListener listener) {
        onMidiStartListener = listener;
    }

    /**
     * Opens the synthesizer, on the audio line if there is one, else into a drained stream, then
     * tells the listener that MIDI has started.
     */
    public void start() {
        synchronized (this) {
            if (synthesizer != null) {
                return;
            }
            SoftSynthesizer synth = new SoftSynthesizer();
            try {
                try {
                    synth.open();
                } catch (MidiUnavailableException e) {
                    startDrain(synth.openStream(null, null));
                }
                receiver = synth.getReceiver();
            } catch (MidiUnavailableException e) {
                e.printStackTrace();
                synth.close();
                return;
            }
            synthesizer = synth;
        }
        if (onMidiStartListener != null) {
            onMidiStartListener.onMidiStart();
        }
    }

    /**
     * The engine's configuration: maximum voices, channels, sample rate and frames per buffer;
     * null when not started.
     */
    public synchronized int[] config() {
        if (synthesizer == null) {
            return null;
        }
        AudioFormat format = synthesizer.getFormat();
        int sampleRate = (int) format.getSampleRate();
        // The last entry is the 10 ms drain chunk, e.g. 44100 * 10 / 1000 = 441 frames at 44100
        // Hz, not a mix buffer size reported by the engine as in the library's config.
        return new int[]{synthesizer.getMaxPolyphony(), format.getChannels(), sampleRate,
                sampleRate * DRAIN_MILLIS / 1000};
    }

    /**
     * Reads the bytes as a MIDI stream (status bytes, running status, system exclusive up to
     * 0xF7) and sends each whole message to the synthesizer at once. Data bytes with no status
     * and messages cut short by a new status byte are dropped. False when not started.
     */
    public synchronized boolean queueEvent(byte[] event) {
        if (receiver == null || event == null) {
            return false;
        }
        int status = 0;
        int needed = 0;
        int[] data = new int[2];
        int count = 0;
        int sysexStart = -1;
        for (int i = 0; i < event.length; i++) {
            int b = event[i] & 0xFF;
            if (sysexStart >= 0) {
                if (b == 0xF7) {
                    byte[] sysex = new byte[i - sysexStart + 1];
                    System.arraycopy(event, sysexStart, sysex, 0, sysex.length);
                    sendSysex(sysex);
                    sysexStart = -1;
                    continue;
                }
                if (b < 0xF8) {
                    if (b < 0x80) {
                        continue;
                    }
                    // cut short by a new status byte
                    sysexStart = -1;
                }
            }
            if (b >= 0x80) {
                if (b == 0xF0) {
                    sysexStart = i;
                    status = 0;
                    continue;
                }
                if (b >= 0xF8) {
                    // real-time messages stand alone and keep the running status
                    sendShort(b, 0, 0);
                    continue;
                }
                status = b;
                count = 0;
                needed = dataLength(b);
                if (needed == 0) {
                    sendShort(b, 0, 0);
                    status = 0;
                }
                continue;
            }
            if (status == 0) {
                continue;
            }
            data[count++] = b;
            if (count == needed) {
                sendShort(status, data[0], needed == 2 ? data[1] : 0);
                count = 0;
                if (status >= 0xF0) {
                    status = 0;
                }
            }
        }
        return true;
    }

    public synchronized void stop() {
        if (drainThread != null) {
            drainThread.interrupt();
            drainThread = null;
        }
        if (receiver != null) {
            receiver.close();
            receiver = null;
        }
        if (synthesizer != null) {
            synthesizer.close();
            synthesizer = null;
        }
    }

    private static int dataLength(int status) {
        if (status < 0xF0) {
            int command = status & 0xF0;
            return command == 0xC0 || command == 0xD0 ? 1 : 2;
        }
        if (status == 0xF1 || status == 0xF3) {
            return 1;
        }
        return status == 0xF2 ? 2 : 0;
    }

    private void sendShort(int status, int data1, int data2) {
        try {
            ShortMessage message = new ShortMessage();
            message.setMessage(status, data1, data2);
            receiver.send(message, -1);
        } catch (InvalidMidiDataException e) {
            e.printStackTrace();
        }
    }

    private void sendSysex(byte[] sysex) {
        try {
            receiver.send(new SysexMessage(sysex, sysex.length), -1);
        } catch (InvalidMidiDataException e) {
            e.printStackTrace();
        }
    }

    // Reads the rendered stream at the pace it would play, so the synthesizer's time moves on.
    private void startDrain(final AudioInputStream stream) {
        drainThread = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioFormat format = stream.getFormat();
                int frameSize = format.getFrameSize();
                byte[] buffer = new byte[(int) (format.getFrameRate() * DRAIN_MILLIS / 1000) * frameSize];
                long startNanos = System.nanoTime();
                long frames = 0;
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        int read = stream.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        frames += read / frameSize;
                        long aheadMillis = (long) (frames * 1000 / format.getFrameRate()) - (System.nanoTime() - startNanos) / 1000000;
                        if (aheadMillis > 0) {
                            Thread.sleep(aheadMillis);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // stopped
                }
            }
        }, "MidiDriver drain");
        drainThread.setDaemon(true);
        drainThread.start();
    }
}
