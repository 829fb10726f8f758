/*
 * Stand-in for musicg's WaveHeader (the library is not served): reads a RIFF/WAVE header up to the start
 * of its data chunk (see README, "Stand-ins").
 */
package com.musicg.wave;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WaveHeader {
    private int audioFormat;
    private int channels;
    private int sampleRate;
    private int bitsPerSample;
    private int subChunk2Size;

    WaveHeader(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] riff = new byte[12];
        data.readFully(riff);
        if (!new String(riff, 0, 4, "US-ASCII").equals("RIFF") || !new String(riff, 8, 4, "US-ASCII").equals("WAVE")) {
            throw new IOException("not a WAVE file");
        }
        byte[] chunkHead = new byte[8];
        while (true) {
            data.readFully(chunkHead);
            String id = new String(chunkHead, 0, 4, "US-ASCII");
            int size = ByteBuffer.wrap(chunkHead, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (id.equals("data")) {
                subChunk2Size = size;
                return;
            }
            byte[] body = new byte[size + (size & 1)];
            data.readFully(body);
            if (id.equals("fmt ")) {
                ByteBuffer fmt = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
                audioFormat = fmt.getShort(0) & 0xffff;
                channels = fmt.getShort(2) & 0xffff;
                sampleRate = fmt.getInt(4);
                bitsPerSample = fmt.getShort(14) & 0xffff;
            }
        }
    }

    public int getAudioFormat() {
        return audioFormat;
    }

    public int getChannels() {
        return channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public int getSubChunk2Size() {
        return subChunk2Size;
    }
}
