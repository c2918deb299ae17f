/*
 * Fans out music-player events to any number of listeners through one shared instance. Listeners
 * register with AddCallBack, and each of the four event methods wraps a loop over the list in a
 * Runnable that runOnMain either runs directly or posts to the main looper. The list is
 * copy-on-write, so a listener may add or remove callbacks while an event is being delivered. The
 * loop goes on over the snapshot taken when it began, and a change takes effect from the next
 * event.
 */
package am.doit.dohome.strip.Service.Music;

import am.doit.dohome.strip.Component.BulbMediaPlayer;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The single callback the service knows. It passes every event on to all registered callbacks on
 * the main thread: at once when the event comes from the main thread, otherwise posted there.
 */
public class MusicCallBackDispatcher implements BulbMusicService.OnMusicVisualizerCallBack {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static MusicCallBackDispatcher mDispatcher = null;

    private MusicCallBackDispatcher() {
    }

    public static MusicCallBackDispatcher getInstance() {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from each creating one.
        if (mDispatcher == null) {
            synchronized (MusicCallBackDispatcher.class) {
                if (mDispatcher == null) {
                    mDispatcher = new MusicCallBackDispatcher();
                }
            }
        }
        return mDispatcher;
    }

    /**
     * Copy-on-write: every add or remove copies the array, and iteration never throws on
     * concurrent change.
     */
    private final List<BulbMusicService.OnMusicVisualizerCallBack> mCallBacks = new CopyOnWriteArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * A callback already registered is not added twice; the result tells whether it was added.
     */
    public boolean AddCallBack(BulbMusicService.OnMusicVisualizerCallBack callBack) {
        // Short-circuits in order: null gives false without touching the list, and a callback
        // already present gives false. Otherwise add returns true. Registering the same callback
        // twice gives true, then false.
        return callBack != null && !mCallBacks.contains(callBack) && mCallBacks.add(callBack);
    }

    /**
     * True only when the callback was registered.
     */
    public boolean RemoveCallBack(BulbMusicService.OnMusicVisualizerCallBack callBack) {
        // Gives false for null, because AddCallBack never stores null.
        return mCallBacks.remove(callBack);
    }

    public boolean IsCallBacksEmpty() {
        return mCallBacks.isEmpty();
    }

    public void CleanCallBacks() {
        mCallBacks.clear();
    }

    public int getCallBackSize() {
        return mCallBacks.size();
    }

    private void runOnMain(Runnable r) {
        // On the main thread the event is delivered before this method returns. From any other
        // thread it arrives later, in the order the events were posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mHandler.post(r);
        }
    }

    @Override
    public void onMusicPlayState(final int state) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (BulbMusicService.OnMusicVisualizerCallBack cb : mCallBacks) cb.onMusicPlayState(state);
            }
        });
    }

    @Override
    public void onMusicPrepared(final BulbMediaPlayer player) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (BulbMusicService.OnMusicVisualizerCallBack cb : mCallBacks) cb.onMusicPrepared(player);
            }
        });
    }

    @Override
    public void onMusicCompletion(final int queueIndex) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (BulbMusicService.OnMusicVisualizerCallBack cb : mCallBacks) cb.onMusicCompletion(queueIndex);
            }
        });
    }

    @Override
    public void onMusicVisualizerCallBack(final int maxAmplitude, final int frequency, final int magnitude) {
        // The arguments are final so the Runnable can still read them when it runs after a post.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (BulbMusicService.OnMusicVisualizerCallBack cb : mCallBacks) cb.onMusicVisualizerCallBack(maxAmplitude, frequency, magnitude);
            }
        });
    }
}
