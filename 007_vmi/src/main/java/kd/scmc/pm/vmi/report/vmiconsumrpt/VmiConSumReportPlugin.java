/*
 * Drives the VMI consumption summary report form: it presets and restricts the filter fields,
 * checks and forwards the query, and opens a detail report from a row. afterCreateNewData fills
 * the inventory and purchase organizations from the user's permitted organizations and defaults
 * both dates to today. beforeF7Select narrows lookups either to permitted organizations or to the
 * chosen inventory organizations, sharing the permitted lists through the page cache. verifyQuery
 * requires organizations and dates, beforeQuery copies the filter values into the custom
 * parameters the report handler reads, and clicking a material cell opens pm_vmi_condetail_new in
 * a new tab.
 */
package kd.scmc.pm.vmi.report.vmiconsumrpt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.business.helper.OrgHelper;
import kd.scmc.pmp.report.helper.MultiOrgHelper;

public class VmiConSumReportPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {
    private static final Log log = LogFactory.getLog(VmiConSumReportPlugin.class);

    /**
     * Page-cache keys under which the permitted organization ids are kept as JSON lists;
     * afterCreateNewData or beforeF7Select writes them and beforeF7Select reads them back.
     */
    private static final String HAS_PERMISSION_PUR_ORG = "hasPermissionPurOrg";
    private static final String HAS_PERMISSION_INV_ORG = "HasPermissionAndStartedInvOrg";

