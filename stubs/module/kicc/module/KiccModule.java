/*
 * Stand-in for kicc.module.KiccModule, the card hardware maker's native module, which no registry
 * serves. It does the module's work for this app with the members the app calls: it builds and
 * checks reader frames, talks to the payment network server over TCP (a line protocol of its own,
 * answered by the network stand-in in stubs/host) and keeps the downloaded shop in a file.
 */
package kicc.module;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Properties;

public class KiccModule {

	private static final Charset EUC_KR = Charset.forName("EUC-KR");
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 30000;
	private static final String SHOP_FILE = "shopinfo.properties";

	// What the last approval request was, so that KiccRollBack can ask to cancel it.
	private static String lastTid = "";
	private static String lastTranNo = "";

	public static byte[] KiccApproval(int a, String msg, int msgLen, int b, String signFile, String emv, String ip,
			int port, int c, String van, String tid, String tranNo, String path) {
		return approve("APPR", msg, msgLen, emv, ip, port, tid, tranNo);
	}

	public static byte[] KiccApprovalBarcode(int a, String msg, int msgLen, int b, String signFile, String emv,
			String ip, int port, int c, String van, String tid, String tranNo, String path) {
		return approve("BARC", msg, msgLen, emv, ip, port, tid, tranNo);
	}

	/** Asks the server to cancel the last approval request: "code|msg", 0 = cancelled. */
	public static byte[] KiccRollBack(String ip, int port, int c, String van, String path) {
		return answer(exchange(ip, port, "ROLLBACK|" + lastTid + "|" + lastTranNo)).getBytes(EUC_KR);
	}

	/** Downloads the shop and keeps its fields under path: "0|msg" when downloaded. */
	public static byte[] KiccDownShopInfo(String bizNo, String unused, String tid, String timeout, String tel,
			String ip, int port, String path) {
		String[] reply = answer(exchange(ip, port, "SHOP|" + bizNo + "|" + tid + "|" + tel)).split("\\|", 2);
		if (!"0".equals(reply[0]) || reply.length < 2)
			return (reply[0] + "|" + (reply.length < 2 ? "" : reply[1])).getBytes(EUC_KR);
		Properties shop = new Properties();
		for (String field : reply[1].split(";")) {
			int eq = field.indexOf('=');
			if (eq > 0)
				shop.setProperty(field.substring(0, eq), field.substring(eq + 1));
		}
		File dir = new File(path);
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(dir, SHOP_FILE))) {
			shop.store(new java.io.OutputStreamWriter(out, "UTF-8"), null);
		} catch (Exception e) {
			return ("-1|" + e.getMessage()).getBytes(EUC_KR);
		}
		return "0|가맹점 다운로드 완료".getBytes(EUC_KR);
	}

	/** One kept shop field: "0|code|value", or "-1|code|" when it is not kept. */
	public static byte[] KiccGetShopInfo(String code, String path) {
		Properties shop = new Properties();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(new File(path, SHOP_FILE)), "UTF-8")) {
			shop.load(in);
		} catch (Exception e) {
			return ("-1|" + code + "|").getBytes(EUC_KR);
		}
		String value = shop.getProperty(code);
		return (value == null ? "-1|" + code + "|" : "0|" + code + "|" + value).getBytes(EUC_KR);
	}

	/**
	 * A whole reader frame as upper-case hex text: STX, a two-byte length L (the frame is L + 4 bytes),
	 * a zero byte, CMD, GCD, JCD, the data, ETX, then the XOR and the sum of the bytes from the
	 * length to ETX.
	 */
	public static byte[] JNIsetPacketDataHex(int cmd, int gcd, int jcd, String dataHex, int dataHexLen, int d) {
		int dataLen = dataHexLen / 2;
		byte[] f = new byte[dataLen + 10];
		f[0] = 0x02;
		f[1] = (byte) ((f.length - 4) >> 8);
		f[2] = (byte) (f.length - 4);
		f[4] = (byte) cmd;
		f[5] = (byte) gcd;
		f[6] = (byte) jcd;
		for (int i = 0; i < dataLen; i++)
			f[7 + i] = (byte) Integer.parseInt(dataHex.substring(2 * i, 2 * i + 2), 16);
		f[f.length - 3] = 0x03;
		f[f.length - 2] = xor(f, f.length - 2);
		f[f.length - 1] = sum(f, f.length - 1);
		StringBuilder sb = new StringBuilder();
		for (byte b : f)
			sb.append(String.format("%02X", b & 0xff));
		return sb.toString().getBytes(EUC_KR);
	}

	/** 0 for a whole, valid frame; 6 for what is no frame (an ACK, a NAK); 1 for a broken frame. */
	public static int JNIpacketAnalyze(String frameHex, int hexLen, int d) {
		if (hexLen < 2 || !frameHex.startsWith("02"))
			return 6;
		byte[] f = new byte[hexLen / 2];
		for (int i = 0; i < f.length; i++)
			f[i] = (byte) Integer.parseInt(frameHex.substring(2 * i, 2 * i + 2), 16);
		if (f.length < 10 || (((f[1] & 0xff) << 8) | (f[2] & 0xff)) + 4 != f.length)
			return 1;
		if (f[f.length - 3] != 0x03 || f[f.length - 2] != xor(f, f.length - 2) || f[f.length - 1] != sum(f, f.length - 1))
			return 1;
		return 0;
	}

	private static byte xor(byte[] f, int end) {
		byte x = 0;
		for (int i = 1; i < end; i++)
			x ^= f[i];
		return x;
	}

	private static byte sum(byte[] f, int end) {
		int s = 0;
		for (int i = 1; i < end - 1; i++)
			s += f[i] & 0xff;
		return (byte) s;
	}

	/** The server's own "code|msg" line, or the module's when there was no answer. */
	private static String answer(String[] reply) {
		return "0".equals(reply[0]) ? reply[1] : reply[0] + "|" + reply[1];
	}

	private static byte[] approve(String kind, String msg, int msgLen, String emv, String ip, int port, String tid,
			String tranNo) {
		lastTid = tid;
		lastTranNo = tranNo;
		String body = msg.length() > msgLen ? msg.substring(0, msgLen) : msg;
		String[] reply = exchange(ip, port, kind + "|" + tid + "|" + tranNo + "|" + (emv == null ? "" : emv) + "|" + body);
		// an answer is "0|fields|msg"; a failure "code||msg", in the same three parts
		return (reply[0] + ("0".equals(reply[0]) ? "|" : "||") + reply[1]).getBytes(EUC_KR);
	}

	/**
	 * Sends one request line and reads one answer line: {"0", answer} on an answer, {code, message}
	 * when there is none. A refused or failed connection gives -1001; a request sent with no answer
	 * in time, or the line closed before one, gives -2031, which the app answers with a rollback.
	 */
	private static String[] exchange(String ip, int port, String request) {
		try (Socket s = new Socket()) {
			try {
				s.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
			} catch (Exception e) {
				return new String[] { "-1001", "서버 연결 실패 " + e.getMessage() };
			}
			s.setSoTimeout(READ_TIMEOUT);
			s.getOutputStream().write((request.replace('\n', ' ') + "\n").getBytes(EUC_KR));
			s.getOutputStream().flush();
			String line;
			try {
				line = new BufferedReader(new InputStreamReader(s.getInputStream(), EUC_KR)).readLine();
			} catch (SocketTimeoutException e) {
				line = null;
			}
			if (line == null)
				return new String[] { "-2031", "서버 응답 없음" };
			return new String[] { "0", line };
		} catch (Exception e) {
			return new String[] { "-1002", "통신 오류 " + e.getMessage() };
		}
	}
}
