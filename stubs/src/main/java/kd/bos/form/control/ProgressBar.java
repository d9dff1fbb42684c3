/*
 * Host stand-in: a progress bar. Once started, the host polls it: each poll fires onProgress of
 * its listeners and shows the percent and text they set. Here the polls happen while the user
 * waits (the runner's "wait" action, pollRunning).
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.stub.FormView;
import kd.bos.stub.Screen;

public class ProgressBar extends Control {

    private static final List<ProgressBar> RUNNING = new CopyOnWriteArrayList<>();

    private final List<ProgresssListener> listeners = new ArrayList<>();
    private int percent;
    private String text;

    public void addProgressListener(ProgresssListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void setPercent(int percent, String text) {
        if (percent != this.percent || text != null && !text.equals(this.text)) {
            Screen.log("[" + view.getFormId() + "] " + key + ": " + percent + "% " + (text == null ? "" : text));
        }
        this.percent = percent;
        this.text = text;
    }

    public void start() {
        if (!RUNNING.contains(this)) {
            RUNNING.add(this);
        }
    }

    public void stop() {
        RUNNING.remove(this);
    }

    public void run(boolean run) {
        if (run) {
            start();
        } else {
            stop();
        }
    }

    public int getPercent() {
        return percent;
    }

    public String getText() {
        return text;
    }

    /** One poll of the host: the listeners set the progress shown. */
    public void poll() {
        ProgressEvent e = new ProgressEvent(this);
        e.setProgress(percent);
        e.setText(text);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(e);
        }
        setPercent(e.getProgress(), e.getText());
    }

    /**
     * Polls the running bars of open forms every 100 ms until no form with a running bar is open
     * or nothing has changed on the screen for idleMillis (at most a minute).
     */
    public static void pollRunning(long idleMillis) {
        long idleSince = System.currentTimeMillis();
        long end = idleSince + 60_000L;
        while (System.currentTimeMillis() < end) {
            int seen = Screen.peek().size();
            for (ProgressBar b : RUNNING) {
                if (((FormView) b.view).isClosed()) {
                    RUNNING.remove(b);
                } else {
                    b.poll();
                }
            }
            RUNNING.removeIf(b -> ((FormView) b.view).isClosed());
            if (RUNNING.isEmpty()) {
                return;
            }
            long now = System.currentTimeMillis();
            if (Screen.peek().size() != seen) {
                idleSince = now;
            } else if (now - idleSince >= idleMillis) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
