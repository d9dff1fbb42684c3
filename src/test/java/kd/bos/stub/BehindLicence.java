package kd.bos.stub;

import kd.bos.form.FormShowParameter;

/**
 * For tests only: a form whose preOpenForm always cancels its opening (the licence check) is
 * made by the stand-in, and its later events are fired, so that the jobs behind the check can be
 * tested.
 */
public final class BehindLicence {

    private BehindLicence() {
    }

    public static FormView open(FormShowParameter param) {
        return FormView.openAfterPreOpen(param, null);
    }
}
