/*
 * Hosts the upload-and-share screen: it opens UploadShareFragment as its page, keeps a saved share
 * id, and passes music events on to that fragment. At creation it registers with
 * MusicCallBackDispatcher for player callbacks and with MusicMediaManager as the listener of a
 * track load, whose result arrives in onLoadMusicComplish and is handed to the fragment. Playback
 * commands go through MusicPlayerManager, and play-state callbacks set isPlay and start or stop a
 * 50 ms timer that pushes progress to the fragment. A top-bar menu resets the share id, flips the
 * auto-delete preference, clears download records or rescans the phone. goBack unregisters, saves
 * the current track path and returns play state, path and track list as the activity result.
 */
package am.doit.dohome.strip.Activity;

import am.doit.dohome.strip.Bean.LocalTrack;
import am.doit.dohome.strip.Component.BulbMediaPlayer;
import am.doit.dohome.strip.Fragment.UploadShareFragment;
import am.doit.dohome.strip.Global.Constants;
import am.doit.dohome.strip.Global.GlobalApplication;
import am.doit.dohome.strip.Global.Globals;
import am.doit.dohome.strip.MyView.MyInputCenterPopupView;
import am.doit.dohome.strip.MyView.popup.MyPopupListAdapter;
import am.doit.dohome.strip.MyView.popup.PopupListView;
import am.doit.dohome.strip.R;
import am.doit.dohome.strip.Service.Music.BulbMusicService;
import am.doit.dohome.strip.Service.Music.MusicCallBackDispatcher;
import am.doit.dohome.strip.Service.Music.MusicMediaManager;
import am.doit.dohome.strip.Service.Music.MusicPlayerManager;
import am.doit.dohome.strip.Utils.ConvertUtils;
import am.doit.dohome.strip.Utils.MyLogUtil;
import am.doit.dohome.strip.Utils.MySpUtils;
import am.doit.dohome.strip.Utils.TimeOutHandler;
import am.doit.dohome.strip.Utils.ToastUtil;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.edu.zafu.corepage.base.BaseActivity;
import cn.edu.zafu.corepage.core.CoreAnim;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import pers.julio.notepad.RecyclerView.Base.MyBaseDecoration;
import pers.julio.notepad.RecyclerView.Bean.BaseItemBean;
import pers.julio.notepad.RecyclerView.MySimpleDividerLookup;
import pers.julio.notepad.RecyclerView.Utils.ColorUtil;

import qiu.niorgai.StatusBarCompat;

/**
 * Implements the dispatcher's player callbacks, the media manager's load listener and the popup
 * adapter's item listener, so one instance receives all three kinds of event.
 */
