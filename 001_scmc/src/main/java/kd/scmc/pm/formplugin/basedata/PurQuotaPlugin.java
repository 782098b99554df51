/*
 * Form plugin that narrows the supplier, procedure and quota category pickers to the chosen org,
 * fills in a default quota category on new data, and keeps entry rows valid and stamped.
 * registerListener hooks the entry grid and the three basedata fields to this plugin, so
 * beforeF7Select runs for each of those pickers. beforeBindData and the quotacategory branch of
 * propertyChanged apply the same rule: the category's condimensionjson decides whether the
 * procedure field is shown and required. propertyChanged checks each row's effective and expiry
 * dates and puts back the old value when they conflict. A "stopChange" page-cache flag, shared
 * across propertyChanged calls, makes that put-back skip all linkage. afterAddRow and
 * updateEntryModifyInfo stamp creator and modifier user and time on entry rows.
 */
package kd.scmc.pm.formplugin.basedata;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.pm.business.helper.SupplierHelper;

/**
 * 功能描述：采购配额基础资料表单插件
 */
public class PurQuotaPlugin extends AbstractBasePlugIn
        implements RowClickEventListener, ClickListener, BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each control is looked up by key and wired only if the form has it, so a layout without
        // one of these keys does not throw here.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }
        BasedataEdit procedure = this.getView().getControl("procedure");
        if (procedure != null) {
            procedure.addBeforeF7SelectListener(this);
        }
        BasedataEdit supplier = this.getView().getControl("supplier");
        if (supplier != null) {
            supplier.addBeforeF7SelectListener(this);
        }
        BasedataEdit quotacategory = this.getView().getControl("quotacategory");
        if (quotacategory != null) {
            quotacategory.addBeforeF7SelectListener(this);
        }
    }

    /**
     * All three pickers need an org first: with no org the picker is cancelled and a tip is shown
     * before any field-specific filter is built; field keys other than the three below get only
     * this org check.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        if (fieldKey != null) {
            IFormView view = this.getView();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                view.showTipNotification(ResManager.loadKDString("请选择采购组织。", "PurQuotaPlugin_1", "scmc-pm-formplugin"));
                e.setCancel(true);
                return;
            }
            if (fieldKey.equals("supplier")) {
                // 供应商
                QFilter filter = SupplierHelper.getBizfunctionAndHoldFilter("supplier");
                // The supplier filter is appended to the list's existing filters rather than
                // replacing them, and is skipped entirely when the helper returns null.
                if (filter != null) {
                	ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                }
            }
            if (fieldKey.equals("procedure")) {
                // Collects the orgs related to the selected org through the business relation
                // ("fromorg" direction, target view type "02"), then limits work procedures to
                // base data visible to those orgs; setFilter replaces any earlier list filter.
                OrgRelationParam orgRelationParam = new OrgRelationParam();
                orgRelationParam.setFromViewType(null);
                orgRelationParam.setToViewType("02");
                orgRelationParam.setOrgId((Long) org.getPkValue());
                orgRelationParam.setDirectViewType("fromorg");
                List<Long> bizRelationOrgIds = OrgUnitServiceHelper.getBizRelationOrgIds(orgRelationParam);
                QFilter filter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workprocedure", bizRelationOrgIds, true);
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(filter);
            }
            if (fieldKey.equals("quotacategory")) {// 配额类别
                // Only enabled categories whose source entity is pm_purquota are offered, the same
                // conditions afterCreateNewData uses apart from the default flag.
                QFilter filter1 = new QFilter("quotasrcentity", "=", "pm_purquota");
                QFilter filter2 = new QFilter("enable", "=", true);
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(filter1.and(filter2));
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        QFilter isDefault = new QFilter("isdefault", "=", true);
        QFilter enable = new QFilter("enable", "=", true);
        QFilter srcEntity = new QFilter("quotasrcentity", "=", "pm_purquota");
        // When no enabled default category exists for pm_purquota, loadSingle gives null and the
        // field is left empty.
        DynamicObject quotaCategory = BusinessDataServiceHelper.loadSingle("pm_quotacategory", new QFilter[]{isDefault, enable, srcEntity});
        if (quotaCategory != null) {
            this.getModel().setValue("quotacategory", quotaCategory);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // On binding, for example when an existing record opens, the procedure field is set up
        // from the saved category. If condimensionjson parses to ["entryentity.procedure"], it is
        // shown and required. If it parses to a list without that entry, or to null, it is hidden
        // and optional. With no category, the control keeps its layout state.
        DynamicObject quotaCategory = (DynamicObject) model.getValue("quotacategory");
        if (quotaCategory != null) {
            String conDimensionJson = quotaCategory.getString("condimensionjson");
            List dimensions = (List) JSON.parseObject(conDimensionJson, List.class);
            BasedataEdit procedure = view.getControl("procedure");
            Boolean aTure = Boolean.TRUE;
            Boolean aFalse = Boolean.FALSE;
            if (dimensions != null && dimensions.contains("entryentity.procedure")) {
                view.setVisible(aTure, new String[]{"procedure"});
                procedure.setMustInput(aTure);
            } else {
                view.setVisible(aFalse, new String[]{"procedure"});
                procedure.setMustInput(aFalse);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);
        // The flag is "true" only while this class writes back an old date value, so that nested
        // change event returns here without stamping or validating.
        String stopChange = (String) getPageCache().get("stopChange"); // 回写旧值时跳过联动处理
        if ("true".equals(stopChange)) {
            return;
        }
        String propName = e.getProperty().getName();
        // 旧值与新值
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // 更新明细的修改人信息和修改时间信息
        updateEntryModifyInfo(propName, rowIndex);
        if (ObjectUtils.isEmpty(newValue)) {
            return;
        }

        Boolean aTure = Boolean.TRUE;
        Boolean aFalse = Boolean.FALSE;
        switch (propName) {
            case "effectdate":
                Date effDate = (Date) newValue;
                Date expDate = (Date) this.getModel().getValue("expirydate", rowIndex);
                // A new effective date later than the row's expiry date is rejected; an empty
                // expiry date allows any effective date.
                if (expDate != null && effDate.compareTo(expDate) > 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("生效日期需小于等于失效日期。", "PurQuotaPlugin_0", "scmc-pm-formplugin"));
                    // The flag brackets the rollback so the propertyChanged raised by setValue
                    // exits at the top, then it is reset so later user edits are processed again.
                    this.getPageCache().put("stopChange", "true");
                    this.getModel().setValue("effectdate", oldValue, rowIndex);
                    this.getPageCache().put("stopChange", "false");

                }
                break;
            case "expirydate":
                Date effDate1 = (Date) this.getModel().getValue("effectdate", rowIndex);
                Date expDate1 = (Date) newValue;
                // Mirrors the effective date check: an expiry date earlier than the row's
                // effective date is rejected and the old value restored with the same flag
                // bracketing.
                if (effDate1 != null && effDate1.compareTo(expDate1) > 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("失效日期需大于等于生效日期。", "PurQuotaPlugin_2", "scmc-pm-formplugin"));
                    this.getPageCache().put("stopChange", "true");
                    this.getModel().setValue("expirydate", oldValue, rowIndex);
                    this.getPageCache().put("stopChange", "false");
                }
                break;
            case "quotacategory":
                DynamicObject quotaCategory = (DynamicObject) newValue;
                if (quotaCategory != null) {
                    String conDimensionJson = quotaCategory.getString("condimensionjson");
                    List dimensions = (List) JSON.parseObject(conDimensionJson, List.class);
                    BasedataEdit procedure = this.getView().getControl("procedure");
                    // Uses the same dimension rule as beforeBindData, but reacts to a newly picked
                    // category during editing.
                    if (dimensions != null && dimensions.contains("entryentity.procedure")) {
                        this.getView().setVisible(aTure, new String[]{"procedure"});
                        procedure.setMustInput(aTure);
                    } else {
                        this.getView().setVisible(aFalse, new String[]{"procedure"});
                        procedure.setMustInput(aFalse);
                        // Hiding the procedure also clears it on every entry row; the values are
                        // set on the entry objects directly instead of through the model, so the
                        // grid must be refreshed explicitly afterwards.
                        DynamicObjectCollection entryentity = getModel().getDataEntity(aTure).getDynamicObjectCollection("entryentity");
                        for (DynamicObject entry : entryentity) {
                            entry.set("procedure", null);
                        }
                        // 更新单据体
                        this.getView().updateView("entryentity");
                    }
                }
                break;
            case "material":
            	DynamicObject material = (DynamicObject) newValue;
                // The material's master record key is copied into materialmasterid on the same
                // row; if the material has no master, the row's existing value is left as is.
                if (material != null && material.getDynamicObject("masterid") != null) {
                	DynamicObject materialMasterid = material.getDynamicObject("masterid");
                	getModel().setValue("materialmasterid", materialMasterid.getPkValue(), rowIndex);
                }
                break;
        }
    }

    // 更新分录的修改人信息和修改时间信息
    private void updateEntryModifyInfo(String propName, int rowIndex) {
        // The changed property is looked up by name on the main entity type; only a property whose
        // parent is the entryentity entry gets its row's modifier set to the current user and its
        // modify time set to now, so header field changes stamp nothing.
        MainEntityType dataEntityType = (MainEntityType) this.getModel().getDataEntityType();
        IDataEntityProperty property = dataEntityType.findProperty(propName);
        if (property != null) {
            IDataEntityType parent = property.getParent();
            // 父属性
            if (parent != null && "entryentity".equals(parent.getName())) {
                Date date = new Date();
                long currUserId = RequestContext.get().getCurrUserId();
                IDataModel model = this.getModel();
                model.setValue("entrymodifier", currUserId, rowIndex);
                model.setValue("entrymodifytime", date, rowIndex);
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only rows added to entryentity are stamped; each new row gets the current user as both
        // creator and modifier, and one timestamp taken per row for both the create and modify
        // times.
        String fieldId = e.getEntryProp().getKeyFieldId();
        if ("entryentity".equals(fieldId)) {
            IDataModel model = this.getModel();
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                Date date = new java.util.Date();
                long currUserId = RequestContext.get().getCurrUserId();
                model.setValue("entrycreator", currUserId, rowIndex);
                model.setValue("entrycreatetime", date, rowIndex);
                model.setValue("entrymodifier", currUserId, rowIndex);
                model.setValue("entrymodifytime", date, rowIndex);
            }
        }
    }

}
