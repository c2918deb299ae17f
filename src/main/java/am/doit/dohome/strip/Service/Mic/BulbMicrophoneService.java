package am.doit.dohome.strip.Service.Mic;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.IBinder;

/**
 * Records from the microphone on its own thread and reports the loudness of each buffer in dB:
 * 10 * log10 of the mean square of the 16-bit samples. The caller must hold RECORD_AUDIO.
 */
public class BulbMicrophoneService extends Service {
    private static final int SAMPLE_RATE = 8000;

    private final MicrophoneBinder mBinder = new MicrophoneBinder();
    private volatile AudioRecordListener mListener;
    private volatile Thread mThread;

    public class MicrophoneBinder extends Binder {
        /**
         * While detection runs, a second call only changes the listener.
         */
        public synchronized void startNoiseDetection(AudioRecordListener listener) {
            mListener = listener;
            if (mThread != null) return;
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    record();
                }
            });
            mThread.start();
        }

        public synchronized void stopNoiseDetection() {
            Thread thread = mThread;
            mThread = null;
            if (thread != null) thread.interrupt();
        }
    }

    /**
     * Runs until stopNoiseDetection replaces this thread; the thread releases its own recorder.
     */
    private void record() {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            synchronized (mBinder) {
                if (mThread == Thread.currentThread()) mThread = null;
            }
            return;
        }
        short[] buffer = new short[bufferSize / 2];
        audioRecord.startRecording();
        try {
            while (mThread == Thread.currentThread()) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read > 0) {
                    double sum = 0;
                    for (int i = 0; i < read; i++) sum += buffer[i] * buffer[i];
                    AudioRecordListener listener = mListener;
                    if (listener != null) listener.onMicVolume(10 * Math.log10(Math.max(1, sum / read)));
                }
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            // stopNoiseDetection woke the thread up.
        } finally {
            audioRecord.stop();
            audioRecord.release();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mBinder.stopNoiseDetection();
        super.onDestroy();
    }
}
