/*
 * Intent action names for the request and response broadcasts to the control app.
 */
package kr.co.zendero.ezctrl;

public class Define {

	public static final String EzctrlReqAction = "com.kicc.ezctrl.ACTION_REQ_BROADCAST";
	public static final String EzctrlResAction = "com.kicc.ezctrl.ACTION_RES_BROADCAST";
}
