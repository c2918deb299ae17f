/*
 * Makes one shared handler the process-wide default for uncaught exceptions and keeps the handler
 * that was there before. Nothing takes effect until init runs. On a crash it logs the stack trace,
 * runs the optional event, then hands the crash to the earlier handler so normal crash handling
 * still follows.
 */
package am.doit.dohome.strip.Global;

import am.doit.dohome.strip.Utils.MyLogUtil;

import android.util.Log;

/**
 * Default handler for uncaught exceptions: logs the crash, runs the registered event, then hands
 * the crash on to the handler that was installed before.
 */
public class MyCrashHandler implements Thread.UncaughtExceptionHandler {

    public interface OutEventExec {
        void outEventExec();
    }

    private OutEventExec mOutEventExec;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public static MyCrashHandler getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The holder class creates the instance on the first getInstance call, and class
     * initialisation makes that creation thread-safe.
     */
    private static class Holder {
        private static final MyCrashHandler INSTANCE = new MyCrashHandler();
    }

    public void init(OutEventExec outEventExec) {
        mOutEventExec = outEventExec;
        // Without this check a second init would record this handler as its own predecessor, and
        // uncaughtException would call itself endlessly. A repeat call only replaces the event.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        MyLogUtil.e(MyLogUtil.Crash, Log.getStackTraceString(e));
        if (mOutEventExec != null) mOutEventExec.outEventExec();
        // With no earlier handler the crash is only logged and the event run, then the thread
        // ends.
        if (mDefaultHandler != null) mDefaultHandler.uncaughtException(thread, e);
    }
}
