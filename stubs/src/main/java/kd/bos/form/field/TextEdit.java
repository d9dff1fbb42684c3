/*
 * Host stand-in: a text field's editor (its button fires click).
 */
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
