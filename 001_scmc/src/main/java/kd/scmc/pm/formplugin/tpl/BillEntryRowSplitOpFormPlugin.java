/*
 * Splits one purchase bill entry row across itself and the newly added rows. Quantity-type fields
 * are divided first, then amount fields are repaired so that all the pieces still add up to the
 * source row's original values. calQtyTypeFields drives the work: it fills amountFields for the
 * bill type, builds per-row maps with getRowIndexQtyMapping or setAmountUp, and writes them with
 * setQtyValue. reCalLastRowAmount then puts the rounding remainder on the last new row and
 * rewrites the header totals. Every map is keyed by row index, covers the source row and every new
 * row, and gives the remainder to the last new row.
 */
package kd.scmc.pm.formplugin.tpl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.operation.entryrowop.model.EntryRowOpArgs;
import kd.bos.ext.scmc.plugin.operation.IEntryRowOpFormPlugin;
import kd.bos.form.IFormView;
import kd.scmc.pm.business.helper.AmountHelper;

/**
 * 采购单据-拆分行：单据体拆分数量、金额、价税合计等字段
 */
public class BillEntryRowSplitOpFormPlugin implements IEntryRowOpFormPlugin {
    /**
     * Scale used when dividing quantities. It starts at 10 and is overwritten by the precision of
     * any unit read in getRowIndexQtyMapping; a row without a unit reuses whatever value the
     * instance last held.
     */
    private Integer unitPrecision = 10;
    /**
     * Amount field keys that reCalLastRowAmount repairs, filled for the bill type by
     * initAmountFields.
     */
    private List<String> amountFields = new ArrayList<>(8);

