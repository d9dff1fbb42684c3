/*
 * Form plugin class implementing ClickListener, with no members of its own.
 */
package kd.mmc.pdm.formplugin.basedata;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class testgetFileFormPlugin extends AbstractFormPlugin implements ClickListener{

}
