/*
 * Mutable static debug, heartbeat and off-time values shared across the app.
 */
package am.doit.dohome.strip.Global;

public class Globals {

    public static boolean DEBUG;   // 是否调试
    public static boolean HEART;
    public static int OFF_HOUR;
    public static int OFF_MINU;
    public static int OFF_TIME;

}
