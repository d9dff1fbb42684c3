/*
 * Host stand-in for kd.bos.servicehelper.devportal.BizAppServiceHelp: an app's id from its number
 * (the number serves as the id here).
 */
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {

    public static String getAppIdByAppNumber(String appNumber) {
        return appNumber;
    }
}
