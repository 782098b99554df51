/*
 * Drives a batch purchase price adjustment form: it finds price lists that match the form's
 * filters and has PriceAdjustHelper generate adjustment bills from them. On new data it picks a
 * purchase org the user may use and fills a default currency. The material, supplier and currency
 * pickers stay blocked until an org is set. Changing one org to another asks first, then either
 * clears the filters or restores the old org. After a successful "execute" it counts the matches,
 * asks for confirmation, runs the generation and writes an application log entry.
 */
package kd.scmc.pmp.formplugin.adjust;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.mpscmm.msbd.business.helper.OperateLogHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.adjust.PriceAdjustHelper;
import kd.mpscmm.msbd.pricemodel.common.enums.adjust.AdjustModelEnum;
import kd.scmc.pm.business.helper.CurrencyHelper;
import kd.scmc.pmp.consts.PurPriceAdjustConst;
import kd.scmc.pm.utils.CommonUtils;

import org.apache.commons.lang3.StringUtils;

public class PurPriceBatchAdjustPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private static final String OPERA_AFTERCARE = "afterconfirm";

    // 查询价目表的过滤条件字段
    private static final String[] QFILTER_FIELDS = {"org", "group", "supplierid", "currency"
            , "pricelisttypeid", "priceentryentity.material"};

    /**
     * The same beforeF7Select handler is attached to the material, supplier and currency pickers.
     * Each control is checked for null, so a layout without one of them is skipped instead of
     * failing.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 商品
        BasedataEdit materialEdit = this.getView().getControl("material");
        if (materialEdit != null) {
            materialEdit.addBeforeF7SelectListener(this);
        }
        // 供应商
        BasedataEdit materialGroupEdit = this.getView().getControl("supplierid");
        if (materialGroupEdit != null) {
            materialGroupEdit.addBeforeF7SelectListener(this);
        }
        // 币别
        BasedataEdit currencyEdit = this.getView().getControl("currency");
        if (currencyEdit != null) {
            currencyEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The form id serves as the entity name for the permission lookup.
        String formId = this.getView().getFormShowParameter().getFormId();
        Long orgid = getHasPermissionOrg(formId, OrgViewTypeEnum.IS_PURCHASE.getViewType());
        // The value can be null when the user has no permitted org; the null check below then
        // stops before any currency default is set.
        this.getModel().setValue("org", orgid);

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        // A currency is filled only when the field is still empty, so an existing value is kept.
        if (this.getModel().getValue("currency") == null) {
            DynamicObject currency = CurrencyHelper.getCurrency((Long) org.getPkValue());
            if (currency != null) {
                this.getModel().setValue("currency", currency.getPkValue());
            }
        }
    }

    /**
     * Runs for all three registered pickers and cancels the selection while no org is set, since
     * the choices depend on it.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择采购组织。", "PurPriceListPlugin_1", "scmc-pm-formplugin"));
            e.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String keyName = e.getOperateKey();
        IDataModel model = this.getModel();
        DynamicObject bill = model.getDataEntity();
        // The scan runs only after the bill's own "execute" operation has succeeded.
        if ("execute".equals(keyName) && e.getOperationResult().isSuccess()) {

            // 查询符合条件的数据
            QFilter filter = PriceAdjustHelper.getQFilter(bill, QFILTER_FIELDS);
            // The size of this result is the number reported to the user as found rows.
            DynamicObjectCollection DynamicObjectCol = QueryServiceHelper.query("pm_purpricelist",
                    "id,priceentryentity.id", new QFilter[]{filter});
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("execute", this);
            // With no matches only an OK notice is shown, and no callback is attached, so nothing
            // is generated.
            if (DynamicObjectCol.size() == 0) {
                this.getView()
                        .showConfirm(String.format(ResManager
                                .loadKDString("未找到需要进行批量调整的数据。", "PurPriceBatchAdjustPlugin_0",
                                        "scmc-pm-formplugin")),
                                MessageBoxOptions.OK);
                return;
            }
            // Above 500000 rows the run is refused and the user is asked to narrow the filters.
            if (DynamicObjectCol.size() > 500000) {
                this.getView()
                        .showConfirm(String.format(ResManager
                                .loadKDString("查找到的数据量太大，请重新设置过滤条件，缩小查找范围。",
                                        "PurPriceBatchAdjustPlugin_1", "scmc-pm-formplugin")),
                                MessageBoxOptions.OK);
                return;
            }
            // The callback id "execute" sends the user's answer to confirmCallBack, which starts
            // batchGenAdjustBill.
            this.getView()
                    .showConfirm(String.format(ResManager
                                    .loadKDString("已找到%d行数据，点击“确定”将批量生成基价调整单。",
                                            "PurPriceBatchAdjustPlugin_2", "scmc-pm-formplugin"),
                            DynamicObjectCol.size()), MessageBoxOptions.OKCancel, confirmCallBackListener);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // While the confirm callback is writing fields it caches "STOP", so the changes it makes
        // return here instead of re-entering the org handling.
        if ("STOP".equals(this.getPageCache().get("STOP")))
            return;
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read.
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        IFormView view = this.getView();
        if ("org".equals(propName)) {
            if (newValue != null) {
                DynamicObject oldOrg;
                // When the org is set for the first time nothing can be lost, so the currency is
                // defaulted without asking.
                if ((oldOrg = (DynamicObject) oldValue) == null) {
                    DynamicObject org = (DynamicObject) newValue;
                    DynamicObject currency = CurrencyHelper.getCurrency((Long) org.getPkValue());
                    if (currency != null) {
                        this.getModel().setValue("currency", currency.getPkValue());
                    }
                    return;
                }
                // The old org's key is kept as a string so the "No" branch of the callback can put
                // it back.
                this.getPageCache().put("org", String.valueOf(oldOrg.getPkValue()));
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("org", this);
                view.showConfirm(
                        ResManager.loadKDString("组织变化将清空过滤条件信息，是否确认？", "PurPriceBatchAdjustPlugin_4",
                                "scmc-pm-formplugin"),
                        MessageBoxOptions.YesNo, confirmCallBackListener);
            } else {
                // Clearing the org also clears the filter fields that depend on it.
                this.getModel().setValue("material", null);
                this.getModel().setValue("supplierid", null);
                this.getModel().setValue("currency", null);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        switch (key) {
            case "org":
                // "STOP" must be cached before any setValue below, otherwise each change would run
                // propertyChanged again.
                this.getPageCache().put("STOP", "STOP");
                if (evt.getResult() == MessageBoxResult.Yes) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(OPERA_AFTERCARE, "true");
                    this.getModel().setValue("material", null);
                    this.getModel().setValue("supplierid", null);
                    this.getModel().setValue("currency", null);
                    DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                    // If no org remains, the guard is released before the early return so later
                    // edits are handled again.
                    if (CommonUtils.isNull(org)) {
                        this.getPageCache().put("STOP", null);
                        return;
                    }
                    DynamicObject currency = CurrencyHelper.getCurrency((Long) org.getPkValue());
                    if (currency != null) {
                        this.getModel().setValue("currency", currency.getPkValue());
                    }
                } else {
                    // Rejecting the change writes the cached old org key back into the field.
                    String org = this.getPageCache().get("org");
                    this.getModel().setValue("org", org);
                }
                // Releasing the guard here lets later user edits reach propertyChanged again.
                this.getPageCache().put("STOP", null);
                break;
            case "execute":
                if (MessageBoxResult.Yes == evt.getResult()) {
                    batchGenAdjustBill();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Reloads the price lists with the same filter as the count in afterDoOperation. It passes
     * them to PriceAdjustHelper together with the field lists and reads the outcome back from the
     * same map.
     */
    private void batchGenAdjustBill() {
        DynamicObject bill = this.getModel().getDataEntity(true);
        QFilter filter = PriceAdjustHelper.getQFilter(bill, QFILTER_FIELDS);
        DynamicObject[] priceBills = BusinessDataServiceHelper.load("pm_purpricelist", getSelectProperties(),
                new QFilter[]{filter});
        // An empty result shows an all-zero summary.
        if (priceBills.length == 0) {
            this.getView()
                    .showConfirm(String.format(ResManager
                                    .loadKDString("共0条数据，成功0条，失败0条。", "PurPriceBatchAdjustPlugin_3",
                                            "scmc-pm-formplugin")),
                            MessageBoxOptions.OK);
        }

        // These keys are the input that PriceAdjustHelper.batchGenAdjustBill reads. The helper
        // puts "adjustresult" into this map, which is checked after the call.
        Map<String, Object> cusMap = new HashMap<>(8);
        cusMap.put("entityid", "pm_purpriceadjust");
        cusMap.put("changemode", AdjustModelEnum.BATCH.getValue());
        cusMap.put("bills", priceBills);
        cusMap.put("headfield", PurPriceAdjustConst.HEAD_FIELD);
        cusMap.put("pricefield", PurPriceAdjustConst.PRICE_ENTRY_FIELD);

        // The material is optional and is passed only when one is selected.
        DynamicObject material = bill.getDynamicObject("material");
        if (!CommonUtils.isNull(material)) {
            cusMap.put("material", material.getPkValue());
        }

        PriceAdjustHelper.batchGenAdjustBill(cusMap, bill, this.getView());
        // No log entry is written unless the helper stored a result.
        if (cusMap.get("adjustresult") != null) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            String opName = getOpName("pm_basebatchadjustment", "execute");
            String successMsg;
            AppLogInfo logInfo;
            // Only Boolean.TRUE counts as success; any other non-null result is logged as a
            // failure.
            if (Boolean.TRUE.equals(cusMap.get("adjustresult"))) {
                successMsg = ResManager.loadKDString("执行成功", "PurPriceBatchAdjustPlugin_5", "scmc-pm-formplugin");
                // The log is keyed to the current user and the selected org; the org id is null
                // when no org is set.
                logInfo = OperateLogHelper.buildAppLogInfo(Long.valueOf(RequestContext.get().getUserId()),
                        "pmp", "pm_basebatchadjustment",
                        (org != null ? Long.valueOf(org.getLong("id")) : null), TimeServiceHelper.now(), opName,
                        successMsg);
                OperateLogHelper.saveAppLog(Collections.singletonList(logInfo));
            } else {
                String failMsg = ResManager.loadKDString("执行失败", "PurPriceBatchAdjustPlugin_6", "scmc-pm-formplugin");
                logInfo = OperateLogHelper.buildAppLogInfo(Long.valueOf(RequestContext.get().getUserId()),
                        "pmp", "pm_basebatchadjustment",
                        (org != null ? Long.valueOf(org.getLong("id")) : null), TimeServiceHelper.now(), opName,
                        failMsg);
                OperateLogHelper.saveAppLog(Collections.singletonList(logInfo));
            }
        }
    }

    /**
     * Builds the load field list from the head fields followed by the price-entry filter fields.
     * For example, head {"a","b"} and entry {"c"} give "a,b,c".
     */
    private String getSelectProperties() {
        String head = StringUtils.join(PurPriceAdjustConst.HEAD_FIELD, ",");
        String priceEntry = StringUtils.join(PurPriceAdjustConst.PRICE_ENTRY_FILTER_FIELD, ",");
        return StringUtils.joinWith(",", head, priceEntry);
    }

    /**
     * 功能描述：得到有权限的默认组织，如果当前工作组织有权限则返回，否则返回有权限的第一个组织
     *
     * @param entityName    实体名称
     * @param orgViewType   组织视图类型
     * @return 有权限的组织Id
     */
    private Long getHasPermissionOrg(String entityName, String orgViewType) {
        // A null or empty permission list gives null, and the caller then sets no org.
        List<Map<String, String>> hasPermissionOrgs = OrgViewServiceHelper.getAllPermissionOrgs(entityName, orgViewType);
        if (CommonUtils.isNull(hasPermissionOrgs)) {
            return null;
        }
        long orgId = RequestContext.get().getOrgId();
        // Prefers the current working org, e.g. permitted ids 100 and 200 with current org 200
        // return 200.
        for (Map<String, String> tempOrg : hasPermissionOrgs) {
            Long id = Long.valueOf(tempOrg.get("id"));
            if (id.equals(orgId)) {
                return id;
            }
        }

        // Otherwise the first permitted org is used, e.g. 100 when the current org is 300.
        return Long.valueOf(hasPermissionOrgs.get(0).get("id"));
    }

    /**
     * 获取操作的名称
     */
    private String getOpName(String entityName, String operationKey) {
        // Stays empty when the operation has no name, so the log entry then gets an empty
        // operation name.
        String operationName = "";
        Map<String, Object> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(entityName, operationKey);
        // The operation's "name" entry is a map from language code to text.
        if (dataEntityOperate != null && dataEntityOperate.containsKey("name")) {
            Map<String, Object> opName = (Map<String, Object>)dataEntityOperate.get("name");
            // Uses the text for the current language, else the zh_CN text, else the empty string.
            if (opName.containsKey(ResManager.getLanguage())) {
                operationName = (String)opName.get(ResManager.getLanguage());
            } else if (opName.containsKey("zh_CN")) {
                operationName = (String)opName.get("zh_CN");
            }
            return operationName;
        } else {
            return operationName;
        }
    }
}
