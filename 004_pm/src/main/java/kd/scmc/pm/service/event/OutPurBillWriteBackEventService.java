/*
 * Writes purchase quantities back to manufacturing order entries after a "bizvalid" operation on a
 * pm_xpurapplybill or pm_xspurorderbill entity. handleEvent filters the event and parses its
 * business keys into ids, then handleWrite follows each bill entry's entrysrcid to the
 * pm_purapplybill or pm_purorderbill entries that came from om_mftorder. It sums their base
 * quantity per manufacturing order entry and batch-updates fpurpushqty in t_om_mftorderentry_e.
 * For pm_xspurorderbill it also sums order entries with billstatus C and writes the total to
 * fpurauditqty.
 */
package kd.scmc.pm.service.event;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 
  * <p>采购监听工单服务</p>
  */
public class OutPurBillWriteBackEventService implements IEventServicePlugin {
	private static Log logger = LogFactory.getLog(OutPurBillWriteBackEventService.class);
	
	/**
	 * Returns the event id on every path. Only EntityEvent instances are processed, and a business
	 * key that is not numeric makes Long.parseLong throw NumberFormatException.
	 */
	@Override
	public Object handleEvent(KDBizEvent e) {
		if(e  instanceof EntityEvent){
			EntityEvent event = (EntityEvent)e;
			String entityNumber = event.getEntityNumber();
			String operation = event.getOperation();
			List<String> businesskeys = event.getBusinesskeys();
			logger.info("entityNumber:"+entityNumber);
			logger.info("operation:"+operation);
			logger.info("businesskeys:"+businesskeys);
			// Other operations and entities are ignored, and the event id is still returned for
			// them.
			if("bizvalid".equals(operation) &&
					("pm_xpurapplybill".equals(entityNumber) || "pm_xspurorderbill".equals(entityNumber))) {
				
				List<Long> ids = businesskeys.stream().map(item->Long.parseLong(item)).collect(Collectors.toList());
				if(ids==null) {
					return e.getEventId();
				}
				handleWrite(entityNumber,ids);
			}
			
		}
		return e.getEventId();
	}
	private void handleWrite(String entityNumber, List<Long> ids) {
		String algoKey = OutPurBillWriteBackEventService.class.getName()+".handleWrite";
		// The set collapses duplicates when several entries point to the same source entry.
		Set<Long> entrysrcids =  new HashSet<Long>(ids.size());
		try (DataSet dataset = QueryServiceHelper.queryDataSet(algoKey, entityNumber,
				"billentry.entrysrcid entrysrcid", new QFilter("id", QCP.in, ids).toArray(),
				null)) {
			for (Row row:dataset) {
				entrysrcids.add(row.getLong("entrysrcid"));
			}
		}
		logger.info("entrySrcids:"+entrysrcids);
		if(!entrysrcids.isEmpty()) {
			List<QFilter> qfilters = new ArrayList<QFilter>(4);
			// These filters keep only source entries linked to a non-zero manufacturing order and
			// entry that came from om_mftorder.
			qfilters.add(new QFilter("billentry.id",QCP.in,entrysrcids));
			qfilters.add(new QFilter("billentry.mftorderid", QCP.not_equals, 0L));
			qfilters.add(new QFilter("billentry.mftorderentryid", QCP.not_equals, 0L));
			qfilters.add(new QFilter("billentry.srcbillentity", QCP.equals, "om_mftorder"));
			Set<Long> mftOrderEntryids = new HashSet<Long>(entrysrcids.size()) ;
			
			// pm_xpurapplybill reads pm_purapplybill, and any other entity reaching here
			// (pm_xspurorderbill) reads pm_purorderbill.
			String entityname = "pm_xpurapplybill".equals(entityNumber)?"pm_purapplybill":"pm_purorderbill"; 
			try (DataSet dataset = QueryServiceHelper.queryDataSet(algoKey, entityname,
					"billentry.mftorderentryid mftorderentryid", qfilters.toArray(new QFilter[0]), null)) {
				for (Row row:dataset) {
					mftOrderEntryids.add(row.getLong("mftorderentryid"));
				}
			}
			logger.info("mftOrderEntryids:"+mftOrderEntryids);
			if(!mftOrderEntryids.isEmpty()) {
				Map<Long,BigDecimal> entrysrcid2baseqty = new HashMap<>();
				// Apply bills read qty and order bills read baseqty. Both are aliased as baseqty
				// so the grouping below is the same for either.
				String selectFields = "pm_xpurapplybill".equals(entityNumber) ? 
						 "billentry.mftorderentryid mftorderentryid,billentry.qty baseqty"
						    :
						 "billentry.mftorderentryid mftorderentryid,billentry.baseqty baseqty";
				// The filter matches every entry of the entity that points to these manufacturing
				// order entries, not only entries from this event. The stored value is therefore a
				// full total. For example, entries of 3 and 5 for manufacturing entry 10 write 8
				// to fentryid 10.
				try (DataSet srcDataset = QueryServiceHelper.queryDataSet(algoKey, entityname,
						selectFields, new QFilter("billentry.mftorderentryid", QCP.in, mftOrderEntryids).toArray(),
						null);
						DataSet dataset = srcDataset.groupBy(new String[] { "mftorderentryid" }).sum("baseqty").finish()
						.select(new String[] { "mftorderentryid", "baseqty" })) {
					for (Row row:dataset) {
						entrysrcid2baseqty.put(row.getLong("mftorderentryid"), row.getBigDecimal("baseqty"));
					}
				}
				if(!entrysrcid2baseqty.isEmpty()) {
					List<Object[]> paramsList =  new ArrayList<Object[]>(entrysrcid2baseqty.size());
					for(Entry<Long, BigDecimal> entry : entrysrcid2baseqty.entrySet()) {
						// Each row puts the quantity first and the key second, matching the set
						// and where placeholders in the update statement.
						paramsList.add(new Object[] {entry.getValue(),entry.getKey()});
					}
					logger.info("paramsList:"+toString(paramsList));
					logger.info("开始执行采购基本数量更新");
					DB.executeBatch(DBRoute.of("scm"),
							"update t_om_mftorderentry_e set fpurpushqty = ? where fentryid = ? ", paramsList);
					logger.info("结束执行采购基本数量更新");
				}
			}
			// 如果是采购订单，则更新采购执行数量
			if("pm_xspurorderbill".equals(entityNumber)) {
				// Reuses the filter list for purchase order entries. It adds billstatus C and also
				// accepts entries sourced from pm_purapplybill.
				qfilters.clear();
				qfilters.add(new QFilter("billentry.id",QCP.in,entrysrcids));
				qfilters.add(new QFilter("billentry.mftorderid",QCP.not_equals,0L));
				qfilters.add(new QFilter("billentry.mftorderentryid",QCP.not_equals,0L));
				qfilters.add(new QFilter("billstatus",QCP.equals,"C"));
				qfilters.add(new QFilter("billentry.srcbillentity",QCP.in,new String[] {"om_mftorder","pm_purapplybill"}));
				mftOrderEntryids.clear();
				// Collects the purchase order entry ids themselves, aliased mftorderentryid. The
				// next query then reads each entry's real mftorderentryid.
				try (DataSet dataset = QueryServiceHelper.queryDataSet(algoKey, entityname,
						"billentry.id mftorderentryid", qfilters.toArray(new QFilter[0]), null)) {
					for (Row row:dataset) {
						mftOrderEntryids.add(row.getLong("mftorderentryid"));
					}
				}
				logger.info("billentryids:"+mftOrderEntryids);
				if(!mftOrderEntryids.isEmpty()) {
					Map<Long,BigDecimal> entrysrcid2baseqty = new HashMap<>();
					List<Object[]> paramsList =  new ArrayList<Object[]>(entrysrcid2baseqty.size());
					// Sums baseqty over the matched entries only, grouped by manufacturing order
					// entry. The rows go straight into update parameters in quantity, key order.
					try (DataSet srcDataset = QueryServiceHelper.queryDataSet(algoKey, entityname,
							"billentry.mftorderentryid mftorderentryid,billentry.baseqty baseqty", new QFilter("billentry.id", QCP.in, mftOrderEntryids).toArray(),
							null);
							DataSet dataset = srcDataset.groupBy(new String[] { "mftorderentryid" }).sum("baseqty").finish()
							.select(new String[] { "mftorderentryid", "baseqty" })) {
						for (Row row:dataset) {
							paramsList.add(new Object[] {row.getBigDecimal("baseqty"),row.getLong("mftorderentryid")});
						}
					}
					if(!paramsList.isEmpty()) {
						logger.info("paramsList:"+toString(paramsList));
						logger.info("开始执行采购执行数量更新");
						DB.executeBatch(DBRoute.of("scm"),
								"update t_om_mftorderentry_e set fpurauditqty = ? where fentryid = ?", paramsList);
						logger.info("结束执行采购执行数量更新");
						}
				}
			}
		}
	}
	/**
	 * Builds a log string where each value is followed by '-' and each row by ','. For example,
	 * rows {5,10} and {8,11} give "[5-10-,8-11-,]". Returns null for a null or empty list.
	 */
	private String toString(List<Object[]> paramsList) {
		StringBuilder sb = new StringBuilder();
		if(paramsList!=null && !paramsList.isEmpty()) {
			sb.append('[');
			for(Object[] objs:paramsList) {
				for(int i=0;i<objs.length;i++) {
					sb.append(objs[i]).append('-');
				}
				sb.append(',');
			}
			sb.append(']');
			return sb.toString();
		}
		return null;
	}

}
