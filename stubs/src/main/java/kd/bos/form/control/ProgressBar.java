/*
 * Host stand-in: a progress bar. Once started, the client polls it; each poll (tick) fires
 * onProgress at the listeners and shows the percentage and text they set. A changed state is
 * recorded on the Screen.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.stub.Screen;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();
    private int percent;
    private String text;
    private boolean running;

    public void addProgressListener(ProgresssListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void setPercent(int percent, String text) {
        show(percent, text);
    }

    public void setPercent(int percent) {
        show(percent, text);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    /** Whether the client keeps polling (true) or not. */
    public void run(boolean keepPolling) {
        running = keepPolling;
    }

    /** Stand-in support: whether the client polls the bar. */
    public boolean isRunning() {
        return running;
    }

    /** Stand-in support: one poll of the client. */
    public void tick() {
        ProgressEvent e = new ProgressEvent(this, percent, text);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(e);
        }
        show(e.getProgress(), e.getText());
    }

    private void show(int newPercent, String newText) {
        if (newPercent != percent || !java.util.Objects.equals(newText, text)) {
            Screen.log("[" + view.getFormId() + "] " + key + ": " + newPercent + "% " + (newText == null ? "" : newText.trim()));
        }
        percent = newPercent;
        text = newText;
    }
}
