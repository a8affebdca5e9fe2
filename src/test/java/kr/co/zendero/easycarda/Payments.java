package kr.co.zendero.easycarda;

/** The extras of the payment calls the tests make, as a POS app sends them. */
final class Payments {

	private Payments() {
	}

	/** A call of the given type and amount with no tax or tip, then the extras given (which win). */
	static String[] of(String tranType, String amount, String... more) {
		String[] base = { "TRAN_TYPE", tranType, "TERMINAL_TYPE", "40", "TOTAL_AMOUNT", amount, "TAX", "0", "TIP", "0" };
		String[] all = new String[base.length + more.length];
		System.arraycopy(base, 0, all, 0, base.length);
		System.arraycopy(more, 0, all, base.length, more.length);
		return all;
	}

	static String[] sale(String amount, String... more) {
		String[] sale = { "INSTALLMENT", "0", "TRAN_NO", "0000000001" };
		String[] all = new String[sale.length + more.length];
		System.arraycopy(sale, 0, all, 0, sale.length);
		System.arraycopy(more, 0, all, sale.length, more.length);
		return of("D1", amount, all);
	}
}
