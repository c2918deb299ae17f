/*
 * Groups mutable string tags and a debug switch on a subclass of LogUtils, so callers reach them
 * alongside the inherited logging helpers.
 */
package am.doit.dohome.strip.Utils;

import am.doit.dohome.strip.SuperUtils.LogUtils;

public class MyLogUtil extends LogUtils {

    /**
     * Every tag opens with the same bracket character. Crash is the only one that also closes with
     * the matching bracket.
     */
    public static String Music = "【Mu";
    public static String MusicState = "【Mus";
    public static String TIME = "【T";
    public static String TIMER = "【TT";
    public static String TIMEZONE = "【TZ";
    public static String TIMEOUT = "【TO";
    public static String P = "【P";
    public static String BT = "【B";
    public static String BTB = "【Bb";
    public static String BTK = "【Bk";
    public static String BTT = "【Bt";
    public static String BTS = "【Bs";
    public static String BTR = "【Br";
    public static String BTF = "【Bf";
    public static String FRAG = "【F";
    public static String Debug = "【DDD";
    public static String Heart = "【H";
    public static String DD = "【DD";
    public static String Permission = "【Permission";
    public static String Crash = "【Crash】";
    public static String TEST = "【Test";

    public static String Mic = "【M";


    /**
     * Nothing here assigns it, so it reads false until some caller sets it.
     */
    public static boolean DEBUG;




}
