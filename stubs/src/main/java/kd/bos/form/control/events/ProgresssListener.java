/*
 * Host stand-in: listens to a progress bar's periodic polls.
 */
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent e);
}