    /**
     * Runs in a fixed order and rejects a source row whose qty is null or zero before any row is
     * touched. Only pm_purapplybill splits applyqty and only pm_purorderbill splits amountup, and
     * each of these then repairs amounts and refreshes its header totals. auxqty is split for
     * every bill type.
     */
    @Override
    public void calQtyTypeFields(EntryRowOpArgs args) {
        IEntryRowOpFormPlugin.super.calQtyTypeFields(args);
        String entryKey = args.getEntryKey();
        List<Integer> newRowIndex = args.getNewRowIndex();
        int srcRowIndex = args.getSrcRowIndex();
        IFormView view = args.getView();

        IDataModel model = view.getModel();
        String entityName = model.getDataEntityType().getName();
        // 1. 获取拆分的金额字段
        initAmountFields(entityName);

        BigDecimal qty = (BigDecimal) model.getValue("qty", srcRowIndex);

        if (qty == null || BigDecimal.ZERO.compareTo(qty) == 0) {
            throw new KDBizException(ResManager.loadKDString("\u9009\u4e2d\u7684\u884c\u672a\u586b\u5199\u6570\u91cf, \u62c6\u5206\u884c\u6570\u91cf\u91d1\u989d\u7b49\u5b57\u6bb5\u65e0\u6cd5\u8ba1\u7b97\u3002",
                    "BillEntryRowOpFormPlugin_0", "scmc-pm-formplugin", new Object[0]));
        }
        // 2. 拆分数量字段: qty auxqty applyqty amountup
        Map<Integer, BigDecimal> rowIndexQtyMapping = getRowIndexQtyMapping(model, entryKey, "qty", "unit", srcRowIndex, newRowIndex);
        // auxqty is divided at the auxunit precision; the map is empty when auxqty is null or
        // zero, and setQtyValue then leaves the field alone.
        Map<Integer, BigDecimal> rowIndexAuxQtyMapping = getRowIndexQtyMapping(model, entryKey, "auxqty", "auxunit", srcRowIndex, newRowIndex);
        // 执行逻辑之前clone一份，后面计算差额金额有用到
        DynamicObject oldEntryInfo = (DynamicObject) OrmUtils.clone(model.getEntryRowEntity(entryKey, srcRowIndex), false, false);
        setQtyValue(model, srcRowIndex, newRowIndex, rowIndexQtyMapping, "qty");
        // 采购申请单
        if (!entityName.isEmpty() && "pm_purapplybill".equals(entityName)) {
            Map<Integer, BigDecimal> rowIndexApplyQtyMapping = getRowIndexQtyMapping(model, entryKey, "applyqty", "unit", srcRowIndex, newRowIndex);
            setQtyValue(model, srcRowIndex, newRowIndex, rowIndexApplyQtyMapping, "applyqty");
            model.beginInit();
            reCalLastRowAmount(model, srcRowIndex, newRowIndex, oldEntryInfo);
            model.endInit();
            view.updateView("totalallamount");
        }
        model.beginInit();
        setQtyValue(model, srcRowIndex, newRowIndex, rowIndexAuxQtyMapping, "auxqty");
        model.endInit();
        // 采购订单
        if (!entityName.isEmpty() && "pm_purorderbill".equals(entityName)) {
            // 3. 拆分amountup字段，有值时设置
            Map<Integer, BigDecimal> amountUpMapping = setAmountUp(model, entryKey, "amountup", srcRowIndex, newRowIndex);
            model.beginInit();
            setQtyValue(model, srcRowIndex, newRowIndex, amountUpMapping, "amountup");
            reCalLastRowAmount(model, srcRowIndex, newRowIndex, oldEntryInfo);
            model.endInit();
            view.updateView("totaltaxamount");
            view.updateView("totalallamount");
            view.updateView("totalamount");
        }
        // Refreshes the entry grid so the source row and all new rows show their new values.
        view.updateView(entryKey);
    }
    /**
     * 按结算币别金额精度拆分金额字段
     */
    private Map<Integer, BigDecimal> setAmountUp(IDataModel model, String entryKey, String fieldKey,
                                                 Integer srcRowIndex, List<Integer> newRowIndex) {
        // key是新的行索引, value是对应的被拆分金额
        int rowCount = newRowIndex.size() + 1;
        // Divides the source row's amount over all rows at the settlement currency's amount
        // precision, or at 10 when no currency is set, rounding down. Returns an empty map when
        // there are no entries or no new rows, the row is missing, or the amount is null or zero.
        // Example: 100 at precision 2 with two new rows gives 33.33, 33.33 and 33.34.
        Map<Integer, BigDecimal> rowQtyMap = new HashMap<>(rowCount);
        DynamicObjectCollection billEntry = model.getDataEntity().getDynamicObjectCollection(entryKey);
        DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
        Integer settleAmtPrecision = settleCurrency == null ? 10 : settleCurrency.getInt("amtprecision");
        if (billEntry.isEmpty() || newRowIndex.isEmpty()) {
            return rowQtyMap;
        }
        //原单据行
        DynamicObject entry = billEntry.get(srcRowIndex);
        if (entry == null) {
            return rowQtyMap;
        }
        BigDecimal amountUp = entry.getBigDecimal(fieldKey);
        if (amountUp == null || BigDecimal.ZERO.compareTo(amountUp) == 0) {
            return rowQtyMap;
        }
        // 整个金额除以拆分行（含原行）数，按结算币别金额精度，向下取整
        BigDecimal average = amountUp.divide(new BigDecimal(rowCount), settleAmtPrecision, RoundingMode.DOWN);
        BigDecimal multiply = average.multiply(new BigDecimal(newRowIndex.size()));
        // 最后一行取倒推的尾差金额，避免误差
        BigDecimal lastRowAmount = amountUp.subtract(multiply);
        // 把结果依次放原行和拆分行，key行索引，value拆分结果
        // 原行拆分后所得金额
        rowQtyMap.put(srcRowIndex, average);
        //遍历新增行，一直到除数组末尾行的倒数一行
        for (int i = 0; i < newRowIndex.size() - 1; i++) {
            rowQtyMap.put(newRowIndex.get(i), average);
        }
        // 把最后的差额金额设置入新增行
        rowQtyMap.put(newRowIndex.get(newRowIndex.size() - 1), lastRowAmount);
        return rowQtyMap;
    }


