/*
 * Purchase order service that turns a map of pm_om_purorderbill ids to entry ids into a list of
 * per-bill maps. getOmPurOrderbillInfo passes each pair to dealSingleBill, which adds to one
 * shared map keyed by bill id. Each bill map holds header values, an entryinfo list of entry maps
 * built by genEntryinfo, and sumprepayamount, the total of the bill's prepayment rows. Only bills
 * that had matching rows appear in the result.
 */
package kd.scmc.pm.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.mservice.api.OmPurOrderbillService;

/**
 * @desc 采购订单服务实现
 */
public class OmPurOrderbillServiceImpl implements OmPurOrderbillService {

	/** 采购订单ID */
	private static final String BILLID = "billid";
	/** 允许超付 */
	private static final String ISALLOWOVERPAY = "isallowoverpay";
	/** 结算币别 */
	private static final String SETTLECURRENCY = "settlecurrency";
	/** 供应商 */
	private static final String SUPPLIER = "supplier";
	/** 预付款总金额 */
	private static final String SUMPREPAYAMOUNT = "sumprepayamount";
	/** 单据编号 */
	private static final String BILLNO = "billno";
	/** 分录分组 */
	private static final String ENTRYINFO = "entryinfo";

	/** 分录ID为ENTRYID,订单行次为SEQ,结算OU为SETTLEORG,总金额为AMOUNTANDTAX,金额为AMOUNT */
	private static final String ENTRYID = "entryid";
	private static final String SEQ = "seq";
	private static final String SETTLEORG = "settleorg";
	private static final String AMOUNTANDTAX = "amountandtax";
	private static final String AMOUNT = "amount";
	/** 基本数量，入库数量 */
	private static final String BASEQTY = "baseqty";
	private static final String RECEIVEBASEQTYUP = "receivebaseqtyup";

	// 采购订单标识
	private static final String PM_OM_PURORDERBILL = "pm_om_purorderbill";
	/** ID */
	private static final String ID = "id";

	@Override
	public List<Map<String, Object>> getOmPurOrderbillInfo(Map<Long, Set<Long>> idAndEntryIds) {
		Map<Long, Map<String, Object>> allmap = new HashMap<>(16);
		for (Entry<Long, Set<Long>> entry : idAndEntryIds.entrySet()) {
			Long id = entry.getKey();
			Set<Long> entryIds = entry.getValue();
			// The reassignment keeps the same object, because dealSingleBill returns the map it
			// was given after adding to it.
			allmap = dealSingleBill(allmap,id, entryIds);
		}
		return new ArrayList<>(allmap.values());
	}

