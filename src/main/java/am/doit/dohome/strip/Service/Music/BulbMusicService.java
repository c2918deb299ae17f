package am.doit.dohome.strip.Service.Music;

import am.doit.dohome.strip.Bean.LocalTrack;
import am.doit.dohome.strip.Component.BulbMediaPlayer;
import am.doit.dohome.strip.Global.Constants;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

/**
 * Plays the track queue with one BulbMediaPlayer and, while a track plays, samples it with a
 * Visualizer on the player's audio session. At the end of a track the next one (wrapping to 0)
 * starts by itself. All events go to the one callback set on the binder.
 */
public class BulbMusicService extends Service implements BulbMediaPlayer.MediaPlayerListener,
        Visualizer.OnDataCaptureListener {

    public interface OnMusicVisualizerCallBack {
        /** 1 playing, 1000 no audio permission, any other value not playing. */
        void onMusicPlayState(int state);

        void onMusicPrepared(BulbMediaPlayer player);

        /** A track ended; queueIndex is the track that starts next. */
        void onMusicCompletion(int queueIndex);

        /**
         * maxAmplitude 0..128 of the waveform, frequency the loudest frequency in Hz, magnitude its
         * FFT magnitude.
         */
        void onMusicVisualizerCallBack(int maxAmplitude, int frequency, int magnitude);
    }

    private final BulbMediaPlayer mPlayer = new BulbMediaPlayer();
    private final BulbMusicBinder mBinder = new BulbMusicBinder();
    private OnMusicVisualizerCallBack mCallBack;
    private Visualizer mVisualizer;
    private List<LocalTrack> mTracks;
    private int mPos = 0;
    private int mPeakHz = 0, mPeakMag = 0;

    public class BulbMusicBinder extends Binder {
        public void setOnMusicVisualizerCallBack(OnMusicVisualizerCallBack callBack) {
            mCallBack = callBack;
        }

        /**
         * The light effect needs the Visualizer, which needs RECORD_AUDIO; without it nothing plays
         * and 1000 is reported.
         */
        public void playMusicByPos(FragmentActivity activity, List<LocalTrack> tracks, int pos) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                sendPlayState(Constants.PLAYER_STATE_NO_PERMISSIONS);
                return;
            }
            mTracks = tracks;
            play(pos);
        }

        /**
         * Toggles the loaded track; with none loaded it starts the track at pos.
         */
        public void pauseOrPlayer(FragmentActivity activity, List<LocalTrack> tracks, int pos) {
            if (mPlayer.getMediaPlayer() == null) {
                playMusicByPos(activity, tracks, pos);
            } else {
                sendPlayState(mPlayer.switchPlayState());
            }
        }

        public void SeekTo(int milliseconds) {
            mPlayer.seekTo(milliseconds);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPlayer.setMediaPlayerListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        releaseVisualizer();
        mPlayer.stop();
        super.onDestroy();
    }

    private void play(int pos) {
        if (mTracks == null || pos < 0 || pos >= mTracks.size()) return;
        mPos = pos;
        releaseVisualizer();
        mPlayer.setDataSource(mTracks.get(pos).getPath()).prepareAsync();
        // A file that cannot be opened releases the player, so nothing will play.
        if (mPlayer.getMediaPlayer() == null) sendPlayState(Constants.PLAYER_STATE_STOP);
    }

    private void sendPlayState(int state) {
        if (mCallBack != null) mCallBack.onMusicPlayState(state);
    }

    private void releaseVisualizer() {
        if (mVisualizer != null) {
            mVisualizer.release();
            mVisualizer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            mVisualizer = new Visualizer(mp.getAudioSessionId());
            mVisualizer.setCaptureSize(512);
            mVisualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate() / 2, true, true);
            mVisualizer.setEnabled(true);
        } catch (RuntimeException e) {
            // The music still plays, only without light effects.
            e.printStackTrace();
            releaseVisualizer();
        }
        if (mCallBack != null) mCallBack.onMusicPrepared(mPlayer);
        sendPlayState(Constants.PLAYER_STATE_PLAYING);
    }

    @Override
    public void onCompletion() {
        releaseVisualizer();
        if (mTracks == null || mTracks.isEmpty()) return;
        int next = mPos < mTracks.size() - 1 ? mPos + 1 : 0;
        if (mCallBack != null) mCallBack.onMusicCompletion(next);
        play(next);
    }

    @Override
    public void onError() {
        releaseVisualizer();
        sendPlayState(Constants.PLAYER_STATE_STOP);
    }

    /**
     * Waveform bytes are unsigned 8-bit samples around 128, so the amplitude is 0..128.
     */
    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
        int max = 0;
        for (byte b : waveform) max = Math.max(max, Math.abs((b & 0xFF) - 128));
        if (mCallBack != null) mCallBack.onMusicVisualizerCallBack(max, mPeakHz, mPeakMag);
    }

    /**
     * Bytes 2k and 2k+1 are the real and imaginary parts of bin k, which lies at
     * k * samplingRate / captureSize (samplingRate in mHz).
     */
    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
        int peak = 0;
        double peakMag = 0;
        for (int k = 1; k < fft.length / 2; k++) {
            double mag = Math.hypot(fft[2 * k], fft[2 * k + 1]);
            if (mag > peakMag) {
                peakMag = mag;
                peak = k;
            }
        }
        mPeakHz = fft.length == 0 ? 0 : (int) ((long) peak * samplingRate / 1000 / fft.length);
        mPeakMag = (int) peakMag;
    }
}
