// Replacement for SoundTouch's Android wrapper (net.surina.soundtouch), whose native library no registry serves.
// It does the same work with TarsosDSP: reads a PCM WAV, divides its length by the tempo, shifts its pitch by the
// given semitones and writes a WAV.
package net.surina.soundtouch;

import android.util.Log;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.WaveformSimilarityBasedOverlapAdd;
import be.tarsos.dsp.io.jvm.AudioDispatcherFactory;
import be.tarsos.dsp.io.jvm.WaveformWriter;
import be.tarsos.dsp.resample.RateTransposer;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class SoundTouch {

    private static final String TAG = "SoundTouch";

    private float tempo = 1;
    private float pitchSemiTones = 0;

    public void setTempo(float tempo) {
        this.tempo = tempo;
    }

    public void setPitchSemiTones(float pitchSemiTones) {
        this.pitchSemiTones = pitchSemiTones;
    }

    public void processFile(String inputFile, String outputFile) {
        try {
            File input = new File(inputFile);
            float sampleRate = AudioSystem.getAudioFileFormat(input).getFormat().getSampleRate();

            // Stretch by tempo / pitch, then resample by 1 / pitch: the pitch moves, the length is divided by tempo.
            double pitchFactor = Math.pow(2, pitchSemiTones / 12.0);
            WaveformSimilarityBasedOverlapAdd stretcher = new WaveformSimilarityBasedOverlapAdd(
                    WaveformSimilarityBasedOverlapAdd.Parameters.speechDefaults(tempo / pitchFactor, sampleRate));
            AudioDispatcher dispatcher = AudioDispatcherFactory.fromFile(input,
                    stretcher.getInputBufferSize(), stretcher.getOverlap());
            stretcher.setDispatcher(dispatcher);
            dispatcher.addAudioProcessor(stretcher);
            dispatcher.addAudioProcessor(new RateTransposer(1 / pitchFactor));
            dispatcher.addAudioProcessor(new WaveformWriter(dispatcher.getFormat(), outputFile));
            dispatcher.run();
        } catch (IOException | UnsupportedAudioFileException e) {
            Log.e(TAG, "Could not process " + inputFile + ": " + e);
        }
    }

    /**
     * Empty: nothing native is held, whereas the real wrapper frees its native instance here.
     */
    public void close() {
    }
}
