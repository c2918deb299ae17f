/*
 * Sets up process-wide state at application start and hands it out through static getters. In
 * order, onCreate stores the application context, registers the crash handler with this object as
 * its callback, picks the music root directory, loads the page config, starts the BLE manager and
 * builds two OkHttp clients. The getters return null until onCreate has run. changeAppLanguage
 * picks a locale from a saved preference or the system language, and createFolder makes sure a
 * path is a directory.
 */
package am.doit.dohome.strip.Global;

import am.doit.dohome.strip.Service.BLE.BleManager;
import am.doit.dohome.strip.Utils.MyLogUtil;
import am.doit.dohome.strip.Utils.MySpUtils;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import cn.edu.zafu.corepage.core.CoreConfig;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import me.jessyan.progressmanager.ProgressManager;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

public class GlobalApplication extends Application implements MyCrashHandler.OutEventExec {

    /**
     * A single-quoted JSON-style array with one page entry, which registers the Share page class
     * for CoreConfig.init.
     */
    private String pageJson = "[  {    'name': 'Share',    'class': 'am.doit.dohome.strip.Fragment.UploadShareFragment',    'params': ''  }]";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MyLogUtil.e("App", "======================== onCreate() ========================");
        //--------------------------------------------------
        context = getApplicationContext();
        MyCrashHandler.getInstance().init(this);
        initRootPath(this);
        CoreConfig.init(this, pageJson);
        BleManager.getInstance().initBle(this);
        //--------------------------------------------------
        mOkHttpClientForProgress = ProgressManager.getInstance().with(new OkHttpClient.Builder()).build();
        // The pool keeps up to 5 idle connections and drops each one after 1 minute of idleness.
        mOkHttpClient = new OkHttpClient.Builder().connectionPool(new ConnectionPool(5, 1, TimeUnit.MINUTES)).build();
    }


    /**
     * 捕获到 崩溃日志 事件时的统一出口。
     */
    @Override
    public void outEventExec() {
        MyLogUtil.e(MyLogUtil.Crash, "=== 捕获到一次Crash 发生 ####################################");
    }

    /**
     * =====================================================
     * 按保存的设置切换 APP 语言
     * =====================================================
     */
    public static void changeAppLanguage() {
        // 获取当前的语言环境 资源
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        // The fallback comes from the system locale: zh-CN gives 1, any other zh country such as
        // TW gives 2, and every other language gives 0.
        int defaultLang;
        if (config.locale.getLanguage().equals("zh")) {
            if (config.locale.getCountry().equals("CN"))
                defaultLang = 1;
            else
                defaultLang = 2;
        } else
            defaultLang = 0;
        // A saved "language" value wins, and the system-derived default applies only when none is
        // stored.
        int lang = MySpUtils.getInt(context, "language", defaultLang);
        // The saved value maps 0 to English, 1 to China, 2 to Taiwan, 3 to Japanese and 4 to
        // Germany; any other value falls back to China.
        switch (lang) {
            case 0:
                config.locale = Locale.ENGLISH;
                break;
            case 1:
                config.locale = Locale.CHINA;           //中国
                break;
            case 2:
                config.locale = Locale.TAIWAN;         // 中国 台湾
                break;
            case 3:
                config.locale = Locale.JAPANESE;
                break;
            case 4:
                config.locale = Locale.GERMANY;
                break;
            default:
                config.locale = Locale.CHINA;
                break;
        }
        // This relies on the context set in onCreate, so a call before onCreate throws
        // NullPointerException.
        resources.updateConfiguration(config, dm);
    }

    /**
     * The application context, not an activity, so holding it statically does not keep a screen
     * alive.
     */
    private static Context context;

    private static File mRootDir;

    private static OkHttpClient mOkHttpClientForProgress;
    private static OkHttpClient mOkHttpClient;


    public static Context getContext() {
        return context;
    }

    public static File getRootDir() {
        return mRootDir;
    }

    public static String getAbsoluteRootPath() {
        // File drops the trailing slash given to it in initRootPath, so the separator is added
        // back here; a root ending in WifiMusic becomes that path plus "/".
        return mRootDir.getAbsolutePath() + File.separator;
    }


    public static OkHttpClient getOkHttpClientForProgress() {
        return mOkHttpClientForProgress;
    }

    public static OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    /*
    ======================================================================
    获取 WifiMusic/ 根目录
    ======================================================================
     */
    private void initRootPath(Context context) {
        // Once set, the root is not worked out again.
        if (mRootDir != null) return;
        // Android 10 及以上使用 APP 专属音乐目录，否则使用外部存储根目录
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // If external storage is unavailable this can be null, and the File constructor below
            // then yields the relative path "WifiMusic".
            mRootDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        } else {
            mRootDir = Environment.getExternalStorageDirectory();
        }

        // This only names the directory and does not create it.
        mRootDir = new File(mRootDir, "WifiMusic/");
    }

    /*
    ======================================================================
    create folder
    ======================================================================
     */
    public static void createFolder(File outFolder) {
        // A missing path is created with its parents, and a plain file at the path is deleted and
        // replaced by a directory. The results of mkdirs and delete are not checked.
        if (!outFolder.exists()) {
            outFolder.mkdirs();
        } else {
            if (!outFolder.isDirectory()) {
                outFolder.delete();
                outFolder.mkdirs();
            }
        }
    }
}
