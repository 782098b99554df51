/*
 * Backs the filter form of a supplier trade summary report: it defaults the purchase organisation
 * and date filters, limits the organisation and supplier pickers, and checks the filters before a
 * query runs. The organisation filter holds several values, and its selection drives the supplier
 * picker. Changing the organisation clears the supplier. Before a query, verifyQuery requires an
 * organisation and both dates, and beforeQuery then copies the four filter values into the query's
 * custom parameters under their own keys.
 */
package kd.scmc.pm.report.suppliertradesum;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
import kd.scmc.pm.report.helper.PurRptHelper;
import kd.scmc.pm.utils.CommonUtils;

/**
 * 供应商订单结算汇总报表
 *
 */
public class SupplierTradeSumRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

	/**
	 * 有权限采购组织
	 */
	private static final String HAS_PERMISSION_PUR_ORG = "hasPermissionPurOrg";

	@Override
	public void registerListener(EventObject e) {
		// 采购组织
		BasedataEdit purorg = (BasedataEdit) this.getView().getControl("headorg");
		// Each control lookup is null-checked, so the form can omit either field and only the
		// fields present get the picker hook.
		if (purorg != null) {
			purorg.addBeforeF7SelectListener(this);
		}
		// 供应商
		BasedataEdit supplier = (BasedataEdit) this.getView().getControl("headsupplier");
		if (supplier != null) {
			supplier.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
		// 采购组织默认为登录组织
		String formId = this.getView().getFormShowParameter().getFormId();
		// The login organisation is used only when it is among the permitted purchase
		// organisations for this form; otherwise the first permitted one is used.
		long orgId = RequestContext.get().getOrgId();
		List<Long> purorgList = OrgHelper.getHasPermissionOrg(formId, OrgViewTypeEnum.IS_PURCHASE.getViewType());
		// With no permitted organisation (a null or empty list), neither the organisation nor the
		// dates get a default.
		if (purorgList != null && !purorgList.isEmpty()) {
			if (purorgList.contains(orgId)) {
				// The value is wrapped in an array because headorg holds several organisations,
				// and it is read back elsewhere as a collection.
				model.setValue("headorg", new Object[] { orgId });
			} else {
				model.setValue("headorg", new Object[] { purorgList.get(0) });
			}
			Object startdate = model.getValue("startdate");
			Object enddate = model.getValue("enddate");
			// Dates are defaulted only when both are empty, so if one date is already set, both
			// are left as they are.
			if (startdate == null && enddate == null) {
				setdefaultDate();
			}

		}
	}

	/**
	 * Calendar fields 10, 12, 13 and 14 are HOUR (the hour within AM or PM), MINUTE, SECOND and
	 * MILLISECOND, so those parts of the current time are zeroed, and the start and end dates
	 * receive the same instant on today's date.
	 */
	private void setdefaultDate() {
		IDataModel model = this.getModel();
		Calendar cal = Calendar.getInstance();
		cal.set(10, 0);
		cal.set(12, 0);
		cal.set(13, 0);
		cal.set(14, 0);
		model.setValue("startdate", cal.getTime());
		model.setValue("enddate", cal.getTime());
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// The selected organisations are turned into an id list up front, though only the supplier
		// branch uses it; with no selection the list is empty.
		DynamicObjectCollection orghead = (DynamicObjectCollection) this.getModel().getValue("headorg");
		List<Long> listOrgId = null;
		if (orghead != null) {
			listOrgId = PurRptHelper.getAllOrg(orghead, false);

		} else {
			listOrgId = new ArrayList(16);
		}
		switch (fieldKey) {
		case "headorg":
			// A non-empty cached value is read as a JSON list of organisation ids and used as is;
			// otherwise the permitted purchase organisations for pm_suppliertradesummary_n are
			// queried on each open.
			String purpkSet = this.getPageCache().get("hasPermissionPurOrg");
			// 权限控制
			if (purpkSet == null || purpkSet.length() < 1) {
				List<Long> orgList = getHasPermissionOrg("pm_suppliertradesummary_n",
						OrgViewTypeEnum.IS_PURCHASE.getViewType());
				// setFilter replaces any existing list filter, so only these organisation ids can
				// be picked.
				showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgList));
			} else {
				showParameter.getListFilterParameter().setFilter(new QFilter("id", "in",
						SerializationUtils.fromJsonString(purpkSet, List.class)));
			}
			break;
		case "headsupplier":
			// Suppliers depend on the chosen organisations, so the picker is cancelled with a tip
			// until at least one organisation is selected.
			if (orghead == null || orghead.size() == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择采购组织。", "SupplierTradeSumRptPlugin_1", "scmc-pm-report", new Object[0]));
				e.setCancel(true);
			} else {
				QFilter filter = PurRptHelper.getBaseDataFilter("bd_supplier", listOrgId);
				// The supplier filter for the selected organisation ids is appended to the
				// picker's existing filters rather than replacing them, and setShowApproved(FALSE)
				// is passed to the list parameters.
				showParameter.getListFilterParameter().getQFilters().add(filter);
				showParameter.setShowApproved(Boolean.FALSE);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = this.getModel();
		String key = e.getProperty().getName();
		switch (key) {
		case "headorg":
			// Clearing the supplier after any organisation change keeps a supplier chosen under
			// the previous organisations out of the query.
			model.setValue("headsupplier", null);
			break;

		default:
			break;
		}
	}

	/**
	 * 重写verifyQuery增加对采购组织的校验
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// The base result is not used; the outcome rests only on the checks below, in order:
		// organisation first, then both dates.
		super.verifyQuery(queryParam);
		FilterInfo filter = queryParam.getFilter();
		DynamicObjectCollection org = filter.getDynamicObjectCollection("headorg");
		if (org != null && org.size() != 0) {
			Date startdate = filter.getDate("startdate");
			Date enddate = filter.getDate("enddate");     
			// A missing start or end date fails, but the span between the two dates is not checked
			// here.
			if (startdate == null || enddate == null) {
				String tips = ResManager.loadKDString("请选择日期。", "SupplierTradeSumRptPlugin_2", "scmc-pm-report",
						new Object[0]);
				this.getView().showTipNotification(tips);
				return false;
			}
			return true;
		}
		String tips = ResManager.loadKDString("请选择采购组织。", "SupplierTradeSumRptPlugin_1", "scmc-pm-report",
				new Object[0]);
		this.getView().showTipNotification(tips);
		return false;
	}

	/**
	 * 记录筛选条件传递到算法插件中
	 */
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();
		// Raw filter values, nulls included, are stored under the same keys they have in the
		// filter.
		queryParam.getCustomParam().put("headorg", filterInfo.getValue("headorg"));
		queryParam.getCustomParam().put("headsupplier", filterInfo.getValue("headsupplier"));
		queryParam.getCustomParam().put("startdate", filterInfo.getValue("startdate"));
		queryParam.getCustomParam().put("enddate", filterInfo.getValue("enddate"));
	}

	/**
	 * Returns null when CommonUtils.isNull accepts the service result. Otherwise it parses each
	 * map's "id" string with Long.valueOf, keeping list order, so a non-numeric id throws
	 * NumberFormatException.
	 */
	public static List<Long> getHasPermissionOrg(String entityName, String orgViewType) {
		List<Map<String, String>> hasPermissionOrgs = OrgViewServiceHelper.getAllPermissionOrgs(entityName, orgViewType);
		if (CommonUtils.isNull(hasPermissionOrgs)) {
			return null;
		} else {
			List<Long> orgs = new ArrayList(hasPermissionOrgs.size());
			Iterator iterator = hasPermissionOrgs.iterator();

			while (iterator.hasNext()) {
				Map<String, String> tempOrg = (Map) iterator.next();
				Long tempOrgId = Long.valueOf((String) tempOrg.get("id"));
				orgs.add(tempOrgId);
			}

			return orgs;
		}
	}
}