	/**
	 * 处理单条数据
	 * 
	 * @param allmap
	 *            汇总成为的map   key:ID    value:map 此map含有key=值选项
	 * @param id
	 *            采购订单id
	 * @param entryIds
	 *            采购订单分录ID
	 * @return Map值
	 */
	@SuppressWarnings("unchecked")
	private Map<Long, Map<String, Object>> dealSingleBill(final Map<Long, Map<String, Object>> allmap,Long id,Set<Long> entryIds) {
		// A bill id of 0 is skipped and adds nothing to the result.
		if(id.longValue() == 0L) {
			return allmap;
		}
		Map<Long, Map<String, Object>> map = new HashMap<>(16);
		List<QFilter> qfilters = new ArrayList<>();
		qfilters.add(new QFilter(ID, QCP.equals,id));
		// With a null or empty entry id set, every entry of the bill is read.
		if (entryIds != null && !entryIds.isEmpty()) {
			qfilters.add(new QFilter("billentry.id", QCP.in, entryIds));
		}
		String algoKey = "kd.scmc.pm.mservice.OmPurOrderbillServiceImpl.getOmPurOrderbillInfo";
		// Header columns repeat on every entry row, so the query yields one row per selected
		// entry, ordered by id.
		String selectFields = "id billid,isallowoverpay,settlecurrency,supplier,billno,billentry.id entryid,billentry.seq seq,billentry.amountandtax amountandtax,"
				+ "billentry.amount amount,billentry.baseqty baseqty,billentry.receivebaseqtyup receivebaseqtyup,billentry.entrysettleorg settleorg";
		try (DataSet dataset = QueryServiceHelper.queryDataSet(algoKey, PM_OM_PURORDERBILL, selectFields,
				qfilters.toArray(new QFilter[qfilters.size()]), ID);) {
			for (Row row : dataset) {
				// 单头
				Long billid = row.getLong(BILLID);
				boolean isallowoverpay = row.getBoolean(ISALLOWOVERPAY);
				Long settlecurrency = row.getLong(SETTLECURRENCY);
				Long supplier = row.getLong(SUPPLIER);
				String billno = row.getString(BILLNO);
				// 单体
				Long entryid = row.getLong(ENTRYID);
				int seq = row.getInteger(SEQ);
				Long settleorg = row.getLong(SETTLEORG);
				BigDecimal amountandtax = row.getBigDecimal(AMOUNTANDTAX);
				BigDecimal amount = row.getBigDecimal(AMOUNT);
				BigDecimal baseqty = row.getBigDecimal(BASEQTY);
				BigDecimal receivebaseqtyup = row.getBigDecimal(RECEIVEBASEQTYUP);

				// The first row for a bill creates its map with the header values and a one-item
				// entry list; later rows only append their entry.
				if (map.get(billid) == null) {
					Map<String, Object> omPurorderbillMap = new HashMap<>();
					omPurorderbillMap.put(BILLID, billid);
					omPurorderbillMap.put(ISALLOWOVERPAY, isallowoverpay);
					omPurorderbillMap.put(SETTLECURRENCY, settlecurrency);
					// The supplier is stored under the key invoicesupplier, not supplier.
					omPurorderbillMap.put("invoicesupplier", supplier);
					omPurorderbillMap.put(BILLNO, billno);

					List<Map<String, Object>> entryinfos = new ArrayList<>(16);
					Map<String, Object> entryinfo = genEntryinfo(entryid, seq, settleorg, amountandtax, amount, baseqty,
							receivebaseqtyup);
					entryinfos.add(entryinfo);

					omPurorderbillMap.put(ENTRYINFO, entryinfos);
					map.put(billid, omPurorderbillMap);
				} else {
					List<Map<String, Object>> entryinfos = (List<Map<String, Object>>) map.get(billid).get(ENTRYINFO);
					Map<String, Object> entryinfo = genEntryinfo(entryid, seq, settleorg, amountandtax, amount, baseqty,
							receivebaseqtyup);
					entryinfos.add(entryinfo);
				}
			}

		}
		
		//若是没有数据，直接返回
		if(map.isEmpty()) {
			// When nothing matched, the prepayment query is skipped and allmap is returned
			// unchanged.
			return allmap;
		}
		// The filter list is reused for the second query, now limited to the bills found and to
		// payment rows flagged as prepayments.
		qfilters.clear();
		qfilters.add(new QFilter(ID,QCP.in,map.keySet()));
		//只统计预付款的付款行
		qfilters.add(new QFilter("purbillentry_pay.isprepay",QCP.equals,Boolean.TRUE));
		Map<Long, BigDecimal> idAndPayamount = new HashMap<>(map.size());
		algoKey = "kd.scmc.pm.mservice.OmPurOrderbillServiceImpl.getOmPurOrderbillInfopayamount";
		// Groups payment rows by bill id and sums payamount; e.g. prepayment rows of 100 and 50 on
		// one bill give 150, while rows with isprepay false never reach the sum.
		try(DataSet dataset = QueryServiceHelper.queryDataSet(algoKey, PM_OM_PURORDERBILL, "id,purbillentry_pay.payamount payamount",
				qfilters.toArray(new QFilter[qfilters.size()]), ID)
				.groupBy(new String[] {ID}).sum("payamount").finish().select(new String[] {ID,"payamount"})) {
			
			
			for(Row row:dataset) {
				idAndPayamount.put(row.getLong(ID), row.getBigDecimal("payamount"));
			}
			
		}
		
		BigDecimal sumprepayamount = null;
		for(Entry<Long,Map<String,Object>> entry:map.entrySet()) {
			sumprepayamount = idAndPayamount.get(entry.getKey());
			// A bill without prepayment rows has no grouped sum, so it gets zero rather than null.
			if(sumprepayamount == null) {
				sumprepayamount = BigDecimal.ZERO;
			}
			entry.getValue().put(SUMPREPAYAMOUNT, sumprepayamount);
		}
		
		// Bills enter allmap only after sumprepayamount is set, so every returned bill map carries
		// that key.
		allmap.putAll(map);
		return allmap;
	}

	/**
	 * 填充entryinfo中数据
	 * 
	 * @param entryid
	 * @param seq
	 * @param settleorg
	 * @param amountandtax
	 * @return 返回填充后的entryinfo中map的值选项
	 */
	private static Map<String, Object> genEntryinfo(Long entryid, int seq, Long settleorg, BigDecimal amountandtax,
			BigDecimal amount, BigDecimal baseqty, BigDecimal receivebaseqtyup) {
		// Builds the map for one entry from its seven values; seq is boxed and stored as an
		// Integer.
		Map<String, Object> entryinfo = new HashMap<>(7);
		entryinfo.put(ENTRYID, entryid);
		entryinfo.put(SEQ, seq);
		entryinfo.put(SETTLEORG, settleorg);
		entryinfo.put(AMOUNTANDTAX, amountandtax);
		entryinfo.put(AMOUNT, amount);
		entryinfo.put(BASEQTY, baseqty);
		entryinfo.put(RECEIVEBASEQTYUP, receivebaseqtyup);
		return entryinfo;
	}

}
