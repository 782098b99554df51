/*
 * Looks up settlement model records (pm_vmisettlemodel) by source bill number and turns them into
 * VMISettleModelInfo objects keyed by that number. getVMISettleModelInfo wraps a single number
 * into a list and calls getVMISettleModelInfoMap. That method queries through querySettleModel and
 * hands the loaded objects to convertModelInfo. Only records with enable "1" and status "C" are
 * loaded.
 */
package kd.scmc.pm.vmi.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleModelInfo;

public class VMISettleModelHelper {

	/**
	 * Returns null for a blank number, and also when no model matches it.
	 */
	public static VMISettleModelInfo getVMISettleModelInfo(String VMISettleSrcBill)
	{
		if(StringUtils.isBlank(VMISettleSrcBill)){
			return null;
		}
		
		List<String> VMISettleSrcBills = new ArrayList<String>(16);
		VMISettleSrcBills.add(VMISettleSrcBill);
		Map<String, VMISettleModelInfo> vmiSettleModelInfoMap = getVMISettleModelInfoMap( VMISettleSrcBills);
		
		if(vmiSettleModelInfoMap != null){
			return vmiSettleModelInfoMap.get(VMISettleSrcBill);
		}
		
		return null;
	}
	
	/**
	 * Returns null for a null or empty list and an empty map when nothing is found. Requested
	 * numbers without a model are simply absent from the result.
	 */
	public static Map<String, VMISettleModelInfo> getVMISettleModelInfoMap(List<String> VMISettleSrcBills){
		
		if(VMISettleSrcBills == null || VMISettleSrcBills.isEmpty()){
			return null;
		}
		
		Map<Object, DynamicObject> loadFromCache =  querySettleModel(VMISettleSrcBills);				 
		
		int size = VMISettleSrcBills.size();
		Map<String, VMISettleModelInfo> VMISettleModelInfoMap = new HashMap<String, VMISettleModelInfo>(size);
	
		if(loadFromCache == null || loadFromCache.isEmpty())
		{
			return VMISettleModelInfoMap;
		}
		else
		{
			// The map built above is used only in the empty case; a match returns the new map from
			// convertModelInfo.
			return convertModelInfo(loadFromCache.values());
		}
		
	}


	public static Map<Object, DynamicObject> querySettleModel(List<String> VMISettleSrcBills)
	{
		if(VMISettleSrcBills == null || VMISettleSrcBills.isEmpty()){
			return null;
		}
		
		// The three filters are passed together, so a model must be enabled, match one of the
		// numbers and have status "C".
		QFilter q1 = new QFilter("enable", "=", "1");
		
		QFilter q2 = new QFilter("vmisettlesrcbill.number", "in", VMISettleSrcBills);
		
		QFilter q3 = new QFilter("status", "=", "C"); 
			 
		// Reads through the platform cache, keyed by primary key, loading only the listed fields.
		// Any field convertModelInfo reads must be in this list.
		Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper
				.loadFromCache("pm_vmisettlemodel",
						"vmisettlesrcbill,transferbill,purinbill,totransferbillrule,topurinbillrule,tovmisettlesrcbillrule,plugin,isquoteprice,iscoverprice",
						new QFilter[] { q1,q2,q3});
		
		return loadFromCache;

	}
	
	public static Map<String, VMISettleModelInfo> convertModelInfo(Collection<DynamicObject> dyms)
	{
		Map<String, VMISettleModelInfo> VMISettleModelInfoMap = new HashMap<String, VMISettleModelInfo>(10);
		if(dyms == null || dyms.isEmpty())
		{
			return VMISettleModelInfoMap;
		}
		for (DynamicObject dyn : dyms) {
			if(dyn == null)
			{
				continue;
			}
			
			VMISettleModelInfo info = new VMISettleModelInfo();

			// Results are keyed by source bill number, so two models for the same number leave
			// only the one iterated last.
			String VMISettleSrcBill = dyn.getString("vmisettlesrcbill.number");
			info.setVMISettleSrcBillEntity(VMISettleSrcBill);
			
			info.setTransferBillEntity(dyn.getString("transferbill.number"));
			
			info.setPurInBillEntity(dyn.getString("purinbill.number"));
			
			info.setToTransferBillRuleID(dyn.getString("totransferbillrule.id"));
			
			info.setToPurInBillRuleID(dyn.getString("topurinbillrule.id"));
			
			info.setToVMISettleSrcBillRuleID(dyn.getString("tovmisettlesrcbillrule.id"));
			
			info.setPlugin(dyn.getString("plugin"));
			
			info.setIsQuotePrice(dyn.getBoolean("isquoteprice"));
			
			
			VMISettleModelInfoMap.put(VMISettleSrcBill,info);
		}
		return VMISettleModelInfoMap;
	}
}