public class MusicShareActivity extends BaseActivity implements View.OnClickListener,
        BulbMusicService.OnMusicVisualizerCallBack, MusicMediaManager.MusicLoadListener, MyPopupListAdapter.Listener
{
    /**
     * isPlay starts from the caller's isPlaying extra and then follows onMusicPlayState; IsAutoDel
     * is re-read from key_music_auto_del, default true, each time the menu opens.
     */
    private boolean isPlay = false, IsAutoDel = true, IsLoaded = false;
    private Timer timer; // 时间更新计时器
    private UploadShareFragment mUploadShareFrag;
    /**
     * Loaded or drawn in onCreate and replaced through menu item 0; both paths write it back under
     * key_music_share_id.
     */
    private String mShareId;
    public boolean getPlayState()
    {
        return isPlay;
    }
    public boolean IsAutoDel() { return IsAutoDel; }
    public String getShareId() { return mShareId; }
    /**
     * Hash of the download records seen at the last DownLoadMD5Check; null until the first check,
     * so that first check reports a change unless getMD5 returns null.
     */
    private String lastMd5;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        StatusBarCompat.translucentStatusBar(this, true);
        initTopbar(false);

        // The incoming play state is kept here and also passed in the page arguments, so the
        // fragment starts from the same state.
        this.isPlay = getIntent().getBooleanExtra("isPlaying", false);
        Bundle args = new Bundle();
        args.putBoolean("isPlaying", this.isPlay);
        mUploadShareFrag = (UploadShareFragment) openPage("Share", args, CoreAnim.none);
        // When no share id is stored, a random number from 0 to 100 inclusive is drawn and saved,
        // so the link stays until the user resets it from the menu.
        mShareId = MySpUtils.getString(this, "Music", "key_music_share_id", ""+new Random().nextInt(101));
        MySpUtils.putString(this, "Music", "key_music_share_id", mShareId);

        // This registration is removed again in goBack.
        MusicCallBackDispatcher.getInstance().AddCallBack(MusicShareActivity.this);
        MusicMediaManager.syncQueueIndex();

        // 从本地媒体库异步加载音乐数据到队列
        MusicMediaManager.LoadLocalMusic(this, this);
    }
    /**
     * The parameter only picks the black or white settings icon; the bar is transparent and itself
     * clickable, which feeds the triple-tap debug toggle in onClick.
     */
    private void initTopbar(boolean isLightStatusBar)
    {
        findViewById(R.id.topbar_root).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.topbar_root).setOnClickListener(this);
        TextView topbar_title = findViewById(R.id.topbar_title);
        topbar_title.setText(R.string.download_and_share);
        View topbar_decoration = findViewById(R.id.topbar_decoration);
        topbar_decoration.setVisibility(View.GONE);
        ImageView ivLeft = findViewById(R.id.topbar_left);
        ivLeft.setOnClickListener(this);
        ImageView ivRight = findViewById(R.id.topbar_right);
        ivRight.setImageResource(isLightStatusBar ? R.drawable.topbar_setting_black : R.drawable.topbar_setting_white);
        ivRight.setOnClickListener(this);
    }
    /**
     * Uptime of the last three top-bar taps, oldest at index 0.
     */
    long[] mHits = new long[3];
    // 连续点击检测
    private void doMultiClickTask() {
        System.arraycopy(mHits, 1, mHits, 0, mHits.length-1); // 将数组中，索引为1的元素往前移，也就默认删除了第一个元素
        mHits[mHits.length-1] = SystemClock.uptimeMillis(); // 记录新插入的时间
        // Example: taps at uptime 1000, 1200 and 1400 leave the array as 1000, 1200, 1400; 1000 is
        // at least 1400 minus 500, so debug mode flips. Had the first tap been at 800, 800 is
        // below 900 and nothing happens.
        if (mHits[0] >= (SystemClock.uptimeMillis()-500)) // 判断规则：连续三次插入到数组的时间减去第一次时间<500ms
        {
            Globals.DEBUG = !Globals.DEBUG;
            ToastUtil.showToast(this, getString(R.string.debug_mode) + ": "
                    + getString(Globals.DEBUG ? R.string.turn_on : R.string.turn_off));
            // The fresh array clears the history: after a flip, the next tap leaves index 0 at
            // zero, so three new quick taps are needed to flip the mode back.
            mHits = null; mHits = new long[3]; // 切换调试模式后重新构造对象
        }
    }
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.topbar_root:
                doMultiClickTask();
                break;
            case R.id.topbar_left:
                goBack();
                break;
            case R.id.topbar_right:
                showPopupMenuNew(view);
                break;
        }
    }
    @Override
    public void onBackPressed()
    {
        // The system back button goes through the same cleanup and result as the top-bar back
        // arrow.
        this.goBack();
    }

    /**
     * The timer is cancelled first so no more progress is pushed to the fragment, and both
     * listeners are removed before finish.
     */
    public void goBack()
    {
        if(timer != null)
        {
            timer.cancel();
            timer = null;
        }
        MusicMediaManager.RemoveMusicLoadListener(this);
        MusicCallBackDispatcher.getInstance().RemoveCallBack(this);
        // The path returned here is what the caller receives as key_music_path; the preference
        // below is saved only when tracks exist and a queued track is found.
        String inPath = MusicMediaManager.syncQueueIndex();
        if (MusicMediaManager.getLocalTracks().size() > 0){
            LocalTrack localTrack = MusicMediaManager.getLocalTrackInQueue();
            if (localTrack != null)
                MySpUtils.putString(this, "Music", "key_music_path", localTrack.getPath());
        }
        Intent intent = new Intent();
        // Reports whether the fragment recorded a music change; false when the fragment is
        // missing.
        if(mUploadShareFrag != null && mUploadShareFrag.getMuiscChangeState())
            intent.putExtra("key_music_change_state", true);
        else
            intent.putExtra("key_music_change_state", false);
        intent.putExtra("key_music_path", inPath);
        intent.putExtra("key_music_state", isPlay);
        // putParcelableArrayListExtra needs an ArrayList, so the track list is copied into one;
        // the caller gets every loaded track with result code MUSIC_RES_STATE_OK.
        intent.putParcelableArrayListExtra(Constants.LOCAL_TRACK_ARRAY, new ArrayList<>(MusicMediaManager.getLocalTracks()));
        this.setResult(Constants.MUSIC_RES_STATE_OK, intent);
        this.finish();
    }

    /**
     * Picks a full rescan of the app's root path when the download records have changed, and a
     * plain load otherwise; bForceRefresh clears the remembered hash before the comparison. Both
     * branches pass this activity as the listener.
     */
    public void TryToReloadMusic(boolean bForceRefresh)
    {
        if(bForceRefresh)
            lastMd5 = "";
        if(DownLoadMD5Check())
        {
            MyLogUtil.e(MyLogUtil.MusicState, "=== MusicActivity: 下载文件有变化，重新扫描...");
            MusicMediaManager.syncQueueIndex();
            MusicMediaManager.StartToScanLocalMusic(this, new String[]{GlobalApplication.getAbsoluteRootPath()}, null, this);
        }
        else
        {
            MyLogUtil.e(MyLogUtil.MusicState, "=== MusicActivity: 下载文件没变化，无需扫描...");
            MusicMediaManager.LoadLocalMusic(this, this);
        }
    }

    /**
     * Has a side effect: a changed hash is stored, so two calls with no new downloads in between
     * return true, then false.
     */
    public boolean DownLoadMD5Check()
    {
        String curMd5 = getMD5();
        if(!TextUtils.equals(lastMd5, curMd5))
        {
            lastMd5 = curMd5;
            return true;
        }
        return false;
    }
    /**
     * Joins every key and value of the download-flag map, e.g. key a with value 1 adds "key= a and
     * value= 1", then hashes the string; the result depends on the map's iteration order, and a
     * null map is hashed as an empty record.
     */
    public String getMD5() { // 下载记录的MD5，用于判断下载文件是否有变化
        Map<String, Integer> dlMap = MySpUtils.GetDownLoadFlag(this);
        String record = "";
        if (dlMap != null)
        {
            for (Map.Entry entry : dlMap.entrySet())
            {
                record += "key= " + entry.getKey() + " and value= " + entry.getValue();
            }
        }
        return ConvertUtils.encodeMD5(record);
    }

    /**
     * Kept so doMenuAction can close the menu when an item is picked.
     */
    private PopupListView mPopupListView = null;
    private boolean showPopupMenuNew(View anchor)
    {
        ArrayList<BaseItemBean> data = new ArrayList<>();
        IsAutoDel = MySpUtils.getBoolean(MusicShareActivity.this, "Music", "key_music_auto_del", true);
        // Ids 0 to 3 set here are the cases doMenuAction switches on; changing an id needs the
        // matching case changed too.
        data.add(BaseItemBean.builder(this).setId(0).setKey(R.string.reset_share_id).build());
        // Uses the same string choice on IsAutoDel as the confirmation text in doMenuAction case
        // 1.
        data.add(BaseItemBean.builder(this).setId(1).setKey(getString(IsAutoDel ? R.string.removed_manually : R.string.removed_automatic)).build());
        data.add(BaseItemBean.builder(this).setId(2).setKey(getString(R.string.clear_download_record)).build());
        data.add(BaseItemBean.builder(this).setId(3).setKey(getString(R.string.scan_music_from_phone)).build());
        MyPopupListAdapter adapter = new MyPopupListAdapter(this, data, this);

        RecyclerView recyclerView = new RecyclerView(this);
        int padding = ColorUtil.dp2px(this, 5);
        recyclerView.setPadding(padding, padding, padding, padding);
        MyBaseDecoration divider = new MyBaseDecoration();
        divider.setDividerLookup(new MySimpleDividerLookup(
                1,
                getResources().getColor(R.color.myGrayDark),
                0, 0));

        mPopupListView = PopupListView.create(this, recyclerView, adapter, divider);
        // Returns whether the popup was shown; onClick ignores the value.
        if (mPopupListView.showPopup(anchor))
            return true;
        return false;
    }
    @Override
    public void doMenuAction(int id)
    {
        // The menu is closed and dropped before any item is acted on.
        if(mPopupListView != null) {
            mPopupListView.dismissPopup();
            mPopupListView = null;
        }

        switch (id)
        {
            case 0:
                // The input dialog starts filled with the current id; nothing changes unless the
                // user confirms.
                MyInputCenterPopupView inputPopup = new MyInputCenterPopupView(this, getString(R.string.reset_share_id), mShareId,
                        getString(R.string.reset_share_id));
                inputPopup.setInputConfirmListener(new OnInputConfirmListener()
                {
                    @Override
                    public void onConfirm(String text)
                    {
                        // The confirmed text becomes the id as typed, is saved, and the fragment
                        // is told to reset its share URL.
                        mShareId = text;
                        MySpUtils.putString(MusicShareActivity.this, "Music", "key_music_share_id", mShareId);
                        mUploadShareFrag.resetShareUrl();
                        ToastUtil.showToast(MusicShareActivity.this, R.string.shareid_has_been_reset);
                    }
                });
                new XPopup.Builder(this).dismissOnTouchOutside(false).asCustom(inputPopup).show();
                break;
            case 1:
                String removeMethod = getString(R.string.are_you_sure_to_set);
                // Confirming flips IsAutoDel and saves it, so the next time the menu opens it
                // shows the other label.
                removeMethod += getString(IsAutoDel ? R.string.removed_manually : R.string.removed_automatic);
                new XPopup.Builder(this).dismissOnTouchOutside(false).asConfirm(
                        "",
                        removeMethod,
                        new OnConfirmListener()
                        {
                            @Override
                            public void onConfirm()
                            {
                                IsAutoDel = !IsAutoDel;
                                MySpUtils.putBoolean(MusicShareActivity.this, "Music", "key_music_auto_del", IsAutoDel);
                                ToastUtil.showToast(MusicShareActivity.this, R.string.action_ok);
                            }
                        }).bindLayout(R.layout.my_xpopup_confirm).show();
                break;
            case 2:
                // Download flags are cleared, the remembered hash is dropped and the fragment's
                // download view is reset; no scan starts here.
                MySpUtils.ResetDownloadFlags(MusicShareActivity.this);
                lastMd5 = ""; // 清空上次的MD5，下次检查时会重新扫描
                if(mUploadShareFrag != null)
                    mUploadShareFrag.resetDownloadFrag();
                break;
            case 3:
                MusicMediaManager.syncQueueIndex();
                // Unlike TryToReloadMusic, which passes the app's root path, this scan passes null
                // paths; the progress shown next is dismissed in onLoadMusicComplish.
                MusicMediaManager.StartToScanLocalMusic(MusicShareActivity.this, null, null, MusicShareActivity.this);
                TimeOutHandler.ShowProgress(MusicShareActivity.this, Constants.MUSIC_LOAD_ALL_SDCARD, Constants.MUSIC_LOAD_MIN, getString(R.string.loading), null);
                break;
        }
    }

    @Override
    public void onLoadMusicComplish(List< LocalTrack > tracks)
    {
        // A load that finishes while the screen is closing is ignored, so the fragment is not
        // touched.
        if(this.isFinishing() || this.isDestroyed())
            return;
        MyLogUtil.e(MyLogUtil.MusicState, "=== MusicActivity: onLoadMusicComplish()-- 02");

        // Dismissal is posted with runOnUiThread so it runs on the UI thread whichever thread
        // delivers this callback.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                TimeOutHandler.dismissProgressImmediately(false);
            }
        });
        MusicMediaManager.syncQueueIndex();
        mUploadShareFrag.onLoadMusicComplish(tracks);

        IsLoaded = true;
    }

    /**手机音乐服务开始准备时，刷新数据*/
    @Override
    public void onMusicPrepared(BulbMediaPlayer player)
    {
        // The prepared player is handed to MusicPlayerManager before the fragment is updated; with
        // no queued track the fragment is left as it is.
        MusicPlayerManager.getInstance().setMediaPlayer(player);
        LocalTrack localTrack = MusicMediaManager.getLocalTrackInQueue();
        if(localTrack == null) return;
        if(mUploadShareFrag != null)
            mUploadShareFrag.onMusicPrepared(localTrack);
    }

    /**音乐停止事件，刷新页面*/
    @Override
    public void onMusicCompletion(int curPlayPos)
    {
        // The finished position becomes the queue index first, then that same position's track is
        // reloaded in the fragment.
        MusicMediaManager.setQueueIndex(curPlayPos);
        LocalTrack localTrack = MusicMediaManager.getLocalTrackInQueue(curPlayPos);
        if(localTrack == null) return;
        if(mUploadShareFrag != null)
            mUploadShareFrag.ReloadMusicInfo(localTrack, 0);
    }

    /**同步状态*/
    @Override
    public void onMusicPlayState(int playState)
    {
        // A missing-permission state closes the screen through goBack; any other state counts as
        // playing only when it equals PLAYER_STATE_PLAYING.
        if(playState == Constants.PLAYER_STATE_NO_PERMISSIONS)
            goBack();
        else
        {
            isPlay = playState == Constants.PLAYER_STATE_PLAYING;
            // The timer runs only while playing, so progress pushes stop on any other state.
            if (isPlay)
                StartTimer();
            else
                StopTimer();

            if(mUploadShareFrag != null) {
                mUploadShareFrag.setPlayOrPauseSelected(isPlay);
            }
            MyLogUtil.e(MyLogUtil.MusicState, "=== MusicActivity: 播放状态已改变，播放状态回调 onMusicPlayState() --- isPlay = " + isPlay);
        }
    }

    public void Play(View view)
    {
        // With no loaded tracks each playback command returns without touching the player.
        if(MusicMediaManager.getLocalTracks().size() == 0)
            return;

        MusicPlayerManager.getInstance().Play(this);
        LocalTrack localTrack = MusicMediaManager.getLocalTrackInQueue();
        if(localTrack == null) return;
        MyLogUtil.e(MyLogUtil.MusicState, "=== MusicActivity: Play() --- isPlay = " + isPlay);

        // The timer follows isPlay as it stands after the player call; isPlay itself is only set
        // in onCreate and onMusicPlayState.
        if (isPlay)
            StartTimer();
        else
            StopTimer();

        if(mUploadShareFrag != null) {
            mUploadShareFrag.setPlayOrPauseState(localTrack);
        }
    }

    public void PlayOrPause(View view)
    {
        if(MusicMediaManager.getLocalTracks().size() == 0)
            return;

        MusicPlayerManager.getInstance().PlayOrPause(this);
        LocalTrack localTrack = MusicMediaManager.getLocalTrackInQueue();
        if(localTrack == null) return;
        MyLogUtil.e(MyLogUtil.MusicState, "=== MusicActivity: PlayOrPause()--- isPlay = " + isPlay);
        // The tapped view's selected state mirrors isPlay.
        view.setSelected(isPlay);
        if (isPlay)
            StartTimer();
        else
            StopTimer();

        if(mUploadShareFrag != null) {
            mUploadShareFrag.setPlayOrPauseState(localTrack);
        }
    }

    public void PlayPreMusic()
    {
        if(MusicMediaManager.getLocalTracks().size() == 0)
            return;

        // The previous position comes from getPreQueueIndex; the fragment is then told the
        // direction, false here and true in PlayNextMusic.
        MusicPlayerManager.getInstance().playMusicByPos(this, MusicMediaManager.getPreQueueIndex());
        LocalTrack localTrack = MusicMediaManager.getLocalTrackInQueue();
        if(localTrack == null) return;
        MyLogUtil.e(MyLogUtil.MusicState, "=== MusicActivity: PlayPreMusic()--- isPlay = " + isPlay);

        if(mUploadShareFrag != null) {
            mUploadShareFrag.setPlayPreOrNextState(localTrack, false);
        }
    }

    public void PlayNextMusic()
    {
        if(MusicMediaManager.getLocalTracks().size() == 0)
            return;

        MusicPlayerManager.getInstance().playMusicByPos(this, MusicMediaManager.getNextQueueIndex());
        LocalTrack localTrack = MusicMediaManager.getLocalTrackInQueue();
        if(localTrack == null) return;
        MyLogUtil.e(MyLogUtil.MusicState, "=== MusicActivity: PlayNextMusic()--- isPlay = " + isPlay);

        if(mUploadShareFrag != null) {
            mUploadShareFrag.setPlayPreOrNextState(localTrack, true);
        }
    }


    @Override
    public void onMusicVisualizerCallBack(int maxAmplitude, int frequency, int magnitude)
    {
    }

    /** 时间数字补足两位 */
    public String unitFormat(int i)
    {
        String retStr = null;
        // Only 0 to 9 get a leading zero: 7 gives "07", 12 gives "12", and a negative such as -3
        // stays "-3".
        if (i >= 0 && i < 10)
            retStr = "0" + Integer.toString(i);
        else
            retStr = "" + i;
        return retStr;
    }

    /** 启动播放进度更新计时器 */
    private void StartTimer() {
        // Returns early when a timer exists, so repeated playing callbacks never start a second
        // timer.
        if(timer != null)
            return;
        timer = new Timer();
        // First run is immediate, then every 50 ms; a TimerTask runs on the timer's own thread, so
        // the UI work is posted to the UI thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(updateUI);
            }
        }, 0, 50);
    }

    private void StopTimer() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Reads the player's current progress and passes it to the fragment; posted to the UI thread
     * by the timer task.
     */
    Runnable updateUI = new Runnable()
    {
        @Override
        public void run()
        {
            int progress = MusicPlayerManager.getInstance().getCurProgrss();
            MyLogUtil.e(MyLogUtil.Music, "==== 更新播放进度：" + progress);
            if (mUploadShareFrag != null) {
                mUploadShareFrag.setPlayProgress(progress);
            }
        }

    };

    public String formatTimeStr(long time)
    {
        // Example: 125000 ms gives h = 125000 % 3600000 / 60000 = 2 and m = 125000 % 60000 / 1000
        // = 5, so the result is "02:05".
        int h = (int) (time % (1000 * 60 * 60)) / (1000 * 60);
        int m =  (int) (time % (1000 * 60)) / 1000;
        return unitFormat(h) + ":" + unitFormat(m);
    }

    @Override
    public void onDestroy()
    {
        // The activity can be destroyed without passing through goBack, so the timer, load
        // listener and service binding are released here too, and the queued track's path is saved
        // again.
        super.onDestroy();
        if(timer != null)
        {
            timer.cancel();
            timer = null;
        }
        MusicMediaManager.RemoveMusicLoadListener(this);
        MusicPlayerManager.getInstance().unBindService(this);
        MyLogUtil.e(MyLogUtil.MusicState, "=== MusicActivity: onDestroy()，音乐模块已退出");

        if(MusicMediaManager.getLocalTracks().size() > 0) {
            LocalTrack localTrack = MusicMediaManager.getLocalTrackInQueue();
            if (localTrack != null)
                MySpUtils.putString(this, "Music", "key_music_path", localTrack.getPath());
        }
    }
}
