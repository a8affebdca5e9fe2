package kr.co.zendero.common;

public class Constants {
	// The app's working folder: shop data, the POS sequence and the sign file are kept here.
	public static String KICC_PATH = "/sdcard/kicc/";
	// The signature BMP is written to KICC_PATH + KICC_SIGN_FILENAME and read back from there.
	public static String KICC_SIGN_FILENAME = "sign.bmp";
}
