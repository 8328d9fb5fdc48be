/*
 * Checks that creating BaseAppActivity lets AudioRecorder ask for the microphone through it, and
 * that processing with nothing recorded answers 0.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseAppActivityTest {

    @Test
    public void startHandsTheActivityToTheRecorderWhichAsksForTheMicrophone() {
        BaseAppActivity activity = Robolectric.buildActivity(BaseAppActivity.class).setup().get();
        assertEquals("org.cocos2dx.cpp", activity.getPackageName());

        // The request goes through the activity created above, whose last requested permissions
        // must be exactly RECORD_AUDIO.
        AudioRecorder.requestRecorderPermission();

        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, AudioRecorder.processVoice(0, 1f));
    }
}
