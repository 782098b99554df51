/*
 * Sets up the filter panel for a receipt-plan report, scoping each lookup by the chosen purchase
 * organizations. On a new form it defaults the purchase org to one the user may use, caches that
 * permitted list in the page cache, and defaults both dates to today. Lookups for supplier,
 * material, purchasing group, operator and department are blocked until an org is chosen, and the
 * operator lookup also needs a purchasing group. Changing the org clears every dependent field,
 * and changing the group clears the operator. Before the query runs, the checked filter values are
 * copied into the custom parameters.
 */
package kd.scmc.pm.report.recplan;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.scmc.pm.business.helper.OrgHelper;
import kd.scmc.pm.enums.OperatorGrpTypeEnum;
import kd.scmc.pm.report.helper.PurRptHelper;

public class RecPlanRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
	@Override
	public void registerListener(EventObject e) {
		// Each control is checked for null, so a form layout without one of these fields still
		// loads; only registered fields reach beforeF7Select.
		super.registerListener(e);
		BasedataEdit org = this.getView().getControl("purorg");
        if (org != null){
            org.addBeforeF7SelectListener(this);
        }
        BasedataEdit supplier = this.getView().getControl("supplier");
        if (supplier != null){
            supplier.addBeforeF7SelectListener(this);
        }
        BasedataEdit material = this.getView().getControl("material");
        if (material != null){
            material.addBeforeF7SelectListener(this);
        }
        BasedataEdit operator = this.getView().getControl("operator");
        if (operator != null){
            operator.addBeforeF7SelectListener(this);
        }
        BasedataEdit operatorGroup = this.getView().getControl("operategroup");
        if (operatorGroup != null){
            operatorGroup.addBeforeF7SelectListener(this);
        }
        BasedataEdit dept = this.getView().getControl("dept");
        if (dept != null){
            dept.addBeforeF7SelectListener(this);
        }
	}
	
	/**
	 * Page-cache key for the permitted purchase-org ids: a JSON list when some exist, an empty
	 * string when none, and absent until first computed.
	 */
	private final static String HAS_PERMISSION_PUR_ORG = "hasPermissionPurOrg";
	
	@Override
	public void afterCreateNewData(EventObject e) {
		IDataModel model = this.getModel();
        // The current org wins when the user has permission for it; otherwise the first permitted
        // org is used, e.g. permitted [7, 9] with current org 3 selects 7.
        long orgId = RequestContext.get().getOrgId();
        // 获取当前操作人有权限的采购组织
        List<Long> purOrgList = OrgHelper.getHasPermissionOrg(this.getView().getFormShowParameter().getFormId(), 
				OrgViewTypeEnum.IS_PURCHASE.getViewType());
        if(purOrgList != null && !purOrgList.isEmpty()){
        	if (purOrgList.contains(orgId)){
                model.setValue("purorg", new Object[]{orgId});
            }else{
            	model.setValue("purorg", new Object[]{purOrgList.get(0)});
            }
        	
        	// Caching here lets beforeF7Select skip the permission lookup later.
        	getPageCache().put(HAS_PERMISSION_PUR_ORG, SerializationUtils.toJsonString(purOrgList));
        	
        	Object startDate = model.getValue("startdate");
            Object endDate = model.getValue("enddate");
            // Dates are defaulted only when both are empty, and only when the user has a permitted
            // org.
            if (startDate == null && endDate == null){
                setDefaultDate();
            }
        } else{
        	// An empty string marks "no permitted org" so getPermissionOrgFromCache returns null
        	// without asking again.
        	getPageCache().put(HAS_PERMISSION_PUR_ORG, "");
        }
        
	}
	
	@Override
	public void afterBindData(EventObject e) {
		// The operator lookup is filtered by purchasing group, so the field is enabled only while
		// at least one group is selected.
		DynamicObjectCollection operateGroup = (DynamicObjectCollection) getModel().getValue("operategroup");
        if(operateGroup != null && !operateGroup.isEmpty()) {
        	this.getView().setEnable(Boolean.TRUE, "operator");
        }else {
        	this.getView().setEnable(Boolean.FALSE, "operator");
        }
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // Every lookup except purorg itself is scoped by this value; when it is empty those
        // lookups are cancelled with a tip.
        DynamicObjectCollection orgHead = (DynamicObjectCollection) getModel().getValue("purorg"); //采购组织
        List<Long> allOrg;
        switch(fieldKey){
            case "purorg":
            	List<Long> permissionOrgIds = getPermissionOrgFromCache();
            	if(permissionOrgIds != null && !permissionOrgIds.isEmpty()) {
            		showParameter.getListFilterParameter().setFilter(new QFilter("id", "in",permissionOrgIds));
            	}else {
            		// An always-false condition leaves the org list empty when the user has no
            		// permitted org.
            		showParameter.getListFilterParameter().setFilter(QFilter.of("1!=1"));
            	}
            	break;
            case "supplier":
                if (orgHead != null && !orgHead.isEmpty()){
                	allOrg = PurRptHelper.getAllOrg(orgHead, false);
                    showParameter.getListFilterParameter().setFilter(PurRptHelper.getBaseDataFilter("bd_supplier", allOrg)); //所有采购组织及下级采购组织
                    // setShowApproved(false) is applied to the supplier and material lists only.
                    showParameter.setShowApproved(false);
                }else{
                    showOrgTips();
                    e.setCancel(true);
                    return;
                }
                break;
            case "material":
                if (orgHead != null && !orgHead.isEmpty()){
                	allOrg = PurRptHelper.getAllOrg(orgHead, false);
                    showParameter.getListFilterParameter().setFilter(PurRptHelper.getBaseDataFilter("bd_materialpurchaseinfo", allOrg)); //所有采购组织及下级采购组织
                    showParameter.setShowApproved(false);
                }else{
                    showOrgTips();
                    e.setCancel(true);
                    return;
                }
                break;
            case "operategroup":
                if (orgHead != null && !orgHead.isEmpty()){
                	allOrg = PurRptHelper.getAllOrg(orgHead, false);
                    //所有采购组织及下属的采购组
                    QFilter q1 = PurRptHelper.getBaseDataFilter("bd_operatorgroup", allOrg);
                    // Only purchasing-type groups are offered, on top of the org-scoped filter.
                    QFilter q2 = new QFilter("operatorgrouptype", "=", OperatorGrpTypeEnum.PURCHASEGRP.getValue());
                    showParameter.getListFilterParameter().setFilter(q1.and(q2));
                }else{
                    showOrgTips();
                    e.setCancel(true);
                    return;
                }
                break;
            case "operator":
                if (orgHead != null && !orgHead.isEmpty()){
                    DynamicObjectCollection operateGroup = (DynamicObjectCollection) getModel().getValue("operategroup"); //采购组
                    if (operateGroup != null && !operateGroup.isEmpty()){
                        // Operators are limited to the chosen groups; a group must be picked
                        // first, matching the field being disabled in afterBindData.
                        showParameter.getListFilterParameter().setFilter(getOperatorGroupFilter(operateGroup)); //采购组织及下属采购组中的采购员
                    }else {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择采购组。", "RecPlanRptPlugin_2",
        						"scmc-pm-report", new Object[0]));
                        e.setCancel(true);
                        return;
                    }
                }else{
                    showOrgTips();
                    e.setCancel(true);
                    return;
                }
                break;
            case "dept":
                if (orgHead != null && !orgHead.isEmpty()){
                	allOrg = PurRptHelper.getAllOrg(orgHead, false);
                    showParameter.getListFilterParameter().setFilter(PurRptHelper.getBaseDataFilter("bos_adminorg", allOrg)); //所有采购组织及下级采购组织
                }else{
                    showOrgTips();
                    e.setCancel(true);
                    return;
                }
                break;
            default:break;
        }
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change-set entry is read, which holds the new value for the changed
        // field.
        Object newValue = changeData[0].getNewValue();
        switch(key){
            case "purorg":
                changeOrg(); //改变采购组织
                break;
            case "operategroup":
                changeOperatorGroup((DynamicObjectCollection) newValue); //改变采购组
                break;
            default:break;
        }
	}
	
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// The base result is not used; this method decides on its own checks alone.
		super.verifyQuery(queryParam);
        FilterInfo filter = queryParam.getFilter();
        //采购组织
        DynamicObjectCollection org = filter.getDynamicObjectCollection("purorg");
        // Purchase org and both dates are required; each failure shows its own tip and stops the
        // query.
        if (org == null || org.isEmpty()) {
        	showOrgTips();
            return false;
        }
        //日期范围
        Date startDate = filter.getDate("startdate");
        Date endDate = filter.getDate("enddate");
        if ((startDate == null) || (endDate == null)) {
        	this.getView().showTipNotification(ResManager.loadKDString("请选择日期。", "RecPlanRptPlugin_1",
					"scmc-pm-report", new Object[0]));
            return false;
        }
        return true;
	}
	
	@Override
	public void beforeQuery(ReportQueryParam queryParam) { 
		transParam(queryParam);
	}
	
	private void transParam(ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();
        Map<String, Object> customParam = queryParam.getCustomParam();
        // Each filter value is copied under the same key it has on the panel, so the query side
        // can read them by those names.
        customParam.put("purorg",filterInfo.getValue("purorg"));
        customParam.put("material",filterInfo.getValue("material"));
        customParam.put("startdate",filterInfo.getValue("startdate"));
        customParam.put("enddate",filterInfo.getValue("enddate"));
        customParam.put("supplier",filterInfo.getValue("supplier"));
        customParam.put("dept",filterInfo.getValue("dept"));
        customParam.put("operategroup",filterInfo.getValue("operategroup"));
        customParam.put("operator",filterInfo.getValue("operator"));
    }
	
	
	/**
     * 返回当前用户有权限的采购组织Id列表
     */
	@SuppressWarnings("unchecked")
    private List<Long> getPermissionOrgFromCache() {
        // A null entry means nothing is cached yet, so the permission list is fetched and only an
        // empty result is cached.
        String orgIdStr = getPageCache().get(HAS_PERMISSION_PUR_ORG);
        if (orgIdStr == null) {
        	List<Long> orgList = OrgHelper.getHasPermissionOrg(this.getView().getFormShowParameter().getFormId(), 
        			OrgViewTypeEnum.IS_PURCHASE.getViewType());
            if(orgList == null || orgList.isEmpty()) {
            	getPageCache().put(HAS_PERMISSION_PUR_ORG, "");
            }
            return orgList;
        }

        if ("".equals(orgIdStr)) {
            return null;
        }
        return (List<Long>) SerializationUtils.fromJsonString(orgIdStr, List.class);
	}
	
	private void showOrgTips(){
		getView().showTipNotification(ResManager.loadKDString("请选择采购组织。", "RecPlanRptPlugin_0",
				"scmc-pm-report", new Object[0]));
    }
	
	private QFilter getOperatorGroupFilter(DynamicObjectCollection operatorGroup){
        List<Long> groupIdList = PurRptHelper.getAllOrg(operatorGroup, false);
        if (groupIdList.isEmpty()) {
            // With no group ids the filter is always true, so no operator restriction is added.
            return QFilter.of("1=1");
        }
        return new QFilter("operatorgrpid", "in", groupIdList);
    }
	
	private void setDefaultDate(){
        IDataModel model = getModel();
        // Today at midnight in the server's default time zone, used for both start and end date.
        Date today = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
        model.setValue("startdate", today);
        model.setValue("enddate", today);
    }
	
	private void changeOrg(){
        IDataModel model = getModel();
        // Every dependent lookup was filtered by the old org, so their values are cleared to avoid
        // choices from outside the new scope.
        model.setValue("material", null);
        model.setValue("supplier", null);
        model.setValue("operator", null);
        model.setValue("operategroup", null);
        model.setValue("dept", null);
    }
	
	private void changeOperatorGroup(DynamicObjectCollection operatorGroup){
		if(operatorGroup != null && !operatorGroup.isEmpty()) {
			// The operator is cleared in both branches because the previous choice may not belong
			// to the new group set.
			getModel().setValue("operator", null);
			this.getView().setEnable(Boolean.TRUE, "operator");
		}else {
			getModel().setValue("operator", null);
			this.getView().setEnable(Boolean.FALSE, "operator");
		}
	}
}
