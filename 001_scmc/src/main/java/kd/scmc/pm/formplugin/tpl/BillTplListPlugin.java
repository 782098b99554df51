/*
 * Adds a purchase-group isolation filter for the current user to a purchase bill list. The filter
 * is skipped when the list is already filtered by a given id or shows the pm_purorderbill_bclayout
 * form. The main organization filter and the list's entity id feed the isolation filter.
 */
package kd.scmc.pm.formplugin.tpl;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.OperatorGroupFilterHelper;
import kd.scmc.pm.enums.OperatorGrpTypeEnum;

/**
 * 采购单据类列表模板插件
 */
public class BillTplListPlugin extends AbstractListPlugin {
	
	/**
	 * 按业务组隔离设置列表过滤条件
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qFilters = e.getQFilters();
		// An id filter with a value means specific bills were asked for, so no group filter is
		// added.
		for(QFilter qf : qFilters){
			if("id".equals(qf.getProperty()) && null != qf.getValue() ){
				return;
			}
		}
		String billFormId = ((ListView) getView()).getBillFormId();
		if("pm_purorderbill_bclayout".equals(billFormId)){
			return;
		}
		List<Long> orgList = null;
		QFilter mainOrgQFilter = e.getMainOrgQFilter();
		if(mainOrgQFilter != null && mainOrgQFilter.getValue() != null){
			// When there is no main organization value, null is passed as the organization list.
			orgList = (List<Long>) mainOrgQFilter.getValue();
		}
		BillList billList = (BillList) e.getSource();
		String entityId = (billList == null ? "":billList.getEntityId());
		long userId = UserServiceHelper.getCurrentUserId();
		QFilter operatorFilter = OperatorGroupFilterHelper.getQFilter("/JJVO8XV9MVB", entityId, "foperatorgroupisolate",OperatorGrpTypeEnum.PURCHASEGRP.getValue(), "02",
				userId, orgList);
		e.getQFilters().add(operatorFilter);
	}
}
