/*
 * Plain holder for one USB device's usbvid, usbpid, name, manufacturer name and serial, built in
 * UsbSettingActivity from each device KiccUsbModule reports.
 */
package kr.co.zendero.easycarda;

public class UsbList {

    /**
     * Fields are package-private; UsbAdapter and UsbSettingActivity read them directly rather than
     * through the getters, so the getters and setters are a second path to the same values.
     */
    int usbvid;
    int usbpid;
    String usbname;
    String usbmanname;
    String usbserial;

    public int getUsbvid() {
        return usbvid;
    }

    public void setUsbvid(int usbvid) {
        this.usbvid = usbvid;
    }

    public int getUsbpid() {
        return usbpid;
    }

    public void setUsbpid(int usbpid) {
        this.usbpid = usbpid;
    }

    public String getUsbname() {
        return usbname;
    }

    public void setUsbname(String usbname) {
        this.usbname = usbname;
    }

    public String getUsbmanname() {
        return usbmanname;
    }

    public void setUsbmanname(String usbmanname) {
        this.usbmanname = usbmanname;
    }

    public String getUsbserial() {
        return usbserial;
    }

    public void setUsbserial(String usbserial) {
        this.usbserial = usbserial;
    }

    public UsbList(int usbvid, int usbpid, String usbname, String usbmanname, String usbserial) {
        this.usbvid = usbvid;
        this.usbpid = usbpid;
        this.usbname = usbname;
        this.usbmanname = usbmanname;
        this.usbserial = usbserial;
    }
}
