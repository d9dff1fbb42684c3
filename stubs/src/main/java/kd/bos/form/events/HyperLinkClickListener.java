/*
 * Host stand-in: listens to hyperlink cell clicks.
 */
package kd.bos.form.events;

@FunctionalInterface
public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent e);
}
