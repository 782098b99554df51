/*
 * Drives the filter panel of a receive-on-time-rate report. It sets defaults for the purchase
 * organization, supplier, operator group and operator pickers and limits what each one can list.
 * It also checks the query and copies the chosen filters into the report's custom parameters. On
 * new data it picks the login org, or the first permitted org, and caches the permitted id list as
 * JSON in the page cache for the organization picker to reuse. Changing the organization clears
 * the three dependent fields. The operator field is editable only while an operator group is
 * chosen, and the dependent pickers refuse to open until their parent field has a value.
 */
package kd.scmc.pm.report.receiverate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.OperatorGroupHelper;
import kd.mpscmm.msbd.business.helper.SysParamHelper;
import kd.scmc.pm.business.helper.OrgHelper;
import kd.scmc.pm.enums.OperatorGrpTypeEnum;
import kd.scmc.pm.report.helper.PurOrderRptHelper;
import kd.scmc.pm.report.helper.PurRptHelper;

/**
 * The class registers itself as the F7 listener for the four header base-data fields and reads
 * them through the key constants below.
 */
public class ReceiveTimeRateRptPlugin extends AbstractReportFormPlugin implements ClickListener, BeforeF7SelectListener {

    /**
     * Page-cache key for the JSON list of purchase org ids the user may pick. afterCreateNewData
     * writes it, and beforeF7Select writes it too when it is absent.
     */
    private static final String HAS_PERMISSION_PUR_ORG = "hasPermissionPurOrg";
    /**
     * Header filter keys, used the same way on the model, on the query FilterInfo and on the data
     * entity.
     */
    private static final String HEAD_ORG = "org_h";
    private static final String HEAD_SUPPLIER = "supplier_h";
    private static final String HEAD_OPERATOR = "operator_h";
    private static final String HEAD_OPERATORGROUP = "operatorgroup_h";


