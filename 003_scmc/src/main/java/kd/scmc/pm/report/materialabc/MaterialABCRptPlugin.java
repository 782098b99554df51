/*
 * Drives the report's filter form. On a new form it preselects a purchase organization the user is
 * permitted to use and defaults both dates. It limits the purorg selection list to permitted
 * organizations, validates the query conditions, and copies the filter values into the custom
 * params that the data handle reads. The permitted organization list for the selector is cached as
 * JSON in the page cache, so later selections reuse it.
 */
package kd.scmc.pm.report.materialabc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.scmc.pm.business.helper.OrgHelper;
import kd.scmc.pm.utils.CommonUtils;

/**
 * 物料ABC分析表界面插件
 *
 */
public class MaterialABCRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

	private static final String HAS_PERMISSION_PUR_ORG = "hasPermissionPurOrg";

	@Override
    public void registerListener(EventObject e) {
		// The F7 listener is attached only when the form has a purorg control.
		BasedataEdit purorg = getView().getControl("purorg");
		if (purorg != null) {
			purorg.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		FilterInfo filterInfo = queryParam.getFilter();

			// These keys are the ones MaterialABCRptHandle reads from the context params.
			// proportionc is copied as well, though that handle reads only proportiona and
			// proportionb.
			queryParam.getCustomParam().put("purorg", filterInfo.getDynamicObjectCollection("purorg"));
			queryParam.getCustomParam().put("startdate", filterInfo.getDate("startdate"));
			queryParam.getCustomParam().put("enddate", filterInfo.getDate("enddate"));
			queryParam.getCustomParam().put("proportiona", filterInfo.getBigDecimal("proportiona"));
			queryParam.getCustomParam().put("proportionb", filterInfo.getBigDecimal("proportionb"));
			queryParam.getCustomParam().put("proportionc", filterInfo.getBigDecimal("proportionc"));
		
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
		String formId = this.getView().getFormShowParameter().getFormId();
		long orgId = RequestContext.get().getOrgId();
		// The user's current organization is preferred when it is among the permitted purchase
		// organizations; otherwise the first permitted one is selected.
		List<Long> purorgList = OrgHelper.getHasPermissionOrg(formId,
				OrgViewTypeEnum.IS_PURCHASE.getViewType());
		if (purorgList != null && !purorgList.isEmpty()) {
			if (purorgList.contains(orgId)) {
				model.setValue("purorg", new Object[] { orgId });
			} else {
				model.setValue("purorg", new Object[] { purorgList.get(0) });
			}
			Object startdate = model.getValue("startdate");
			Object enddate = model.getValue("enddate");
			// Dates are defaulted only when both are empty, and only when a permitted organization
			// was found, since this check sits inside that branch.
			if (startdate == null && enddate == null) {
				setdefaultDate();
			}
		}
	}

	/**
	 * 采购组织F7只显示有权限的组织
	 */
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

		List<Long> orgListNew;
		switch (fieldKey) {
			case "purorg":
				// A missing or empty cache entry triggers a permission lookup under the fixed form
				// id pm_material_abcrpt_new and stores the result as JSON.
				String purpkSet = this.getPageCache().get(HAS_PERMISSION_PUR_ORG);
				if (purpkSet == null || purpkSet.length() < 1) {
					orgListNew = getHasPermissionOrg("pm_material_abcrpt_new",
							OrgViewTypeEnum.IS_PURCHASE.getViewType());
					this.getPageCache().put(HAS_PERMISSION_PUR_ORG, SerializationUtils.toJsonString(orgListNew));
				} else {
					// Later opens of the selector reuse the cached list instead of querying
					// permissions again.
					orgListNew = SerializationUtils.fromJsonString(purpkSet, List.class);
				}
				showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgListNew));
				break;
			default:
				break;
		}
	}

	/**
	 * 查询数据之前，校验查询条件是否正确，错误则不进行查询，并提示 采购组织不能为空
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		super.verifyQuery(queryParam);
		FilterInfo filter = queryParam.getFilter();
		Object org = filter.getValue("purorg");
		// Checks run in the order organization, proportions, dates. The first failure shows its
		// tip and stops the query.
		if (org == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择采购组织。", "MaterialABCRptPlugin_0", "scmc-pm-report", new Object[0]));
			return false;
		}

		BigDecimal proportionA = filter.getBigDecimal("proportiona");
		BigDecimal proportionB = filter.getBigDecimal("proportionb");
		BigDecimal proportionC = filter.getBigDecimal("proportionc");
		
		// compareTo ignores scale, so 100 and 100.00 both pass. For example, 70 + 20 + 10 passes,
		// while 70 + 20 + 5 is rejected.
		if (proportionA.add(proportionB).add(proportionC).compareTo(new BigDecimal(100)) != 0) {
			this.getView().showTipNotification(ResManager.loadKDString("ABC类比例之和必须等于100", "MaterialABCRptPlugin_4", "scmc-pm-report", new Object[0]));
			return false;
		}
		Date startdate = filter.getDate("startdate");
		Date enddate = filter.getDate("enddate");
		 if (startdate == null || enddate == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择日期。", "MaterialABCRptPlugin_5", "scmc-pm-report", new Object[0]));
			return false;
		}
			
		return true;
	}

	/*
	 *  获取有权限的组织ID
	 */
	public static List<Long> getHasPermissionOrg(String entityName, String orgViewType) {
		// Returns null when CommonUtils.isNull rejects the service result, and afterCreateNewData
		// checks for that. Otherwise each map's id string is parsed to a Long.
		List<Map<String, String>> hasPermissionOrgs = OrgViewServiceHelper.getAllPermissionOrgs(entityName, orgViewType);
		if (CommonUtils.isNull(hasPermissionOrgs)) {
			return null;
		}
		List<Long> orgs = new ArrayList<Long>(hasPermissionOrgs.size());
		Long tempOrgId;
		for (Map<String, String> tempOrg : hasPermissionOrgs) {
			tempOrgId = Long.valueOf(tempOrg.get("id"));
			orgs.add(tempOrgId);
		}
		return orgs;
	}

	/*
	 *   设置默认日期
	 */
	private void setdefaultDate() {
		IDataModel model = this.getModel();
		// 获取当前系统日期
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);// 小时
		cal.set(Calendar.MINUTE, 0);// 分钟
		cal.set(Calendar.SECOND, 0);// 秒
		cal.set(Calendar.MILLISECOND, 0);// 毫秒
		model.setValue("startdate", cal.getTime());
		model.setValue("enddate", cal.getTime());
	}
}
