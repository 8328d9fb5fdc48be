package org.cocos2dx.cpp;

import org.robolectric.shadows.ShadowAudioRecord;

/** A microphone that hears a 440 Hz tone near full scale for its first reads, then silence. */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {

    private final int toneReads;
    private int reads;
    /**
     * volatile: the recorder's thread adds to it while the test reads it.
     */
    public volatile int samples;

    public Microphone(int toneReads) {
        this.toneReads = toneReads;
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        boolean tone = reads++ < toneReads;
        for (int i = 0; i < sizeInShorts; i++) {
            // The phase restarts each read; 30000 stays under 32767, and 440 Hz is about 100
            // samples per cycle.
            audioData[offsetInShorts + i] = tone ? (short) (30000 * Math.sin(2 * Math.PI * 440 * i / 44100)) : 0;
        }
        samples += sizeInShorts;
        return sizeInShorts;
    }
}