    /**
     * 重算拆分后最后一行的金额尾差，并重算单据头合计金额
     */
    private void reCalLastRowAmount(IDataModel model, Integer srcRowIndex, List<Integer> newRowIndex, DynamicObject oldEntryInfo) {
        //遍历设定的金额字段
        Integer lastRow = newRowIndex.get(newRowIndex.size() - 1);
        // Each configured field whose original and current source-row values are both non-zero
        // gets its last new row set to the original minus the source row's current value times the
        // new-row count. If that result is negative, the new rows are rewritten in order from the
        // amount still unassigned. The last row, and any row larger than that remainder, receives
        // the remainder, never below zero. Example: original 10, source now 6, two new rows gives
        // −2 for the last row; 4 remains, a first new row holding 6 becomes 4, and the last row
        // becomes 0.
        for (String amountField : amountFields) {
            if (oldEntryInfo.containsProperty(amountField)) {
                BigDecimal srcAmountValue = oldEntryInfo.getBigDecimal(amountField);
                BigDecimal newValue = (BigDecimal) model.getValue(amountField, srcRowIndex);
                if (srcAmountValue != null && BigDecimal.ZERO.compareTo(srcAmountValue) != 0) {
                    if (newValue != null && BigDecimal.ZERO.compareTo(newValue) != 0) {
                        //先暂时给最后一行设值，后续再倒轧
                        dealLastLineField(model, srcAmountValue, srcRowIndex, newRowIndex, amountField);
                        BigDecimal adjustedValue = (BigDecimal) model.getValue(amountField, lastRow);
                        //最后一行负数就从第二行开始算
                        if (adjustedValue.compareTo(BigDecimal.ZERO) < 0) {
                            srcAmountValue = srcAmountValue.subtract(newValue);
                            for (Integer rowIndex : newRowIndex) {
                                BigDecimal rowValue = (BigDecimal) model.getValue(amountField, rowIndex);
                                if (rowIndex.equals(lastRow) || rowValue.compareTo(srcAmountValue) > 0) {
                                    rowValue = srcAmountValue.max(BigDecimal.ZERO);
                                    model.setValue(amountField, rowValue, rowIndex);
                                }
                                srcAmountValue = srcAmountValue.subtract(rowValue);
                            }
                        }
                    }
                }
            }
        }
        //基于税额计算逻辑中，若税率:0，则单据体默认不含税金额字段为0，此处需要补偿给最后一条
        boolean taxRateZero = false;
        // When the last row has a missing or zero tax rate on a tax-inclusive bill (istax), its
        // amount is set to its amountandtax. If the header has no istax property, the bill counts
        // as not tax-inclusive.
        if (oldEntryInfo.containsProperty("taxrate")) {
            BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", lastRow);
            if (taxRate == null || BigDecimal.ZERO.compareTo(taxRate) == 0) {
                taxRateZero = true;
            }
        }
        boolean isTax = false;
        if (model.getDataEntity().containsProperty("istax")) {
            isTax = (Boolean) model.getValue("istax");
        }
        //税率为0，且为含税时，不含税金额=价税合计金额
        if (taxRateZero && isTax) {
            if (oldEntryInfo.containsProperty("amount") && oldEntryInfo.containsProperty("amountandtax")) {
                BigDecimal amountAndTax = (BigDecimal) model.getValue("amountandtax", lastRow);
                model.setValue("amount", amountAndTax, lastRow);
            }
        }
        // Totals are recomputed from the whole bill after the row fixes, and each returned key is
        // written to the header.
        Map<String, BigDecimal> resultMap = AmountHelper.calcTotalAmount(model.getDataEntity(true));
        for (Map.Entry<String, BigDecimal> entry : resultMap.entrySet()) {
            model.setValue(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 最后一行金额 = 原金额 - 原行拆分后金额 * 新增行数
     */
    private void dealLastLineField(IDataModel model, BigDecimal srcValue, Integer srcRowIndex, List<Integer> newRowIndex, String fieldKey) {
        // Example: an original of 100 with the source row now at 33.33 and two new rows gives 100
        // − 66.66 = 33.34. The result can be negative, which the caller checks.
        BigDecimal srcAmount = (BigDecimal) model.getValue(fieldKey, srcRowIndex);
        BigDecimal lastAmount = srcValue.subtract(srcAmount.multiply(new BigDecimal(newRowIndex.size())));
        //设置最后一行的值
        model.setValue(fieldKey, lastAmount, newRowIndex.get(newRowIndex.size() - 1));
    }

    /**
     * 初始化金额字段，若是新增字段需要在此处配置。
     */
    private void initAmountFields(String entityName) {
        // Adds keys only for pm_purapplybill or pm_purorderbill; any other entity name adds
        // nothing.
        if (entityName.isEmpty()) {
            return;
        }
        if ("pm_purapplybill".equals(entityName)) {
            amountFields.add("amount");
            amountFields.add("taxamount");
            amountFields.add("amountandtax");
        }
        if ("pm_purorderbill".equals(entityName)) {
            amountFields.add("amount");
            amountFields.add("curamount");
            amountFields.add("taxamount");
            amountFields.add("curtaxamount");
            amountFields.add("amountandtax");
            amountFields.add("curamountandtax");
            amountFields.add("discountamount");
        }
    }

    /**
     * 按数量拆分行,即求['新增行索引','拆分数量']的映射关系
     */
    private Map<Integer, BigDecimal> getRowIndexQtyMapping(IDataModel model, String entryKey, String qtyFieldKey, String unitKey,
                                                           Integer srcRowIndex, List<Integer> newRowIndex) {
        // key是新的行索引, value是对应的被拆分数量
        int rowCount = newRowIndex.size() + 1;
        // Returns an empty map when the entry collection is empty, no rows were added, or the
        // source quantity is null or zero. Otherwise the quantity is divided by the row count at
        // unitPrecision, rounding down, and the last new row takes the difference. Example: 10
        // over three rows at precision 2 gives 3.33, 3.33 and 3.34.
        Map<Integer, BigDecimal> rowQtyMap = new HashMap<>(rowCount);
        DynamicObjectCollection billEntry = model.getDataEntity().getDynamicObjectCollection(entryKey);
        if (billEntry.isEmpty() || newRowIndex.isEmpty()) {
            return rowQtyMap;
        }
        //原单据行
        DynamicObject entry = billEntry.get(srcRowIndex);
        BigDecimal srcQty = entry.getBigDecimal(qtyFieldKey);
        if (srcQty == null || BigDecimal.ZERO.compareTo(srcQty) == 0) {
            return rowQtyMap;
        }
        DynamicObject unit = entry.getDynamicObject(unitKey);
        if (unit != null) {
            unitPrecision = unit.getInt("precision");
        }
        // 整个数量除以拆分行（含原行）数，按单位精度，向下取整
        BigDecimal average = srcQty.divide(new BigDecimal(rowCount), unitPrecision, RoundingMode.DOWN);
        BigDecimal multiply = average.multiply(new BigDecimal(newRowIndex.size()));
        // 最后一行取倒推的尾差数量，避免误差
        BigDecimal lastRowQty = srcQty.subtract(multiply);
        // 把结果依次放原行和拆分行，key行索引，value拆分结果
        // 原行拆分后所得数量
        rowQtyMap.put(srcRowIndex, average);
        //遍历新增行，一直到除数组末尾行的倒数一行
        for (int i = 0; i < newRowIndex.size() - 1; i++) {
            rowQtyMap.put(newRowIndex.get(i), average);
        }
        // 把最后的差额数量设置入新增行
        rowQtyMap.put(newRowIndex.get(newRowIndex.size() - 1), lastRowQty);
        return rowQtyMap;
    }

    /**
     * 遍历map结果赋值
     */
    private void setQtyValue(
            IDataModel model, Integer srcRowIndex, List<Integer> newRowIndex, Map<Integer, BigDecimal> rowQtyMap, String qtyFieldKey) {
        // An empty map means the field was not split, so nothing is written.
        if (rowQtyMap.isEmpty()) {
            return;
        }
        model.setValue(qtyFieldKey, rowQtyMap.get(srcRowIndex), srcRowIndex);
        for (Integer rowIndex : newRowIndex) {
            model.setValue(qtyFieldKey, rowQtyMap.get(rowIndex), rowIndex);
        }
    }


}
