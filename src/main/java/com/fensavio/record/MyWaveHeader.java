/*
 * Writes the standard 44-byte little-endian WAV header: a RIFF chunk, a 16-byte fmt chunk built
 * from the constructor's values, and the data chunk header; the caller writes the samples after
 * it.
 */
package com.fensavio.record;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 44-byte RIFF/WAVE header written in front of PCM data of the given length.
 */
public class MyWaveHeader {
    private short format;
    private short channels;
    private int sampleRate;
    private short bitsPerSample;
    private int dataLength;

    public MyWaveHeader(short format, short channels, int sampleRate, short bitsPerSample, int dataLength) {
        this.format = format;
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
        this.dataLength = dataLength;
    }

    public void write(OutputStream out) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 4 for WAVE, 24 for the fmt chunk
        // and 8 for the data header make 36, plus the data.
        header.put("RIFF".getBytes("US-ASCII")).putInt(36 + dataLength).put("WAVE".getBytes("US-ASCII"));
        header.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort(format).putShort(channels).putInt(sampleRate);
        // At 44100 Hz, 2 channels and 16 bits, this gives 176400 bytes per second and 4 bytes per
        // frame.
        header.putInt(sampleRate * channels * bitsPerSample / 8).putShort((short) (channels * bitsPerSample / 8)).putShort(bitsPerSample);
        header.put("data".getBytes("US-ASCII")).putInt(dataLength);
        out.write(header.array());
    }
}
