/*
 * Host stand-in: the purpose of a confirm.
 */
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete
}
