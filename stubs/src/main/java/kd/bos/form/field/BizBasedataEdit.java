/*
 * Host stand-in: the editor of a business basedata field (such as a production material).
 */
package kd.bos.form.field;

public class BizBasedataEdit extends BasedataEdit {
}
