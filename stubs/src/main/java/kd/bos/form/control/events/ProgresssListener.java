/*
 * Host stand-in: the listener of a progress bar's polls (the host spells it so).
 */
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent e);
}
