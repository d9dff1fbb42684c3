/*
 * Host stand-in: listens to a lookup's pick.
 */
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent e);
}
