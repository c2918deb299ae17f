// Stand-in for ProgressManager's ProgressInfo (me.jessyan.progressmanager.body): one snapshot of a download.
package me.jessyan.progressmanager.body;

public class ProgressInfo {
    private final int percent;
    private final long speed;
    private final boolean finish;

    public ProgressInfo(int percent, long speed, boolean finish) {
        this.percent = percent;
        this.speed = speed;
        this.finish = finish;
    }

    public int getPercent() { return percent; }

    /** Bytes per second since the previous report. */
    public long getSpeed() { return speed; }

    public boolean isFinish() { return finish; }
}
