/*
 * Gives one entry point for playing local tracks through BulbMusicService. Each caller binds with
 * a visualizer callback, which is added to MusicCallBackDispatcher, while the service itself is
 * bound only once. On connection, the dispatcher becomes the binder's single callback and passes
 * events on to every registered one. Unbinding by callback works like a count: the connection
 * drops only when the last callback is removed. Playback calls go through the binder using
 * MusicMediaManager's tracks and position, and are ignored until the service has connected.
 */
package am.doit.dohome.strip.Service.Music;

import am.doit.dohome.strip.Component.BulbMediaPlayer;
import am.doit.dohome.strip.Global.Globals;
import am.doit.dohome.strip.Utils.MyLogUtil;
import am.doit.dohome.strip.Utils.ToastUtil;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.fragment.app.FragmentActivity;

public class MusicPlayerManager {
    private static MusicPlayerManager mMusicPlayerManager = null;

    private MusicPlayerManager() {
    }

    /**
     * Lazily created singleton. The second null check inside the lock stops two racing first
     * callers from each making an instance.
     */
    public static MusicPlayerManager getInstance() {
        if (mMusicPlayerManager == null) {
            synchronized (MusicPlayerManager.class) {
                if (mMusicPlayerManager == null) {
                    mMusicPlayerManager = new MusicPlayerManager();
                }
            }
        }
        return mMusicPlayerManager;
    }

    private Context mContext;
    private BulbMediaPlayer bulbMediaPlayer;

    private boolean IsServiceConnected = false;

    /**
     * Starts the service as well as binding it, so it keeps running after the last unbind until
     * StopService. The callback is added on every call, even when already bound. The bind and the
     * fresh BulbMediaPlayer happen only while no bind is active.
     */
    public void StartAndBindService(Context BindContext, BulbMusicService.OnMusicVisualizerCallBack callBack) {
        // The first context is kept for both bind and unbind, so unbindService uses the same
        // context that bound. mContext follows the latest caller and is used for toasts and
        // stopping.
        if (mBindContext == null) {
            this.mBindContext = BindContext;
        }
        mContext = BindContext;

        MusicCallBackDispatcher.getInstance().AddCallBack(callBack);
        MyLogUtil.e(MyLogUtil.MusicState, "=== ---------------------------------------- StartAndBindService ----------- AddCallBack= " + MusicCallBackDispatcher.getInstance().getCallBackSize());

        if (bindServiceOk) return;

        bulbMediaPlayer = new BulbMediaPlayer();

        Intent intent = new Intent(BindContext, BulbMusicService.class);
        BindContext.startService(intent);
        bindServiceOk = mBindContext.bindService(intent, bulbMusicConnection, Context.BIND_AUTO_CREATE);
        MyLogUtil.e(MyLogUtil.MusicState, "=== ======================================== StartAndBindService ----------- bindServiceOk= " + bindServiceOk);
    }

    private boolean bindServiceOk = false;
    private Context mBindContext = null;

    /**
     * Like StartAndBindService but binds only. With BIND_AUTO_CREATE, the service then lives only
     * while bound, unless it was started elsewhere.
     */
    public void BindService(Context BindContext, BulbMusicService.OnMusicVisualizerCallBack callBack) {
        if (mBindContext == null) {
            this.mBindContext = BindContext;
        }
        mContext = BindContext;

        MusicCallBackDispatcher.getInstance().AddCallBack(callBack);
        MyLogUtil.e(MyLogUtil.MusicState, "=== ---------------------------------------- BindService ----------- AddCallBack= " + MusicCallBackDispatcher.getInstance().getCallBackSize());

        if (bindServiceOk) return;

        bulbMediaPlayer = new BulbMediaPlayer();

        Intent intent = new Intent(BindContext, BulbMusicService.class);
        bindServiceOk = mBindContext.bindService(intent, bulbMusicConnection, Context.BIND_AUTO_CREATE);
        MyLogUtil.e(MyLogUtil.MusicState, "=== ======================================== BindService ----------- bindServiceOk= " + bindServiceOk);
        if (Globals.DEBUG)
            ToastUtil.showToast(BindContext, "音乐绑定-->" + (bindServiceOk ? "成功" : "失败"));
    }

