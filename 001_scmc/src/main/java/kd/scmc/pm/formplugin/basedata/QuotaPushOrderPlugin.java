/*
 * Form plugin for a dialog that splits purchase requisition lines by supplier quota and pushes
 * them into purchase orders. When the form opens, it picks a default conversion rule and runs the
 * quota calculation service on the requisition entry ids passed in by the caller. It then fills
 * the result grid with one row per quota split. Editing a quota quantity recalculates that row's
 * base and auxiliary quantities. The generateorder operation checks the selected rows, groups them
 * by supplier and runs one conversion per supplier group; if no group reports failure, it hands
 * the order date and created ids back to the parent view.
 */
package kd.scmc.pm.formplugin.basedata;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.util.JSONUtils;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.helper.BotpHepler;
import kd.scmc.pm.business.helper.QuotaCalculImpHelper;
import kd.scmc.pm.business.pojo.ReturnResultInfo;
import kd.scmc.pm.business.service.quotamodel.QuotaStrategyImpl;
import kd.scmc.pm.business.service.quotamodel.pojo.QuotaCalculateDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.QuotaCalculateResultDTO;
import kd.scmc.pm.business.service.quotamodel.quotacalculateservice.QuotaCalculateService;
import kd.scmc.pm.enums.UnitConvertDirEnum;
import kd.scmc.pm.utils.CommonUtils;
import kd.sdk.scmc.pm.extpoint.IPurQuotaCasePlugin;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;

/**
 * <p>
 * 采购申请单生成采购订单
 */
