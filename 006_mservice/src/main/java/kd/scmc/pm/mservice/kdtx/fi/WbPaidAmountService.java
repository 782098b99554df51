/*
 * Adds payment amounts onto the paid total field "paidallamount" of purchase orders
 * (pm_purorderbill) inside a distributed transaction. After validating the CommonParam, the method
 * collects every "mainbillid" from the "list" rows and loads those orders with their entry ids and
 * settlement orgs. For each loaded order it adds the "paidamount" of every matching row to
 * paidallamount, then saves all loaded orders in one call. Replies are built directly as
 * CommonDtxResponse objects with "success" and "message" keys.
 */
package kd.scmc.pm.mservice.kdtx.fi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.business.helper.DefaultEcServiceIdempotentPropHelper;

/**
 * 付款单反写采购订单上的已付款金额
 */
@Deprecated
public class WbPaidAmountService extends BaseECService implements IdempotentService {

	private static final Log log = LogFactory.getLog(WbPaidAmountService.class);

	@Override
	public DtxResponse doExecute(Object obj, Object lastReturn) {
		log.info("scmc-pm-WbPaidAmountService begin：");
		// The single response object. Each exit path fills in both success and message before
		// returning it.
		CommonDtxResponse commonResult = new CommonDtxResponse();
		if (!(obj instanceof CommonParam)) {
			log.info("param exception");
			commonResult.put("success", false);
			commonResult.put("message",
					ResManager.loadKDString("接口参数异常", "WbPaidAmountService_0", "scmc-pm-mservice", new Object[0]));
			return commonResult;
		}

		// 获取参数封装对象
		CommonParam commonParam = (CommonParam) obj;
		Map<String, Object> all = commonParam.getAll();
		if (all == null || all.size() < 1) {
			log.info("param is null");
			commonResult.put("success", false);
			commonResult.put("message",
					ResManager.loadKDString("接口参数为空。", "WbPaidAmountService_1", "scmc-pm-mservice", new Object[0]));
			return commonResult;
		}

		// 获取参数
		List<Map<String, Object>> list = (List<Map<String, Object>>) all.get("list");
		if (list == null || list.size() <= 0) {
			log.info("param is null");
			commonResult.put("success", false);
			commonResult.put("message", ResManager.loadKDString("付款单反写采购订单已付款金额服务参数为空。",
					"WbPaidAmountService_2", "scmc-pm-mservice", new Object[0]));
			return commonResult;
		}
		log.info("scmc-pm-WbPaidAmountService param : " + list);

		// 处理业务
		int size = list.size();
		// 采购订单id
		List<Long> ids = new ArrayList<Long>();
		// 在list中挨个取采购订单id
		for (int i = 0; i < size; i++) {
			Map<String, Object> map = list.get(i);
			if(map != null) {
				// The id may arrive as a number or a string. A missing mainbillid becomes the text
				// "null", which makes parseLong throw NumberFormatException.
				ids.add(Long.parseLong(String.valueOf(map.get("mainbillid"))));
			}
		}
		// Only the id, the paid total and each entry's id and settlement org are loaded, because
		// the matching below reads nothing else.
		String selectProperties = "id,paidallamount,billentry.id,billentry.entrysettleorg";
		// 获得采购单
		DynamicObject[] purorderBills = BusinessDataServiceHelper.load("pm_purorderbill", selectProperties,
				(new QFilter("id", "in", ids)).toArray());

		// Failure is returned only when none of the ids exist. Rows whose order was not found
		// match no loaded order, so they add nothing.
		if (purorderBills == null || purorderBills.length == 0) {
			log.info("mainbillid(pm_purorderbill) no exist in database:" + ids);
			commonResult.put("success", false);
			commonResult.put("message", ResManager.loadKDString(
					"付款单反写采购订单时，已付款金额接口参数中的采购订单ID“mainbillid”不存在。", "WbPaidAmountService_3", "scmc-pm-mservice", new Object[0]));
			return commonResult;
		} else {
			for (DynamicObject purorderBill : purorderBills) {
				if (purorderBill == null)
					continue;
				// Every order scans the whole list, so one order can receive several amounts. For
				// example, rows of 100 and 50 for the same order raise a paid total of 200 to 350.
				for (int i = 0; i < list.size(); i++) {
					Map<String, Object> map = list.get(i);
					if (map == null)
						continue;

					Long mainBillId = Long.parseLong(String.valueOf(map.get("mainbillid")));
					if (mainBillId == null || !mainBillId.equals((Long) purorderBill.getPkValue()))
						continue;

					// paidamount must already be a BigDecimal, because other numeric types fail
					// this cast. A row with no amount is skipped.
					BigDecimal paidamount = (BigDecimal) map.get("paidamount");
					if (paidamount == null)
						continue;
					Long mainbillentryid = map.get("mainbillentryid") == null ? null
							: Long.parseLong(String.valueOf(map.get("mainbillentryid")));
					Long orgid = map.get("orgid") == null ? null : Long.parseLong(String.valueOf(map.get("orgid")));
					// The settlement-org check runs only when the row gives both orgid and
					// mainbillentryid. Otherwise the amount is added without looking at entries.
					if (orgid != null && mainbillentryid != null) {
						boolean flag = false;
						DynamicObjectCollection billentryS = purorderBill
								.getDynamicObjectCollection("billentry");
						// Finds the entry with the given id. The row is skipped only when that
						// entry has a settlement org that differs from orgid. If no entry matches,
						// or the org is empty, the amount is still added.
						for (DynamicObject entry : billentryS) {
							if (entry == null) continue;
							Long id = (Long) entry.getPkValue();
							if (!mainbillentryid.equals(id)) {
								continue;
							}

							DynamicObject settleorg = entry.getDynamicObject("entrysettleorg");
							if (settleorg != null && !orgid.equals((Long) settleorg.getPkValue())) {
								flag = true;
							}
							break;
						}

						if (flag) continue;
					}

					BigDecimal paidallamount = purorderBill.getBigDecimal("paidallamount");
					// An empty paid total is treated as zero, so the first payment sets the total
					// to the paid amount itself.
					if(paidallamount == null) {
						paidallamount = BigDecimal.ZERO;
					}

					purorderBill.set("paidallamount", paidallamount.add(paidamount));

				}
			}
			//更新采购单
			SaveServiceHelper.save(purorderBills);
			// Success is reported after all loaded orders have been saved, including orders that
			// received no amount.
			commonResult.put("success", true);
			commonResult.put("message",
					ResManager.loadKDString("付款单反写采购订单上的已付款金额", "WbPaidAmountService_5", "scmc-pm-mservice", new Object[0]));
			log.info("scmc-pm-WbPaidAmountService end");
			return commonResult;
		}
	}

	@Override
	public IdempotentProperties getIdempotentProperties(Object param, Object lastReturn) {
		// Idempotency properties come from the class name and the invocation parameter.
		return DefaultEcServiceIdempotentPropHelper.generate(this.getClass().getName(), param);
	}

}