    public void unBindService(BulbMusicService.OnMusicVisualizerCallBack callBack) {
        // The connection drops only when RemoveCallBack succeeds and no callbacks are left.
        // Removing a callback that was never added never unbinds.
        if (MusicCallBackDispatcher.getInstance().RemoveCallBack(callBack) && MusicCallBackDispatcher.getInstance().IsCallBacksEmpty()) {
            if (bindServiceOk) {
                mBindContext.unbindService(bulbMusicConnection);
                bindServiceOk = false;
                MyLogUtil.e(MyLogUtil.MusicState, "=== ======================================== unBindService ----------- bindServiceOk= " + bindServiceOk);
                if (Globals.DEBUG) ToastUtil.showToast(mContext, "音乐解绑-->成功");
            }
        }
    }

    /**
     * Drops all callbacks and unbinds at once, whatever the count.
     */
    public void unBindService() {
        MusicCallBackDispatcher.getInstance().CleanCallBacks();

        if (bindServiceOk) {
            mBindContext.unbindService(bulbMusicConnection);
            bindServiceOk = false;
            MyLogUtil.e(MyLogUtil.MusicState, "=== ======================================== unBindService ----------- bindServiceOk= " + bindServiceOk);
            if (Globals.DEBUG) ToastUtil.showToast(mContext, "音乐解绑-->成功");
        }
    }

    /**
     * Unbinds first, then stops the started service through the latest caller's context.
     */
    public void StopService() {
        unBindService();
        mContext.stopService(new Intent(mContext, BulbMusicService.class));
        MyLogUtil.e(MyLogUtil.MusicState, "=== ======================================== StopService ========================================");
    }

    private BulbMusicService.BulbMusicBinder bulbMusicBinder = null;
    private ServiceConnection bulbMusicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            IsServiceConnected = true;

            // The binder is cast to BulbMusicService's own binder type, so this works only with
            // the in-process service.
            bulbMusicBinder = (BulbMusicService.BulbMusicBinder) service;
            bulbMusicBinder.setOnMusicVisualizerCallBack(MusicCallBackDispatcher.getInstance());

            MyLogUtil.e(MyLogUtil.MusicState, "=== ---------------------------------------- OnServiceConnected ---------------------------------------- ");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            IsServiceConnected = false;
        }
    };

    public void setMediaPlayer(BulbMediaPlayer bulbMediaPlayer) {
        this.bulbMediaPlayer = bulbMediaPlayer;
    }

    /**
     * Reads the local BulbMediaPlayer, not the service. It is replaced at each new bind or through
     * setMediaPlayer.
     */
    public int getCurProgrss() {
        return bulbMediaPlayer.getCurrentPosition();
    }

    public int getPlayState() {
        return bulbMediaPlayer.getPlayState();
    }

    public void SeekTo(int progress) {
        if (bulbMusicBinder != null) {
            bulbMusicBinder.SeekTo(progress);
        }
    }

    /**
     * Plays the current queue position, then re-derives that position from the saved path via
     * syncQueueIndex.
     */
    public void Play(FragmentActivity activity) {
        if (bulbMusicBinder != null) {
            bulbMusicBinder.playMusicByPos(activity, MusicMediaManager.getLocalTracks(), MusicMediaManager.getQueueIndex());
            MusicMediaManager.syncQueueIndex();
        }
    }

    /**
     * Calling setQueueIndex after play saves the new track's path, which later syncQueueIndex
     * calls read back.
     */
    public void playMusicByPos(FragmentActivity activity, int position) {
        if (bulbMusicBinder != null) {
            bulbMusicBinder.playMusicByPos(activity, MusicMediaManager.getLocalTracks(), position);
            MusicMediaManager.setQueueIndex(position);
        }
    }

    public void PlayNextMusic() {

    }

    public void PlayPreMusic() {

    }

    public void PlayOrPause(FragmentActivity activity) {
        if (bulbMusicBinder != null) {
            bulbMusicBinder.pauseOrPlayer(activity, MusicMediaManager.getLocalTracks(), MusicMediaManager.getQueueIndex());
            MusicMediaManager.syncQueueIndex();
        }
    }
}
