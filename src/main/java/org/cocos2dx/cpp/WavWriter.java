/*
 * Builds the 44-byte little-endian WAV header for the format above, then writes it and the first
 * length bytes of data to path; a write failure is only logged, so the caller learns nothing of
 * it.
 */
package org.cocos2dx.cpp;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes the recorder's samples (44100 Hz, mono, 16-bit PCM, little-endian) as a WAV file.
 */
public class WavWriter {

    private static final String TAG = WavWriter.class.toString();

    private static final int SAMPLE_RATE = 44100;
    private static final short CHANNELS = 1;
    private static final short BITS_PER_SAMPLE = 16;
    private static final int HEADER_SIZE = 44;

    public void writeToFile(String path, byte[] data, int length) {
        // Bytes per frame: 1 channel times 16 bits over 8, that is 2.
        short blockAlign = CHANNELS * BITS_PER_SAMPLE / 8;
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts every byte after its first 8, so it is 36 + length; format 1 is
        // PCM, and the byte rate is 44100 × 2 = 88200.
        header.put("RIFF".getBytes()).putInt(HEADER_SIZE - 8 + length).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort(CHANNELS)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * blockAlign).putShort(blockAlign).putShort(BITS_PER_SAMPLE)
                .put("data".getBytes()).putInt(length);

        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(header.array());
            out.write(data, 0, length);
        } catch (IOException e) {
            Log.e(TAG, "Could not write " + path + ": " + e);
        }
    }
}
