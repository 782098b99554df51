/*
 * A holder the settle actions share. It only stores what they put in and checks nothing between
 * its fields. The collections start empty and their getters return the live objects, so callers
 * fill them in place, while each setter swaps in a whole new collection. The model, parameters,
 * entity names, table ids and quantities stay null until set, so a reader must not assume they are
 * filled.
 */
package kd.scmc.pm.vmi.business.service.settle.pojo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.scmc.pm.vmi.business.pojo.VMISettleModelInfo;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

/**
 * VMI结算上下文: what the settle actions of one settle source entity hand on to each other: the transfer bills and
 * rows still to settle, the settle model and parameters, the quantities to settle, the purchase-in and stock bills
 * made and still going on, their conversion links and their tables.
 */
public class VMISettleContext {

	/**
	 * Transfer bills still to settle. setTransferBill replaces this list, so anyone holding the
	 * old list no longer sees the context's.
	 */
	private List<DynamicObject> transferBill = new ArrayList<>();
	private VMISettleTypeEnum settleType;
	/**
	 * Same shape as VMISettleParam's map: transfer bill row id to its bill id.
	 */
	private Map<Long, Long> transferEntryIdAndBillIdMap = new HashMap<>();
	private VMISettleModelInfo settleModelInfo;
	private Map<String, String> paramMap;
	private String invInEntity;
	private String purInEntity;
	private Long purInBillTableId;
	private Long invBillTableId;
	/**
	 * Row id to quantities by field name. Unlike the collections around it, this starts null until
	 * setSettleQtyMap is called.
	 */
	private Map<Long, Map<String, BigDecimal>> settleQtyMap;
	/**
	 * Kept apart from transferEntryIdAndBillIdMap, with the same row id to bill id shape. Nothing
	 * here keeps the two maps consistent with each other.
	 */
	private Map<Long, Long> isNotInnerDealEntryIdAndBillIdMap = new HashMap<>();
	/**
	 * Ids are typed Object, so readers must cast them. allPurInIds and isNotInnerDealPurInIds are
	 * filled separately, and nothing here keeps one a part of the other.
	 */
	private List<Object> allPurInIds = new ArrayList<>();
	private List<Object> isNotInnerDealPurInIds = new ArrayList<>();
	private List<Object> invIds = new ArrayList<>();
	/**
	 * Links to target rows, held as the platform's BFRow values.
	 */
	private List<BFRow> targetRowIds = new ArrayList<>();
	/**
	 * The purchase-in and stock bills themselves, beside the id lists above; nothing here keeps
	 * the bills and the ids in step.
	 */
	private List<DynamicObject> purInBillList = new ArrayList<>();
	private List<DynamicObject> invBillsList = new ArrayList<>();

	public List<DynamicObject> getTransferBill() {
		return transferBill;
	}

	public void setTransferBill(List<DynamicObject> transferBill) {
		this.transferBill = transferBill;
	}

	public VMISettleTypeEnum getSettleType() {
		return settleType;
	}

	public void setSettleType(VMISettleTypeEnum settleType) {
		this.settleType = settleType;
	}

	public Map<Long, Long> getTransferEntryIdAndBillIdMap() {
		return transferEntryIdAndBillIdMap;
	}

	public void setTransferEntryIdAndBillIdMap(Map<Long, Long> transferEntryIdAndBillIdMap) {
		this.transferEntryIdAndBillIdMap = transferEntryIdAndBillIdMap;
	}

	public VMISettleModelInfo getSettleModelInfo() {
		return settleModelInfo;
	}

	public void setSettleModelInfo(VMISettleModelInfo settleModelInfo) {
		this.settleModelInfo = settleModelInfo;
	}

	public Map<String, String> getParamMap() {
		return paramMap;
	}

	public void setParamMap(Map<String, String> paramMap) {
		this.paramMap = paramMap;
	}

	public String getInvInEntity() {
		return invInEntity;
	}

	public void setInvInEntity(String invInEntity) {
		this.invInEntity = invInEntity;
	}

	public String getPurInEntity() {
		return purInEntity;
	}

	public void setPurInEntity(String purInEntity) {
		this.purInEntity = purInEntity;
	}

	public Long getPurInBillTableId() {
		return purInBillTableId;
	}

	public void setPurInBillTableId(Long purInBillTableId) {
		this.purInBillTableId = purInBillTableId;
	}

	public Long getInvBillTableId() {
		return invBillTableId;
	}

	public void setInvBillTableId(Long invBillTableId) {
		this.invBillTableId = invBillTableId;
	}

	public void setSettleQtyMap(Map<Long, Map<String, BigDecimal>> settleQtyMap) {
		this.settleQtyMap = settleQtyMap;
	}

	public Map<Long, Long> getIsNotInnerDealEntryIdAndBillIdMap() {
		return isNotInnerDealEntryIdAndBillIdMap;
	}

	public void setIsNotInnerDealEntryIdAndBillIdMap(Map<Long, Long> isNotInnerDealEntryIdAndBillIdMap) {
		this.isNotInnerDealEntryIdAndBillIdMap = isNotInnerDealEntryIdAndBillIdMap;
	}

	public List<Object> getAllPurInIds() {
		return allPurInIds;
	}

	public void setAllPurInIds(List<Object> allPurInIds) {
		this.allPurInIds = allPurInIds;
	}

	public List<Object> getIsNotInnerDealPurInIds() {
		return isNotInnerDealPurInIds;
	}

	public void setIsNotInnerDealPurInIds(List<Object> isNotInnerDealPurInIds) {
		this.isNotInnerDealPurInIds = isNotInnerDealPurInIds;
	}

	public List<Object> getInvIds() {
		return invIds;
	}

	public void setInvIds(List<Object> invIds) {
		this.invIds = invIds;
	}

	public List<BFRow> getTargetRowIds() {
		return targetRowIds;
	}

	public void setTargetRowIds(List<BFRow> targetRowIds) {
		this.targetRowIds = targetRowIds;
	}

	public List<DynamicObject> getPurInBillList() {
		return purInBillList;
	}

	public void setPurInBillList(List<DynamicObject> purInBillList) {
		this.purInBillList = purInBillList;
	}

	public List<DynamicObject> getInvBillsList() {
		return invBillsList;
	}

	public void setInvBillsList(List<DynamicObject> invBillsList) {
		this.invBillsList = invBillsList;
	}

	@Override
	public String toString() {
		// Shows only the type, the row map and the two id lists. Bills, model, parameters, tables
		// and quantities are left out.
		return "VMISettleContext[" + settleType + ", " + transferEntryIdAndBillIdMap + ", purin " + allPurInIds + ", inv " + invIds
				+ "]";
	}
}
