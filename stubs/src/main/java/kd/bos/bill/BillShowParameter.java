/*
 * Host stand-in: the show parameter of a bill form.
 */
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

public class BillShowParameter extends BaseShowParameter {
}
