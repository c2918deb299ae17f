/*
 * Shows the music share screen: a mini player, a tab with the local play list, and a tab with
 * tracks uploaded to a share server that can be downloaded. While the download tab is showing, a
 * Handler loop sends the query request about once a second. The JSON reply is parsed on the UI
 * thread into mWifiMusics, and the list is redrawn only when a hash of every id and download flag
 * changes. Each track's download state lives in mMusicFlagMap: -1 not downloaded or failed, 0
 * downloading, 1 downloaded. Switching to the play list tab stops polling, saves the flags and
 * lets MusicShareActivity reload local music.
 */
package am.doit.dohome.strip.Fragment;

import am.doit.dohome.strip.Activity.MusicShareActivity;
import am.doit.dohome.strip.Base.BaseFragmentNew;
import am.doit.dohome.strip.Bean.LocalTrack;
import am.doit.dohome.strip.Component.FocusTextView;
import am.doit.dohome.strip.Global.GlobalApplication;
import am.doit.dohome.strip.Global.Globals;
import am.doit.dohome.strip.R;
import am.doit.dohome.strip.Service.Music.MusicMediaManager;
import am.doit.dohome.strip.Service.Music.WifiMusic;
import am.doit.dohome.strip.Utils.ConvertUtils;
import am.doit.dohome.strip.Utils.FileUtils;
import am.doit.dohome.strip.Utils.MyLogUtil;
import am.doit.dohome.strip.Utils.MySpUtils;
import am.doit.dohome.strip.Utils.RxPermissionsUtil;
import am.doit.dohome.strip.Utils.TimeOutHandler;
import am.doit.dohome.strip.Utils.ToastUtil;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.tbruyelle.rxpermissions2.Permission;
import com.timqi.sectorprogressview.ColorfulRingProgressView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.jessyan.progressmanager.ProgressListener;
import me.jessyan.progressmanager.ProgressManager;
import me.jessyan.progressmanager.body.ProgressInfo;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import pers.julio.notepad.RecyclerView.Base.BaseViewHolder;
import pers.julio.notepad.RecyclerView.Base.MyBaseAdapter;
import pers.julio.notepad.RecyclerView.Base.MyBaseDecoration;
import pers.julio.notepad.RecyclerView.Bean.BaseItemBean;
import pers.julio.notepad.RecyclerView.MySimpleDividerLookup;
import pers.julio.notepad.RecyclerView.Utils.ColorUtil;

