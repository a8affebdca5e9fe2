/*
 * Callbacks that EzCtrlReceiver calls with each parsed reply, one method for each ACTION value it
 * handles.
 */
package kr.co.zendero.ezctrl;

import java.util.ArrayList;

public interface ReceiverListener {
	public void GetEmv(String emvData);
	public void GetSignPath(String port, String indicator, String xDataMin, String yDataMin, String xDataMax, String yDataMax);
	public void GetDeviceList(ArrayList<String> deviceList);
	public void GetEvent(String port, byte cmd, byte gcd, byte jcd, byte rcd, byte[] rdata);
}
