/*
 * Once a second, reads and clears the byte counts of the input and output monitoring streams, plus
 * the frame count when enabled, and reports them to the panel both as a title string and as raw
 * numbers. The timer starts only in setStreams, since updateInfo reads both streams. The public
 * getters use the same clearing reads, so a value taken through them is missing from the next
 * timed update.
 */
package nn.pp.rc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

public class TrafficMonitor implements ActionListener {

    MonitoringStream in;
    MonitoringStream out;
    IServerConsoleComponent panel;
    GenericTimer timer;
    boolean showFPS = false;
    int fpsCount = 0;

    public TrafficMonitor(IServerConsoleComponent panel) {
        this.panel = panel;
        // Fires updateInfo every 1000 ms once started, so each count is per second.
        timer = new GenericTimer(1000, this, this.panel);
    }

    public void setStreams(MonitoringStream in, MonitoringStream out) {
        this.in = in;
        this.out = out;
        timer.start();
    }

    public void enableFPS(boolean enabled) {
        showFPS = enabled;
    }

    /**
     * Synchronized with getAndClearFPS, so no frame is lost between the read and the reset.
     */
    public void increaseFPSCount() {
        synchronized (this) {
            fpsCount++;
        }
    }

    private int getAndClearFPS() {
        synchronized (this) {
            int ret = fpsCount;
            fpsCount = 0;
            return ret;
        }
    }

    public void actionPerformed(ActionEvent evt) {
        updateInfo();
    }

    public long getInData() {
        MonitorData ret = in.getAndClearIn();
        return ret.countC;
    }

    public long getOutData() {
        return out.getAndClearOut();
    }

    public int getFpsCount() {
        return getAndClearFPS();
    }

    private void updateInfo() {
        String status = "";
        MonitorData data = in.getAndClearIn();
        int out = this.out.getAndClearOut();
        int fps = 0;

        if (showFPS) {
            fps = getAndClearFPS();
            status += " " + T.__("Fps:") + " " + fps;
        }

        status += MessageFormat.format(" " + T.__("In: {0} Out: {1}"),
                formatTrafficData(data.countC),
                formatTrafficData(out));

        panel.setTitle(status);
        panel.setTrafficData(data.countC, out, fps);

    }

    /**
     * Uses integer division above 1024: 3000 gives "2 KB/s", while exactly 1024 stays "1024 B/s".
     */
    public static String formatTrafficData(int value) {
        String ret;

        if (value > 1024) {
            ret = Integer.toString(value / 1024) + " " + T.__("KB/s");
        } else {
            ret = Integer.toString(value) + " " + T.__("B/s");
        }

        return ret;
    }

    public void stopUpdates() {
        if (timer != null && timer.isRunning()) {
            timer.stop();
        }
    }
}