    /**
     * Each control is null-checked before the listener is added, so a layout that lacks one of
     * these fields does not throw here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit purorg = this.getView().getControl(HEAD_ORG);
        if (purorg != null)
            purorg.addBeforeF7SelectListener(this);
        BasedataEdit supplier = this.getView().getControl(HEAD_SUPPLIER);
        if (supplier != null)
            supplier.addBeforeF7SelectListener(this);
        BasedataEdit bizoperator = this.getView().getControl(HEAD_OPERATOR);
        if (bizoperator != null) {
            bizoperator.addBeforeF7SelectListener(this);
        }
        BasedataEdit bizoperatorgroup = this.getView().getControl(HEAD_OPERATORGROUP);
        if (bizoperatorgroup != null) {
            bizoperatorgroup.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Applies the same enable rule as changeOperatorGroup when data is bound, so a form opened
     * with a group already chosen keeps the operator field editable.
     */
    @Override
    public void beforeBindData(EventObject e) {
        DynamicObjectCollection operateGroup = (DynamicObjectCollection) getModel().getValue(HEAD_OPERATORGROUP);
        if (operateGroup != null && operateGroup.size() != 0) {
            this.getView().setEnable(true, HEAD_OPERATOR);
        } else {
            this.getView().setEnable(false, HEAD_OPERATOR);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        String formId = this.getView().getFormShowParameter().getFormId();
        // 当前登录组织
        long orgId = RequestContext.get().getOrgId();
        // If the user has no permitted purchase org, nothing is set: no organization, no cache
        // entry and no default dates.
        List<Long> purorgList = OrgHelper.getHasPermissionOrg(formId, OrgViewTypeEnum.IS_PURCHASE.getViewType());
        if (purorgList != null && !purorgList.isEmpty()) {
            // 如果当前登录组织在有权限的采购组织集合中，则设置为当前登录组织，否则设置为第一个有权限的采购组织
            if (purorgList.contains(orgId)) {
                model.setValue(HEAD_ORG, new Object[]{orgId});
            } else {
                model.setValue(HEAD_ORG, new Object[]{purorgList.get(0)});
            }
            // Cached so the organization picker can filter on this list without querying
            // permissions again.
            getPageCache().put(HAS_PERMISSION_PUR_ORG, SerializationUtils.toJsonString(purorgList));
            Object startdate = model.getValue("startdate");
            Object enddate = model.getValue("enddate");
            // Dates are filled in only when both are empty, so a single preset date is kept as it
            // is.
            if (startdate == null && enddate == null) {
                setdefaultDate();
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObjectCollection orghead = (DynamicObjectCollection) getModel().getValue(HEAD_ORG);
        // This is null when no organization is chosen, and the dependent cases below treat that as
        // a reason to cancel the picker.
        List<Long> orgIds = getBaseDataPkIds(orghead);
        switch (fieldKey) {
            case HEAD_ORG:
                String purpkSet = getPageCache().get(HAS_PERMISSION_PUR_ORG);
                // The cached JSON list becomes the id filter. When the cache is empty, the
                // permitted orgs are queried under this form id and cached for later calls.
                if (purpkSet != null && purpkSet.length() >= 1) {
                    showParameter.getListFilterParameter().setFilter(
                            new QFilter("id", "in", SerializationUtils.fromJsonString(purpkSet, List.class)));
                } else {
                    List<Long> orgList = OrgHelper.getHasPermissionOrg(this.getView().getFormShowParameter().getFormId(),
                            OrgViewTypeEnum.IS_PURCHASE.getViewType());
                    getPageCache().put(HAS_PERMISSION_PUR_ORG, SerializationUtils.toJsonString(orgList));
                    // 将采购组织权限过滤应用于f7过滤范围
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgList));
                }
                break;
            case HEAD_SUPPLIER:
                // 供应商根据当前的采购组织过滤
                if (orgIds != null && orgIds.size() > 0) {
                    // Limits suppliers to those usable by the chosen orgs, passes the orgs as the
                    // useOrgs custom param and turns off showApproved.
                    QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", orgIds, true);
                    showParameter.getListFilterParameter().setFilter(filter);
                    showParameter.setCustomParam("useOrgs", orgIds);
                    showParameter.setShowApproved(false);
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择采购组织。", "PmReceivingTimeRptPlugin_1", "scmc-pm-report"));
                    // Cancelling after the tip keeps the picker from opening with no organization
                    // to filter by.
                    e.setCancel(true);
                }
                break;
            case HEAD_OPERATORGROUP:
                if (orgIds != null && orgIds.size() > 0) {
                    // A group must belong to one of the chosen orgs and also be of the purchase
                    // group type.
                    QFilter q1 = PurRptHelper.getBaseDataFilter("bd_operatorgroup", orgIds);
                    QFilter q2 = new QFilter("operatorgrouptype", "=", OperatorGrpTypeEnum.PURCHASEGRP.getValue());
                    showParameter.getListFilterParameter().setFilter(q1.and(q2));
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择采购组织。", "PmReceivingTimeRptPlugin_1", "scmc-pm-report"));
                    e.setCancel(true);
                    return;
                }
                break;
            case HEAD_OPERATOR:
                if (orgIds != null && orgIds.size() > 0) {
                    DynamicObjectCollection operateGroup = (DynamicObjectCollection) getModel().getValue(HEAD_OPERATORGROUP);
                    // Operators are listed only for the chosen groups, so an operator pick needs
                    // both an organization and at least one group.
                    if (operateGroup != null && operateGroup.size() != 0) {
                        List<Long> groups = getBaseDataPkIds(operateGroup);
                        getOperatorGroupByUser(groups, showParameter);
                    } else {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择采购组。", "PmReceivingTimeRptPlugin_2", "scmc-pm-report"));
                        e.setCancel(true);
                        return;
                    }
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择采购组织。", "PmReceivingTimeRptPlugin_1", "scmc-pm-report"));
                    e.setCancel(true);
                    return;
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change entry is read, so this assumes the change set is never empty.
        Object newValue = changeData[0].getNewValue();
        switch (key) {
            case HEAD_ORG:
                // Suppliers, groups and operators are all limited by the organization, so they are
                // cleared to avoid keeping values outside the new organization's range.
                getModel().setValue(HEAD_SUPPLIER, null);
                getModel().setValue(HEAD_OPERATOR, null);
                getModel().setValue(HEAD_OPERATORGROUP, null);
                break;
            case HEAD_OPERATORGROUP:
                changeOperatorGroup((DynamicObjectCollection) newValue);
                break;
            default:
                break;
        }
    }

    /**
     * Stops the query with a tip unless at least one organization and both dates are set. The
     * organization is checked first, so a missing org is reported before missing dates.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        FilterInfo filter = queryParam.getFilter();
        DynamicObjectCollection org = filter.getDynamicObjectCollection(HEAD_ORG);
        if (org != null && org.size() > 0) {
            Date startdate = filter.getDate("startdate");
            Date enddate = filter.getDate("enddate");
            if (startdate == null || enddate == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择日期。", "PmReceivingTimeRptPlugin_3", "scmc-pm-report"));
                return false;
            }
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择采购组织。", "PmReceivingTimeRptPlugin_1", "scmc-pm-report"));
            return false;
        }
        return true;
    }

    /**
     * Copies the filters from the data entity into custom params under fixed keys. An empty
     * multi-select is stored as an explicit null, but an empty date is simply not added.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        IDataModel model = this.getModel();
        DynamicObject data = model.getDataEntity();
        Map<String, Object> customParam = queryParam.getCustomParam();
        Date startDate = data.getDate("startdate");
        if (startDate != null) {
            customParam.put("startdate", startDate);
        }
        Date endDate = data.getDate("enddate");
        if (endDate != null) {
            customParam.put("enddate", endDate);
        }
        DynamicObjectCollection org = data.getDynamicObjectCollection(HEAD_ORG);
        if (org != null && org.size() > 0) {
            customParam.put("org", getBaseDataPkIds(org));
        } else {
            customParam.put("org", null);
        }
        DynamicObjectCollection supplier = data.getDynamicObjectCollection(HEAD_SUPPLIER);
        if (supplier != null && supplier.size() > 0) {
            // Suppliers are passed by master id, not by row id like the other fields, and they go
            // through a Set.
            customParam.put("supplier", getMasterIDs(supplier));
        } else {
            customParam.put("supplier", null);
        }
        DynamicObjectCollection operatorGroup = data.getDynamicObjectCollection(HEAD_OPERATORGROUP);
        if (operatorGroup != null && operatorGroup.size() > 0) {
            customParam.put("operatorgroup", getBaseDataPkIds(operatorGroup));
        } else {
            customParam.put("operatorgroup", null);
        }
        DynamicObjectCollection operator = data.getDynamicObjectCollection(HEAD_OPERATOR);
        if (operator != null && operator.size() > 0) {
            customParam.put("operator", getBaseDataPkIds(operator));
        } else {
            customParam.put("operator", null);
        }

    }

    /**
     * Collects fbasedataid.masterid from every row into a Set, which drops duplicates; for
     * example, rows with master ids 5, 5 and 7 give {5, 7}.
     */
    private Set<Object> getMasterIDs(DynamicObjectCollection fields) {
        return fields.stream().map(row -> row.getLong("fbasedataid.masterid")).collect(Collectors.toSet());
    }

    /**
     * Both dates get the same instant, so the default range covers a single day.
     */
    private void setdefaultDate() {
        IDataModel model = this.getModel();
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        model.setValue("startdate", cal.getTime());
        model.setValue("enddate", cal.getTime());
    }

    /**
     * Returns each row's fbasedataid_id in row order, keeping duplicates. It returns null, not an
     * empty list, for null or empty input, so callers test for null.
     */
    private static List<Long> getBaseDataPkIds(DynamicObjectCollection col) {
        if (col != null && col.size() >= 1) {
            List<Long> pkIds = new ArrayList(col.size());
            for (int i = 0; i < col.size(); ++i) {
                DynamicObject baseData = (DynamicObject) col.get(i);
                pkIds.add((Long) baseData.get("fbasedataid_id"));
            }
            return pkIds;
        }
        return null;
    }

    /**
     * Replaces the picker's filter with operatorgrpid in the given group ids. A null or empty list
     * leaves the existing filter untouched.
     */
    private static void getOperatorGroupByUser(List<Long> list, ListShowParameter showParameter) {
        if (list != null && list.size() > 0) {
            QFilter filter1 = new QFilter("operatorgrpid", "in", list);
            showParameter.getListFilterParameter().setFilter(filter1);
        }

    }

    /**
     * Passes the arguments straight to OrgUnitServiceHelper.getAllToOrg and returns its org id
     * list unchanged.
     */
    public static List<Long> getAllToOrg(String fromOrgType, String toOrgType, Long fromOrgId,
            boolean isIncludeFromOrgSelf) {
        List<Long> orgAdminiDeptIds = OrgUnitServiceHelper.getAllToOrg(fromOrgType, toOrgType, fromOrgId,
                isIncludeFromOrgSelf);
        return orgAdminiDeptIds;
    }

    /**
     * The operator is cleared on every group change, whether groups were added or removed, because
     * operators are chosen within groups. The field is then enabled only while at least one group
     * remains.
     */
    private void changeOperatorGroup(DynamicObjectCollection operatorGroup) {
        if (operatorGroup != null && operatorGroup.size() != 0) {
            this.getModel().setValue(HEAD_OPERATOR, null);
            this.getView().setEnable(true, HEAD_OPERATOR);
        } else {
            this.getModel().setValue(HEAD_OPERATOR, null);
            this.getView().setEnable(false, HEAD_OPERATOR);
        }
    }

    /**
     * Walks a container depth-first and appends field editors and filter grids to the caller's
     * lists. Nested containers are searched recursively, but entry grids are skipped, so their
     * column fields are not collected.
     */
    private void findFilterField(Container cont, List<FieldEdit> fieldList, List<FilterGrid> filterGridList) {
        Iterator iterator = cont.getItems().iterator();

        while (iterator.hasNext()) {
            Control ctrl = (Control) iterator.next();
            if (ctrl instanceof FieldEdit) {
                fieldList.add((FieldEdit) ctrl);
            } else if (ctrl instanceof FilterGrid) {
                filterGridList.add((FilterGrid) ctrl);
            } else if (ctrl instanceof Container && !(ctrl instanceof EntryGrid)) {
                this.findFilterField((Container) ctrl, fieldList, filterGridList);
            }
        }
    }

    /**
     * Splits the orgs by the foperatorgroupisolate system parameter: only a Boolean true marks an
     * org as isolated, and false, missing or non-Boolean values count as not isolated.
     * Non-isolated orgs add all their operator groups through PurOrderRptHelper. Isolated orgs add
     * only the purchase groups linked to the current user.
     */
    private static QFilter getOperatorGroupQFilter(List<Long> allOrg) {
        if (allOrg == null)
            return null;
        long userId = UserServiceHelper.getCurrentUserId();
        List<Long> orgNoIsolate = new ArrayList<>();
        List<Long> orgIsolate = new ArrayList<>();
        Map<String, Object> map = SysParamHelper.batchGetSysParam("/JJVO8XV9MVB", "02", allOrg,
                "foperatorgroupisolate");
        for (Long orgLong : allOrg) {
            Object operatorGroupIsolate = map.get(String.valueOf(orgLong));
            if (operatorGroupIsolate instanceof Boolean) {
                if ((boolean) operatorGroupIsolate) {
                    orgIsolate.add(orgLong);
                } else {
                    orgNoIsolate.add(orgLong);
                }
            } else {
                orgNoIsolate.add(orgLong);
            }
        }

        List<Long> orgGrpList = PurOrderRptHelper.getOperatorGroupByOrg(orgNoIsolate);
        List<Long> operatorGrpList = OperatorGroupHelper.getAllOperatorGroupByOrgsAndUser(orgIsolate,
                OperatorGrpTypeEnum.PURCHASEGRP.getValue(), userId);

        List<Long> grpIds = new ArrayList<>(operatorGrpList);
        grpIds.addAll(orgGrpList);
        return new QFilter("id", "in", grpIds);
    }
}
