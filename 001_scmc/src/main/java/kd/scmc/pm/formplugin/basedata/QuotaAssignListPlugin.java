/*
 * List plugin for quota assignments that opens the linked quota from the list and guards editing.
 * Clicking the quota number opens that quota record read-only in a new main tab. Modify and delete
 * are refused when a selected assignment was generated from a quota scheme, because such records
 * must be changed through the scheme instead.
 */
package kd.scmc.pm.formplugin.basedata;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.pm.enums.QuotaAssignSrcTypeEnum;

public class QuotaAssignListPlugin extends AbstractListPlugin{

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String fieldName = args.getHyperLinkClickEvent().getFieldName();
		// Only the quota_number link is handled. Cancelling the event stops the list's default
		// link action, so the quota opens instead.
		if (StringUtils.equals(fieldName, "quota_number")) {
			args.setCancel(true);
			BillList billList = (BillList)args.getHyperLinkClickEvent().getSource();
			Long pkId = (Long)billList.getFocusRowPkId();
			// 获取数据
			DynamicObject quotaAssign = BusinessDataServiceHelper.loadSingleFromCache(pkId, "pm_quotaassign");
			if (quotaAssign==null) {
		        this.getView().showTipNotification(ResManager.loadKDString("数据不存在，可能被删除了。","QuotaAssignListPlugin_1","scmc-pm-formplugin",new Object[0]));
				return;
			}
			// 获取配额
			DynamicObject quotaScheme = (DynamicObject)quotaAssign.get("quota");
			// An assignment with no quota linked does nothing on click.
			if (quotaScheme!=null) {
				// 获取主键
				Object pkValue = quotaScheme.getPkValue();
				// 打开配额单据
				showQuotaForm(pkValue);
			}
			
		}
		
	};
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// 获取操作
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        // All other operations pass through unchecked.
        if("modify".equals(operateKey)||"delete".equals(operateKey)) {
	        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
	        if (listSelectedData==null||listSelectedData.isEmpty()) {
				return ;
			}
	        // The first selected row generated by a quota scheme cancels the whole operation for
	        // every selected row and ends the check. Rows that no longer load are ignored.
	        for (ListSelectedRow listSelectedRow : listSelectedData) {
	        Object pkValue = listSelectedRow.getPrimaryKeyValue();
	        DynamicObject quotaAssign = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "pm_quotaassign");
	        if (quotaAssign!=null) {
		        // 获取单据分配来源类型
		        String srcType = quotaAssign.getString("srctype");
		        if (QuotaAssignSrcTypeEnum.QUOTA.getValue().equals(srcType)) {
		        	args.setCancel(true);
			        this.getView().showTipNotification(ResManager.loadKDString("当前分配为“配额方案”生成，请修改配额方案。","QuotaAssignListPlugin_0","scmc-pm-formplugin",new Object[0]));
					return ;
		        }
	        }
	        }
	        
 
        }		
	}
	
	private void showQuotaForm(Object pkId) {
		// 以查看状态打开配额单据页面
		BaseShowParameter quotaFormPram = new BaseShowParameter();
		quotaFormPram.setFormId("pm_quota");
		quotaFormPram.setPkId(pkId);
		quotaFormPram.setStatus(OperationStatus.VIEW);
		quotaFormPram.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// 设置页签唯一标识
		String pageId =  "pm_quota"+ "_" + pkId + "_"+ UserServiceHelper.getCurrentUserId();
		quotaFormPram.setPageId(pageId);
		this.getView().showForm(quotaFormPram);
	}

}
