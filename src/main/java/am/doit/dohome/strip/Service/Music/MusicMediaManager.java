/*
 * Keeps the app-wide list of local music tracks and the position of the playing one, all in static
 * state. LoadLocalMusic asks for storage and audio permissions, reads tracks on a background
 * thread, sorts them by a per-path number stored in preferences (largest first), swaps them into
 * the shared list and notifies every registered load listener. The playing position is tied to a
 * track path saved in preferences, so syncQueueIndex can find the same track again after a reload.
 * StartToScanLocalMusic asks the media scanner to index folders first and can lead into a load.
 */
package am.doit.dohome.strip.Service.Music;

import am.doit.dohome.strip.Bean.LocalTrack;
import am.doit.dohome.strip.Global.GlobalApplication;
import am.doit.dohome.strip.R;
import am.doit.dohome.strip.Utils.MyLogUtil;
import am.doit.dohome.strip.Utils.MySpUtils;
import am.doit.dohome.strip.Utils.RxPermissionsUtil;

import android.Manifest;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tbruyelle.rxpermissions2.Permission;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MusicMediaManager {

    public interface MusicLoadListener {
        void onLoadMusicComplish(List<LocalTrack> tracks);
    }

    /**
     * Listeners are held through soft references, so this list alone does not stop a listener from
     * being reclaimed. An entry whose referent is gone stays in the list until it is removed or
     * cleared, and dispatch skips it.
     */
    private static List<SoftReference<MusicLoadListener>> mSoftRefs = new ArrayList<>();

    public static synchronized void CleanMusicLoadListener() {
        mSoftRefs.clear();
    }

    /**
     * Matches by identity, not equals, and removes only the first matching entry. Returns false
     * when the listener was never added or has already been reclaimed.
     */
    public static boolean RemoveMusicLoadListener(MusicLoadListener mlistener) {
        if (mSoftRefs == null) return false;
        synchronized (mSoftRefs) {
            int index = -1;
            int size = mSoftRefs.size();
            for (int i = 0; i < size; i++) {
                SoftReference<MusicLoadListener> softRef = mSoftRefs.get(i);
                if (softRef != null) {
                    MusicLoadListener myListener = softRef.get();
                    if (myListener != null) {
                        if (myListener == mlistener) {
                            index = i;
                            break;
                        }
                    }
                }
            }
            if (index != -1) {
                mSoftRefs.remove(index);
            }
            return index != -1;
        }
    }

    /**
     * Registers a listener only once. If the same object is already held, it is not added again
     * and false is returned, so repeated LoadLocalMusic calls with one listener still give one
     * callback per dispatch. Null is refused with false.
     */
    public static boolean AddMusicLoadListener(MusicLoadListener mlistener) {
        if (mlistener == null) return false;
        if (mSoftRefs == null) return false;
        synchronized (mSoftRefs) {
            int index = -1;
            int size = mSoftRefs.size();
            for (int i = 0; i < size; i++) {
                SoftReference<MusicLoadListener> softRef = mSoftRefs.get(i);
                if (softRef != null && softRef.get() == mlistener) {
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                mSoftRefs.add(new SoftReference<>(mlistener));
            }
            return index == -1;
        }
    }

    /**
     * Listeners run on the calling thread. From LoadLocalMusic that is the background loading
     * thread, not the main thread. Every listener receives the same list object.
     */
    public static synchronized void DispatchLoadMusicComplish(List<LocalTrack> tracks) {
        // A copy taken under the list's lock, so listeners added or removed meanwhile (also by a
        // listener itself) do not shift the list being walked.
        List<SoftReference<MusicLoadListener>> refs;
        synchronized (mSoftRefs) {
            refs = new ArrayList<>(mSoftRefs);
        }
        int size = refs.size();
        for (int i = 0; i < size; i++) {
            SoftReference<MusicLoadListener> softRef = refs.get(i);
            if (softRef != null) {
                MusicLoadListener listener = softRef.get();
                if (listener != null) {
                    listener.onLoadMusicComplish(tracks);
                }
            }
        }
    }

    /**
     * The one shared track list. getLocalTracks hands out this very object, and setLocalTracks
     * refills it in place, so anyone holding it sees later loads.
     */
    private static List<LocalTrack> LocalTrackList = new ArrayList<>();

    public static List<LocalTrack> getLocalTracks() {
        return LocalTrackList;
    }

    /**
     * Position in LocalTrackList of the current track. It is changed only by syncQueueIndex and
     * setQueueIndex.
     */
    private static int queueIndex = 0;

    public static LocalTrack getLocalTrackInQueue() {
        return getLocalTrackInQueue(queueIndex);
    }

    public static LocalTrack getLocalTrackInQueue(int posInQueue) {
        // A position at or past the end gives null instead of an exception; for example, position
        // 3 on a list of 3 returns null.
        if (LocalTrackList != null && posInQueue < LocalTrackList.size()) {
            return LocalTrackList.get(posInQueue);
        }
        return null;
    }

    public static int getQueueIndex() {
        return queueIndex;
    }

    /**
     * Stores idx as given, then saves that track's path so a later syncQueueIndex finds the same
     * track. If idx is past the end, the index still changes, but nothing is saved and null is
     * returned.
     */
    public static String setQueueIndex(int idx) {
        if (LocalTrackList.size() == 0) return null;
        queueIndex = idx;
        LocalTrack track = MusicMediaManager.getLocalTrackInQueue();
        if (track != null) {
            String musicPath = track.getPath();
            MySpUtils.putString(GlobalApplication.getContext(), MySpUtils.FILE_MUSIC, MySpUtils.KEY_MUSIC_PATH_BE_PLAYING, musicPath);
            return musicPath;
        }
        return null;
    }

    /**
     * Rebuilds queueIndex from the saved path. With no saved path, or one no longer in the list,
     * it falls back to position 0 and saves the first track's path. For example, a saved path
     * found at position 2 gives index 2 and returns that path unchanged.
     */
    public static String syncQueueIndex() {
        if (LocalTrackList.size() == 0) return null;
        String currentMusicPath = MySpUtils.getString(GlobalApplication.getContext(), MySpUtils.FILE_MUSIC, MySpUtils.KEY_MUSIC_PATH_BE_PLAYING, "");
        if (currentMusicPath == null || "".equals(currentMusicPath)) {
            queueIndex = 0;
            String path = LocalTrackList.get(0).getPath();
            MySpUtils.putString(GlobalApplication.getContext(), MySpUtils.FILE_MUSIC, MySpUtils.KEY_MUSIC_PATH_BE_PLAYING, path);
            return path;
        }
        int size = LocalTrackList.size();
        int queueIdx = 0;
        boolean isFinded = false;
        for (int i = 0; i < size; i++) {
            LocalTrack track = LocalTrackList.get(i);
            if (track != null && currentMusicPath.equals(track.getPath())) {
                queueIdx = i;
                isFinded = true;
                break;
            }
        }
        if (isFinded) {
            queueIndex = queueIdx;
            return currentMusicPath;
        } else {
            queueIndex = 0;
            String path = LocalTrackList.get(0).getPath();
            MySpUtils.putString(GlobalApplication.getContext(), MySpUtils.FILE_MUSIC, MySpUtils.KEY_MUSIC_PATH_BE_PLAYING, path);
            return path;
        }
    }

    /**
     * Steps back with wrap-around and leaves queueIndex itself unchanged. With 5 tracks, index 0
     * gives -1 + 5 = 4, and index 3 gives 2.
     */
    public static int getPreQueueIndex() {
        int preQueueIndex = queueIndex - 1;
        if (preQueueIndex < 0) {
            preQueueIndex += LocalTrackList.size();
        }
        return preQueueIndex;
    }

    public static int getNextQueueIndex() {
        // Steps forward with wrap-around. With 5 tracks, index 2 gives 3, and index 4 (the last)
        // gives 0.
        return (queueIndex < LocalTrackList.size() - 1) ? (queueIndex + 1) : (0);
    }

    /**
     * Sorts a scan apart, then swaps it in and syncs the index under the list's lock, so two loads
     * cannot mix their tracks. The index is a position in the sorted list, so syncing before
     * sorting would point at the wrong track.
     */
    private static void setLocalTracks(List<LocalTrack> scanned) {
        List<LocalTrack> songs = new ArrayList<>(scanned);
        if (songs.size() > 1) {
            Collections.sort(songs, new SortByCreateTime());
        }
        synchronized (LocalTrackList) {
            LocalTrackList.clear();
            LocalTrackList.addAll(songs);
            syncQueueIndex();
        }
    }

    /**
     * Adds the listener before asking for permissions, so it is registered by the time the loader
     * dispatches. Both storage read and audio record are requested, but only the storage grant
     * leads to a load.
     */
    public static void LoadLocalMusic(final FragmentActivity activity, MusicLoadListener mlistener) {
        AddMusicLoadListener(mlistener);
        RxPermissionsUtil.requestPermissions(activity, new String[]
                        {Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.RECORD_AUDIO},
                new RxPermissionsUtil.OnRequestPermissionListener() {
                    @Override
                    public void onPermissionsAgree(Permission permission) {
                        // Only the storage permission starts a load; a grant of audio recording
                        // does nothing here.
                        if (permission.name.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Swap the tracks in, then set the flag, then dispatch.
                                    setLocalTracks(new LocalMusic(activity).getLocalSongs());
                                    MySpUtils.putBoolean(activity, MySpUtils.FILE_MUSIC, MySpUtils.KEY_BT_MUSIC_LOADED_FLAG, true);
                                    // Passes the shared list itself, already sorted and with
                                    // queueIndex synced to it.
                                    DispatchLoadMusicComplish(LocalTrackList);
                                }
                            }).start();
                        }
                    }

                    @Override
                    public void onShouldShowRequestPermissionRationale() {
                        MyLogUtil.e(MyLogUtil.Music, "=== 由于本次拒绝 读取文件权限，加载音乐失败，直接退出MusicActivity");
                        // In this Activity form a plain refusal closes the activity; the Fragment
                        // form below only logs it.
                        activity.finish();
                    }

                    @Override
                    public void onPermissionsFailCloseAsk() {
                        MyLogUtil.e(MyLogUtil.Music, "=== 拒绝权限（不再询问），弹提示框 提示");
                        // A refusal with no further asking leaves only the dialog, whose confirm
                        // button closes the activity.
                        showTip(activity);
                    }
                });
    }

    /**
     * Same flow as the Activity form. The activity is fetched from the fragment at each use, that
     * is, when the thread runs or a callback fires.
     */
    public static void LoadLocalMusic(final Fragment fragment, MusicLoadListener mlistener) {
        AddMusicLoadListener(mlistener);
        RxPermissionsUtil.requestPermissions(fragment, new String[]
                        {Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.RECORD_AUDIO},
                new RxPermissionsUtil.OnRequestPermissionListener() {
                    @Override
                    public void onPermissionsAgree(Permission permission) {
                        if (permission.name.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    setLocalTracks(new LocalMusic(fragment.getActivity()).getLocalSongs());
                                    MySpUtils.putBoolean(fragment.getActivity(), MySpUtils.FILE_MUSIC, MySpUtils.KEY_BT_MUSIC_LOADED_FLAG, true);
                                    DispatchLoadMusicComplish(LocalTrackList);
                                }
                            }).start();
                        }
                    }

                    @Override
                    public void onShouldShowRequestPermissionRationale() {
                        // A plain refusal is only logged here, and the fragment's activity stays
                        // open.
                        MyLogUtil.e(MyLogUtil.Music, "=== onShouldShowRequestPermissionRationale()");
                    }

                    @Override
                    public void onPermissionsFailCloseAsk() {
                        MyLogUtil.e(MyLogUtil.Music, "=== onPermissionsFailCloseAsk()");
                        showTip(fragment.getActivity());
                    }
                });
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, so the user must press confirm,
     * which finishes the activity.
     */
    private static void showTip(final FragmentActivity activity) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setIcon(R.mipmap.ic_launcher);
        alert.setTitle("DoHome");
        alert.setMessage(R.string.permission_tip);
        alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
                dialog.dismiss();
            }
        });
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Start time of the most recent scan, shared by all scans. An older scan still running logs
     * its elapsed time from the newest start.
     */
    private static long startScanTime = 0;

    public interface MusicScanListener {
        void onMusicScanBegin();

        void onMusicScanComplish();
    }

    /**
     * Without musicPaths, the whole external storage root is scanned. The scanner reports each
     * path separately, so onMusicScanComplish fires once per path. This form never loads tracks;
     * the listener has to start that itself.
     */
    public static void StartToScanLocalMusic(final Fragment fragment, String[] musicPaths, final MusicScanListener listener) {
        if (listener != null) listener.onMusicScanBegin();
        String[] finalMusicPaths;
        if (musicPaths == null) {
            String defaultScanPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            finalMusicPaths = new String[]{defaultScanPath};
        } else {
            finalMusicPaths = musicPaths;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaScannerConnection.scanFile(fragment.getActivity(), finalMusicPaths, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        if (listener != null) listener.onMusicScanComplish();
                    }
                });
            }
        }).start();
    }

    /**
     * Without a scan listener, finishing the scan of the last path goes straight into
     * LoadLocalMusic with loadListener. With one, loading is left to that listener. The scanned
     * flag is set on every completion either way.
     */
    public static void StartToScanLocalMusic(final FragmentActivity activity, String[] musicPaths, final MusicScanListener scanListener, final MusicLoadListener loadListener) {
        if (scanListener != null) scanListener.onMusicScanBegin();
        String[] finalMusicPaths;
        if (musicPaths == null) {
            String defaultScanPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            finalMusicPaths = new String[]{defaultScanPath};
        } else {
            finalMusicPaths = musicPaths;
        }
        // Counts the paths still being scanned. With two paths it goes 2, 1, 0, so the load starts
        // only on the second completion.
        final AtomicInteger pathsLeft = new AtomicInteger(finalMusicPaths.length);
        new Thread(new Runnable() {
            @Override
            public void run() {
                startScanTime = System.currentTimeMillis();
                MyLogUtil.e(MyLogUtil.BTS, "=== 音乐扫描 开始= " + startScanTime);

                MediaScannerConnection.scanFile(activity, finalMusicPaths, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        MyLogUtil.e(MyLogUtil.MusicState, "=== MusicMediaMag: onScanCompleted-- 01");
                        long time = System.currentTimeMillis() - startScanTime;
                        MyLogUtil.e(MyLogUtil.BTS, "=== 音乐扫描 耗时= " + time + " ( " + (time / (1000)) + " 秒）");

                        if (scanListener != null) {
                            scanListener.onMusicScanComplish();
                        } else if (pathsLeft.decrementAndGet() == 0) {
                            // One load, once the last path is scanned.
                            LoadLocalMusic(activity, loadListener);
                        }
                        MySpUtils.putBoolean(activity, MySpUtils.FILE_MUSIC, MySpUtils.KEY_BT_MUSIC_SCANED_FLAG, true);
                    }
                });
            }
        }).start();
    }

    /**
     * Orders tracks by a long stored in preferences under each track's path, largest first. A path
     * with nothing stored reads as 0 and sorts last. For example, values 200 and 100 give -1, so
     * the 200 track comes first. Each comparison reads preferences twice.
     */
    private static class SortByCreateTime implements Comparator<LocalTrack> {
        @Override
        public int compare(LocalTrack o1, LocalTrack o2) {
            long time1 = MySpUtils.getLong(GlobalApplication.getContext(), MySpUtils.FILE_MUSIC, o1.getPath(), 0);
            long time2 = MySpUtils.getLong(GlobalApplication.getContext(), MySpUtils.FILE_MUSIC, o2.getPath(), 0);
            if (time1 < time2) {
                return 1;
            } else if (time1 > time2) {
                return -1;
            } else {
                return 0;
            }
        }
    }

}
