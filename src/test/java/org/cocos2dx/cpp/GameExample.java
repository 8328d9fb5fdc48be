/*
 * Runs the purchase calls and then the recorder in one pass, printing each callback line and
 * return value; the product lists it fills are static and are never cleared.
 */
package org.cocos2dx.cpp;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.rennoto.plugin.iap.IAPCallbacks;
import com.rennoto.plugin.iap.android.AndroidIAPImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.File;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.sound.sampled.AudioSystem;

/**
 * The game's C++ side in short, on Robolectric as the Android host: starts the app, then drives the purchase
 * plug-in and the voice recorder and prints what comes back. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.cocos2dx.cpp", shadows = NativeSide.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        BaseAppActivity activity = Robolectric.buildActivity(BaseAppActivity.class).setup().get();
        System.out.println("started " + activity.getLocalClassName());

        System.out.println("-- purchases (the billing stand-in lists coins and gems; nobody pays)");
        BillingClient.products.add(new SkuDetails("{\"productId\":\"coins\",\"price\":\"$0.99\"}"));
        BillingClient.products.add(new SkuDetails("{\"productId\":\"gems\",\"price\":\"$4.99\"}"));
        // Only the public half is kept, so no purchase in this run can carry a signature the
        // plug-in accepts.
        byte[] publicKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded();
        AndroidIAPImpl iap = new AndroidIAPImpl(activity, Base64.getEncoder().encodeToString(publicKey),
                new IAPCallbacks(System.out::println));
        iap.init();
        // "stars" is not sold, so it is left out of the printed list.
        iap.requestProducts(new String[]{"coins", "gems", "stars"});
        iap.purchase("coins");
        iap.restore();
        iap.destroy();

        System.out.println("-- voice (the microphone hears a tone, then silence)");
        // Granted before the request, as the recorder tests do in their setup.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioRecorder.requestRecorderPermission();
        System.out.println("isRecorderPermissionGranted: " + AudioRecorder.isRecorderPermissionGranted());
        // Eight reads of tone, then silence.
        Microphone microphone = new Microphone(8);
        ShadowAudioRecord.setSourceProvider(audioRecord -> microphone);
        AudioRecorder.startListen();
        // The first metric from listening; the recorder tests expect true for a loud tone.
        System.out.println("metricsUpdated(" + NativeSide.metrics.poll(5, SECONDS) + ")");
        AudioRecorder.startRecord();
        // Skips the trues that keep coming while the tone lasts; the loop ends on the first false,
        // or on a 5-second timeout, which gives null.
        Boolean startRecord;
        do {
            startRecord = NativeSide.metrics.poll(5, SECONDS);
        } while (Boolean.TRUE.equals(startRecord));
        System.out.println("metricsUpdated(" + startRecord + ")");
        AudioRecorder.stopRecord();
        // Prints the recording's length in ms, as processVoice returns it.
        System.out.println("processVoice(600, 1.5): " + AudioRecorder.processVoice(600, 1.5f) + " ms");
        File processed = new File(AudioRecorder.getProcessedVoiceFilePath());
        System.out.println("getProcessedVoiceFilePath: " + processed + ", " + processed.length() + " bytes");
        // Without media info the shadow player opens nothing and playVoice answers 0, so this
        // supplies the processed file's duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(wavMillis(processed), 0));
        // Expected to print that duration plus 500 ms.
        System.out.println("playVoice(600, 1.5): " + AudioRecorder.playVoice(600, 1.5f) + " ms");
        AudioRecorder.stopPlay();
        System.out.println("stopPlay");
        AudioRecorder.shutdown();
        System.out.println("shutdown");
    }

    /**
     * Same as AudioRecorderTest's helper, but wraps failures in IllegalStateException.
     */
    private static int wavMillis(File wav) {
        try {
            return (int) (AudioSystem.getAudioFileFormat(wav).getFrameLength() * 1000L / 44100);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
