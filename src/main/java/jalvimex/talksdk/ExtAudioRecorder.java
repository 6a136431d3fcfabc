/*
 * Captures microphone audio on a background thread and writes it after a 44-byte WAV header.
 * recordChat finishes any running recording, opens the file, writes the header and starts
 * AudioRecord; its thread appends each buffer it reads and counts the bytes. The static stopRecord
 * stops the current recorder, waits for its thread, patches the header's two size fields, and
 * releases the microphone and the file. The static current field lets at most one recording run at
 * a time.
 */
package jalvimex.talksdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records 16-bit mono PCM from the microphone into a WAV file. Only the uncompressed recorder is
 * written; the header's sizes are filled in when the recording stops.
 */
public class ExtAudioRecorder {
    private static final String TAG = "ExtAudioRecorder";
    private static final int SAMPLE_RATE = 16000;
    private static final short CHANNELS = 1;
    private static final short BITS_PER_SAMPLE = 16;

    /**
     * The recording in progress, set only once recordChat has started successfully; stopRecord
     * clears it.
     */
    private static ExtAudioRecorder current;

    private AudioRecord audioRecord;
    private RandomAccessFile file;
    private String filePath;
    private Thread recordThread;
    private volatile boolean recording;
    private int payloadSize;

    private ExtAudioRecorder() {
    }

    /**
     * The flag asks for a compressed recorder; every recorder here writes uncompressed WAV.
     */
    public static ExtAudioRecorder getInstanse(boolean recordingCompressed) {
        return new ExtAudioRecorder();
    }

    public void recordChat(String dir, String name) {
        // Finishes any recording in progress, this instance's included, before its fields are
        // reused.
        stopRecord();
        // Plain concatenation, so dir needs its trailing separator, e.g. "/cache/" + "a.wav".
        filePath = dir + name;
        // At least 3200 bytes: 16000 / 5, which is 100 ms of 16-bit mono at 32000 bytes per
        // second.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
        try {
            file = new RandomAccessFile(filePath, "rw");
            // Truncates an existing file so no old bytes remain past the new data.
            file.setLength(0);
            writeHeader(file);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioRecord.startRecording();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "recordChat error: " + e.getMessage());
            // On failure the recorder and file are closed and current stays unset, so a later
            // stopRecord returns null.
            release();
            return;
        }
        payloadSize = 0;
        recording = true;
        current = this;
        final byte[] buffer = new byte[bufferSize];
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (recording) {
                        int read = audioRecord.read(buffer, 0, buffer.length);
                        if (read > 0) {
                            file.write(buffer, 0, read);
                            // Only this thread writes payloadSize, and stopRecord reads it after
                            // join, which makes the last value visible. As an int it holds up to
                            // 2^31-1 bytes, about 18.6 hours at 32000 bytes per second.
                            payloadSize += read;
                        }
                    }
                } catch (IOException e) {
                    // An I/O error ends the loop but leaves recording true; stopRecord still
                    // finishes the file.
                    Log.e(TAG, "record error: " + e.getMessage());
                }
            }
        });
        recordThread.start();
    }

    /**
     * Stops the running recording, completes its WAV header and returns the file's path; null
     * when nothing was recording.
     */
    public static String stopRecord() {
        ExtAudioRecorder recorder = current;
        if (recorder == null) {
            return null;
        }
        current = null;
        recorder.recording = false;
        try {
            // Waits for the last buffer to be written before the sizes are patched.
            recorder.recordThread.join();
            recorder.file.seek(4);
            // RandomAccessFile writes big-endian and WAV wants little-endian, hence reverseBytes.
            // For one second of audio, 32000 data bytes give 36 + 32000 = 32036 at offset 4 and
            // 32000 at offset 40.
            recorder.file.writeInt(Integer.reverseBytes(36 + recorder.payloadSize));
            recorder.file.seek(40);
            recorder.file.writeInt(Integer.reverseBytes(recorder.payloadSize));
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "stopRecord error: " + e.getMessage());
        }
        recorder.release();
        return recorder.filePath;
    }

    private void release() {
        if (audioRecord != null) {
            // stop applies only to a started recorder, so it is skipped after a failed
            // startRecording.
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            audioRecord.release();
            audioRecord = null;
        }
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "close error: " + e.getMessage());
        }
        file = null;
    }

    /**
     * A RIFF/WAVE header for PCM; the two sizes stay 0 until stopRecord writes them.
     */
    private static void writeHeader(RandomAccessFile out) throws IOException {
        out.writeBytes("RIFF");
        // A zero placeholder at offset 4, patched by stopRecord.
        out.writeInt(0);
        out.writeBytes("WAVE");
        out.writeBytes("fmt ");
        // Offsets: fmt size at 16, format 1 (PCM) at 20, channels at 22, sample rate at 24, byte
        // rate at 28, block align at 32, bits at 34, "data" at 36, data size at 40.
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes(CHANNELS));
        out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        // 16000 * 1 * 16 / 8 = 32000 bytes per second; the block align below is 2 bytes per frame.
        out.writeInt(Integer.reverseBytes(SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8));
        out.writeShort(Short.reverseBytes((short) (CHANNELS * BITS_PER_SAMPLE / 8)));
        out.writeShort(Short.reverseBytes(BITS_PER_SAMPLE));
        out.writeBytes("data");
        out.writeInt(0);
    }
}
