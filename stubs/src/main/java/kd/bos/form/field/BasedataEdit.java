/*
 * Host stand-in: a basedata field's editor and its lookup (F7) listeners.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    /**
     * These listener lists are only stored and handed out by this class, which never calls them
     * itself. The host editor fires them when its lookup opens and when a pick is written.
     */
    private final List<BeforeF7SelectListener> beforeF7 = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7 = new ArrayList<>();
    private boolean batchFill = true;

    public void addBeforeF7SelectListener(BeforeF7SelectListener l) {
        beforeF7.add(l);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener l) {
        afterF7.add(l);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7;
    }

    public List<AfterF7SelectListener> getAfterF7SelectListeners() {
        return afterF7;
    }

    public void setF7BatchFill(boolean batchFill) {
        this.batchFill = batchFill;
    }

    public boolean isF7BatchFill() {
        return batchFill;
    }
}
