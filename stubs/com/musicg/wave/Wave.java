/*
 * Stand-in for musicg's Wave (the library is not served): reads a PCM WAVE stream, its header and its
 * samples (see README, "Stand-ins").
 */
package com.musicg.wave;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Wave {
    private WaveHeader waveHeader;
    private byte[] data;

    public Wave(InputStream in) throws IOException {
        waveHeader = new WaveHeader(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        int read;
        while (total < waveHeader.getSubChunk2Size() && (read = in.read(buffer, 0,
                Math.min(buffer.length, waveHeader.getSubChunk2Size() - total))) > 0) {
            out.write(buffer, 0, read);
            total += read;
        }
        data = out.toByteArray();
    }

    public WaveHeader getWaveHeader() {
        return waveHeader;
    }

    /** 16-bit samples as shorts, 8-bit samples moved to the same scale. */
    public short[] getSampleAmplitudes() {
        int bytesPerSample = waveHeader.getBitsPerSample() / 8;
        short[] amplitudes = new short[data.length / bytesPerSample];
        if (bytesPerSample == 1) {
            for (int i = 0; i < amplitudes.length; i++) {
                amplitudes[i] = (short) (((data[i] & 0xff) - 128) << 8);
            }
        } else {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < amplitudes.length; i++) {
                amplitudes[i] = buffer.getShort(i * bytesPerSample + bytesPerSample - 2);
            }
        }
        return amplitudes;
    }
}