    /**
     * Each lookup control is checked for null before this plugin is hooked on as its F7 listener,
     * whereas the report list control reportlistap is cast and hooked for hyperlink clicks
     * directly.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //库存组织
        BasedataEdit orghead =getView().getControl("invorg");
        if(orghead != null) {
            orghead.addBeforeF7SelectListener(this);
        }

        //采购组织
        BasedataEdit purorg =getView().getControl("purorg");
        if(purorg != null) {
            purorg.addBeforeF7SelectListener(this);
        }

        //供应商
        BasedataEdit supplier = getView().getControl("supplier");
        if(supplier != null) {
            supplier.addBeforeF7SelectListener(this);
        }

        //物料
        BasedataEdit material = getView().getControl("material");
        if(material != null) {
            material.addBeforeF7SelectListener(this);
        }
        //项目
        BasedataEdit project = getView().getControl("project");
        if(project != null) {
            project.addBeforeF7SelectListener(this);
        }
        //仓库
        BasedataEdit warehouse = getView().getControl("warehouse");
        if(warehouse != null) {
            warehouse.addBeforeF7SelectListener(this);
        }
        ReportList reportlistap = (ReportList) getView().getControl("reportlistap");
        reportlistap.addHyperClickListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IDataModel model = this.getModel();
        //根据登录组织，获取当前权限内的组织信息
        String formId = getView().getFormShowParameter().getFormId();
        long orgid = RequestContext.get().getOrgId();
        // Permitted organizations are fetched for this form id twice, once for the inventory view
        // and once for the purchase view.
        List<Long> invorgList = OrgHelper.getHasPermissionOrg(formId, OrgViewTypeEnum.IS_INVENTORY.getViewType());
        List<Long> purorgList = OrgHelper.getHasPermissionOrg(formId, OrgViewTypeEnum.IS_PURCHASE.getViewType());
        //若有权限的组织列表不为空，且当前组织在有权限的组织集合中，则将该组织作为查询条件
        if(invorgList != null && !invorgList.isEmpty()) {
            // When the login organization is permitted, it becomes the default and the whole
            // permitted list is cached for beforeF7Select; otherwise the first permitted
            // organization is used and nothing is cached, so the lookup later queries permissions
            // itself. For example, login org 100 with list [100, 200] selects 100 and caches the
            // list, while list [200, 300] selects 200.
            if (invorgList.contains(orgid)) {
                model.setValue("invorg", new Object[]{orgid});
                //将权限范围内组织信息存入缓存
                getPageCache().put(HAS_PERMISSION_INV_ORG, SerializationUtils.toJsonString(invorgList));
            }else {
                model.setValue("invorg", new Object[]{invorgList.get(0)});
            }
        }
        if(purorgList != null && !purorgList.isEmpty()) {
            if (purorgList.contains(orgid)) {
                model.setValue("purorg", new Object[]{orgid});
                getPageCache().put(HAS_PERMISSION_PUR_ORG, SerializationUtils.toJsonString(purorgList));
            }else {
                model.setValue("purorg",new Object[]{purorgList.get(0)});
            }
        }
        Object startdate = model.getValue("startdate");
        Object enddate = model.getValue("enddate");

        //若报表查询条件日期为空，则默认查询当天数据
        if(startdate==null&&enddate==null) {
            setdefaultDate();
        }
    }

    /**
     * @Description F7选择前过滤基础资料：
     * 库存组织、采购组织按权限范围过滤；
     * 供应商、物料、项目、仓库按所选库存组织过滤，未选择库存组织时提示；
     **/
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        // orghead holds the currently chosen inventory organizations and is read once, before the
        // switch, for the four cases that follow the organization ones.
        DynamicObjectCollection orghead = (DynamicObjectCollection)this.getModel().getValue("invorg");
        List<Long> listOrgId = null;
        switch (fieldKey) {
            case "invorg": { //库存组织需要加上登录组织对该组织权限的过滤
                String pkSet = getPageCache().get(HAS_PERMISSION_INV_ORG);
                //若缓存中已有权限组织，则直接读取pageCache中数据进行过滤
                if (pkSet != null && pkSet.length() >= 1) {
                    showParameter.getListFilterParameter()
                            .setFilter(new QFilter("id", "in", SerializationUtils.fromJsonString(pkSet, List.class)));
                } else {
                    //否则查询权限范围内的库存组织作为过滤条件
                    String formId = getView().getFormShowParameter().getFormId();
                    List<Long> orgList = getHasPermissionOrg(formId, OrgViewTypeEnum.IS_INVENTORY.getViewType());
                    //将权限范围内组织信息存入缓存
                    getPageCache().put(HAS_PERMISSION_INV_ORG, SerializationUtils.toJsonString(orgList));
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgList));
                }
                break;

            }
            case "purorg": { //采购组织需要加上登录组织对该组织权限的过滤
                String purpkSet = getPageCache().get(HAS_PERMISSION_PUR_ORG);
                //若缓存中已有权限组织，则直接读取pageCache中数据进行过滤
                if (purpkSet != null && purpkSet.length() >= 1) {
                    showParameter.getListFilterParameter()
                            .setFilter(new QFilter("id", "in", SerializationUtils.fromJsonString(purpkSet, List.class)));
                } else {
                    //否则查询权限范围内的采购组织作为过滤条件
                    String formId = getView().getFormShowParameter().getFormId();
                    List<Long> orgList = getHasPermissionOrg(formId, OrgViewTypeEnum.IS_PURCHASE.getViewType());
                    //将权限范围内组织信息存入缓存
                    getPageCache().put(HAS_PERMISSION_PUR_ORG, SerializationUtils.toJsonString(orgList));
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgList));
                }
                break;

            }
            case "supplier":
                // Without an inventory organization the lookup is cancelled with a tip; otherwise
                // suppliers are filtered by MultiOrgHelper.getBaseDataFilter for the chosen
                // organizations, and the existing list filter stays when that helper returns null.
                if (orghead == null || orghead.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择库存组织。", "VmiConSumReportPlugin_0", "scmc-pm-vmi"));
                    e.setCancel(true);
                } else {
                    //获取报表选择的库存组织
                    listOrgId = MultiOrgHelper.getBaseDataLongIds(this.getView(), "invorg");
                    //组装组织集合作为基础资料的过滤条件
                    QFilter bd_supplier = MultiOrgHelper.getBaseDataFilter("bd_supplier", listOrgId);
                    if (bd_supplier != null) {
                        showParameter.getListFilterParameter().setFilter(bd_supplier);
                    }
                    //setShowApproved为false，保证基础资料只过滤审核状态
                    showParameter.setShowApproved(false);
                }
                return;
            case "material": {
                // Unlike the other three cases, the cancel here does not leave the case, so the
                // organization filter and setShowApproved are still applied after the tip.
                if (orghead == null || orghead.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择库存组织。", "VmiConSumReportPlugin_0", "scmc-pm-vmi"));
                    e.setCancel(true);
                }
                //获取报表选择的库存组织
                listOrgId = MultiOrgHelper.getBaseDataLongIds(this.getView(), "invorg");
                //组装组织集合作为基础资料的过滤条件
                QFilter bd_material = MultiOrgHelper.getBaseDataFilter("bd_material", listOrgId);
                if (bd_material != null) {
                    showParameter.getListFilterParameter().setFilter(bd_material);
                }
                //setShowApproved为false，保证基础资料只过滤审核状态
                showParameter.setShowApproved(false);
                break;
            }
            case "project":
                // Project follows the supplier pattern and leaves the method as soon as the lookup
                // is cancelled; warehouse below does the same.
                if (orghead == null || orghead.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择库存组织。", "VmiConSumReportPlugin_0", "scmc-pm-vmi"));
                    e.setCancel(true);
                    return;
                }
                //获取报表选择的库存组织
                listOrgId = MultiOrgHelper.getBaseDataLongIds(this.getView(), "invorg");
                //组装组织集合作为基础资料的过滤条件
                QFilter bd_project = MultiOrgHelper.getBaseDataFilter("bd_project", listOrgId);
                if (bd_project != null) {
                    showParameter.getListFilterParameter().setFilter(bd_project);
                }
                //setShowApproved为false，保证基础资料只过滤审核状态
                showParameter.setShowApproved(false);
                break;
            case "warehouse": {
                if (orghead == null || orghead.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择库存组织。", "VmiConSumReportPlugin_0", "scmc-pm-vmi"));
                    e.setCancel(true);
                    return;
                }
                //获取报表选择的库存组织
                listOrgId = MultiOrgHelper.getBaseDataLongIds(this.getView(), "invorg");
                //组装组织集合作为基础资料的过滤条件
                QFilter bd_warehouse = MultiOrgHelper.getBaseDataFilter("bd_warehouse", listOrgId);
                if (bd_warehouse != null) {
                    showParameter.getListFilterParameter().setFilter(bd_warehouse);
                }
                //setShowApproved为false，保证基础资料只过滤审核状态
                showParameter.setShowApproved(false);
            }
            break;
        }
    }


    /**
     * @Description 赋值参数至ReportQueryParam，用于方法子类中用到
     **/
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {

        super.beforeQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        // The keys and value types here must match what the report handler's getGeneralFilter
        // casts: collections for invorg, purorg, supplier and material, single objects for project
        // and warehouse, and Date values for the two dates.
        queryParam.getCustomParam().put("invorg",filterInfo.getDynamicObjectCollection("invorg"));
        queryParam.getCustomParam().put("purorg",filterInfo.getDynamicObjectCollection("purorg"));
        queryParam.getCustomParam().put("supplier",filterInfo.getDynamicObjectCollection("supplier"));
        queryParam.getCustomParam().put("startdate",filterInfo.getDate("startdate"));
        queryParam.getCustomParam().put("enddate",filterInfo.getDate("enddate"));
        queryParam.getCustomParam().put("material",filterInfo.getDynamicObjectCollection("material"));
        queryParam.getCustomParam().put("project",filterInfo.getDynamicObject("project"));
        queryParam.getCustomParam().put("warehouse",filterInfo.getDynamicObject("warehouse"));

    }

    /**
     * @Description 库存组织变化时，清空供应商、物料、项目、仓库
     **/
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);
        // Only the first entry of the change set is tested; when CommonUtils.isRealChanged reports
        // no real change, nothing is cleared.
        if (!CommonUtils.isRealChanged(e.getChangeSet()[0])) {
            return;
        }
        String key = e.getProperty().getName();

        switch (key) {
            case "invorg": //库存组织

                // These four fields are cleared because their lookups are filtered by the
                // inventory organizations, so earlier picks might not belong to the new selection.
                this.getModel().setValue("supplier",null);
                this.getModel().setValue("material",null);
                this.getModel().setValue("project",null);
                this.getModel().setValue("warehouse",null);
                return;
        }
    }


    /**
     * @Description 数据校验（必填校验）
     **/
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {

        super.verifyQuery(queryParam);
        FilterInfo filter = queryParam.getFilter();

        // Checks stop at the first missing value and show one tip for it: inventory organization
        // first, then purchase organization, then either date.
        DynamicObjectCollection org = (DynamicObjectCollection)filter.getDynamicObjectCollection("invorg");
        if(org == null || org.isEmpty()) {

            this.getView().showTipNotification(ResManager.loadKDString("请选择库存组织。", "VmiConSumReportPlugin_0", "scmc-pm-vmi"));

            return false;
        }
        DynamicObjectCollection purorg= (DynamicObjectCollection)filter.getDynamicObjectCollection("purorg");
        if(purorg == null || purorg.isEmpty()) {

            this.getView().showTipNotification(ResManager.loadKDString("请选择采购组织。", "VmiConSumReportPlugin_1", "scmc-pm-vmi"));

            return false;

        }
        Date startdate = filter.getDate("startdate");
        Date enddate = filter.getDate("enddate");
        if(startdate == null || enddate == null) {

            this.getView().showTipNotification(ResManager.loadKDString("请选择日期。", "VmiConSumReportPlugin_2", "scmc-pm-vmi"));

            return false;

        }

        return true;
    }

    /**
     * @Description 列名超链接方法
     **/

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        ReportList reportList = (ReportList)evt.getSource();
        int rowIndex = evt.getRowIndex();
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject rowData = reportModel.getRowData(rowIndex); // 当前超链接的行数据
        // Only clicks in the material column open the detail report; other hyperlink columns do
        // nothing here.
        if("entry_material".equals(evt.getFieldName())){
            showBills(rowData);
        }
    }

    /**
     * @Description 在新页签打开消耗明细报表
     * @Param rowData
     **/
    protected void showBills(DynamicObject rowData) {

        ReportShowParameter rsp = new ReportShowParameter();
        Map<String, Object> formCustomParams = rsp.getCustomParams();
        // The same marker key and value are written again by handleHyperLinkClickCustomParams, so
        // this map ends up with one entry for it.
        formCustomParams.put("hyperlinkFromSumPpt","hyperlinkFromSumPpt");
        // 根据当前行数据组装跳转参数
        handleHyperLinkClickCustomParams(rowData, formCustomParams);
        // The detail report opens as a new main tab and receives the row's filter values through
        // the custom parameters filled above.
        rsp.setFormId("pm_vmi_condetail_new");
        rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(rsp);
    }


    /**
     * @Description 组装超链接跳转所需的过滤参数
     **/
    private void handleHyperLinkClickCustomParams(DynamicObject rowData, Map<String, Object> customParams) {

        //添加过滤条件，用于区分超链接跳转
        customParams.put("hyperlinkFromSumPpt", "hyperlinkFromSumPpt");

        //库存组织
        DynamicObject invorg = rowData.getDynamicObject("entry_invorg");
        // Organizations, material and supplier go in as primary keys, while the project goes in as
        // the whole object; columns that are null are left out of the map.
        if(invorg!=null){
            customParams.put("invorg", invorg.getPkValue());
        }

        //采购组织
        DynamicObject purorgHyperLink = rowData.getDynamicObject("entry_purorg");
        if(purorgHyperLink!=null){
            customParams.put("purorg", purorgHyperLink.getPkValue());
        }

        //物料
        DynamicObject materialHyperLink = rowData.getDynamicObject("entry_material");
        if(materialHyperLink!=null){
            customParams.put("material", materialHyperLink.getPkValue());
        }

        //供应商
        DynamicObject supplierHyperLink = rowData.getDynamicObject("entry_supplier");
        if(supplierHyperLink!=null){
            customParams.put("supplier", supplierHyperLink.getPkValue());
        }

        //项目
        DynamicObject projectLink = rowData.getDynamicObject("entry_project");
        if(projectLink != null) {
            customParams.put("project", projectLink);
        }

        //起始日期
        Object startdate =this.getModel().getValue("startdate");
        //结束日期
        Object enddate =this.getModel().getValue("enddate");
        // The dates come from this form's model rather than from the row, so the detail covers the
        // same period as the summary query.
        if(startdate != null) {
            customParams.put("startdate", startdate);
        }
        if(enddate != null) {
            customParams.put("enddate", enddate);
        }

    }

    /**
     * 功能描述: 根据组织视图的身份，获取当前用户操作权限内的组织范围<br>
     * @param entityName
     * 实体的meta
     * @param orgViewType
     * 组织视图的身份
     * @return List<Long>
     * 组织ID集合
     */
    public static List<Long> getHasPermissionOrg(String entityName, String orgViewType) {
        // Returns null when CommonUtils.isNull holds for the service result; otherwise each map's
        // "id" string is parsed with Long.valueOf in the service's order, and a non-numeric id
        // would throw NumberFormatException.
        List<Map<String, String>> hasPermissionOrgs = OrgViewServiceHelper.getAllPermissionOrgs(entityName, orgViewType);
        if(CommonUtils.isNull(hasPermissionOrgs)) {
            return null;
        }
        List<Long> orgs = new ArrayList<Long>(hasPermissionOrgs.size());
        for (Map<String, String> tempOrg : hasPermissionOrgs) {
            Long tempOrgId = Long.valueOf(tempOrg.get("id"));
            orgs.add(tempOrgId);
        }
        return orgs;
    }

    //设置默认查询日期
    private void setdefaultDate() {

        IDataModel model = getModel();

        // Both dates get the same midnight of the current day in the default time zone, so the
        // default range is a single day; a call at 15:42 gives today at 00:00:00.000 for both
        // fields.
        Calendar cal = Calendar.getInstance();
        //移除小时日期
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        model.setValue("startdate",cal.getTime());
        model.setValue("enddate",cal.getTime());

    }

}