public class QuotaPushOrderPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Receives the stack traces of failed quota queries and calculations, and of JSON conversion
     * errors while orders are built.
     */
    private static final Log log = LogFactory.getLog(QuotaPushOrderPlugin.class);

    private static final String ORG = "org";

    private static final String ENTRYID = "entryid";

    private static final String BILLENTRY = "billentry";

    private static final String SAVE = "save";

    private static final String SUCCESSLIST = "successlist";


    // 配额推单标识参数名
    private static final String ISQUOTA = "isquota";
    // 配额推单标识参数值
    private static final String QUOTA = "quota";


    /**
     * Fills the result grid when the form opens, but only for quota pattern "A" or no pattern. Any
     * other pattern gets only the default rule and no calculation. The raw-data query runs first
     * and the calculation second, and each step reports its own error and stops. A failed
     * calculation is only logged, while an empty result shows a zero summary.
     */
    @Override
    public void afterCreateNewData(EventObject evt) {

        // 规则默认值
        ruleDefValue();

        // 配额计算方案类型
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String quotaParam = (String) formShowParameter.getCustomParam("quotaPattern");
        if ("A".equals(quotaParam) || StringUtils.isEmpty(quotaParam)) {

            // 配额计算方案类型为A或未指定，隐藏相关字段
            this.getView().setVisible(Boolean.FALSE, "purquotanum", "purquotaname", "quotacalrule");

            // The model is captured here and used to write the result rows below.
            IDataModel model = this.getModel();

            // 获取参数
            List<Long> applyBillEntryId =
                    (List<Long>) formShowParameter.getCustomParam(QuotaPushOrderPlugin.ENTRYID);
            Object orgId = formShowParameter.getCustomParam(QuotaPushOrderPlugin.ORG);
            Date bizTime = (Date) this.getModel().getValue("biztime");

            // 获取配额计算具体实现
            QuotaCalculateService invokeQuotaServiceImpl = QuotaStrategyImpl.invokeQuotaServiceImpl();
            QuotaCalculateDTO quotaCalculateRawdata = null;
            QuotaCalculateDTO quotaCalculate;

            try {
                // 获取需要参与配额计算的原始数据
                quotaCalculateRawdata = invokeQuotaServiceImpl
                        .queryQuotaCalculateRawdata(applyBillEntryId, orgId, bizTime, this.getView());
            } catch (Exception e) {
                log.error("配额计算时查询原始数据出现如下异常：", e);
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("配额计算时查询原始数据出现如下异常：",
                                "QuotaPushOrderPlugin_7", "scmc-pm-formplugin",

                                new Object[0]).concat(String.valueOf(e.getLocalizedMessage())));
                return;
            }

            try {
                // 配额主逻辑
                quotaCalculate = invokeQuotaServiceImpl.quotaCalculateService(quotaCalculateRawdata);
            } catch (Exception e) {
                log.error("配额逻辑出现如下异常：", e);
                this.getView().showErrorNotification(ResManager.loadKDString("配额逻辑出现如下异常：",
                        "QuotaPushOrderPlugin_8", "scmc-pm-formplugin",

                        new Object[0]).concat(String.valueOf(e.getLocalizedMessage())));
                return;
            }

            // A failed calculation leaves the grid empty, and the user sees nothing beyond what
            // the service itself may have shown on the view.
            if (!quotaCalculate.isSuccess()) {
                log.info("配额计算失败，请您核实！！！！");
                return;
            }

            List<QuotaCalculateResultDTO> calculateResult = quotaCalculate.getCalculateResult();
            if ((calculateResult == null) || (calculateResult.size() <= 0)) {

                // The summary label still gets a zero-count text, so the user can tell that no
                // split rows were produced.
                Label labelAp = this.getView().getControl("labelap");
                labelAp.setText(ResManager.loadKDString("按照配额方案计算，0张（共0行）采购申请单被拆分为0行。",
                        "QuotaPushOrderPlugin_9", "scmc-pm-formplugin",

                        new Object[0]));
                return;
            }

            // All result rows are created in one batch first, so that row index i in the loop
            // lines up with calculateResult entry i.
            model.batchCreateNewEntryRow("resultentryentity", calculateResult.size());

            // 配额结果回填页面
            for (int rowId = 0; rowId < calculateResult.size(); rowId++) {
                QuotaCalculateResultDTO dto = calculateResult.get(rowId);
                model.setValue("resultmaterial", dto.getMaterial(), rowId);// 配额物料
                model.setValue("resultsupplier", dto.getSupplier(), rowId);// 供应商
                model.setValue("quotaqty", dto.getQuotaqty(), rowId);// 配额数量
                model.setValue("resultunit", dto.getResultunit(), rowId);// 单位
                model.setValue("auxqty", dto.getAuxqty(), rowId);// 辅助数量
                model.setValue("auxunit", dto.getAuxunit(), rowId);// 辅助单位
                // The quota source bill number records which quota rule produced this split.
                model.setValue("quotasrcbillno", dto.getQuotasrcbillno(), rowId);// 配额依据
                model.setValue("quotarate", dto.getQuotarate(), rowId);// 配额比例

                model.setValue("supplyrank", dto.getSupplyrank(), rowId);// 供应排序
                model.setValue("allotqty", dto.getAllotqty(), rowId);// 需求数量
                // The source bill id and source entry id are stored on each row because
                // createOrder later keys the conversion parameters and the source id map by them.
                model.setValue("srcbillid", dto.getSrcbillid(), rowId);// 源单ID
                model.setValue("srcbillentryid", dto.getSrcbillentryid(), rowId);// 源单分录ID

                model.setValue("baseqty", dto.getBaseqty(), rowId);// 基本数量
                model.setValue("baseunit", dto.getBaseunit(), rowId);// 基本单位
                model.setValue("maxbillqty", dto.getMaxbillqty(), rowId);// 最大订单量
                model.setValue("minbillqty", dto.getMinbillqty(), rowId);// 最小订单量
                // 计算包装批量与包装数量
                BigDecimal packagebatchqty = dto.getPackagebatchqty();
                // Both packing fields default to zero. They stay zero when the DTO has no nonzero
                // package batch quantity.
                long packQtyLong = 0;
                BigDecimal packingQty = BigDecimal.ZERO;
                if ((packagebatchqty != null) && (packagebatchqty.compareTo(BigDecimal.ZERO) != 0)) {

                    DynamicObject material = dto.getMaterial();
                    // A missing material, master record or unit ends this row's iteration early.
                    // That row then gets no packagebatchqty or packingqty value set, while its
                    // earlier fields are already filled.
                    if (material == null) {
                        // 物料为空，则跳过该行
                        continue;
                    }
                    DynamicObject masterid = material.getDynamicObject("masterid");
                    // 获取物料主数据对象，主数据对象为空，则跳过该行
                    if (masterid == null) {
                        continue;
                    }

                    // 单位或基本单位为空，则跳过该行
                    if ((dto.getResultunit() == null) || (dto.getBaseunit() == null)) {
                        continue;
                    }

                    // Converts the package batch quantity for this material, using the material
                    // master id, the base unit id and the result unit id.
                    packingQty = BaseDataServiceHelper
                            .getDesmuCount((Long) masterid.getPkValue(), (Long) dto.getBaseunit().getPkValue(),
                                    packagebatchqty, (Long) dto.getResultunit().getPkValue());
                    // A positive fraction below one counts as one whole package; anything else is
                    // cut down to a whole number. For example, 0.4 gives 1, 2.7 gives 2 and 0
                    // gives 0. The untruncated value is still stored in packingqty.
                    if ((packingQty.compareTo(BigDecimal.ZERO) > 0) && (packingQty.compareTo(BigDecimal.ONE) < 0)) {
                        packQtyLong = 1;
                    } else {
                        packQtyLong = packingQty.setScale(0, RoundingMode.DOWN).longValue();
                    }

                }
                model.setValue("packagebatchqty", packQtyLong, rowId);
                model.setValue("packingqty", packingQty, rowId);
            }

            // The three counts from the calculation fill the placeholders in order: number of
            // requisitions, number of their entry lines, and number of split rows produced.
            String s = String.format(ResManager
                            .loadKDString("按照配额方案计算，%1$s张（共%2$s行）采购申请单被拆分为%3$s行。", "QuotaPushOrderPlugin_3",
                                    "scmc-pm-formplugin", new Object[0]),
                    quotaCalculate.getBillNum(), quotaCalculate.getBillEntryNum(), quotaCalculate.getBillLineNum());
            Label labelAp = this.getView().getControl("labelap");
            labelAp.setText(s);

        }
    }

    /**
     * 注册监听器
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin as the F7 listener on the conversion rule field, which routes rule
        // lookups through beforeF7Select. The null check allows forms without that control.
        super.registerListener(e);
        IFormView view = this.getView();
        BasedataEdit botpRuleEdit = (BasedataEdit) view.getControl("botprule");
        if (botpRuleEdit != null) {
            botpRuleEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Limits the rule lookup to enabled rules that convert requisitions into purchase orders.
     * Other fields using this listener get no extra filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter enable = new QFilter("enabled", "=", "1");

        switch (fieldKey) {
            case "botprule":

                // 根据源单据找出对应的转换规则
                QFilter sourceentitynumber = new QFilter("sourceentitynumber", "=", "pm_purapplybill");// 请购单
                QFilter targetentitynumber = new QFilter("targetentitynumber", "=", "pm_purorderbill");// 采购订单
                // The filters are added to the list's existing filter set rather than replacing
                // it.
                showParameter.getListFilterParameter().getQFilters().addAll(Arrays.asList(enable, sourceentitynumber, targetentitynumber));

                break;
            default:
                break;

        }
    }

    /**
     * Blocks every operation on this form while the order date is empty. The same date is later
     * read in createOrder, where it is converted to epoch milliseconds.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 订单日期必填
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Date biztime = (Date) model.getValue("biztime");
        if (biztime == null) {
            view.showTipNotification(ResManager.loadKDString("请选择订单日期。",
                    "QuotaPushOrderPlugin_4", "scmc-pm-formplugin",
                    new Object[0]));
            args.setCancel(true);
            return;
        }
    }

    /**
     * Recalculates the derived quantities of a result row when its quota quantity changes. Each
     * change entry is first checked for being a real change, to avoid extra recalculation.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();

        IDataModel model = this.getModel();
        for (int i = 0; i < changeSet.length; i++) {

            ChangeData changeData = changeSet[i];
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            DynamicObject dataEntity = changeData.getDataEntity();
            int rowIndex = changeData.getRowIndex();

            // A null-to-null change and a value equal to its old value are both ignored.
            if ((newValue == null) && (oldValue == null)) {
                continue;
            }
            if ((newValue != null) && newValue.equals(oldValue)) {
                continue;
            }

            // Base data objects count as unchanged when their primary keys match, even if they are
            // different instances.
            if ((oldValue instanceof DynamicObject) && (newValue instanceof DynamicObject) && ((DynamicObject) oldValue)
                    .getPkValue().equals(((DynamicObject) newValue).getPkValue())) {
                continue;
            }
            // Numbers are compared with compareTo so that a scale-only difference does not trigger
            // recalculation. For example, 5.0 and 5.00 are not equal under equals, but compareTo
            // returns 0.
            if ((oldValue instanceof BigDecimal) && (newValue instanceof BigDecimal) && (
                    (BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0) {
                continue;
            }
            // For the quota quantity field, the new quantity is taken to be in the row's result
            // unit.
            if ("quotaqty".equals(fieldKey)) {
                // 获取双单位
                DynamicObject auxUnit = dataEntity.getDynamicObject("auxunit");
                DynamicObject material = dataEntity.getDynamicObject("resultmaterial");
                // 配额物料的多单位获取
                DynamicObject masterid = material.getDynamicObject("masterid");
                // Unit conversions are looked up against the material master, not against the
                // material row itself.
                Long materialmasterid = (Long) masterid.getPkValue();

                DynamicObject baseUnit = dataEntity.getDynamicObject("baseunit");
                DynamicObject resultUnit = dataEntity.getDynamicObject("resultunit");
                BigDecimal resultQty = (BigDecimal) newValue;
                // Converts the new quota quantity from the result unit into the base unit. The
                // result is written into baseqty, which createOrder uses to skip rows with a zero
                // quantity.
                BigDecimal baseUnitQty =
                        BillQtyAndUnitHelper.getDesQtyConv(materialmasterid, resultUnit, resultQty, baseUnit);
                model.setValue("baseqty", baseUnitQty, rowIndex);

                // 按物料的单位换算方向，根据配额数量、配额单位、辅助单位重新计算辅助数量
                String unitConvertDir = masterid.getString("unitconvertdir");
                if (UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir) || UnitConvertDirEnum.UINVANDU2ND
                        .getValue().equals(unitConvertDir)) {
                    BigDecimal changeAuxQty = QuotaCalculImpHelper.changeAuxQty(material, auxUnit, resultUnit, resultQty);
                    model.setValue("auxqty", changeAuxQty, rowIndex);
                }

            }
        }
    }

    /**
     * Handles the generateorder operation. It checks the rule, the quota quantities and the
     * selection in that order, then groups the selected rows by supplier id and passes them to
     * createOrder.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        if ("generateorder".equals(key)) {

            // 判断转换规则对象是否为空
            Object ruleObj = model.getValue("botprule");
            // A missing conversion rule stops the push before any row is examined.
            if (CommonUtils.isNull(ruleObj)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择匹配规则。",
                        "QuotaPushOrderPlugin_10", "scmc-pm-formplugin",
                        new Object[0]));
                return;
            }

            // The data entity is fetched here so that the selected rows can be read by their grid
            // index.
            DynamicObject bill = model.getDataEntity(true);
            DynamicObjectCollection entryRow = bill.getDynamicObjectCollection("resultentryentity");
            List<Integer> qtyEmptyRow = new ArrayList<>();
            EntryGrid entry = (EntryGrid) this.getControl("resultentryentity");
            int[] selectRows = entry.getSelectRows();// 列表选中行

            // Uses the smaller of the selected-row count and the entry count, so the zero-quantity
            // check never indexes past the collection. For example, 5 selected rows with 3 entries
            // checks 3.
            int size = (selectRows.length > entryRow.size()) ? entryRow.size() : selectRows.length;

            for (int rowIndex = 0; rowIndex < size; rowIndex++) {
                DynamicObject row = entryRow.get(selectRows[rowIndex]);
                BigDecimal quotaqty = row.getBigDecimal("quotaqty");
                // Rows with a zero quota quantity are collected so that they can all be reported
                // in one message.
                if (BigDecimal.ZERO.compareTo(quotaqty) == 0) {
                    // Grid indexes start at zero, so one is added to report the row numbers users
                    // see. For example, index 2 is reported as row 3.
                    int rowNum = selectRows[rowIndex] + 1;
                    qtyEmptyRow.add(rowNum);
                }
            }

            if (qtyEmptyRow.size() > 0) {
                // The whole list of row numbers is formatted into the message, for example "[2,
                // 5]".
                view.showTipNotification(String.format(ResManager
                                .loadKDString("数字行%1$s，请填写“配额数量”。", "QuotaPushOrderPlugin_5",
                                        "scmc-pm-formplugin", new Object[0]),
                        qtyEmptyRow));
                return;
            }

            if (selectRows.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择行",
                        "QuotaPushOrderPlugin_0", "scmc-pm-formplugin",
                        new Object[0]));
                return;
            } else {
                // Rows are grouped by supplier primary key. A supplier with several selected rows
                // maps to all of them, which yields one conversion call per supplier.
                MultiValuedMap<Long, DynamicObject> map = new ArrayListValuedHashMap<Long, DynamicObject>(selectRows.length);
                for (int i = 0; i < selectRows.length; i++) {
                    int rowIndex = selectRows[i];
                    DynamicObject supplier =
                            (DynamicObject) this.getModel().getValue("resultsupplier", rowIndex);
                    Long supplierId = (Long) supplier.getPkValue();
                    DynamicObject row = this.getModel().getEntryRowEntity("resultentryentity",
                            rowIndex);
                    map.put(supplierId, row);
                }

                this.createOrder(selectRows, map);

            }

        }

    }

    /**
     * Runs one conversion per supplier group. Within each group, every source entry gets JSON
     * parameters holding the supplier and quantities, merged with any plugin-supplied fields. The
     * source entry to bill id map and the parameter map are cleared after each group, so groups
     * never share entries.
     */
    protected void createOrder(int[] selectRows, MultiValuedMap<Long, DynamicObject> rowSupplier) {

        Map<Long, Long> sourceIdMap = new HashMap<>(selectRows.length);
        Map<String, String> param = new HashMap<>(selectRows.length);
        // One scratch map is reused for every row. It is serialized to JSON before it is cleared,
        // so each entry's string keeps its own values.
        Map<String, Object> subParam = new HashMap<>(16);
        // Keyed by outcome, so at most two messages survive. A later group with the same outcome
        // replaces the earlier message.
        Map<Boolean, String> isSuccess = new HashMap<>(rowSupplier.size());

        List<Object> successList = new ArrayList<>(selectRows.length);
        Date bizTime = (Date) this.getModel().getValue("biztime");// 订单日期
        DynamicObject botpRule = (DynamicObject) this.getModel().getValue("botprule");// 转换规则

        for (Long groupKey : rowSupplier.keySet()) {
            // The order date and the quota flag are put again for each group because param is
            // cleared at the end of the previous iteration.
            param.put("biztime", String.valueOf(bizTime.getTime()));
            param.put(ISQUOTA, QUOTA);
            Collection<DynamicObject> groupValue = rowSupplier.get(groupKey);

            // 转单插件
            PluginProxy<IPurQuotaCasePlugin> pluginProxy =
                    PluginProxy.create(null, IPurQuotaCasePlugin.class, "SCMC_PM_PURQUOTA", null);

            List<Map<String, String>> retCustomParam =
                    pluginProxy.callReplace(plugin -> plugin.getCustomPushOrderInfos(groupValue));

            Map<String, String> customParam = new HashMap<>(16);
            if (retCustomParam != null && retCustomParam.size() > 0) {
                customParam = retCustomParam.get(0);
            }
            for (DynamicObject entryRow : groupValue) {
                // 基本数量为零的不需要进行转单处理。
                BigDecimal baseQty = entryRow.getBigDecimal("baseqty");
                // Rows whose base quantity is exactly zero are left out of both the parameters and
                // the source id map, so they produce no order line.
                if ((baseQty != null) && (baseQty.compareTo(BigDecimal.ZERO)) == 0) {
                    continue;
                }

                subParam.put("supplier", entryRow.getDynamicObject("resultsupplier").getPkValue());
                subParam.put("qty", entryRow.getBigDecimal("quotaqty"));
                subParam.put("baseqty", baseQty);
                subParam.put("auxqty", entryRow.getBigDecimal("auxqty"));

                try {
                    // 合入自定义参数内容
                    if (customParam != null && customParam.size() > 0) {
                        // Custom fields are looked up by the source entry id as a string, parsed
                        // from JSON, and then merged after the standard keys, so a plugin can
                        // override supplier or quantities.
                        String srcEntryIdStr = entryRow.get("srcbillentryid").toString();
                        String cusSubParam = customParam.get(srcEntryIdStr);
                        HashMap<String, Object> castFields =
                                JSONUtils.cast(cusSubParam, HashMap.class);
                        subParam.putAll(castFields);
                    }
                    // The conversion reads each entry's override values by its source entry id,
                    // the same key used in sourceIdMap.
                    param.put(entryRow.get("srcbillentryid").toString(), JSONUtils.toString(subParam));

                } catch (IOException e) {
                    log.error(e);
                    // A JSON failure aborts the whole push with a business exception, including
                    // groups not yet processed. Groups already converted are not rolled back here.
                    throw new KDBizException(ResManager.loadKDString("JOSN转换异常。",
                            "QuotaPushOrderPlugin_1", "scmc-pm-formplugin",
                            new Object[0]));
                }

                Long billEntryID = entryRow.getLong("srcbillentryid");
                Long billID = entryRow.getLong("srcbillid");
                // Maps the source entry id to its requisition id, giving the entry-level selection
                // that the conversion takes as input.
                sourceIdMap.put(billEntryID, billID);
                subParam.clear();
            }

            ReturnResultInfo resultInfo = null;
            // The conversion runs only with a rule that has a primary key. It converts requisition
            // entries to purchase order entries and runs the save operation with this group's
            // parameters.
            if (botpRule != null && botpRule.getPkValue() != null) {
                resultInfo = BotpHepler.botpGenerateTargetBill(sourceIdMap, (String) botpRule.getPkValue(),
                        "pm_purapplybill", BILLENTRY, "pm_purorderbill", BILLENTRY, SAVE, param, false);
            }

            if ((resultInfo != null) && resultInfo.isSuccess()) {

                // Collects the created ids across all successful groups for the parent view.
                successList.addAll(resultInfo.getSuccessList());
            }
            // Without a conversion result the group adds nothing to isSuccess, so it does not
            // count as a failure.
            if (resultInfo != null) {
                isSuccess.put(resultInfo.isSuccess(), resultInfo.getMessage());
            }
            param.clear();
            sourceIdMap.clear();
        }

        boolean flag = true;
        String message = null;
        // Any stored false outcome marks the push as failed and supplies the error message shown.
        for (Map.Entry<Boolean, String> entryInfo : isSuccess.entrySet()) {
            if (entryInfo.getKey() != null && entryInfo.getKey().equals(Boolean.FALSE)) {
                message = entryInfo.getValue();
                flag = false;
                break;
            }
        }

        // On success the dialog returns the order date and the collected ids to the parent and
        // closes. Otherwise it stays open and shows the failure message.
        if (flag) {
            Map<String, Object> returnData = new HashMap<>(2);
            returnData.put("biztime", bizTime);
            returnData.put("successlist", successList);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        } else {
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("所选数据%1$s", "QuotaPushOrderPlugin_2",
                            "scmc-pm-formplugin",

                            new Object[0]),
                    message));
        }
    }

    /**
     * Chooses the default conversion rule from requisition to purchase order. The first enabled
     * default rule wins; failing that, the first enabled rule is used. For example, [disabled
     * default, enabled A, enabled default B] first sets A and then B, where the loop stops.
     */
    private void ruleDefValue() {
        String ruleId = null;
        List<ConvertRuleElement> loadRules = ConvertMetaServiceHelper.loadRules("pm_purapplybill", "pm_purorderbill");
        if ((loadRules != null) && (loadRules.size() > 0)) {
            for (int i = 0; i < loadRules.size(); i++) {
                ConvertRuleElement loadRule = loadRules.get(i);
                boolean enabled = loadRule.isEnabled();
                if (enabled) {
                    // 默认规则
                    if (loadRule.isDefRule()) {
                        ruleId = loadRule.getId();
                        break;
                    }
                    // 非默认规则
                    else {
                        if (StringUtils.isBlank(ruleId)) {
                            ruleId = loadRule.getId();
                        }
                    }
                }
            }
        }
        // The field is set only when a rule was found. The rule id string is parsed as a long, so
        // it must be numeric.
        if (!CommonUtils.isNull(ruleId)) {
            this.getModel().setValue("botprule", Long.valueOf(ruleId));
        }
    }

}
