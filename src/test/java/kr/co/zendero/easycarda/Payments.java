package kr.co.zendero.easycarda;

/** The extras of the payment calls the tests make, as a POS app sends them. */
final class Payments {

	private Payments() {
	}

	static String[] sale(String amount, String... more) {
		String[] base = { "TRAN_TYPE", "D1", "TERMINAL_TYPE", "40", "TOTAL_AMOUNT", amount, "TAX", "0", "TIP", "0",
				"INSTALLMENT", "0", "TRAN_NO", "0000000001" };
		String[] all = new String[base.length + more.length];
		System.arraycopy(base, 0, all, 0, base.length);
		System.arraycopy(more, 0, all, base.length, more.length);
		return all;
	}
}
