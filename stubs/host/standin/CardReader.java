/*
 * Stand-in for the card reader, a device that is not rebuilt here. It answers the app's commands in
 * the layouts the app's handlers read, once for both links: UsbReader frames each answer, EzCtrlApp
 * sends it as a broadcast event. A run sets what the reader holds: the card, the number typed at its
 * ID-number prompt, the barcode it scans.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import kr.co.zendero.common.Util;
import kr.co.zendero.sign.kiccsign;

public class CardReader {

	private static final Charset EUC_KR = Charset.forName("EUC-KR");

	public String hwId = "##READER-0001";
	/** The IC card in the reader; null when there is none. */
	public String cardNumber = "9410123456789012";
	public String expiry = "2812";
	public String idNumber = "01012345678";
	public String barcode = "8801234567890";
	public boolean integrityOk = true;
	/** What the reader has been asked, as "CMD GCD JCD" in hex. */
	public final List<String> received = new ArrayList<>();
	/** What reached the reader's print port. */
	public final List<byte[]> printed = new ArrayList<>();

	/** One answer: CMD, GCD, JCD, the status and the data after it. */
	public static class Reply {
		public final int cmd, gcd, jcd, rcd;
		public final byte[] data;
		/** Sign data and typed text fill the frame from GCD on (USB) and RDATA whole (EzCtrl). */
		public final boolean raw;

		Reply(int cmd, int gcd, int jcd, int rcd, byte[] data, boolean raw) {
			this.cmd = cmd;
			this.gcd = gcd;
			this.jcd = jcd;
			this.rcd = rcd;
			this.data = data;
			this.raw = raw;
		}
	}

	/** The answers to one command; usb picks the card data layout of that link. */
	public synchronized List<Reply> answer(int cmd, int gcd, int jcd, byte[] data, boolean usb) {
		cmd &= 0xff;
		gcd &= 0xff;
		jcd &= 0xff;
		received.add(String.format("%02X %02X %02X", cmd, gcd, jcd));
		List<Reply> out = new ArrayList<>();
		String text = data == null ? "" : new String(data, EUC_KR);
		if (cmd == 0xFB && gcd == 0x11 && jcd == 0x02) {
			out.add(new Reply(cmd, gcd, jcd, 0x00, deviceInfo(), false));
		} else if (cmd == 0xFB && gcd == 0x11 && jcd == 0x30) {
			out.add(new Reply(cmd, gcd, jcd, 0x00, (integrityOk ? "G0" : "E2").getBytes(EUC_KR), false));
		} else if (cmd == 0xFB && gcd == 0x11 && jcd == 0x20) {
			if (cardNumber == null) {
				out.add(new Reply(cmd, gcd, jcd, 0xFF, "카드를 넣어주세요".getBytes(EUC_KR), false));
			} else {
				out.add(new Reply(cmd, gcd, 0x09, 0x00, new byte[0], false));
				out.add(new Reply(cmd, gcd, jcd, 0x02, usb ? usbCard() : ezCtrlCard(), false));
			}
		} else if (cmd == 0xFB && gcd == 0x0E && jcd == 0x02) {
			out.add(new Reply(cmd, gcd, jcd, 0x02, barcode.getBytes(EUC_KR), false));
		} else if (cmd == 0xAA) {
			out.add(new Reply(cmd, 0, 0, 0, signData(), true));
		} else if (cmd == 0xC3 && text.contains("식별번호")) {
			out.add(new Reply(0xC5, 0, 0, 0, idNumber.getBytes(EUC_KR), true));
		}
		// FB 11 34 (unlock), F6 (cancel), FB 11 23 and FB 11 36 are done without an answer.
		return out;
	}

	public synchronized void print(byte[] data) {
		printed.add(data);
	}

	/** The "EMV" tags this reader hands over with a card. */
	public byte[] emv() {
		return new byte[] { (byte) 0x9F, 0x27, 0x01, (byte) 0x80, (byte) 0x9F, 0x36, 0x02, 0x00, (byte) 0xA1 };
	}

	private byte[] deviceInfo() {
		// bytes 1-4 model, 5-24 unused, 25 the H/W id's length, 26-45 unused, 46.. the H/W id
		StringBuilder sb = new StringBuilder("R001");
		for (int i = 5; i <= 24; i++)
			sb.append('0');
		sb.append((char) hwId.length());
		for (int i = 26; i <= 45; i++)
			sb.append('0');
		return sb.append(hwId).toString().getBytes(EUC_KR);
	}

	private String track() {
		return cardNumber + "=" + expiry;
	}

	private byte[] usbCard() {
		// kind (4), 2 unused, the block length (2, BCD), the block, the EMV length (2, BCD), EMV.
		byte[] trackText = ("2:" + track() + "#").getBytes(EUC_KR);
		ByteArrayOutputStream block = new ByteArrayOutputStream();
		block.write(bcd(trackText.length, 2), 0, 2);
		block.write(trackText, 0, trackText.length);
		block.write("00010001000000000000000000".getBytes(EUC_KR), 0, 22);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("ICC0".getBytes(EUC_KR), 0, 4);
		out.write('0');
		out.write('0');
		out.write(bcd(block.size(), 2), 0, 2);
		out.write(block.toByteArray(), 0, block.size());
		out.write(bcd(emv().length, 2), 0, 2);
		out.write(emv(), 0, emv().length);
		return out.toByteArray();
	}

	private byte[] ezCtrlCard() {
		// kind [0,4), online flag [5], card [6,46), KSN, index, key status, key index, EMV mode,
		// the encrypted number (here the card number itself) [62,82) and a trailer.
		String s = "ICC0" + " " + "O" + pad(track(), 40) + "0001" + "0001" + "01" + "0001" + "21"
				+ pad(cardNumber, 20) + "00";
		return s.getBytes(EUC_KR);
	}

	/** Sign data as the reader's pad sends it: "GP", the key seed, the length and the image. */
	private byte[] signData() {
		try {
			File bmp = File.createTempFile("pad", ".bmp");
			try (FileOutputStream out = new FileOutputStream(bmp)) {
				out.write(padImage());
			}
			byte[] b = new Util().HexToByteArray(kiccsign.Kicc_Bmp2SignDataN(bmp.getPath()).substring(3));
			bmp.delete();
			return b;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A 128 x 64, 1-bit BMP with a stroke across it: what a customer signs on the pad. */
	static byte[] padImage() {
		byte[] f = new byte[1086];
		f[0] = 'B';
		f[1] = 'M';
		le(f, 2, 1086);
		le(f, 10, 62);
		le(f, 14, 40);
		le(f, 18, 128);
		le(f, 22, 64);
		f[26] = 1;
		f[28] = 1;
		le(f, 34, 1024);
		f[58] = (byte) 0xFF;
		f[59] = (byte) 0xFF;
		f[60] = (byte) 0xFF;
		for (int i = 62; i < f.length; i++)
			f[i] = (byte) 0xFF;
		for (int x = 10; x < 118; x++) {
			int y = 20 + (x % 24);
			f[62 + y * 16 + x / 8] &= (byte) ~(0x80 >> (x % 8));
		}
		return f;
	}

	private static void le(byte[] f, int at, int v) {
		f[at] = (byte) v;
		f[at + 1] = (byte) (v >> 8);
		f[at + 2] = (byte) (v >> 16);
		f[at + 3] = (byte) (v >> 24);
	}

	private static byte[] bcd(int value, int bytes) {
		return new Util().HexToByteArray(String.format("%0" + (bytes * 2) + "d", value));
	}

	private static String pad(String s, int width) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < width)
			sb.append(' ');
		return sb.toString();
	}
}
