/*
 * Shows and drives music playback for the Bluetooth control screen, and turns the audio level into
 * colours for the connected lights. Local tracks come from MusicMediaManager, are copied into
 * mDatas as list rows, and are shown by a RecyclerView whose selected row follows the manager's
 * queue index. Button, row and seek-bar actions go to MusicPlayerManager, which reports back
 * through onMusicPlayState, onMusicPrepared and onMusicCompletion. isPlay changes only in
 * onMusicPlayState; it gates a 50 ms progress timer and the visualizer callback. That callback
 * maps each amplitude to colours through the host activity and sends them over BLE.
 */
package am.doit.dohome.strip.Fragment;

import am.doit.dohome.strip.Activity.BTControlActivity;
import am.doit.dohome.strip.Base.BaseFragment;
import am.doit.dohome.strip.Bean.LocalTrack;
import am.doit.dohome.strip.Component.BulbMediaPlayer;
import am.doit.dohome.strip.Component.FocusTextView;
import am.doit.dohome.strip.Global.Constants;
import am.doit.dohome.strip.Global.GlobalApplication;
import am.doit.dohome.strip.Global.Globals;
import am.doit.dohome.strip.R;
import am.doit.dohome.strip.Service.BLE.BleManager;
import am.doit.dohome.strip.Service.Music.BulbMusicService;
import am.doit.dohome.strip.Service.Music.MusicMediaManager;
import am.doit.dohome.strip.Service.Music.MusicPlayerManager;
import am.doit.dohome.strip.Utils.MyLogUtil;
import am.doit.dohome.strip.Utils.MySpUtils;
import am.doit.dohome.strip.Utils.TimeOutHandler;
import am.doit.dohome.strip.Utils.ToastUtil;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pers.julio.notepad.RecyclerView.Base.BaseViewHolder;
import pers.julio.notepad.RecyclerView.Base.MyBaseAdapter;
import pers.julio.notepad.RecyclerView.Base.MyBaseDecoration;
import pers.julio.notepad.RecyclerView.Bean.BaseItemBean;
import pers.julio.notepad.RecyclerView.MySimpleDividerLookup;
import pers.julio.notepad.RecyclerView.Utils.ColorUtil;

/**
 * 蓝牙设备的音乐播放
 */
