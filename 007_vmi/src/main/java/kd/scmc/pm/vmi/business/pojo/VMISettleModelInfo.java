/*
 * Holds a settle model's entity names, conversion rule ids, plugin and quote-price flag as plain
 * fields that are set one by one and read back unchanged. Nothing here checks, loads or defaults
 * them, apart from the flag.
 */
package kd.scmc.pm.vmi.business.pojo;

/**
 * VMI结算模型信息: a settle model (pm_vmisettlemodel) of one settle source bill: the bills a settlement makes from a
 * transfer bill and the conversion rules it pushes them by.
 */
public class VMISettleModelInfo {

	/**
	 * Every entity name and rule id stays null until its setter runs, and the getters return
	 * whatever was set, null included.
	 */
	private String vmiSettleSrcBillEntity;
	private String transferBillEntity;
	private String purInBillEntity;
	private String toTransferBillRuleID;
	private String toPurInBillRuleID;
	private String toVMISettleSrcBillRuleID;
	private String plugin;
	/**
	 * Reads false until setIsQuotePrice sets it, because a primitive boolean field starts false.
	 */
	private boolean isQuotePrice;

	public String getVMISettleSrcBillEntity() {
		return vmiSettleSrcBillEntity;
	}

	public void setVMISettleSrcBillEntity(String vmiSettleSrcBillEntity) {
		this.vmiSettleSrcBillEntity = vmiSettleSrcBillEntity;
	}

	public String getTransferBillEntity() {
		return transferBillEntity;
	}

	public void setTransferBillEntity(String transferBillEntity) {
		this.transferBillEntity = transferBillEntity;
	}

	public String getPurInBillEntity() {
		return purInBillEntity;
	}

	public void setPurInBillEntity(String purInBillEntity) {
		this.purInBillEntity = purInBillEntity;
	}

	public String getToTransferBillRuleID() {
		return toTransferBillRuleID;
	}

	public void setToTransferBillRuleID(String toTransferBillRuleID) {
		this.toTransferBillRuleID = toTransferBillRuleID;
	}

	public String getToPurInBillRuleID() {
		return toPurInBillRuleID;
	}

	public void setToPurInBillRuleID(String toPurInBillRuleID) {
		this.toPurInBillRuleID = toPurInBillRuleID;
	}

	public String getToVMISettleSrcBillRuleID() {
		return toVMISettleSrcBillRuleID;
	}

	public void setToVMISettleSrcBillRuleID(String toVMISettleSrcBillRuleID) {
		this.toVMISettleSrcBillRuleID = toVMISettleSrcBillRuleID;
	}

	public String getPlugin() {
		return plugin;
	}

	public void setPlugin(String plugin) {
		this.plugin = plugin;
	}

	public boolean isQuotePrice() {
		return isQuotePrice;
	}

	public void setIsQuotePrice(boolean isQuotePrice) {
		this.isQuotePrice = isQuotePrice;
	}

	@Override
	public String toString() {
		// Prints only the settle source entity and the purchase-in entity, so two models that
		// differ only in their rules or plugin print alike.
		return "VMISettleModelInfo[" + vmiSettleSrcBillEntity + " -> " + purInBillEntity + "]";
	}
}
