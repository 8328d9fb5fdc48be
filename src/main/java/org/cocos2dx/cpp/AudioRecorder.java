/*
 * Records microphone audio at 44100 Hz mono 16-bit, keeps up to ten seconds of amplified samples,
 * and turns them into a pitch- and tempo-shifted WAV through SoundTouch. A background thread
 * started by createRecorder polls the recorder every 10 ms while listening or recording, and
 * reports voice start and end to native code via metricsUpdated. All state is static and shared
 * between that thread and the callers. initialize must run first to set the activity and file
 * paths. startListen or startRecord start capture, and playVoice or processVoice consume what was
 * captured.
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;

import net.surina.soundtouch.SoundTouch;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AudioRecorder {

    private static final String TAG = AudioRecorder.class.toString();

    /**
     * Null until initialize; the permission methods return early or report false while it is null.
     */
    private static BaseAppActivity _activity = null;

    // permission stuff
    private static final String RECORDER_PERMISSION = Manifest.permission.RECORD_AUDIO;
    /**
     * Tags the permission request so the activity's result callback can tell it apart.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;

    // recorder stuff
    private static final int RECORDER_SAMPLERATE = 44100;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static AudioRecord recorder = null;
    private static Thread recorderThread = null;
    private static volatile MediaPlayer player = null;

    private static boolean recorderPermissionGranted = false;
    private static volatile boolean listening = false;
    private static volatile boolean recording = false;
    private static volatile boolean playing = false;
    private static volatile boolean shutdown = false;

    // audio data
    private static final int BUFFER_SIZE = 1024 * 10;
    private static final int BYTES_PER_ELEMENT = 2;
    private static final double amplifyFactor = 1.2;
    private static final int MAX_RECORD_DURATION_IN_SEC = 10;
    /**
     * Holds the most recent read; readLength says how much of it is valid.
     */
    private static short[] buffer = new short[BUFFER_SIZE];
    private static int readLength = 0;
    /**
     * Cap of 441000 samples, i.e. ten seconds. voiceData has one spare second beyond it.
     */
    private static final int voiceDataLength = RECORDER_SAMPLERATE * MAX_RECORD_DURATION_IN_SEC;
    private static short[] voiceData = new short[RECORDER_SAMPLERATE * (MAX_RECORD_DURATION_IN_SEC + 1)];
    /**
     * Number of valid samples in voiceData; reset only by startRecord.
     */
    private static int voiceDataPtr = 0;

    // file
    private static String voiceFilePath = "";
    private static String processedVoiceFilePath = "";

    public static void initialize(BaseAppActivity activity) {
        _activity = activity;
        File filesDir = _activity.getFilesDir();
        voiceFilePath = filesDir.toString() + "/voice.wav";
        processedVoiceFilePath = filesDir.toString() + "/processed_voice.wav";
    }

    public static void requestRecorderPermission() {
        // The check result is cached only when already granted; a later grant is picked up by
        // isRecorderPermissionGranted.
        if (null == _activity) {
            return;
        }

        // request
        if (ContextCompat.checkSelfPermission(_activity, RECORDER_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            recorderPermissionGranted = true;
        } else {
            if (ActivityCompat.checkSelfPermission(Cocos2dxActivity.getContext(), RECORDER_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(_activity, new String[]{RECORDER_PERMISSION}, REQUEST_RECORD_AUDIO_PERMISSION);
            }
        }
    }

    public static boolean isRecorderPermissionGranted() {
        if (null == _activity) {
            return false;
        }

        // Once true, the flag is never re-checked, so a revoked permission still reads as granted.
        if (!recorderPermissionGranted) {
            recorderPermissionGranted = ContextCompat.checkSelfPermission(_activity, RECORDER_PERMISSION) == PackageManager.PERMISSION_GRANTED;
        }
        return recorderPermissionGranted;
    }

    /**
     * The AudioRecord buffer is sized in bytes: 10240 samples × 2 = 20480.
     */
    protected static void createRecorder() {
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                RECORDER_SAMPLERATE,
                RECORDER_CHANNELS,
                RECORDER_AUDIO_ENCODING,
                BUFFER_SIZE * BYTES_PER_ELEMENT);

        recorder.startRecording();
        // Reset after a previous shutdown so the new thread's loop runs.
        shutdown = false;

        recorderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!shutdown) {
                    // Reads pause while a voice is playing, so playback is not captured.
                    if ((listening || recording) && !playing && player == null) {
                        readVoiceData();
                    }

                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The thread owns teardown. It stops and releases the recorder and nulls both
                // fields so the next start call creates a new one.
                recorder.stop();
                recorder.release();
                recorder = null;
                recorderThread = null;
            }
        });

        recorderThread.start();
    }


    public static void startListen() {
        if (!isRecorderPermissionGranted()){
            return;
        }

        if (recorder == null) {
            createRecorder();
        }

        recording = false;
        listening = true;
    }

    public static void startRecord() {
        if (!isRecorderPermissionGranted()){
            return;
        }

        if (recorder == null) {
            createRecorder();
        }

        voiceDataPtr = 0;
        // Seeds the recording with the last chunk read while listening. That keeps the audio which
        // triggered detection; it runs before the flags flip.
        pushChunk();

        listening = false;
        recording = true;
    }

    public static void stopRecord() {
        // Clearing playing also lets the thread read again if a player was not yet released.
        recording = false;
        playing = false;
    }


    public static int playVoice(int pitch, float tempoValue) {
        if (!isRecorderPermissionGranted()){
            return 0;
        }

        int recordTimeInMillis = 0;
        // getMinBufferSize reports bytes, while voiceDataPtr counts samples. Too little data
        // returns 0 after stopping any playback.
        int minBufferSize = AudioTrack.getMinBufferSize(RECORDER_SAMPLERATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (voiceDataPtr < minBufferSize) {
            if (player != null) {
                stopPlay();
            }
            return recordTimeInMillis;
        }

        if (player != null) {
            stopPlay();
        }

        // write voice data
        WavWriter wavWriter = new WavWriter();
        final byte[] bytes = short2byte(voiceData, voiceDataPtr);
        // Writes the raw recording to voice.wav; SoundTouch then reads it and writes
        // processed_voice.wav.
        wavWriter.writeToFile(voiceFilePath, bytes, bytes.length);

        SoundTouch soundTouch = new SoundTouch();
        soundTouch.setTempo(tempoValue);
        // Integer division: a pitch of 400 gives 3600 / 1200 = 3 semitones, and anything under 134
        // gives 0.
        soundTouch.setPitchSemiTones(9 * pitch/1200);
        soundTouch.processFile(voiceFilePath, processedVoiceFilePath);
        soundTouch.close();

        playing = true;

        // playVoice
        File file = new File(processedVoiceFilePath);
        if (!file.exists()) {
            stopPlay();
            return recordTimeInMillis;
        }

        // create returns null when the file cannot be played; that path resets the state and
        // returns 0.
        player = MediaPlayer.create(_activity, Uri.fromFile(file));
        if (null == player) {
            stopPlay();
            return recordTimeInMillis;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.d(TAG, "OnCompletionListener");
                stopPlay();
            }
        });

        try {
            player.start();
        } catch (NullPointerException | IllegalStateException e) {
            stopPlay();
        }

        if (null != player) {
            // Duration plus a 500 ms margin; player may already be null if start failed.
            recordTimeInMillis = player.getDuration() + 500;
        }

        return recordTimeInMillis;
    }

    public static void stopPlay() {
        // Safe to call repeatedly: it releases any player and always clears playing.
        if (null != player) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.reset();
            player.release();
        }
        player = null;
        playing = false;
    }

    public static int processVoice(int pitch, float tempoValue) { // 存储录音并返回语音持续时间
        if (!isRecorderPermissionGranted()){
            return 0;
        }

        int recordTimeInMillis = 0;
        // if there's a voice playing, stop it
        int minBufferSize = AudioTrack.getMinBufferSize(RECORDER_SAMPLERATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (voiceDataPtr < minBufferSize) {
            if (player != null) {
                stopPlay();
            }
            return recordTimeInMillis;
        }

        if (player != null) {
            stopPlay();
        }

        // write voice data
        WavWriter wavWriter = new WavWriter();
        final byte[] bytes = short2byte(voiceData, voiceDataPtr);
        wavWriter.writeToFile(voiceFilePath, bytes, bytes.length);

        // audioProcess
        SoundTouch soundTouch = new SoundTouch();
        soundTouch.setTempo(tempoValue);
        soundTouch.setPitchSemiTones(9 * pitch/1200);
        soundTouch.processFile(voiceFilePath, processedVoiceFilePath);
        soundTouch.close();

        // Duration is derived from the sample count: 88200 samples × 1000 / 44100 = 2000 ms. At
        // most 441000 × 1000 is computed, which fits in an int.
        recordTimeInMillis = voiceDataPtr * 1000 / RECORDER_SAMPLERATE;
        return recordTimeInMillis;
    }

    public static String getProcessedVoiceFilePath() {
        return processedVoiceFilePath;
    }

    public static void shutdown() {
        // Only sets the flag; the recorder thread notices it within about 10 ms and then releases
        // the recorder.
        shutdown = true;
    }

    private static void readVoiceData() {
        // Blocks until up to BUFFER_SIZE samples arrive; zero or negative results, such as error
        // codes, skip the chunk.
        readLength = recorder.read(buffer, 0, BUFFER_SIZE);
        if (readLength <= 0) {
            return;
        }

        boolean isActive = voiceIsActive(readLength);
        if (recording) {
            // stop recording once the voice buffer is full
            if (voiceDataPtr + readLength >= voiceDataLength) {
                readLength = Math.max(0, voiceDataLength - voiceDataPtr);
                isActive = false;
            }
            pushChunk();
            // Recording ends on the first chunk with no peak above the threshold, and native code
            // is told with false.
            if (!isActive) {
                recording = false;
                metricsUpdated(false);
            }
        } else if (isActive) {
            // While only listening, each loud chunk sends true to native code; the flags are not
            // changed here.
            metricsUpdated(true);
        }
    }

    private static byte[] short2byte(short[] sData, int size) {
        byte[] bData = new byte[size * BYTES_PER_ELEMENT];
        for (int i = 0; i < size; i++) {
            // Little-endian: the low byte comes first, so 0x1234 becomes 0x34, 0x12.
            bData[i * BYTES_PER_ELEMENT] = (byte) (sData[i] & 0xff);
            bData[i * BYTES_PER_ELEMENT + 1] = (byte) (sData[i] >> 8);
        }
        return bData;
    }

    private static boolean voiceIsActive(int length) {
        int maxValue = 0;
        for (int i = 0; i < length; i += 1) {
            // Only positive peaks count; a chunk whose samples are all negative reads as silent.
            maxValue = Math.max(maxValue, buffer[i]);
        }

        return maxValue > 1500;
    }

    private static void pushChunk() {
        try {
            for (int i = 0; i < readLength && voiceDataPtr < voiceDataLength; i += 1) {
                // Applies the 1.2 gain and clamps to the short range: 30000 becomes 36000, which
                // is clamped to 32767.
                voiceData[voiceDataPtr++] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, buffer[i] * amplifyFactor));
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }


    /**
     * Implemented in native code; true marks voice detected while listening, false marks the end
     * of a recording.
     */
    public native static void metricsUpdated(boolean startRecord);

}
