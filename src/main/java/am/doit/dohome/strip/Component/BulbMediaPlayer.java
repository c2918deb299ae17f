/*
 * Wraps an Android MediaPlayer to play an audio asset or a path. The player is created lazily by
 * either setDataSource and released and nulled by stop(). Callers set a source and then call
 * prepareAsync; onPrepared starts playback itself. Completion and errors both end in stop() and
 * are forwarded to the optional listener. Because stop() nulls the player, playing again needs a
 * fresh setDataSource before prepareAsync.
 */
package am.doit.dohome.strip.Component;

import am.doit.dohome.strip.Global.Constants;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

public class BulbMediaPlayer implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener {

    protected MediaPlayer mediaPlayer;
    protected final String TAG = "BulbMediaPlayer";
    /**
     * Set true by prepareAsync before preparation finishes, so isPlaying() already reports true
     * while the player is still preparing.
     */
    private boolean bePlaying = false;
    private MediaPlayerListener playerListener;
    /**
     * Changes only where the code sets it. stop() sets STOP only if the player was actually
     * playing, so stopping a paused player leaves PAUSE.
     */
    private int playState = Constants.PLAYER_STATE_IDEL; // 0 暂停，1 开始，2 停止

    public void setMediaPlayerListener(MediaPlayerListener playerListener){
        this.playerListener = playerListener;
    }

    public boolean isPlaying() {
        return this.bePlaying;
    }

    public MediaPlayer getMediaPlayer() {
        return this.mediaPlayer;
    }

    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Seeks only while playing, so a seek requested while paused or preparing is dropped.
     */
    public void seekTo(int milliseconds) {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.seekTo(milliseconds);
            }
        }
    }


    public int getPlayState() {
        return playState;
    }

    /**
     * Pauses if playing and starts otherwise, then returns the new state. With no player it
     * reports ERROR.
     */
    public int switchPlayState(){
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                bePlaying = false;
                playState = Constants.PLAYER_STATE_PAUSE;
                return playState;
            } else {
                mediaPlayer.start();
                bePlaying = true;
                playState = Constants.PLAYER_STATE_PLAYING;
                return playState;
            }
        }
        playState = Constants.PLAYER_STATE_ERROR;
        bePlaying = false;
        return playState;
    }

    /**
     * Release is required before dropping the reference. After this, every method that checks
     * mediaPlayer treats the player as absent until setDataSource creates a new one.
     */
    public void stop() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                playState = Constants.PLAYER_STATE_STOP;
            }
            // 释放资源，必须
            mediaPlayer.release();

            mediaPlayer = null;
        }
        bePlaying = false;
    }

    /**
     * Does nothing when the player is null, for example after a failed setDataSource has already
     * called stop(). Playback begins later, in onPrepared.
     */
    public void prepareAsync() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.prepareAsync();
                bePlaying = true;
            } catch (IllegalArgumentException e) {
                stop();
                e.printStackTrace();
            } catch (SecurityException e) {
                stop();
                e.printStackTrace();
            } catch (IllegalStateException e) {
                stop();
                e.printStackTrace();
            }
        }
    }

    /**
     * mp3 包内文件
     */
    public BulbMediaPlayer setDataSource(String path, Context context) {
        AssetFileDescriptor afd = null;
        // An existing player is reused; reset() below returns it to the idle state, which
        // setDataSource requires.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            playState = Constants.PLAYER_STATE_IDEL;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            playState = Constants.PLAYER_STATE_STOP;
        }

        mediaPlayer.setOnCompletionListener(this);					// 设置播放完成监听
        mediaPlayer.setOnErrorListener(this);   					// 设置播放错误监听
        mediaPlayer.setOnBufferingUpdateListener(this); 			// 设置缓冲更新完成监听
        mediaPlayer.setOnPreparedListener(this);   					// 设置准备完成监听
        mediaPlayer.setOnSeekCompleteListener(this);   				// 设置搜索完成监听，在调用seekTo(int)后会执行该函数
        mediaPlayer.setOnVideoSizeChangedListener(this);  			// 设置视频大小变化监听，视频分辨率发生变化后触发

        try {
            // openFd throws IOException for an asset stored compressed; that failure is handled in
            // the catch below.
            afd = context.getAssets().openFd(path);
            mediaPlayer.reset();
            // 使用 setDataSource(FileDescriptor fd, long offset, long length)
            // 设置播放资源，参数偏移可以使播放器只播放文件的一部分或是单个音轨
            mediaPlayer.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
        } catch (IOException e) {
            // Only IOException is caught here. On failure the player is released and nulled, so a
            // following prepareAsync becomes a no-op.
            stop();
            e.printStackTrace();
        } finally {
            // Closing after setDataSource has returned doesn't affect playback, and finally closes
            // the descriptor on the failure path as well.
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returning this allows a chain such as setDataSource(path, context).prepareAsync().
        return this;
    }

    /**
     * SDcard，可能是网络文件
     */
    public BulbMediaPlayer setDataSource(String path) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            playState = Constants.PLAYER_STATE_IDEL;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            playState = Constants.PLAYER_STATE_STOP;
        }

        mediaPlayer.setOnCompletionListener(this);					// 设置播放完成监听
        mediaPlayer.setOnErrorListener(this);   					// 设置播放错误监听
        mediaPlayer.setOnBufferingUpdateListener(this); 			// 设置缓冲更新完成监听
        mediaPlayer.setOnPreparedListener(this);   					// 设置准备完成监听
        mediaPlayer.setOnSeekCompleteListener(this);   				// 设置搜索完成监听，在调用seekTo(int)后会执行该函数
        mediaPlayer.setOnVideoSizeChangedListener(this);  			// 设置视频大小变化监听，视频分辨率发生变化后触发

        // Unlike the asset version, this also catches argument, security and state exceptions, and
        // each one releases the player.
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
        } catch (IOException e) {
            stop();
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            stop();
            e.printStackTrace();
        } catch (SecurityException e) {
            stop();
            e.printStackTrace();
        } catch (IllegalStateException e) {
            stop();
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // stop() runs before the listener, so the listener sees isPlaying() false and no player.
        stop();
        if (playerListener!=null)
            playerListener.onCompletion();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The listener is told first, while the player still exists. Returning false reports the
        // error to MediaPlayer as unhandled.
        if (playerListener!=null)
            playerListener.onError();

        stop();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The listener sees the player prepared but not yet started; playback then starts
        // automatically.
        if (playerListener!=null)
            playerListener.onPrepared(mp);

        mp.start();
        playState = Constants.PLAYER_STATE_PLAYING;
        bePlaying = true;
    }

    /**
     * Buffering, seek and video-size callbacks are registered in setDataSource but do nothing.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    /**
     * Receives relayed player events. onCompletion arrives after the player has already been
     * released.
     */
    public interface MediaPlayerListener{
        void onCompletion();

        void onError();

        void onPrepared(MediaPlayer mp);
    }
}
