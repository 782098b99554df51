/*
 * Decides whether an organization still holds business data that blocks removing its purchasing
 * role. It checks in turn for material purchase info created by the org, then purchase apply bills
 * and purchase orders belonging to it, and returns the localized message for the first hit, or
 * null when none exists.
 */
package kd.scmc.pm.mservice;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.org.api.IOrgBizChecker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PurOrgBizCheckImpl implements IOrgBizChecker{

	@Override
	public String checkBizClear(long orgId) {
		
		 // 判断组织下是否已有业务数据
		QFilter[] q1;
		// The labeled blocks only scope isRef; reusing the same label is legal because the blocks
		// are not nested.
		BOL:{
			
			 //维护了采购信息
			q1 = new QFilter[] { new QFilter("createorg", "=", orgId) };
			boolean isRef = QueryServiceHelper.exists("bd_materialpurchaseinfo", q1);
			if (isRef){
				return ResManager.loadKDString("当前采购组织下已维护物料采购信息，不允许取消其采购组织职能。", "PurOrgBizCheckImpl_0", "scmc-pm-mservice"); 
			}
		}
		
		BOL:{
			q1 = new QFilter[] { new QFilter("org", "=", orgId) };
			boolean isRef = QueryServiceHelper.exists("pm_purapplybill", q1);
			if (isRef){
				return ResManager.loadKDString("当前采购组织下已存在采购申请单，不允许取消采购组织职能。", "PurOrgBizCheckImpl_1", "scmc-pm-mservice"); 
			}
		}
		
		BOL:{
			q1 = new QFilter[] { new QFilter("org", "=", orgId) };
			boolean isRef = QueryServiceHelper.exists("pm_purorderbill", q1);
			if (isRef){
				return ResManager.loadKDString("当前采购组织下已存在采购订单，不允许取消采购组织职能。", "PurOrgBizCheckImpl_2", "scmc-pm-mservice"); 
			}
		}
		
		return null;
	}
}
