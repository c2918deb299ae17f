/*
 * Holds app-wide compile-time values: player state codes, build info, crash-report ids,
 * device-type keys, bundle keys, request codes, music-loading values and preset color and effect
 * tables. The tables hold Android color ints and string resource IDs, which need getString to
 * become text. Nothing here is computed at runtime apart from the array initializers.
 */
package am.doit.dohome.strip.Global;

import am.doit.dohome.strip.R;

import android.graphics.Color;

public class Constants {
    /**
     * The player states are ordered from idle at -1 through complete at 3, with error at 99;
     * PLAYER_STATE_NO_PERMISSIONS further down uses 1000, so new states must avoid all of these
     * values.
     */
    public static final int PLAYER_STATE_IDEL = -1;
    public static final int PLAYER_STATE_PAUSE = 0;
    public static final int PLAYER_STATE_PLAYING = 1;
    public static final int PLAYER_STATE_STOP = 2;
    public static final int PLAYER_STATE_COMPLETE = 3;
    public static final int PLAYER_STATE_ERROR = 99;


    /**
     * The version name and the build number are separate values and are not derived from each
     * other.
     */
    public static final String APP_VERSION = "1.0.7";
    public static final int APP_BUILD = 6;

    public static final String BUGLY_ID = "YOUR_BUGLY_APP_ID";
    public static final String BUGLY_ID_KF = "YOUR_BUGLY_APP_ID_KF";
    public static final String BUGLY_ID_FB = "YOUR_BUGLY_APP_ID";

    public static final String LOCAL_TRACK_ARRAY = "tracks";

    /**
     * Suffix-style keys that tell device kinds apart; the comment marks the first as the low-power
     * color light.
     */
    public static final String DEV_TYPE_BT_COLOR_KEY = "_DT-BT-WYRGB";    // 低功耗彩光
    public static final String DEV_TYPE_BT_WARM_KEY = "_DT-BT-WY";
    public static final String DEV_TYPE_BT_STRIP_KEY = "_DT-BT-STRIP";

    public static final String GROUP_MAIN_ID = "Id_main";
    public static final String KEY_CHILD_NAME = "bt_child_name";
    public static final String KEY_CHILD_ID = "bt_child_id";
    public static final String KEY_GROUP_NAME = "bt_group_name";
    public static final String KEY_GROUP_ID = "bt_group_id";

    /**
     * Request codes, with enable-Bluetooth at 0, GPS at 1 and location permission at 2; they must
     * stay distinct so result callbacks can tell them apart.
     */
    public static final int REQUEST_CODE_OPEN_GPS = 1;
    public static final int REQUEST_CODE_PERMISSION_LOCATION = 2;
    public static final int REQUEST_ENABLE_BT = 0;

    public static final int MUSIC_LOAD_MIN = 5;
    public static final int MUSIC_LOAD_DOWN_LOAD = 10;
    public static final int MUSIC_LOAD_ALL_SDCARD = 30;
    public static final int OTP_REQ_FOR_MUSIC = 122;
    public static final int WIFI_REQ_FOR_MUSIC = 111;
    public static final int PLAYER_STATE_NO_PERMISSIONS = 1000;
    public static final int MUSIC_RES_STATE_OK = 100;

    /**
     * Ends with a question mark so query parameters can be appended straight onto the string.
     */
    public static final String URL_FEEDBACK = "http://vendor.example/api/feedback.php?";

    //可选色彩矩阵
    public static final int[] COLOR = new int[]{
            Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN,
            Color.GREEN, Color.YELLOW
    };
    //预设色彩效果
    public static final int[] BT_MODE_PRESET_EFFECT = new int[]{
            R.string.colorful_gradual, R.string.red_gradual, R.string.green_gradual,
            R.string.blue_gradual, R.string.yellow_gradual, R.string.cyan_gradual,
            R.string.purple_gradual, R.string.white_gradual, R.string.red_strobe,
            R.string.green_strobe, R.string.blue_strobe, R.string.yellow_strobe,
            R.string.red_green_gradual, R.string.red_blue_gradual,
            R.string.green_blue_gradual, R.string.red_green_jump,
            R.string.red_blue_jump, R.string.green_blue_jump, R.string.red_green_strobe,
            R.string.red_blue_strobe, R.string.green_blue_strobe,
            R.string.colorful_jump, R.string.colorful_strobe,
            R.string.white_strobe, R.string.rgb_gradual, R.string.rgb_jump, R.string.rgb_strobe
    };
    /**
     * Holds string resource IDs rather than text, one entry, the same length as SPEAKER_URL below.
     */
    public static final int[] SPEAKER_TITLE = new int[]{
            R.string.privacy
    };
    public static final String[] SPEAKER_URL = new String[]{
            "https://help.example/index/getOneArticle?id=135"
    };
}
