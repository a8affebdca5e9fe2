/*
 * Stand-in for the payment network's server (a card-payment network, not rebuilt). One small TCP
 * server on 127.0.0.1 that answers the line protocol of the kicc.module stand-in from what each
 * request holds: it approves sales, cancels only what it approved, numbers POS sequences, rolls back
 * the last transaction and, on the shop port, looks shops up in shops.txt beside it.
 * Run alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.NetworkServer
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NetworkServer {

	public static final int PORT = 15700;
	public static final int SHOP_PORT = 4110;
	private static final Charset EUC_KR = Charset.forName("EUC-KR");
	private static final String SHOPS = "stubs/host/standin/shops.txt";
	private static NetworkServer running;

	/** A transaction the server has answered. */
	public static class Tran {
		public final String type, tid, approvalNo, date, serialNo, amount, card;
		public boolean cancelled;

		Tran(String type, String tid, String approvalNo, String date, String serialNo, String amount, String card) {
			this.type = type;
			this.tid = tid;
			this.approvalNo = approvalNo;
			this.date = date;
			this.serialNo = serialNo;
			this.amount = amount;
			this.card = card;
		}
	}

	public final List<Tran> transactions = new ArrayList<>();
	/** The requests received, as sent. */
	public final List<String> requests = new ArrayList<>();
	/** When set, a request is processed and kept but the line is closed with no answer. */
	public volatile boolean answerNothing;
	private int counter;

	/** The server of this JVM, started on first use. */
	public static synchronized NetworkServer start() {
		if (running == null) {
			running = new NetworkServer();
			running.listen(PORT);
			running.listen(SHOP_PORT);
		}
		return running;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("network stand-in on 127.0.0.1:" + PORT + " and :" + SHOP_PORT);
		Thread.currentThread().join();
	}

	public synchronized void reset() {
		transactions.clear();
		requests.clear();
		answerNothing = false;
	}

	private void listen(int port) {
		final ServerSocket server;
		try {
			server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		} catch (Exception e) {
			throw new IllegalStateException("port " + port, e);
		}
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						final Socket s = server.accept();
						new Thread(new Runnable() {
							@Override
							public void run() {
								serve(s);
							}
						}).start();
					} catch (Exception e) {
						return;
					}
				}
			}
		}, "network-" + port);
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), EUC_KR)).readLine();
			if (line == null)
				return;
			String answer = answer(line);
			if (answer == null)
				return;
			OutputStream out = socket.getOutputStream();
			out.write((answer + "\n").getBytes(EUC_KR));
			out.flush();
		} catch (Exception e) {
			// the client went away
		}
	}

	synchronized String answer(String line) {
		requests.add(line);
		String[] p = line.split("\\|", 5);
		switch (p[0]) {
			case "APPR":
			case "BARC": {
				String reply = approve(p[1], fields(p[4]));
				return answerNothing ? null : reply;
			}
			case "ROLLBACK":
				for (int i = transactions.size() - 1; i >= 0; i--) {
					Tran t = transactions.get(i);
					if (!t.cancelled) {
						t.cancelled = true;
						return "0|통신취소 완료 " + t.approvalNo;
					}
				}
				return "-1|취소할 거래가 없습니다";
			case "SHOP":
				return shop(p[1], p[2]);
			default:
				return "-9|알 수 없는 요청";
		}
	}

	private static Map<String, String> fields(String msg) {
		Map<String, String> f = new HashMap<>();
		for (String item : msg.split(";")) {
			int eq = item.indexOf('=');
			if (eq > 0)
				f.put(item.substring(0, eq), item.substring(eq + 1));
		}
		return f;
	}

	private String approve(String tid, Map<String, String> f) {
		String type = f.containsKey("S02") ? f.get("S02") : "";
		String now = new SimpleDateFormat("yyMMddHHmmss", Locale.KOREA).format(new Date());
		counter++;
		if ("GP".equals(type)) {
			// the sequence stands at bytes 41..55 of the fields
			StringBuilder sb = new StringBuilder("R07=0000;R25=N;R10=" + now + ";R09=;R31=");
			sb.append(now.substring(0, 6)).append(String.format("%09d", counter));
			return sb.append(";R20=POS 일련번호 발급;").toString() + "|POS 일련번호 발급";
		}
		String card = cardOf(f.get("S09"));
		boolean cancel = type.equals("D4") || type.equals("I4") || type.equals("Z2") || type.equals("B2");
		String amount = f.containsKey("S12") ? f.get("S12") : "0";
		if (cancel) {
			Tran original = null;
			for (Tran t : transactions) {
				boolean bySerial = "T".equals(f.get("S08")) && t.serialNo.equals(f.get("S09"));
				boolean byApproval = t.approvalNo.equals(f.get("S14")) && t.date.startsWith(String.valueOf(f.get("S15")));
				if (!t.cancelled && t.tid.equals(tid) && (bySerial || byApproval))
					original = t;
			}
			if (original == null)
				return decline("7003", "원거래가 없습니다");
			original.cancelled = true;
			card = original.card;
			amount = original.amount;
		}
		String approvalNo = String.format("%08d", counter);
		String serialNo = now.substring(0, 6) + String.format("%06d", counter);
		Tran t = new Tran(type, tid, approvalNo, now, serialNo, amount, card);
		t.cancelled = cancel;
		transactions.add(t);
		String masked = card.length() > 10 ? card.substring(0, 6) + new String(new char[card.length() - 10]).replace('\0', '*')
				+ card.substring(card.length() - 4) : card;
		String bin = card.isEmpty() ? "0" : card.substring(0, 1);
		String cardName = "4".equals(bin) ? "VISA" : "5".equals(bin) ? "MASTER" : "9".equals(bin) ? "국내카드" : "기타카드";
		boolean cash = type.startsWith("B");
		String r = "R02=" + type + ";R06=" + tid + ";R07=0000;R08=0" + bin + ";R10=" + now + ";R11=00;R12=" + approvalNo
				+ ";R16=" + (cash ? "현금영수증" : cardName) + ";R17=" + tid + "01;R18=" + (cash ? "국세청" : cardName + "매입")
				+ ";R20=" + (cancel ? "취소 정상처리" : "정상승인") + ";R21=" + (cash ? amount : "0") + ";R23=" + serialNo
				+ ";R25=N;R26=" + masked + ";";
		return r + "|" + (cancel ? "취소 정상처리" : "정상승인");
	}

	private static String decline(String code, String msg) {
		return "R07=" + code + ";R20=" + msg + ";R25=N;|" + msg;
	}

	/** The card (or ID) number in the request's S09: the digits before '=', or SECU data's number. */
	private static String cardOf(String s09) {
		if (s09 == null)
			return "";
		if (s09.startsWith("SECU") && s09.length() >= 34)
			return s09.substring(14, 34).trim();
		int eq = s09.indexOf('=');
		return (eq >= 0 ? s09.substring(0, eq) : s09).trim();
	}

	private static String[] shopRow(String tid, String bizNo) {
		try {
			for (String l : Files.readAllLines(Paths.get(SHOPS), Charset.forName("UTF-8"))) {
				String[] c = l.split("\\|");
				if (!l.startsWith("#") && c.length == 7 && c[0].equals(tid) && c[1].equals(bizNo))
					return c;
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return null;
	}

	private static String shop(String bizNo, String tid) {
		String[] c = shopRow(tid, bizNo);
		if (c == null)
			return "-1|등록되지 않은 가맹점입니다";
		return "0|1200=" + c[0] + ";1300=" + c[1] + ";1301=" + c[2] + ";1302=" + c[3] + ";1303=" + c[4] + ";1304=" + c[5]
				+ ";3304=" + c[6];
	}
}
