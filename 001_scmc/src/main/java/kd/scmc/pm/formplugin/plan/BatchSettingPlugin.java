/*
 * Backs a modal batch-setting dialog that collects a purchaser, a purchase method and a date and
 * hands them back to the form that opened it. afterBindData reads the opener's "org" and stores
 * its id as a string in the page cache. beforeF7Select later reads that cached id to limit the
 * "entryoperator" lookup to operators of that org's enabled purchase groups. The cache is filled
 * only in afterBindData, so a lookup opened without it shows an unfiltered list. Clicking OK
 * returns only the fields that were filled, then closes the dialog.
 */
package kd.scmc.pm.formplugin.plan;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.pm.enums.EnableStatusEnum;
import kd.scmc.pm.enums.OperatorGrpTypeEnum;
import kd.scmc.pm.utils.CommonUtils;

public class BatchSettingPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	/**
	 * Key of the confirm button; click compares it case-insensitively against the clicked button's
	 * key.
	 */
	public final static String BTNOK = "btnok";
	// 日志输出
	private static final Log log = LogFactory.getLog(BatchSettingPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// 物料分录行的采购员，采购员、采购组绑定过滤
		BasedataEdit operator = (BasedataEdit) this.getView().getControl("entryoperator");
		// The lookup filter is attached only when the form actually contains the "entryoperator"
		// control.
		if (operator != null) {
			operator.addBeforeF7SelectListener(this);
		}

		Button btn = (Button) this.getView().getControl("btnok");
		// Routes OK button clicks to click() below.
		btn.addClickListener(this);

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 获取父界面数据
		Object orgObj = this.getView().getParentView().getModel().getValue("org");
		// With no org on the opener nothing is cached, and beforeF7Select then adds no filter to
		// the purchaser lookup.
		if (orgObj != null) {
			// 获取采购组织
			DynamicObject orgDyObj = (DynamicObject) orgObj;
			// The page cache holds strings, so the id is stored as text and parsed back with
			// Long.parseLong in beforeF7Select.
			Long orgId = (Long) orgDyObj.getPkValue();
			// 设置采购组织数据
			this.getPageCache().put("orgId", String.valueOf(orgId));
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		switch (key) {
		case "entryoperator": // 采购员
			// 获取采购组织
			String orgId = this.getPageCache().get("orgId");
			if (!CommonUtils.isNull(orgId)) {
				// 获取当前采购组织的采购组
				QFilter q1 = new QFilter("operatorgrpid", "in", this.getOperatorGroupByOrg(Long.parseLong(orgId)));
				QFilter q2 = new QFilter("invalid", "=", Boolean.FALSE);
				// 在原有基础上追加过滤
				try {
					// Appends to any filters already on the list. If combining fails, the error is
					// logged and only the group filter is added, so operators marked invalid are
					// not excluded in that case.
					showParameter.getListFilterParameter().getQFilters().add(q1.and(q2));
				} catch (Exception ee) {
					log.error(ee.getMessage());
					showParameter.getListFilterParameter().getQFilters().add(q1);
				}
			}
			break;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Button btn = (Button) evt.getSource();
		IDataModel model = this.getModel();

		if (btn.getKey().equalsIgnoreCase(BTNOK)) {
			// 采购员
			DynamicObject entryOperatorDy = (DynamicObject) model.getValue("entryoperator");
			// 采购方式
			String purMethod = (String) model.getValue("purmethod");
			// 设置日期
			Date date = (Date) model.getValue("purdate");
			// Only filled values are put, so the opener can tell which fields to overwrite; an
			// absent key leaves that field unchanged on its rows.
			Map<String, Object> returnMap = new HashMap<String, Object>(3);
			if (!CommonUtils.isNull(entryOperatorDy)) {
				returnMap.put("entryoperator", entryOperatorDy);
			}
			if (!CommonUtils.isNull(purMethod)) {
				returnMap.put("purmethod", purMethod);
			}
			if (!CommonUtils.isNull(date)) {
				returnMap.put("purdate", date);
			}
			// With nothing chosen the dialog shows a tip and stays open.
			if (returnMap.size() == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要批量设置的值。", "BatchSettingPlugin_0",
						"scmc-pm-formplugin", new Object[0]));
				return;
			}
			// The map is handed to the opener before closing, so the opener's close callback
			// receives it as its return data.
			this.getView().returnDataToParent(returnMap);
			this.getView().close();
		}
	}

	/**
	 * 根据采购组织获取采购组
	 * 
	 * @param orgId 采购组织
	 * @return 采购组集合
	 */
	private List<Long> getOperatorGroupByOrg(long orgId) {

		// Stays empty when the query finds no matching group.
		List<Long> operatorGroupList = new ArrayList<Long>();
		// 获取当前采购组织的数据
		QFilter q1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);
		// 获取采购组
		QFilter q2 = new QFilter("operatorgrouptype", "in", OperatorGrpTypeEnum.PURCHASEGRP.getValue());
		QFilter q3 = new QFilter("enable", "in", EnableStatusEnum.ENABLE.getValue());

		// The cached result is a map keyed by primary key; only the values' primary keys are
		// collected below.
		Map<Object, DynamicObject> map = (Map<Object, DynamicObject>) BusinessDataServiceHelper.loadFromCache(
				"bd_operatorgroup", "id,createorg,operatorgrouptype,enable", new QFilter[] { q1, q2, q3 });
		if (map != null && map.size() > 0) {
			operatorGroupList = new ArrayList<Long>(map.size());
			for (DynamicObject dyn : map.values()) {
				if (dyn != null) {
					operatorGroupList.add((Long) dyn.getPkValue());
				}
			}
		}
		return operatorGroupList;
	}
}