public class UploadShareFragment extends BaseFragmentNew implements View.OnClickListener {
    public final static String MUSIC_UPLOAD_PATH = "http://files.example/";
    public final static String MUSIC_QUERY_PATH = "http://api.example/mobile_app/f.php?cmd=query&id=";
    /**
     * Server tracks from the last parsed query reply; the download adapter is handed this list on
     * each refresh.
     */
    private ArrayList<WifiMusic> mWifiMusics = new ArrayList<>();
    private MyBaseAdapter<WifiMusic> mWifiMusicAdapter;
    private OkHttpClient mOkHttpClient, mOkHttpClientForProgress;
    private Request mQueryReq = null;
    /**
     * Shared by every poll of mQueryReq; network failures are only logged, so polling goes on at
     * the next tick.
     */
    private Callback mHttpCallback = new Callback() {
        @Override
        public void onFailure(okhttp3.Call call, IOException e) {
            MyLogUtil.e(MyLogUtil.Music, "=== Query: Error" + e.getLocalizedMessage());
        }

        @Override
        public void onResponse(okhttp3.Call call, Response response) throws IOException {
            // The body is read here on the OkHttp thread, because only the string is handed to the
            // UI thread.
            final String value = response.body().string();
            MyLogUtil.e(MyLogUtil.Music, "=== Query: " + value);
            // Parsed on the UI thread, where the list adapter reads the same list and flags.
            parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    parseWifiMusic(value);
                }
            });
        }
    };
    /**
     * Guards the poll loop: startTimerRefresh sets it, SwitchListView clears it for the play list
     * tab, and the posted runnable stops once it sees false.
     */
    private boolean TimerRunning = false;
    private MusicShareActivity parent;
    /**
     * Maps a server track id to its download flag; loaded from MySpUtils in onActivityCreated and
     * written back there when a download finishes or the play list tab is shown.
     */
    private Map<String, Integer> mMusicFlagMap;//  将音乐下载状态同步到此Map中

    private RecyclerView mMusicPlayListView, mDownLoadListView;
    private LinearLayout mDownLoadTip;
    private View mDownLoadFigure;
    private GridLayoutManager mLayoutManager;
    private CircleImageView mMusicImage;
    private ColorfulRingProgressView mPlayProgress;
    private TextView mPlayduration;
    private FocusTextView mMusicName, mArtistName;
    private ImageView mPlayOrPause, mPlayNext;
    private MyBaseAdapter<BaseItemBean> mAdapter;
    /**
     * Starts at 1 so the download tab is selected when the tabs are first built; it always holds
     * the tag of the selected tab.
     */
    private int mTabIndex = 1;
    private TabLayout mTabLayout;
    private static final int[] TAB_NAMES = new int[]{R.string.music_play_list, R.string.music_download_list};
    /**
     * Set when a download completes; SwitchListView passes it to parent.TryToReloadMusic and then
     * clears it.
     */
    private boolean IsMusicChanged = false;
    /**
     * Rows of the play list adapter; Text holds the file path, Key the title, Value the artist,
     * and Params[0] the LocalTrack id.
     */
    private ArrayList<BaseItemBean> mDatas = new ArrayList<>();
    /**
     * Hash of the list as last drawn; code that wants the next poll to redraw resets it.
     */
    private String mLastMd5 = "";
    private ClipboardManager mClipboardManager = null;

    public ImageView getPlayOrPauseBtn() {
        return mPlayOrPause;
    }

    public void setPlayOrPauseSelected(boolean isSelect) {
        mPlayOrPause.setSelected(isSelect);
    }

    private TextView mUploadUtl;

    @Override
    protected int setContentView() {
        return R.layout.fragment_music_upload_share;
    }

    @Override
    protected void HandleFragmentVisible(boolean isVisible) { }

    /**
     * Expects an object with a "music" array; every item needs id, name, type, size, url, durl and
     * size_desc.
     */
    private void parseWifiMusic(String data) {
        if (data == null || "".equals(data)) return;
        try {
            JSONArray array = new JSONObject(data).getJSONArray("music");
            if (array == null) return;

            // Cleared only once the array has been read; a missing key in any item throws, which
            // leaves the items already added and skips the refresh.
            mWifiMusics.clear();
            JSONObject item;
            int size = array.length();
            for (int i = 0; i < size; i++) {
                item = array.getJSONObject(i);
                if (item == null) continue;

                String id = item.getString("id");
                String name = item.getString("name");
                String formal = item.getString("type");
                long szie = item.getLong("size");
                String downloadUrl = item.getString("url");
                String deleteUrl = item.getString("durl");
                String sizedesc = item.getString("size_desc");

                // A track with no stored flag starts as -1, so its download button is shown.
                int flag = -1;
                if (mMusicFlagMap != null) {
                    if (mMusicFlagMap.containsKey(id)) {
                        flag = mMusicFlagMap.get(id);
                    }
                }
                WifiMusic music = new WifiMusic(id, name, formal, szie, sizedesc, downloadUrl, deleteUrl, flag);
                mWifiMusics.add(music);
            }
            refreshWifiMusic(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once if a loop is already running; otherwise the first query goes out after one
     * second and each run posts itself again one second later.
     */
    public void startTimerRefresh() {
        if (TimerRunning) return;
        TimerRunning = true;

        // The Handler is bound to the calling thread's Looper, the UI thread when called from
        // SwitchListView, so each query is enqueued from there.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stopping only needs TimerRunning cleared or the fragment detached; the runnable
                // then returns without posting itself again.
                if (!TimerRunning || !isAdded()) return;
                mOkHttpClient.newCall(mQueryReq).enqueue(mHttpCallback);
                handler.postDelayed(this, 1 * 1000); // 每隔1s执行
            }
        }, 1000);// 1s后执行此定时器
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // parent has to be set first: resetShareUrl, the list builders and the tab setup all read
        // it.
        parent = (MusicShareActivity) mActivity;
        mMusicFlagMap = MySpUtils.GetDownLoadFlag(parent);
        if (mMusicFlagMap == null) {
            mMusicFlagMap = new HashMap<>();
        }

        mOkHttpClient = GlobalApplication.getOkHttpClient();
        mOkHttpClientForProgress = GlobalApplication.getOkHttpClientForProgress();
        // Built from the share id; resetShareUrl rebuilds the same request and also updates the
        // URL label.
        mQueryReq = new Request.Builder().get().url(MUSIC_QUERY_PATH + parent.getShareId()).build();

        mRootView.findViewById(R.id.tv_upload_share).setOnClickListener(this);
        mUploadUtl = mRootView.findViewById(R.id.tv_upload_url);
        mDownLoadTip = mRootView.findViewById(R.id.layout_download_steps);
        resetShareUrl();
        // getArguments must not be null here; a missing "isPlaying" key yields false, showing the
        // player as paused.
        initMiniPlayer(getArguments().getBoolean("isPlaying"));
        initPlayList();
        initDownLoadList();

        // Runs after both lists are built, because it calls SwitchListView, which changes their
        // visibility right away.
        initTabLayout();
        // Passes true since it runs on the UI thread; with mWifiMusics still empty it draws the
        // empty list once and stores its hash.
        refreshWifiMusic(true);//  首次调用
    }

    private void initTabLayout() {
        mTabLayout = mRootView.findViewById(R.id.tl_switch_list_view);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.setTabTextColors(ContextCompat.getColor(parent, R.color.myGrayDark), ContextCompat.getColor(parent, R.color.White));
        mTabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(parent, R.color.myGrayLight));
        ViewCompat.setElevation(mTabLayout, 10f);
        int count = TAB_NAMES.length;
        for (int i = 0; i < count; ++i) {
            TabLayout.Tab tab = mTabLayout.newTab();
            // The tag carries the tab index, and the selection listener copies it into mTabIndex.
            tab.setTag(i);
            tab.setText(TAB_NAMES[i]);
            mTabLayout.addTab(tab);
            if (i == mTabIndex) tab.select();//  默认选中下载
        }

        // The tab is selected before the listener is added, so the first view switch has to be
        // made by hand.
        SwitchListView();//  刚加载的时候,手动触发,显示下载视图

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mTabIndex = (int) tab.getTag();
                SwitchListView();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });
    }

    // 获取歌单音乐的更改状态
    public boolean getMuiscChangeState(){
        return IsMusicChanged;
    }

    /**
     * Index 0 shows the play list and stops polling; index 1 shows the download list with its tips
     * and starts polling.
     */
    private void SwitchListView() {
        if (mTabIndex == 0) {
            mMusicPlayListView.setVisibility(View.VISIBLE);
            mDownLoadFigure.setVisibility(View.GONE);
            mDownLoadListView.setVisibility(View.GONE);
            mDownLoadTip.setVisibility(View.GONE);

            // Cleared so the list is redrawn on the first poll after returning to the download
            // tab, even if nothing changed meanwhile.
            mLastMd5 = "";
            TimerRunning = false;
            // Flags set while downloading or after an error are only saved here; a finished
            // download also saves them itself.
            MySpUtils.SaveDownLoadFlag(parent, mMusicFlagMap);
            parent.TryToReloadMusic( IsMusicChanged );
            IsMusicChanged = false;
        } else if (mTabIndex == 1) {
            mMusicPlayListView.setVisibility(View.GONE);
            mDownLoadFigure.setVisibility(View.VISIBLE);
            mDownLoadListView.setVisibility(View.VISIBLE);
            mDownLoadTip.setVisibility(View.VISIBLE);
            startTimerRefresh();
        }
    }

    private void initMiniPlayer(boolean isPlaying) {
        mMusicImage = mRootView.findViewById(R.id.civ_music_album_pic);
        mPlayProgress = mRootView.findViewById(R.id.rpv_music_play_progress);
        mPlayduration = mRootView.findViewById(R.id.tv_play_duration);

        mMusicName = mRootView.findViewById(R.id.tv_music_name);
        mArtistName = mRootView.findViewById(R.id.tv_artist_name);
        mPlayOrPause = mRootView.findViewById(R.id.iv_music_play_or_pause);
        mPlayOrPause.setSelected(isPlaying);
        mPlayNext = mRootView.findViewById(R.id.iv_music_play_next);

        mPlayNext.setOnClickListener(this);
        mPlayOrPause.setOnClickListener(this);
        mMusicImage.setOnClickListener(this);
    }

    private void initPlayList() {
        mMusicPlayListView = mRootView.findViewById(R.id.rv_music_playlist);
        mLayoutManager = new GridLayoutManager(parent, 1);
        // Bound to mDatas; rows are marked selected through BaseItemBean.Selected, which
        // onMusicPrepared and setPlayPreOrNextState also change.
        mAdapter = new MyBaseAdapter<BaseItemBean>(parent, R.layout.item_music_playlist, mDatas, true) {
            @Override
            public void bindViewHolder(BaseViewHolder holder, BaseItemBean itemData, int position) {
                FocusTextView fcTv = holder.getView(R.id.playlist_path);
                // The path row is shown only in debug builds.
                fcTv.setVisibility(Globals.DEBUG ? View.VISIBLE : View.GONE);
                fcTv.setText(itemData.Text);
                fcTv.setFocused(itemData.Selected);
                fcTv.setSelected(itemData.Selected);
                holder.setViewSelected(R.id.playlist_index, itemData.Selected);
                holder.setViewSelected(R.id.playlist_name, itemData.Selected);
                holder.setViewSelected(R.id.playlist_artist, itemData.Selected);
                holder.setViewSelected(R.id.playlist_State, itemData.Selected);

                // Numbers rows from 1, so position 0 shows "1".
                holder.setTextView(R.id.playlist_index, ((position + 1) + ""));
                holder.setTextView(R.id.playlist_name, itemData.Key);
                holder.setTextView(R.id.playlist_artist, itemData.Value);

                holder.setClickListener(R.id.playlist_root, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 停止,播放都在此处实现
                        PlayOrPauseMusicInPlayList(holder, position, itemData);
                    }
                });
                holder.setClickListener(R.id.playlist_remove, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RemoveLocalMusic(position, itemData);
                    }
                });
            }
        };

        MyBaseDecoration decoration = new MyBaseDecoration();
        int offset = ColorUtil.dp2px(parent, 5);
        decoration.setDividerLookup(new MySimpleDividerLookup(1, getResources().getColor(R.color.myDecoration), offset, offset));
        mMusicPlayListView.addItemDecoration(decoration);

        mMusicPlayListView.setLayoutManager(mLayoutManager);
        mMusicPlayListView.setAdapter(mAdapter);
    }

    /**
     * Compares the tapped row with the queue index: the same row toggles play and pause, and
     * another row moves the selection and starts playing. Example: queue index 2 and a tap on row
     * 5 selects row 5, sets the queue index to 5, clears row 2 and calls parent.Play.
     */
    private void PlayOrPauseMusicInPlayList(final BaseViewHolder holder, final int position, final BaseItemBean itemData) {
        int pos = MusicMediaManager.getQueueIndex();
        if (pos == position) {
            // 如果是当前队列中的这首歌，点击后就是播放/暂停切换
            parent.PlayOrPause(mPlayOrPause);
        } else {
            //---  修改选中状态,并刷新RecyclerView
            itemData.Selected = true;
            holder.setViewSelected(R.id.playlist_root, true);
            holder.setViewSelected(R.id.playlist_index, true);
            holder.setViewSelected(R.id.playlist_name, true);
            holder.setViewSelected(R.id.playlist_artist, true);
            holder.setViewSelected(R.id.playlist_State, true);

            MusicMediaManager.setQueueIndex(position);//  修改音乐队列中的索引
            //--- 修改上一个的选中状态,并刷新RecyclerView (a queue index past the end marks no row)
            if (mDatas.size() > pos) mAdapter.getItemData(pos).Selected = false;
            // The old row's holder exists only while it is on screen; otherwise
            // notifyDataSetChanged redraws it from its cleared flag.
            BaseViewHolder h = (BaseViewHolder) mMusicPlayListView.findViewHolderForAdapterPosition(pos);
            if (h != null) {
                h.setViewSelected(R.id.playlist_root, false);
                h.setViewSelected(R.id.playlist_index, false);
                h.setViewSelected(R.id.playlist_name, false);
                h.setViewSelected(R.id.playlist_artist, false);
                h.setViewSelected(R.id.playlist_State, false);
            } else {
                mAdapter.notifyDataSetChanged();
            }
            parent.Play(mPlayOrPause);
        }
    }

    /**
     * The track at the current queue index cannot be removed; other rows are removed only after
     * the confirm popup.
     */
    private void RemoveLocalMusic(final int position, final BaseItemBean itemData) {
        if (MusicMediaManager.getQueueIndex() == position) {
            ToastUtil.showToast(parent, R.string.delete_current_music_tips);
        } else {
            new XPopup.Builder(parent).dismissOnTouchOutside(false).asConfirm(getString(R.string.delete_music), getString(R.string.delete_music_tips), new OnConfirmListener() {
                @Override
                public void onConfirm() {
                    String filePath = itemData.Text;
                    String downLoadKey = (String) itemData.Params[0];
                    // Files under the app root path count as downloads; for them only that folder
                    // is rescanned, while other files lead to a scan with no path list.
                    boolean isDownLoad = filePath.contains(GlobalApplication.getAbsoluteRootPath());

                    File file = new File(filePath);
                    if (file.exists()) {
                        file.delete();
                    } else {
                        ToastUtil.showToast(parent, R.string.file_does_not_exist);
                    }

                    // Params[0] is the LocalTrack id set in onLoadMusicComplish, so the flag key
                    // removed is that id.
                    MySpUtils.removeDownLoadFlagByKey(parent, downLoadKey);
                    MySpUtils.removeItem(parent, "Music", filePath);

                    MyLogUtil.e(MyLogUtil.Music, "Path: " + filePath + ", isDownLoad: " + isDownLoad);
                    // Passes 10 to the progress popup for a downloaded file and 30 otherwise,
                    // matching the narrower or wider rescan below.
                    TimeOutHandler.ShowProgress(parent, isDownLoad ? 10 : 30, 5, getString(R.string.loading), null);
                    MusicMediaManager.StartToScanLocalMusic(parent, isDownLoad ? new String[]{GlobalApplication.getAbsoluteRootPath()} : null, null, parent);
                }
            }).bindLayout(R.layout.my_xpopup_confirm).show();
        }
    }

    private void initDownLoadList() {
        mDownLoadFigure = mRootView.findViewById(R.id.layout_download_figure);
        mDownLoadListView = mRootView.findViewById(R.id.rv_music_download);
        mDownLoadListView.setLayoutManager(new LinearLayoutManager(parent));

        mWifiMusicAdapter = new MyBaseAdapter<WifiMusic>(mContext, R.layout.item_wifi_music, null, false) {
            @Override
            public void bindViewHolder(final BaseViewHolder holder, final WifiMusic wifiMusic, int position) {
                holder.setTextView(R.id.wifi_music_name, wifiMusic.Name);
                holder.setTextView(R.id.wifi_music_size, wifiMusic.SizeDes);

                // Flag 1 shows only the delete button; flag 0 hides both buttons while the
                // progress layout is shown; flag -1 shows the download button.
                if (wifiMusic.DownLoadFlag > 0) {
                    holder.setVisibility(R.id.wifi_music_delete, View.VISIBLE);
                    holder.setVisibility(R.id.wifi_music_download_layout, View.GONE);
                    holder.setVisibility(R.id.wifi_music_download, View.INVISIBLE);
                } else {
                    holder.setVisibility(R.id.wifi_music_delete, View.INVISIBLE);
                    holder.setVisibility(R.id.wifi_music_download, (wifiMusic.DownLoadFlag == 0 ? View.INVISIBLE : View.VISIBLE));
                }
                holder.setClickListener(R.id.wifi_music_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RemoveUploadMusicOnServer(wifiMusic.DeleteUrl);
                    }
                });
                holder.setClickListener(R.id.wifi_music_download, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DownLoadMusicFromServer(holder, wifiMusic);
                    }
                });
            }
        };
        mDownLoadListView.setAdapter(mWifiMusicAdapter);
        int offset = ColorUtil.dp2px(parent, 5);
        MyBaseDecoration decoration = new MyBaseDecoration();
        decoration.setDividerLookup(new MySimpleDividerLookup(1, getResources().getColor(R.color.myDecoration), offset, offset));
        mDownLoadListView.addItemDecoration(decoration);
    }

    /**
     * Checks the URL and music folder, marks the track as downloading, registers a progress
     * listener keyed by the download URL, then starts the download. A folder that had to be
     * created, or permission asked for, ends this call, so the user must tap download again.
     */
    private void DownLoadMusicFromServer(final BaseViewHolder holder, final WifiMusic wifiMusic) {
        if (wifiMusic.DownLoadUrl == null || "".equals(wifiMusic.DownLoadUrl)) {
            ToastUtil.showToast(parent, getString(R.string.download_url_incorrect));
            return;
        }

        if (!checkMuiscFolder(GlobalApplication.getRootDir())) {
            return;
        }

        // Flag 0 hides the download button on later rebinds and changes the list hash, so a poll
        // during the download keeps that state.
        wifiMusic.DownLoadFlag = 0;
        mMusicFlagMap.put(wifiMusic.Id, wifiMusic.DownLoadFlag);

        holder.setVisibility(R.id.wifi_music_download, View.INVISIBLE);
        holder.setVisibility(R.id.wifi_music_download_layout, View.VISIBLE);
        final TextView downloadSpeed = holder.getView(R.id.wifi_music_download_speed);
        final ProgressBar progressBar = holder.getView(R.id.wifi_music_download_progress);
        final TextView progressRate = holder.getView(R.id.wifi_music_download_progress_text);

        downloadSpeed.setText("0 byte/s");
        progressBar.setProgress(0);
        progressRate.setText("0%");

        //  记录当前文件的存储时间,以便查询文件时候,设置为已下载状态
        MySpUtils.putLong(parent, "Music", GlobalApplication.getAbsoluteRootPath() + wifiMusic.Name, System.currentTimeMillis());

        // The listener key is the same URL that StartToDownLoad requests.
        ProgressManager.getInstance().addResponseListener(wifiMusic.DownLoadUrl, new ProgressListener() {
            @Override
            public void onProgress(ProgressInfo progressInfo) {
                int progress = progressInfo.getPercent();
                // Bytes per second turned into kilobytes; for example 204800 bytes/s shows as "200
                // kb/s".
                long speed = progressInfo.getSpeed() / 1024;

                downloadSpeed.setText(speed + " kb/s");
                progressBar.setProgress(progress);
                progressRate.setText(progress + "%");

                // The flag check lets the finish work run only once, even if more finished
                // progress events arrive.
                if (progressInfo.isFinish() && wifiMusic.DownLoadFlag != 1) {
                    MyLogUtil.e(MyLogUtil.Music, "=== Download:  100% ---> 完成");

                    wifiMusic.DownLoadFlag = 1;
                    IsMusicChanged = true;
                    mMusicFlagMap.put(wifiMusic.Id, wifiMusic.DownLoadFlag);
                    MySpUtils.SaveDownLoadFlag(parent, mMusicFlagMap);

                    holder.setVisibility(R.id.wifi_music_download_layout, View.GONE);

                    //  更新当前文件的存储时间,以便查询文件时候,设置为已下载状态
                    MySpUtils.putLong(parent, "Music", GlobalApplication.getAbsoluteRootPath() + wifiMusic.Name, System.currentTimeMillis());

                    // Deleting from the server after download is on unless the
                    // "key_music_auto_del" setting is false.
                    if (MySpUtils.getBoolean(parent, "Music", "key_music_auto_del", true))
                        RemoveUploadMusicOnServer(wifiMusic.DeleteUrl);
                }
            }

            @Override
            public void onError(long id, Exception e) {
                MyLogUtil.e(MyLogUtil.Music, "=== Download:  出错: " + e.getLocalizedMessage());
                // Error reports may come from the download thread, so the state and views are
                // changed on the UI thread.
                parent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Back to -1, so the download button appears again and the poll hash
                        // changes.
                        wifiMusic.DownLoadFlag = -1;
                        mMusicFlagMap.put(wifiMusic.Id, wifiMusic.DownLoadFlag);
                        progressBar.setProgress(0);
                        progressRate.setText("error");
                        holder.setVisibility(R.id.wifi_music_download, View.VISIBLE);
                    }
                });
            }
        });
        StartToDownLoad(wifiMusic);
    }

    /**
     * Sends a GET to the server's delete URL for the track; the toast tells the user the outcome.
     */
    private void RemoveUploadMusicOnServer(String deleteUrlPath) {
        if (deleteUrlPath == null || "".equals(deleteUrlPath)) {
            ToastUtil.showToast(parent, "远程删除失败: url 为空");
            return;
        }

        Request req = new Request.Builder().get().url(deleteUrlPath).build();
        mOkHttpClient.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                ToastUtil.showToastInThread(parent, R.string.action_failed);
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                response.close();
                ToastUtil.showToastInThread(parent, R.string.action_ok);
                // Resetting the hash lets the next poll redraw the list, which should then lack
                // the removed track.
                mLastMd5 = "";//  重置并强制刷新列表
            }
        });
    }

    private void StartToDownLoad(final WifiMusic wifiMusic) {
        String[] requestPermission;
        // Above Android P the read permission is requested, on P and lower the write permission;
        // the download runs only once the request is granted.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            requestPermission = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        } else {
            requestPermission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        RxPermissionsUtil.requestPermissions(this, requestPermission, new RxPermissionsUtil.OnRequestPermissionListener() {
            @Override
            public void onPermissionsAgree(Permission permission) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The name comes from the server, so it is checked to resolve inside
                            // the root folder; a name such as "../x.mp3" fails and is reported as
                            // a download error.
                            if (!isInsideFolder(GlobalApplication.getRootDir(), wifiMusic.Name)) {
                                throw new IOException("Invalid file name: " + wifiMusic.Name);
                            }
                            Request req = new Request.Builder().url(wifiMusic.DownLoadUrl).build();
                            Response response = mOkHttpClientForProgress.newCall(req).execute();
                            // An error status carries no music: it is reported as a failed download.
                            if (!response.isSuccessful()) {
                                response.close();
                                throw new IOException("Download failed: HTTP " + response.code());
                            }
                            // Copies the body to the local file in 1024-byte chunks until read
                            // returns -1.
                            InputStream in = response.body().byteStream();
                            File file = FileUtils.createLocalFile(wifiMusic.Name);
                            FileOutputStream out = new FileOutputStream(file);
                            BufferedInputStream bfin = new BufferedInputStream(in);
                            byte[] bs = new byte[1024];
                            int len;
                            while ((len = bfin.read(bs)) != -1) {
                                out.write(bs, 0, len);
                            }
                            out.flush();
                            out.close();
                            bfin.close();
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Sends the error to the listener registered under this URL, whose
                            // onError resets the flag to -1.
                            ProgressManager.getInstance().notifyOnErorr(wifiMusic.DownLoadUrl, e);
                        }
                    }
                }).start();
            }

            @Override
            public void onShouldShowRequestPermissionRationale() { }

            @Override
            public void onPermissionsFailCloseAsk() {
                RxPermissionsUtil.ShowSetPermissionPopupView(parent, "下载音乐需要读写权限，请到手机设置页面打开授权", false);
            }
        });
    }

    /**
     * Compares canonical paths, so ".." and links are resolved first. The separator is appended to
     * the base so a folder "/root/music2" does not count as inside "/root/music". Example: folder
     * "/root/music" and name "a.mp3" give "/root/music/a.mp3", which starts with "/root/music/"
     * and returns true.
     */
    private static boolean isInsideFolder(File folder, String name) throws IOException {
        if (folder == null || name == null) return false;
        String base = folder.getCanonicalPath();
        String target = new File(folder, name).getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Returns early before initDownLoadList has built the adapter. isImmediate is true only for
     * the call already on the UI thread; other calls post the refresh to it.
     */
    private void refreshWifiMusic(boolean isImmediate) {
        if (mWifiMusicAdapter == null) return;

        boolean canRefresh = shouldUpdateList();
        MyLogUtil.e(MyLogUtil.Music, "=== 比较_MD5:" + (canRefresh ? "需要刷新" : "无需刷新"));
        if (!canRefresh) return;


        if (isImmediate) {
            mWifiMusicAdapter.refreshDatas(mWifiMusics);
        } else {
            if (parent != null) {
                parent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWifiMusicAdapter.refreshDatas(mWifiMusics);
                    }
                });
            }
        }
    }

    /**
     * Has a side effect: a changed hash is stored as mLastMd5, so the same list is not redrawn
     * twice.
     */
    private boolean shouldUpdateList() {
        String nowMd5 = getCurMD5();

        if (TextUtils.equals(mLastMd5, nowMd5)) {
            return false;
        } else {
            mLastMd5 = nowMd5;
            return true;
        }
    }

    /**
     * Appends each track's id and flag after a fixed prefix and hashes the result with
     * ConvertUtils.encodeMD5. Example: ids "a" with flag -1 and "b" with flag 1 give "WifiMusic:
     * a-1b1", so any new, removed or changed track changes the hash.
     */
    public String getCurMD5() {
        int size = mWifiMusics.size();
        String singleMd5 = "WifiMusic: ";
        WifiMusic music;
        for (int i = 0; i < size; i++) {
            music = mWifiMusics.get(i);
            if (music == null || music.Id == null) continue;
            singleMd5 += (music.Id + music.DownLoadFlag);
        }
        singleMd5 = ConvertUtils.encodeMD5(singleMd5);
        return singleMd5;
    }

    /**
     *  点击剪切板操作
     * @param text
     */
    public void onClickCopy(String text) {
        // The clipboard service is fetched on first use and kept for later copies.
        if (mClipboardManager == null) {
            mClipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        }
        if (mClipboardManager == null) {
            return;
        }
        mClipboardManager.setText(text);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_music_play_next:
                parent.PlayNextMusic();
                break;
            case R.id.iv_music_play_or_pause:
                parent.PlayOrPause(mPlayOrPause);
                break;
            case R.id.tv_upload_share:
                // Copies the upload page address for the current share id.
                onClickCopy(MUSIC_UPLOAD_PATH + parent.getShareId());
                ToastUtil.showToast(parent, "分享链接已经复制");
                break;
            default:
                break;
        }
    }

    /**
     * Resets the mini player for the new track at zero progress, moves the selection from the
     * previous queue index to the current one and scrolls to it. Each index is used only when it
     * falls inside mDatas.
     */
    public void onMusicPrepared(LocalTrack localTrack) {
        ReloadMusicInfo(localTrack, 0.0f);

        int index = MusicMediaManager.getQueueIndex();
        int preIndex = MusicMediaManager.getPreQueueIndex();
        MyLogUtil.e(MyLogUtil.P, "上次播放: " + (preIndex + 1));
        if (mDatas.size() > preIndex) {
            mDatas.get(preIndex).Selected = false;
        }
        if (mDatas.size() > index) {
            mDatas.get(index).Selected = true;
            MoveToPosition(index, false);
        }
        mAdapter.notifyDataSetChanged();
        parent.DownLoadMD5Check();
    }

    public void ReloadMusicInfo(LocalTrack localTrack, float progress) {
        //  修改顶部播放控制器的状态
        mMusicName.setText(localTrack.getTitle());
        mArtistName.setText(localTrack.getArtist());

        // progress is a fraction from 0 to 1, and the ring takes a percent, so 0.25 becomes 25.
        mPlayProgress.setPercent(progress * 100);
        mPlayduration.setText(getProgressText(localTrack, progress));

        mPlayOrPause.setSelected(parent.getPlayState());
    }

    /**
     * Elapsed time is the duration times the fraction; example: 200000 ms at 0.25 gives 50000 ms
     * elapsed, shown before the total.
     */
    private String getProgressText(LocalTrack localTrack, float progress) {
        long duration = localTrack.getDuration();
        return parent.formatTimeStr((long) (duration * progress)) + "/" + parent.formatTimeStr(duration);//  进度条控制
    }

    /**
     * Turns the player position into a fraction of the queued track's duration; example: 30000 of
     * 120000 ms gives 0.25, or 25 percent on the ring.
     */
    public void setPlayProgress(int currentPosition) {
        int size = MusicMediaManager.getLocalTracks().size();
        if (size == 0) {
            return;
        }
        LocalTrack localTrack = MusicMediaManager.getLocalTrackInQueue();
        if (localTrack == null) {
            return;
        }
        float progress = (float) currentPosition / localTrack.getDuration();
        mPlayProgress.setPercent(progress * 100);
        mPlayduration.setText(getProgressText(localTrack, progress));
    }

    /**
     * Scrolls only when needed: positions outside the visible range jump with scrollToPosition,
     * and a visible one is moved to the top only when hasClick is true.
     */
    public void MoveToPosition(int posItem, boolean hasClick) {
        int firstItem = mLayoutManager.findFirstVisibleItemPosition();
        // One is taken off, so the last visible row counts as outside the range and is jumped to.
        int lastItem = mLayoutManager.findLastVisibleItemPosition() - 1;
        if (posItem < firstItem) {
            // 如果跳转位置在第一个可见项之前，直接跳转
            mMusicPlayListView.scrollToPosition(posItem);
        } else if (posItem > lastItem) {
            // 如果跳转位置在最后一个可见项之后，直接跳转
            mMusicPlayListView.scrollToPosition(posItem);
        } else if (hasClick) {
            // 如果在该可见范围内，则直接滚动
            int top = mMusicPlayListView.getChildAt(posItem - firstItem).getTop();
            mMusicPlayListView.scrollBy(0, top);
        }
    }

    public void setPlayOrPauseState(LocalTrack localTrack) {
        if (localTrack != null) {
            ReloadMusicInfo(localTrack, 0.0f);
        }
    }

    /**
     * Clears the row at the previous or next queue index, by direction, then selects the current
     * queue index and scrolls to it.
     */
    public void setPlayPreOrNextState(LocalTrack localTrack, boolean isPrevious) {
        if (localTrack != null) {
            ReloadMusicInfo(localTrack, 0.0f);
        }

        int index;
        if (isPrevious) {
            index = MusicMediaManager.getPreQueueIndex();
        } else {
            index = MusicMediaManager.getNextQueueIndex();
        }
        if (mDatas.size() > index) {
            mDatas.get(index).Selected = false;
        }

        index = MusicMediaManager.getQueueIndex();
        if (mDatas.size() > index) {
            mDatas.get(index).Selected = true;
            MoveToPosition(index, false);
        }
        mAdapter.notifyDataSetChanged();
        parent.DownLoadMD5Check();
    }

    /**
     * parent can still be null when music finishes loading before onActivityCreated, so it is
     * taken from getActivity.
     */
    public void onLoadMusicComplish(List<LocalTrack> localTracks) {
        if (parent == null) {
            parent = (MusicShareActivity) getActivity();
        }

        if (localTracks != null && localTracks.size() > 0) {
            final List<BaseItemBean> rows = new ArrayList<>();

            int size = localTracks.size();
            int currentIndex = MusicMediaManager.getQueueIndex();

            if (Globals.DEBUG) {
                ToastUtil.showToastInThread(parent, "发现本地音乐：" + size + "首, 当前选择第 " + (currentIndex + 1) + " 首");
            }
            // A queue index past the end falls back to the first row; example: 4 tracks with index
            // 6 selects row 0.
            if (currentIndex > size - 1) currentIndex = 0;

            for (int i = 0; i < size; i++) {
                LocalTrack localTrack = localTracks.get(i);

                if (localTrack == null) continue;
                // Uses the time saved under the root path plus title when the track was
                // downloaded, 0 if none, and stores it in seconds as the row id.
                long timeStamp = MySpUtils.getLong(parent, "Music", GlobalApplication.getAbsoluteRootPath() + localTrack.getTitle(), 0);
                rows.add(BaseItemBean.builder(parent)
                        .setParams(new Object[]{localTrack.getId()})
                        .setId((int) (timeStamp / 1000))
                        .setText(localTrack.getPath())
                        .setKey(localTrack.getTitle())
                        .setValue(localTrack.getArtist())
                        .setSelected(i == currentIndex)
                        .build());
            }

            // Rows are built on the calling thread; only swapping them into mDatas and notifying
            // run on the UI thread, where the adapter reads mDatas.
            parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDatas.clear();
                    mDatas.addAll(rows);
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                        parent.DownLoadMD5Check();
                    }
                }
            });
        }
    }

    /**
     * Clears flags only in memory; they reach MySpUtils the next time they are saved. The empty
     * hash lets the next poll redraw with every track at -1.
     */
    public void resetDownloadFrag() {
        mMusicFlagMap.clear();
        mLastMd5 = "";
        ToastUtil.showToast(parent, getString(R.string.clean_download_flag));
    }

    /**
     * Rebuilds the query so the next poll uses the current share id.
     */
    public void resetShareUrl() {
        mQueryReq = new Request.Builder().get().url(MUSIC_QUERY_PATH + parent.getShareId()).build();
        if (mUploadUtl != null)
            mUploadUtl.setText(MUSIC_UPLOAD_PATH + parent.getShareId());
    }

    /**
     * An existing plain file with the folder's name is deleted before the folder is created.
     */
    public boolean checkMuiscFolder(File folder) {
        if (folder.exists()) {
            if (folder.isDirectory()) return true;
            else folder.delete();
        }
        return RequestToCreateFolder(folder);
    }

    private boolean RequestToCreateFolder(File folder) {
        // Below Android M the folder is created at once and the result returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return folder.mkdirs();

        // From Android M on the request is answered later, so false is returned and the current
        // download stops; the toast on success asks the user to download again.
        RxPermissionsUtil.requestPermissions(
                this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new RxPermissionsUtil.OnRequestPermissionListener() {
                    @Override
                    public void onPermissionsAgree(Permission permission) {
                        if (!permission.name.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) return;
                        if (folder.mkdirs()) {
                            ToastUtil.showToast(getActivity(), getString(R.string.music_folder_exist) + "\n" + getString(R.string.download_again));
                        } else {
                            ToastUtil.showToast(getActivity(), getString(R.string.music_folder_not_exist));
                        }
                    }

                    @Override
                    public void onShouldShowRequestPermissionRationale() {
                        ToastUtil.showToast(getActivity(), getString(R.string.permission_storage));
                    }

                    @Override
                    public void onPermissionsFailCloseAsk() {
                        RxPermissionsUtil.ShowSetPermissionPopupView(getActivity(), getString(R.string.permission_storage), false);
                    }
                });
        return false;
    }
}
