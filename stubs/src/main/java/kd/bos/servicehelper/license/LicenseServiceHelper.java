/*
 * Host stand-in: the licence service. There is no licence here: every check of a licence group
 * is refused, with a message naming the group and a cancel form parameter.
 */
package kd.bos.servicehelper.license;

import kd.bos.form.FormShowParameter;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkPerformGroup(String group) {
        FormShowParameter cancel = new FormShowParameter();
        cancel.setFormId("bos_licensecheck");
        return new LicenseCheckResult(Boolean.FALSE, "No licence for the group PRO_MMC_PC.".replace("PRO_MMC_PC", group), cancel);
    }
}
