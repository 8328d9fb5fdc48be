package org.cocos2dx.cpp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The game's C++ side of AudioRecorder: receives its native metricsUpdated calls. */
@Implements(AudioRecorder.class)
public class NativeSide {

    /**
     * Unbounded and static: tests poll it with a timeout and clear it in setUp.
     */
    public static final BlockingQueue<Boolean> metrics = new LinkedBlockingQueue<>();

    @Implementation
    protected static void metricsUpdated(boolean startRecord) {
        metrics.add(startRecord);
    }
}
