/*
 * Drives AudioRecorder under Robolectric with a scripted Microphone as the device and NativeSide
 * queueing each boolean passed to metricsUpdated; the tests record or listen, then inspect the WAV
 * files through javax.sound and the players through their shadows.
 */
package org.cocos2dx.cpp;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/** AudioRecorder's state is static and nothing ends listening: the listening test runs last, by name. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.cocos2dx.cpp", shadows = NativeSide.class)
public class AudioRecorderTest {

    @Before
    public void setUp() {
        BaseAppActivity activity = Robolectric.buildActivity(BaseAppActivity.class).setup().get();
        // Grant the microphone and empty the static metrics queue, so no value from an earlier
        // test is polled.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        NativeSide.metrics.clear();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Runs after every test, whether it played or not; the 200 ms pause matches the listening
        // test's wait after shutdown.
        AudioRecorder.stopPlay();
        AudioRecorder.shutdown();
        Thread.sleep(200);
    }

    /** Records a tone until the silence after it; answers how many samples the recorder took. */
    private int recordTone() throws InterruptedException {
        Microphone microphone = new Microphone(4);
        ShadowAudioRecord.setSourceProvider(audioRecord -> microphone);
        AudioRecorder.startRecord();
        // Waits up to 5 s for a false; a timeout polls null, which also fails the assertion.
        assertEquals(Boolean.FALSE, NativeSide.metrics.poll(5, SECONDS));
        return microphone.samples;
    }

    private static File processedFile() {
        return new File(AudioRecorder.getProcessedVoiceFilePath());
    }

    /** The samples of the recording as last written, voice.wav beside the processed file. */
    private static int[] voice() throws Exception {
        // javax.sound strips the header, and the remaining bytes are read as little-endian 16-bit
        // samples; widening them to int keeps the neighbour differences checked later from
        // overflowing.
        File wav = new File(processedFile().getParent(), "voice.wav");
        ShortBuffer samples = ByteBuffer.wrap(AudioSystem.getAudioInputStream(wav).readAllBytes())
                .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        return IntStream.range(0, samples.limit()).map(samples::get).toArray();
    }

    @Test
    public void startListenHearsALoudVoiceUntilShutdown() throws InterruptedException {
        // The tone never stops, so listening must report true.
        Microphone microphone = new Microphone(Integer.MAX_VALUE);
        ShadowAudioRecord.setSourceProvider(audioRecord -> microphone);
        AudioRecorder.startListen();
        assertEquals(Boolean.TRUE, NativeSide.metrics.poll(5, SECONDS));

        // After shutdown and a pause, the queue is emptied and must stay empty for 200 ms, so no
        // more metrics may arrive.
        AudioRecorder.shutdown();
        Thread.sleep(200);
        NativeSide.metrics.clear();
        assertNull(NativeSide.metrics.poll(200, MILLISECONDS));
    }

    @Test
    public void processVoiceWritesTheRecordingWithItsTempoAndPitch() throws Exception {
        int samples = recordTone();

        int millis = AudioRecorder.processVoice(1200, 2f);

        int[] voice = voice();
        // The written recording holds at least every sample the microphone delivered.
        assertTrue(voice.length >= samples);
        // The return value is the recording's length in ms; for example, 88200 samples give 88200
        // × 1000 / 44100 = 2000.
        assertEquals(voice.length * 1000 / 44100, millis);
        for (int i = 1; i < voice.length; i++) { // the amplified tone is clipped, not wrapped round
            assertTrue("sample " + i, Math.abs(voice[i] - voice[i - 1]) <= Short.MAX_VALUE);
        }
        // With tempo 2 the processed file keeps 44100 Hz but has about half of the recording's
        // frames, within a twentieth of the recording, which is a tenth of the expected count.
        AudioFileFormat processed = AudioSystem.getAudioFileFormat(processedFile());
        assertEquals(44100f, processed.getFormat().getSampleRate(), 0);
        assertEquals(voice.length / 2, processed.getFrameLength(), voice.length / 20);
    }

    @Test
    public void playVoicePlaysTheProcessedRecordingUntilStopPlay() throws Exception {
        recordTone();
        AudioRecorder.processVoice(0, 1f);
        assertEquals(0, AudioRecorder.playVoice(0, 1f)); // the player can't open a file without media info
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Gives every file the shadow player opens the processed WAV's duration in ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(wavMillis(processedFile()), 0));

        int millis = AudioRecorder.playVoice(0, 1f);

        // playVoice answers the duration plus 500 ms; for example, a 1000 ms file gives 1500.
        assertEquals(wavMillis(processedFile()) + 500, millis);
        // The recording that processVoice(0, 1f) wrote peaks at exactly 32767, above the
        // microphone's 30000.
        assertEquals(Short.MAX_VALUE, IntStream.of(voice()).max().getAsInt());
        assertEquals(State.STARTED, players.get(0).getState());
        AudioRecorder.stopPlay();
        // stopPlay takes the started player to END, its released state.
        assertEquals(State.END, players.get(0).getState());
    }

    /**
     * Computes frames × 1000 / 44100 in long arithmetic, so 44100 frames give 1000 ms; any read
     * failure fails the test.
     */
    private static int wavMillis(File wav) {
        try {
            return (int) (AudioSystem.getAudioFileFormat(wav).getFrameLength() * 1000L / 44100);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
