/*
 * Conversion plugin that fills purchase orders from their source orders. afterBuildQueryParemeter
 * adds the operator field to the source query so afterFieldMapping can resolve it to a purchase
 * business person. afterConvert gathers every pur_order target bill and the srcbillid values of
 * its materialentry rows, then calls updateByMalOrder. updateByMalOrder queries mal_order once and
 * copies the requester, the order source type, the JD order id and per-entry goods data onto the
 * bills.
 */
package kd.scmc.pm.formplugin.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PmOrderToPurOrderPlugin extends AbstractConvertPlugIn {

	private static Log log = LogFactory.getLog(PmOrderToPurOrderPlugin.class);

	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		super.afterBuildQueryParemeter(e);
		// Without this field, operator would not be among e.getFldProperties() in
		// afterFieldMapping and no person could be resolved.
		e.addSrcField("operator");
	}

	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		super.afterFieldMapping(e);
		String targetEntityNumber = getTgtMainType().getName();
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);

		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
			// 从源单获取操作员
			List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
			// Only the first source row of each target bill is read, so a bill merged from several
			// sources takes the first one's operator.
			DynamicObject srcRow = srcRows.get(0);
			Long operator = (Long) ((DynamicProperty) e.getFldProperties().get("operator")).getValue(srcRow);
			// A null or zero operator means there is no person to look up; the bill keeps whatever
			// person the mapping gave it.
			if (null == operator || operator.equals(0L)) {
				continue;
			}

			QFilter filter = new QFilter("person", "=", operator);
			// Tries the cache first and falls back to a direct load of just the id when the cache
			// returns nothing.
			DynamicObject person = BusinessDataServiceHelper.loadSingleFromCache("pur_bizperson",
					new QFilter[] { filter });
			if (null == person) {
				person = BusinessDataServiceHelper.loadSingle("pur_bizperson", "id", new QFilter[] { filter });
			}

			if (null != person) {
				billDataEntity.setValue("person_id", person.getPkValue());
			}
		}
	}

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("pur_order");
		// The set collapses the same source bill id shared by several entries into one query
		// value.
		Set<String> ids = new HashSet<>(entitys.length);
		List<DynamicObject> dynamicObjects = new ArrayList<>(entitys.length);
		for (ExtendedDataEntity entity : entitys) {
			DynamicObject obj = entity.getDataEntity();
			dynamicObjects.add(obj);
			DynamicObjectCollection entries = obj.getDynamicObjectCollection("materialentry");
			for (DynamicObject entry : entries) {
				ids.add(entry.getString("srcbillid"));
			}
		}
		this.updateByMalOrder(dynamicObjects, ids);
	}

	/**
	 * 更新采购订单数据
	 * 
	 * @param dynamicObjects 采购订单
	 * @param ids            源单ID
	 */
	protected void updateByMalOrder(List<DynamicObject> dynamicObjects, Set<String> ids) {
		log.info("###start updateByMalOrder");
		// With no entries there is nothing to query and the bills stay as mapped.
		if (ids.size() == 0) {
			return;
		}
		Set<Long> idsValue = new HashSet<>(ids.size());
		for (String id : ids) {
			// Ids are converted back to Long for the id filter; a non-numeric srcbillid would
			// throw NumberFormatException here.
			idsValue.add(Long.valueOf(id));
		}
		QFilter dfilter = new QFilter("id", "in", idsValue);
		// Entry fields are aliased (jdorder, goods, goodsdesc) so the flat query rows expose them
		// under short names. The query returns one row per mal_order entry, repeating the header
		// fields on each.
		String selector = "id,reqperson,platform,"
				+ "entryentity.id,entryentity.jdorder jdorder,entryentity.goods goods,entryentity.goodsdesc goodsdesc,"
				+ "jdorderid";
		// 查询数据
		DynamicObjectCollection cols = QueryServiceHelper.query("mal_order", selector, new QFilter[] { dfilter });
		Map<String, DynamicObject> id_orderMap = new HashMap<>();
		// 分录行 map
		Map<String, DynamicObject> entryId_orderMap = new HashMap<>();
		for (DynamicObject malorder : cols) {
			// Several rows share one order id, so the map keeps the last; header values are the
			// same on each row, so any one serves. The second map indexes rows by entry id for the
			// per-entry copy below.
			id_orderMap.put(malorder.getString("id"), malorder);
			entryId_orderMap.put(malorder.getString("entryentity.id"), malorder);
		}
		for (DynamicObject dynamicObject : dynamicObjects) {
			DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection("materialentry");
			// The source order is found through the first entry's srcbillid only, so header values
			// come from that entry's order.
			DynamicObject srcData = id_orderMap.get(((DynamicObject) entryCol.get(0)).getString("srcbillid"));
			if (null == srcData) {
				log.info("###未找到源单数据");
				continue;
			}
			if (srcData.get("reqperson") != null) {
				dynamicObject.set("reqperson_id", srcData.get("reqperson"));
			}
			// Derives the source type from platform. A null platform gives "3", "1" or "2" is kept
			// as is, and any other value, for example "5", becomes "2".
			String srctype = "3";
			if (srcData.get("platform") != null) {
				String type = srcData.get("platform").toString();
				srctype = ("1".equals(type) || "2".equals(type)) ? type : "2";
			}
			// 订单来源，为京东
			if (srctype.equals("2")) {
				// Only type "2" (JD) sets the logistics and confirmation statuses and copies the
				// JD order id.
				dynamicObject.set("logstatus", "C");
				dynamicObject.set("cfmstatus", "B");
				dynamicObject.set("jdorderid", srcData.getString("jdorderid"));
			}
			// 订单来源
			dynamicObject.set("srctype", srctype);
			for (DynamicObject entry : entryCol) {
				// Each purchase entry is matched to its mal_order entry by srcentryid; entries
				// without a match are left unchanged.
				DynamicObject srcEntry = entryId_orderMap.get(entry.getString("srcentryid"));
				if (null == srcEntry) {
					continue;
				}
				// 京东订单号
				entry.set("jdorder", srcEntry.get("jdorder"));
				// 商品编码
				entry.set("goods_id", srcEntry.get("goods"));
				// 商品名称
				entry.set("goodsdesc", srcEntry.get("goodsdesc"));
			}
		}

	}
}