public class BT_MusicFragment extends BaseFragment implements View.OnClickListener, MusicMediaManager.MusicLoadListener
        , BulbMusicService.OnMusicVisualizerCallBack {

    /**
     * Host activity, cast from mActivity in initView; list rows, popups, power state and the BLE
     * colour output all go through it.
     */
    private BTControlActivity parent;

    private FocusTextView mMusicName, mArtistName;
    private ImageView mPlayOrPause, mPlayNext, mPlayPreviou;
    private TextView mMusicDuration, mMusicFlow;
    private SeekBar mSeekBar;
    private RecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;

    /**
     * isPlay mirrors the last state reported by onMusicPlayState. flagPause is set only when this
     * fragment paused playback because it was hidden, so only that pause is undone when it is
     * shown again.
     */
    private boolean isPlay = false, flagPause = false;
    /**
     * Rows of the play list, one per non-null track, in queue order, so a row position equals a
     * queue index. It is set to null in onDestroy, and RefreshPlayList then returns early.
     */
    private ArrayList<BaseItemBean> mDatas = new ArrayList<BaseItemBean>();
    private MyBaseAdapter<BaseItemBean> mAdapter;
    /**
     * Non-null only while the progress poll runs; StartTimer and StopTimer use it as the running
     * flag.
     */
    private Timer timer;


    /**
     * =========================这里重写 Fragment 生命周期的函数======================================
     */
    @Override
    protected void HandleFragmentVisible(boolean isVisibleFrag) {
        // Hiding pauses playback and records that with flagPause. Showing resumes only if that
        // flag is set, so music the user paused stays paused.
        if (!isVisibleFrag) {

            if (isPlay) {
                MyLogUtil.e(MyLogUtil.BTF, "=== MusicFrag==>  播放过程中 " + getString(isVisibleFrag ? R.string.show : R.string.hide));
                PlayOrPause(mPlayOrPause);
                flagPause = true;
            }

        } else {

            if (flagPause) {
                MyLogUtil.e(MyLogUtil.BTF, "=== MusicFrag==>  暂停播放时 显示 --- 重新播放");
                PlayOrPause(mPlayOrPause);
                flagPause = false;
                parent.setPowerOn(true);
            }

        }
    }

    /**
     * Runs once. If MusicMediaManager has no cached tracks yet, it starts a load with this
     * fragment as listener. Otherwise it registers for later reloads and builds the list from the
     * cache at once.
     */
    @Override
    protected void OnLazyLoadOnlyOnce() {

        List<LocalTrack> locals = MusicMediaManager.getLocalTracks();
        if (locals.size() == 0) {
            MusicMediaManager.LoadLocalMusic(this, this);
        } else {
            MusicMediaManager.AddMusicLoadListener(this);
            RefreshPlayList(locals, true);
        }

    }

    /**
     * Same resume rule as the visible branch of HandleFragmentVisible, callable from outside the
     * fragment lifecycle.
     */
    public void ResumeMusicPlay() {
        if (flagPause) {
            MyLogUtil.e(MyLogUtil.BTF, "=== ResumeMusicPlay==>  暂停播放时 显示 --- 重新播放");
            PlayOrPause(mPlayOrPause);
            flagPause = false;
            parent.setPowerOn(true);
        }
    }

    /**
     * Same pause rule as the hidden branch of HandleFragmentVisible; it sets flagPause so that
     * ResumeMusicPlay can restart playback.
     */
    public void PauseMusicPlay() {
        if (isPlay) {
            MyLogUtil.e(MyLogUtil.BTF, "=== PauseMusicPlay==>  播放过程中 隐藏 --- 暂停");
            PlayOrPause(mPlayOrPause);
            flagPause = true;
        }

    }

    /**
     * The argument is stored under the key "parmas", so any reader must use that spelling.
     */
    public static BT_MusicFragment newInstance(String Params) {
        BT_MusicFragment instance = new BT_MusicFragment();
        Bundle args = new Bundle();
        args.putString("parmas", Params);
        instance.setArguments(args);
        return instance;
    }

    /**
     * The order matters. The service is bound before the views are wired, and the adapter is built
     * in initPlayList before RefreshPlayList runs; without the adapter, RefreshPlayList fills
     * mDatas but skips the notify.
     */
    @Override
    protected void initView() {
        parent = (BTControlActivity) mActivity;

        MusicPlayerManager.getInstance().BindService(parent, this);
        initPlayer();
        initPlayList();

        RefreshPlayList(MusicMediaManager.getLocalTracks(), true);
    }

    private void initPlayer() {

        mRootView.findViewById(R.id.bt_download_music).setOnClickListener(this);

        mMusicName = mRootView.findViewById(R.id.bt_music_name);
        mArtistName = mRootView.findViewById(R.id.bt_music_artist);

        mPlayOrPause = mRootView.findViewById(R.id.bt_play_or_pause);
        mPlayNext = mRootView.findViewById(R.id.bt_play_next);
        mPlayPreviou = mRootView.findViewById(R.id.bt_play_previous);

        mMusicDuration = mRootView.findViewById(R.id.bt_duration);
        mMusicFlow = mRootView.findViewById(R.id.bt_music_flow);

        mSeekBar = mRootView.findViewById(R.id.bt_seekbar);
        // While the user drags, every step seeks immediately. The release seeks once more to the
        // final position.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    MusicPlayerManager.getInstance().SeekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            //滑动结束移动进度
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                MusicPlayerManager.getInstance().SeekTo(seekBar.getProgress());
            }
        });

        mPlayOrPause.setOnClickListener(this);
        mPlayNext.setOnClickListener(this);
        mPlayPreviou.setOnClickListener(this);

    }

    /**
     * =========================这里是 初始化播放列表 的操作======================================
     */
    private void initPlayList() {
        mRecyclerView = mRootView.findViewById(R.id.bt_music_playlist);

        mLayoutManager = new GridLayoutManager(parent, 1);
        // Binds each row from a BaseItemBean: Key is the title, Value the artist, Text the file
        // path (visible only in debug builds), Params[0] the track id, and Selected marks the
        // current queue entry.
        mAdapter = new MyBaseAdapter<BaseItemBean>(parent, R.layout.item_music_playlist, mDatas, true) {

            @Override
            public void bindViewHolder(BaseViewHolder holder, BaseItemBean itemBean, int pos) {

                FocusTextView mPath = holder.getView(R.id.playlist_path);
                mPath.setVisibility(Globals.DEBUG ? View.VISIBLE : View.GONE);
                mPath.setText(itemBean.Text);
                mPath.setFocused(itemBean.Selected);
                mPath.setSelected(itemBean.Selected);

                holder.setViewSelected(R.id.playlist_index, itemBean.Selected);
                holder.setViewSelected(R.id.playlist_name, itemBean.Selected);
                holder.setViewSelected(R.id.playlist_artist, itemBean.Selected);
                holder.setViewSelected(R.id.playlist_State, itemBean.Selected);

                // Shown numbers are one-based; row 0 displays "1".
                holder.setTextView(R.id.playlist_index, "" + (pos + 1));
                holder.setTextView(R.id.playlist_name, itemBean.Key);
                holder.setTextView(R.id.playlist_artist, itemBean.Value);


                // A tap on the row that is already current toggles play and pause. A tap on any
                // other row moves the selection and starts that track.
                holder.setClickListener(R.id.playlist_root, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        parent.setPowerOn(true);
                        // Read before setQueueIndex so that the previously highlighted row can be
                        // cleared.
                        int oldPos = MusicMediaManager.getQueueIndex();
                        if (oldPos == pos) {
                            PlayOrPause(mPlayOrPause);
                        } else {
                            itemBean.Selected = true;
                            holder.setViewSelected(R.id.playlist_root, true);
                            holder.setViewSelected(R.id.playlist_index, true);
                            holder.setViewSelected(R.id.playlist_name, true);
                            holder.setViewSelected(R.id.playlist_artist, true);
                            holder.setViewSelected(R.id.playlist_State, true);

                            MusicMediaManager.setQueueIndex(pos);

                            // A queue index past the end of the list is shown on row 0, as
                            // RefreshPlayList highlights it.
                            if (oldPos > mDatas.size() - 1) oldPos = 0;
                            // If the old row is on screen, its views are cleared directly. If it
                            // has scrolled off, the adapter is refreshed so that it rebinds
                            // unselected.
                            mAdapter.getItemData(oldPos).Selected = false;
                            BaseViewHolder oldHolder = (BaseViewHolder) mRecyclerView.findViewHolderForAdapterPosition(oldPos);
                            if (oldHolder != null) {
                                oldHolder.setViewSelected(R.id.playlist_root, false);
                                oldHolder.setViewSelected(R.id.playlist_index, false);
                                oldHolder.setViewSelected(R.id.playlist_name, false);
                                oldHolder.setViewSelected(R.id.playlist_artist, false);
                                oldHolder.setViewSelected(R.id.playlist_State, false);
                            } else {
                                notifyDataSetChanged();
                            }
                            Play(mPlayOrPause);
                        }
                    }
                });

                // A long press and the remove button both lead to the same delete flow.
                holder.setLongClickListener(R.id.playlist_root, new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        tryToRemoveMusicFile(pos, itemBean);

                        return true;
                    }
                });

                holder.setClickListener(R.id.playlist_remove, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tryToRemoveMusicFile(pos, itemBean);
                    }
                });

            }

        };

        MyBaseDecoration decoration = new MyBaseDecoration();
        int space = ColorUtil.dp2px(parent, 5);
        // Dividers are 5 dp, converted to pixels for this device.
        decoration.setDividerLookup(new MySimpleDividerLookup(1, getResources().getColor(R.color.myDecoration), space, space));
        mRecyclerView.addItemDecoration(decoration);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

    }

    /**
     * The track at the current queue index cannot be deleted; the user gets a toast instead. Any
     * other track needs confirmation in a popup that ignores outside taps.
     */
    private void tryToRemoveMusicFile(final int pos, final BaseItemBean itemBean) {
        if (MusicMediaManager.getQueueIndex() == pos) {
            ToastUtil.showToast(parent, R.string.delete_current_music_tips);
        } else {
            new XPopup.Builder(parent)
                    .dismissOnTouchOutside(false)
                    .asConfirm(getString(R.string.delete_music), getString(R.string.delete_music_tips),
                            new OnConfirmListener() {
                                @Override
                                public void onConfirm() {

                                    String filePath = itemBean.Text;
                                    // Params[0] holds the track id that RefreshPlayList stored; it
                                    // is used here as the key of the download flag.
                                    String flagKey = (String) itemBean.Params[0];

                                    // A path under the app's root directory is treated as a
                                    // downloaded track. This decides which progress values are
                                    // shown and whether the rescan covers only that directory.
                                    boolean isDownLoad = filePath.contains(GlobalApplication.getAbsoluteRootPath());

                                    File file = new File(filePath);
                                    // A missing file only raises a toast; the stored entries are
                                    // still removed and the list is still rescanned, so stale rows
                                    // disappear.
                                    if (file.exists()) {
                                        file.delete();
                                    } else {
                                        ToastUtil.showToast(parent, R.string.file_does_not_exist);
                                    }

                                    MySpUtils.removeDownLoadFlagByKey(parent, flagKey);
                                    MySpUtils.removeItem(parent, "Music", filePath);

                                    MyLogUtil.e(MyLogUtil.Music, "Path: " + filePath + ", isDownLoad: " + isDownLoad);
                                    // The progress stays open until onLoadMusicComplish dismisses
                                    // it after the rescan.
                                    TimeOutHandler.ShowProgress(parent, isDownLoad ? 10 : 30, 5L, getString(R.string.loading)
                                            , null);
                                    // Downloaded tracks rescan only the app root directory; other
                                    // tracks pass null paths. The results come back through
                                    // onLoadMusicComplish.
                                    MusicMediaManager.StartToScanLocalMusic(parent, isDownLoad ? new String[]{GlobalApplication.getAbsoluteRootPath()} : null, null, BT_MusicFragment.this);
                                }
                            })
                    .bindLayout(R.layout.my_xpopup_confirm)
                    .show();
        }
    }


    /**
     * =========================这里是 MusicLoadListener 回调的操作======================================
     */

    @Override
    public void onLoadMusicComplish(List<LocalTrack> locals) {
        // The list is rebuilt on the UI thread, from a copy of the loader's tracks.
        final List<LocalTrack> copy = locals == null ? null : new ArrayList<>(locals);
        // The copy is taken before posting, so a later change to the loader's list cannot alter
        // what this Runnable renders.
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RefreshPlayList(copy, true);
                // Closes the progress that a delete opened before its rescan.
                TimeOutHandler.dismissProgressImmediately(false);
            }
        });
    }

    /**
     * Rebuilds mDatas from locals and marks the row at the current queue index. Null or empty
     * input leaves the existing rows untouched. For example, with 4 tracks and a queue index of 6,
     * row 0 is selected.
     */
    public void RefreshPlayList(List<LocalTrack> locals, boolean isOnUiThread) {

        if (null == locals || locals.size() == 0 || null == mDatas) {
            return;
        }

        mDatas.clear();

        int size = locals.size();
        int index = MusicMediaManager.getQueueIndex();

        if (Globals.DEBUG) {
            ToastUtil.showToastInThread(getActivity(), "发现本地音乐：" + size + "首, 当前选择第 " + (index + 1) + " 首");
        }

        if (index > size - 1) {
            index = 0;
        }

        for (int i = 0; i < size; i++) {
            LocalTrack track = locals.get(i);
            if (null == track) continue;

            // Flag takes a long that MySpUtils stored under the app root path plus the track
            // title, and defaults to 0 when nothing is stored.
            long time = MySpUtils.getLong(getActivity(), "Music",
                    GlobalApplication.getAbsoluteRootPath() + track.getTitle(), 0L);

            mDatas.add(BaseItemBean.builder(getActivity())
                    .setParams(new Object[]{track.getId()})
                    .setFlag(time)
                    .setText(track.getPath())
                    .setKey(track.getTitle())
                    .setValue(track.getArtist())
                    .setSelected(i == index)
                    .build()
            );
        }

        // Without an adapter, only the data is rebuilt; initPlayList binds it later.
        if (null == mAdapter) return;

        // With isOnUiThread false, the notify is posted to the UI thread.
        if (isOnUiThread) {
            mAdapter.notifyDataSetChanged();
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

    }


    /**
     * A missing-permission state only shows a toast, leaving isPlay and the timer as they were.
     * Every other state sets isPlay true only for PLAYING and starts or stops the progress timer
     * to match.
     */
    @Override
    public void onMusicPlayState(int state) {

        if (state == Constants.PLAYER_STATE_NO_PERMISSIONS) {

            ToastUtil.showToast(parent, getString(R.string.no_permission));

        } else {
            isPlay = (state == Constants.PLAYER_STATE_PLAYING);
            if (isPlay) {
                StartTimer();
            } else {
                StopTimer();
            }
            mPlayOrPause.setSelected(isPlay);

            MyLogUtil.e(MyLogUtil.MusicState, "=== BT_MusicFragment: 播放状态已改变，播放状态回调 onMusicPlayState() --- isPlay = " + isPlay);
        }

    }

    /**
     * The prepared player is handed to MusicPlayerManager before the UI update, so later seeks and
     * progress reads use it.
     */
    @Override
    public void onMusicPrepared(BulbMediaPlayer mediaPlayer) {

        MusicPlayerManager.getInstance().setMediaPlayer(mediaPlayer);
        LocalTrack track = MusicMediaManager.getLocalTrackInQueue();
        if (track == null) return;
        onMusicPrepared(track);

    }

    /**
     * The player reports which queue entry is now current. The fragment adopts that index and
     * shows the track's details, but leaves row highlighting unchanged.
     */
    @Override
    public void onMusicCompletion(int fileQueueIndex) {
        MusicMediaManager.setQueueIndex(fileQueueIndex);
        LocalTrack track = MusicMediaManager.getLocalTrackInQueue(fileQueueIndex);
        if (track == null) return;
        ReloadMusicInfo(track, 0);
    }

    /**
     * Runs only while playing. parent.getColors turns the peak amplitude into six ints, which are
     * passed in order to ColorAdjust for every connected device, and the power state is set to on.
     */
    @Override
    public void onMusicVisualizerCallBack(int maxAmplitude, int frequency, int magnitude) {

        if (isPlay) {
            int[] modes = parent.getColors(maxAmplitude);
            BleManager.getInstance().ColorAdjust(parent.getConnetedDevices(), modes[0], modes[1], modes[2], modes[3], modes[4], modes[5]);
            parent.setPowerOn(true);
        }

    }

    /**
     * =========================这里是 BulbMusicService 具体的操作======================================
     */
    @Override
    public void onClick(View v) {

        // Each transport button also sets the power state to on before acting; the download button
        // only hands the current play state to the download page.
        switch (v.getId()) {
            case R.id.bt_download_music:
                parent.toDownLoadPage(isPlay);
                break;

            case R.id.bt_play_or_pause:
                parent.setPowerOn(true);
                PlayOrPause(mPlayOrPause);
                break;

            case R.id.bt_play_previous:
                parent.setPowerOn(true);
                PlayPreMusic();
                break;

            case R.id.bt_play_next:
                parent.setPowerOn(true);
                PlayNextMusic();
                break;

        }

    }

    /**
     * Starts the current queue track, unlike PlayOrPause, which toggles. The timer follows isPlay
     * as last reported, and onMusicPlayState corrects it when the new state arrives.
     */
    public void Play(View v) {

        if (MusicMediaManager.getLocalTracks().size() == 0) {
            return;
        }

        MusicPlayerManager.getInstance().Play(parent);

        LocalTrack track = MusicMediaManager.getLocalTrackInQueue();
        if (track == null) return;

        MyLogUtil.e(MyLogUtil.MusicState, "=== BT_MusicFragment: Play() --- isPlay = " + isPlay);
        if (isPlay) {
            StartTimer();
        } else {
            StopTimer();
        }

        setPlayOrPauseState(track);

    }

    /**
     * Toggles playback through the manager. The button and timer are set from isPlay as last
     * reported by onMusicPlayState, which sets them again when the new state comes in.
     */
    public void PlayOrPause(View v) {

        if (MusicMediaManager.getLocalTracks().size() == 0) {
            return;
        }

        MusicPlayerManager.getInstance().PlayOrPause(parent);

        LocalTrack track = MusicMediaManager.getLocalTrackInQueue();
        if (track == null) return;

        MyLogUtil.e(MyLogUtil.MusicState, "=== BT_MusicFragment: PlayOrPause()--- isPlay = " + isPlay);

        v.setSelected(isPlay);
        if (isPlay) {
            StartTimer();
        } else {
            StopTimer();
        }

        setPlayOrPauseState(track);

    }

    /**
     * Plays the queue entry that getPreQueueIndex returns, then moves the row highlight away from
     * the entry on the other side.
     */
    public void PlayPreMusic() {

        if (MusicMediaManager.getLocalTracks().size() == 0) {
            return;
        }

        MusicPlayerManager.getInstance().playMusicByPos(parent, MusicMediaManager.getPreQueueIndex());

        LocalTrack track = MusicMediaManager.getLocalTrackInQueue();
        if (track == null) return;

        MyLogUtil.e(MyLogUtil.MusicState, "=== BT_MusicFragment: PlayPreMusic()--- isPlay = " + isPlay);

        setPlayPreOrNextState(track, false);

    }

    /**
     * Plays the queue entry that getNextQueueIndex returns, then moves the row highlight away from
     * the entry it came from.
     */
    public void PlayNextMusic() {

        if (MusicMediaManager.getLocalTracks().size() == 0) {
            return;
        }

        MusicPlayerManager.getInstance().playMusicByPos(parent, MusicMediaManager.getNextQueueIndex());

        LocalTrack track = MusicMediaManager.getLocalTrackInQueue();
        if (track == null) return;

        MyLogUtil.e(MyLogUtil.MusicState, "=== BT_MusicFragment: PlayNextMusic()--- isPlay = " + isPlay);

        setPlayPreOrNextState(track, true);

    }

    /**
     * Returns early if a timer already exists, so repeated play events never stack pollers. The
     * timer starts at once and then fires every 50 ms; each tick reads the player position on the
     * UI thread because it updates views.
     */
    private void StartTimer() {
        if (null != timer) return;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                parent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int p = MusicPlayerManager.getInstance().getCurProgrss();
                        MyLogUtil.e(MyLogUtil.Music, "==== 更新播放进度：" + p);
                        setPlayProgress(p);
                    }
                });
            }
        }, 0, 50);
    }

    /**
     * The field is reset to null so that the next StartTimer can create a new Timer; a cancelled
     * Timer cannot be scheduled again.
     */
    private void StopTimer() {
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
    }

    // 毫秒 -> mm:ss（不含小时）
    public String formatTimeStr(long time) {
        // Whole hours are dropped. For example, 3,725,000 ms gives 125,000 ms within the hour,
        // hence 2 minutes, and 5,000 ms within the minute, hence 5 seconds: "02:05".
        int minute = (int) (time % 3600000L / 60000L);
        int second = (int) (time % 60000L / 1000L);

        return unitFormat(minute) + ":" + unitFormat(second);
    }

    /**
     * Pads 0 to 9 with a leading zero (7 gives "07"). Values of 10 or more, and negative values,
     * are returned as they are (12 gives "12", -3 gives "-3").
     */
    public String unitFormat(int i) {
        String retStr = null;
        if (i >= 0 && i < 10) {
            retStr = "0" + Integer.toString(i);
        } else {
            retStr = "" + i;
        }
        return retStr;
    }

    /**
     * Shows the details of the new track, clears the row at getPreQueueIndex, selects the row at
     * the current queue index, and scrolls so that it is visible.
     */
    public void onMusicPrepared(LocalTrack track) {

        ReloadMusicInfo(track, 0);

        int curIndex = MusicMediaManager.getQueueIndex();

        int preIndex = MusicMediaManager.getPreQueueIndex();
        MyLogUtil.e(MyLogUtil.Music, "上次播放: " + (preIndex + 1));
        mDatas.get(preIndex).Selected = false;

        mDatas.get(curIndex).Selected = true;

        MoveToPosition(curIndex, false);

        mAdapter.notifyDataSetChanged();

    }

    /**
     * The seek bar's maximum is set to the track duration, so seek-bar progress and SeekTo values
     * are in the same units as getCurProgrss.
     */
    public void ReloadMusicInfo(LocalTrack track, float value) {
        mMusicName.setText(track.getTitle());
        mArtistName.setText(track.getArtist());
        mSeekBar.setMax((int) track.getDuration());
        mMusicDuration.setText(formatTimeStr(track.getDuration()));

        mPlayOrPause.setSelected(isPlay);
    }

    public void setPlayProgress(int progress) {
        mSeekBar.setProgress(progress);
        mMusicFlow.setText(formatTimeStr(progress));
    }

    /**
     * The last visible row is reduced by one, so a row that is only partly visible at the bottom
     * also triggers a scroll. For example, with rows 3 to 8 visible, a request for 8 scrolls,
     * while 5 stays put; with isSmooth set, row 5 is child 2, and scrolling by its top moves it to
     * the top.
     */
    public void MoveToPosition(int n, boolean isSmooth) {
        int firstItem = mLayoutManager.findFirstVisibleItemPosition();
        int lastItem = mLayoutManager.findLastVisibleItemPosition();
        lastItem -= 1;
        if (n < firstItem) {
            mRecyclerView.scrollToPosition(n);
        } else if (n > lastItem) {
            mRecyclerView.scrollToPosition(n);
        } else {
            if (isSmooth) {
                int top = mRecyclerView.getChildAt(n - firstItem).getTop();
                mRecyclerView.scrollBy(0, top);
            }
        }
    }

    /**
     * Refreshes only the track details and the button state; row selection is left unchanged.
     */
    public void setPlayOrPauseState(LocalTrack track) {
        if (null != track) {
            ReloadMusicInfo(track, 0);
        }
    }

    /**
     * The row to clear is the neighbour on the side playback came from: the previous index when
     * moving forward, the next index when moving back. The new current row is then selected and
     * brought into view.
     */
    public void setPlayPreOrNextState(LocalTrack track, boolean in2NextState) {

        if (null != track) {
            ReloadMusicInfo(track, 0);
        }

        int oldQueueIndex = in2NextState ? MusicMediaManager.getPreQueueIndex() : MusicMediaManager.getNextQueueIndex();
        mDatas.get(oldQueueIndex).Selected = false;

        int curQueueIndex = MusicMediaManager.getQueueIndex();
        mDatas.get(curQueueIndex).Selected = true;

        MoveToPosition(curQueueIndex, false);

        mAdapter.notifyDataSetChanged();

    }


    /**
     * =========================这里是界面销毁时 具体的操作======================================
     */
    @Override
    public void onDestroyView() {
        // The timer writes to views, so it must stop once the view is gone.
        super.onDestroyView();
        StopTimer();
    }

    @Override
    public void onDestroy() {
        // mDatas is set to null, so a late load callback returns from RefreshPlayList without
        // touching the list. The music service is stopped along with the fragment.
        super.onDestroy();
        if (null != mDatas) {
            mDatas.clear();
            mDatas = null;
        }
        MusicPlayerManager.getInstance().StopService();
    }


    @Override
    protected int setContentView() {
        return R.layout.fragment_bt_music;
    }

}
