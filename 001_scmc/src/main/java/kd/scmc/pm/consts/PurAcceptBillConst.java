package kd.scmc.pm.consts;

/**
 * 验收单常量: the quantity and amount fields of the acceptance bill that a return shows in red and keeps positive,
 * those of its material rows, of its header and of its expense allocation rows.
 */
public class PurAcceptBillConst {

	private static final String[] ENTRY_RED_COLUMNS = { "qty", "baseqty", "amount", "taxamount", "amountandtax",
			"discountamount" };
	private static final String[] BILL_RED_COLUMNS = { "totalamount", "totaltaxamount", "totalallamount" };
	private static final String[] ALL_RED_COLUMNS = { "a_allocationamt" };

	/** The fields of the material rows (billentry). */
	public static String[] getEntryRedColumns() {
		return ENTRY_RED_COLUMNS.clone();
	}

	/** The header's fields. */
	public static String[] getBillRedColumns() {
		return BILL_RED_COLUMNS.clone();
	}

	/** The fields of the expense allocation rows (allocationentry). */
	public static String[] getAllRedColumns() {
		return ALL_RED_COLUMNS.clone();
	}
}
