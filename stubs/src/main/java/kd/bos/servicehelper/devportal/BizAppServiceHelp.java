/*
 * Host stand-in: business app lookups. Apps are known here by their number only, which also
 * serves as their id.
 */
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {

    public static String getAppIdByAppNumber(String number) {
        return number;
    }
}
