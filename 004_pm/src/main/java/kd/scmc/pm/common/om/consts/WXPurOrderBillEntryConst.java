package kd.scmc.pm.common.om.consts;

/**
 * 委外订单变更单物料分录常量: the fields of an outsourcing order change bill's material row.
 */
public class WXPurOrderBillEntryConst {

	/** 变更行可修改字段: the fields a changed (not added) row may still edit. */
	public static final String[] updateStr = new String[] { "deliverdate", "qty", "auxqty", "price", "taxrate",
			"priceandtax", "entrycomment", "iscontrolqty", "receiveratedown", "receiverateup" };

	private WXPurOrderBillEntryConst() {
	}
}
