/*
 * Checks imported source-list bills row by row and attaches errors to each bill through the
 * validator's message methods. preparePropertys declares the fields the framework must load with
 * each bill. One of them is a bill-number field whose real name is mapped through the operation's
 * customparameter. validate then reads those fields. Five switches in the same customparameter
 * string each enable one group of checks on every entry row: type and source-type values, supplier
 * VMI, type-dependent required and forbidden fields, date and quantity ranges, and overlap with
 * stored source lists or with other rows of the same bill. Several failures end the whole run with
 * return rather than moving on to the next row.
 */
package kd.scmc.pm.validation.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.utils.CommonUtils;
import kd.mpscmm.msbd.common.utils.MethodParameterUtil;
import kd.scmc.pm.enums.EnableStatusEnum;
import kd.scmc.pm.enums.SourceListTypeEnum;
import kd.scmc.pm.enums.StatusEnum;

/**
 * All input for a run comes from getDataEntities() and getValidation(); the static fields below
 * are only lookup keys.
 */
public class SourceListImportValidator extends AbstractValidator
{

    /**
     * Keys looked up in the customparameter string with MethodParameterUtil.getValue; validate
     * runs a check group only when its key's value equals "true" ignoring case, so any other value
     * turns that group off.
     */
    public static String PARA_ISSUPPLIERERROR = "issuppliererror";
    public static String PARA_ISSUREERROR = "issureerror";
    public static String PARA_ISSUPPLIERVMIERROR = "issuppliervmierror";
    public static String PARA_ISTYPEERROR = "istypeerror";
    public static String PARA_ISOTHERERROR = "isothererror";
    public static String PARA_ISREPEATDATAERROR = "isrepeatdataerror";


    /**
     * Extends the framework's property list so that every field validate reads is loaded with the
     * bill; when CommonUtils.isNull reports the parent set as null, a new set is created so the
     * adds below have a target.
     */
    @Override
    public Set<String> preparePropertys()
    {
        Set<String> preparePropertys = super.preparePropertys();
        if (CommonUtils.isNull(preparePropertys))
        {
            preparePropertys = new HashSet<String>(32);
        }
        // Reads customparameter without a null check, so getValidation() must be non-null when
        // this method runs.
        String customparameter = (String)getValidation().get("customparameter");

        // The bill-number field name is not fixed: MethodParameterUtil maps the logical name
        // "number" through customparameter to the actual property, and that mapped name is what
        // gets loaded.
        String BILLNO = MethodParameterUtil.getProperytMappingValue(customparameter, "number");
        preparePropertys.add(BILLNO);
        // The remaining names are the header fields org and supplier plus the entry fields that
        // the checks below read.
        preparePropertys.add("org");
        preparePropertys.add("supplier");
        preparePropertys.add("type");
        preparePropertys.add("srctype");
        preparePropertys.add("material");
        preparePropertys.add("isvmi");
        preparePropertys.add("materialsort");
        preparePropertys.add("maxbillqty");
        preparePropertys.add("minbillqty");
        preparePropertys.add("packagebatchqty");
        preparePropertys.add("effectdate");
        preparePropertys.add("expirydate");
        preparePropertys.add("discounttype");
        preparePropertys.add("discountrate");
        preparePropertys.add("exchangetype");
        preparePropertys.add("indirectexrate");
        preparePropertys.add("purchaseunit");
        return preparePropertys;
    }

    /**
     * Walks every bill and every entry row, and for each row runs the enabled check groups in a
     * fixed order: type values, supplier VMI, type-specific fields, date and quantity ranges, then
     * duplicates. Errors go to the bill's ExtendedDataEntity, so all rows of one bill report into
     * the same entity.
     */
    public void validate()
    {
        // Nothing to check when the framework passes no entities.
        if ((getDataEntities() == null) || (getDataEntities().length == 0))
        {
            return;
        }

        // customparameter stays empty when getValidation() is null; every switch below is looked
        // up in this one string.
        String customparameter = "";
        if (getValidation() != null)
        {
            customparameter = (String)getValidation().get("customparameter");
        }
        for (ExtendedDataEntity data : getDataEntities())
        {
            DynamicObject bill = data.getDataEntity();
            // Bills lacking a data entity, org or supplier, or with no entry rows, are skipped
            // without a message; the duplicate check needs the org and supplier keys, and every
            // other check works per row.
            if (bill == null)
            {
                continue;
            }
            DynamicObject org = bill.getDynamicObject("org");
            if (org == null)
            {
                continue;
            }
            DynamicObject supplier = bill.getDynamicObject("supplier");
            if (supplier == null)
            {
                continue;
            }

            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            if ((entrys == null) || (entrys.size() <= 0))
            {
                continue;
            }
            // 遍历单据体每行
            for (int i = 0; i < entrys.size(); i++)
            {
                DynamicObject entry = (DynamicObject)entrys.get(i);
                if (entry == null)
                {
                    continue;
                }
                // i is zero-based, while lineNo is the 1-based row number shown in messages; for
                // example, the third row has i = 2 and is reported as row 3.
                int lineNo = i + 1;

                // 类型、来源类型
                if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISSUREERROR)))
                {
                    // Only the two SourceListTypeEnum values MATERIAL and MATERIALGROUP are
                    // accepted as a row type; this list is rebuilt for each row.
                    List<String> types = new ArrayList<String>();
                    types.add(SourceListTypeEnum.MATERIAL.getValue());
                    types.add(SourceListTypeEnum.MATERIALGROUP.getValue());
                    if (!types.contains(entry.get("type")))
                    {
                        addMessage(data, String.format(
                            ResManager.loadKDString("类型“%1$s”的类型值无效。", "SourceListImportValidator_1", "scmc-pm-opplugin", new Object[0]),
                            new Object[] {entry.getString("type")}), ErrorLevel.Error);
                        // return leaves validate altogether, so after an invalid type no further
                        // rows of this bill and no later bills are checked in this run.
                        return;
                    }
                    // srctype must be exactly "A" or "B", compared case-sensitively; a null
                    // srctype fails both comparisons and is reported.
                    if ((!"A".equals(entry.get("srctype"))) && (!"B".equals(entry.get("srctype"))))
                    {

                        addMessage(data, String.format(ResManager.loadKDString("第%1$s行来源类型“%2$s”为无效来源类型值。", "SourceListImportValidator_2", "scmc-pm-opplugin",
                            new Object[0]), new Object[] {Integer.valueOf(lineNo), entry.getString("srctype")}), ErrorLevel.Error);
                        return;
                    }
                }
                // 判断VMI
                if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISSUPPLIERVMIERROR))
                    && (entry != null) && (entry.getBoolean("isvmi")) && (supplier != null)
                    && (!supplier.getBoolean("enablevmi")))
                {
                    // Fires when the switch is on, the row asks for VMI, and the header supplier's
                    // enablevmi flag is false. Like the type errors, it ends the whole run via
                    // return. The entry and supplier null tests in the condition are already
                    // guaranteed by the skips above.
                    addMessage(data,
                        String.format(ResManager.loadKDString("第%1$s行VMI为“是”，供应商编码“%2$s”可VMI不为“是”。", "SourceListImportValidator_0", "scmc-pm-opplugin",
                            new Object[0]), new Object[] {Integer.valueOf(lineNo), supplier.getString("number")}),
                        ErrorLevel.Error);
                    return;
                }

                // 检查类型是否有效：当类型为类别时判断类别编码不为空(同时物料编码为空)
                if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISTYPEERROR)))
                {
                    // For a category row, material, purchaseunit and a true isvmi are forbidden,
                    // and materialsort is required. maxbillqty, minbillqty and packingqty may only
                    // be null or zero. Each violation adds its own message and checking continues,
                    // so one row can report several errors.
                    if (SourceListTypeEnum.MATERIALGROUP.getValue().equals(entry.get("type")))
                    {
                        if (entry.get("material") != null)
                        {
                            addMessage(data, String
                                .format(ResManager.loadKDString("第“%1$s”行类型为类别，不能填写物料编码。", "SourceListImportValidator_6", "scmc-pm-opplugin", new Object[0]),
                                    new Object[] {Integer.valueOf(lineNo)}), ErrorLevel.Error);
                        }
                        if (entry.get("materialsort") == null)
                        {
                            addMessage(data, String.format(
                                ResManager.loadKDString("请填写第%1$s行“类别编码”，类型为类别。", "SourceListImportValidator_7", "scmc-pm-opplugin", new Object[0]),
                                new Object[] {Integer.valueOf(lineNo)}), ErrorLevel.Error);
                        }
                        // BigDecimal.compareTo ignores scale, so a value of 0.00 counts as empty
                        // here just like null.
                        if ((entry.getBigDecimal("maxbillqty") != null)
                            && (BigDecimal.ZERO.compareTo(entry.getBigDecimal("maxbillqty")) != 0))
                        {
                            addMessage(data, String.format(
                                ResManager.loadKDString("请修改第%1$s行的“最大订单量”为“空”，类型为类别。", "SourceListImportValidator_8", "scmc-pm-opplugin", new Object[0]),
                                new Object[] {Integer.valueOf(lineNo)}), ErrorLevel.Error);
                        }
                        if ((entry.getBigDecimal("minbillqty") != null)
                            && (BigDecimal.ZERO.compareTo(entry.getBigDecimal("minbillqty")) != 0))
                        {
                            addMessage(data, String.format(
                                ResManager.loadKDString("第“%1$s”行类型为类别，不能填写最小订单量。", "SourceListImportValidator_9", "scmc-pm-opplugin", new Object[0]),
                                new Object[] {Integer.valueOf(lineNo)}), ErrorLevel.Error);
                        }
                        if ((entry.get("isvmi") != null) && (entry.getBoolean("isvmi")))
                        {
                            addMessage(data,
                                String.format(ResManager.loadKDString("第“%1$s”行类型为类别，VMI不能为“是”。", "SourceListImportValidator_11", "scmc-pm-opplugin",
                                    new Object[0]), new Object[] {Integer.valueOf(lineNo)}),
                                ErrorLevel.Error);
                        }
                        DynamicObject materialsort = entry.getDynamicObject("materialsort");
                        // A category whose enable field is the string "0" is reported unavailable;
                        // a null enable value passes.
                        if ((materialsort != null) && (materialsort.getString("enable") != null)
                            && ("0".equals(materialsort.getString("enable"))))
                        {
                            addMessage(data, String.format(
                                ResManager.loadKDString("类别编码“%1$s”不可用。", "SourceListImportValidator_20", "scmc-pm-opplugin", new Object[0]),
                                new Object[] {materialsort.getString("number"), org.getString("number")}), ErrorLevel.Error);
                        }
                        // packingqty follows the same rule as the order quantities: null or any
                        // zero scale is accepted.
                        if ((entry.getBigDecimal("packingqty") != null)
                            && (BigDecimal.ZERO.compareTo(entry.getBigDecimal("packingqty")) != 0))
                        {
                            addMessage(data, String.format(
                                ResManager.loadKDString("第“%1$s”行类型为类别，不能填写包装批量。", "SourceListImportValidator_10", "scmc-pm-opplugin", new Object[0]),
                                new Object[] {Integer.valueOf(lineNo)}), ErrorLevel.Error);
                        }
                        if (entry.get("purchaseunit") != null)
                        {
                            addMessage(data, String.format(
                                ResManager.loadKDString("第“%1$s”行类型为类别，不能填写计量单位。", "SourceListImportValidator_25", "scmc-pm-opplugin", new Object[0]),
                                new Object[] {Integer.valueOf(lineNo)}), ErrorLevel.Error);
                        }
                    }
                    // For a material row, materialsort must be empty and material must be set.
                    if (SourceListTypeEnum.MATERIAL.getValue().equals(entry.get("type")))
                    {
                        if (entry.get("materialsort") != null)
                        {
                            addMessage(data, String
                                .format(ResManager.loadKDString("第“%1$s”行类型为物料，不能填写类别编码。", "SourceListImportValidator_12", "scmc-pm-opplugin", new Object[0]),
                                    new Object[] {Integer.valueOf(lineNo)}), ErrorLevel.Error);
                        }
                        if (entry.getDynamicObject("material") == null)
                        {
                            addMessage(data, String.format(
                                ResManager.loadKDString("第“%1$s”行类型为物料，请填写物料编码。", "SourceListImportValidator_13", "scmc-pm-opplugin", new Object[0]),
                                new Object[] {Integer.valueOf(lineNo)}), ErrorLevel.Error);
                        }
                        // 物料可VMI校验
                        DynamicObject materialpurchase = entry.getDynamicObject("material");
                        // These continue statements move straight to the next row, so a material
                        // row without a material, or without masterid, also skips the date,
                        // quantity and duplicate checks for that row.
                        if (materialpurchase == null)
                        {
                            continue;
                        }
                        DynamicObject materialDyn = materialpurchase.getDynamicObject("masterid");
                        if (materialDyn == null)
                        {
                            continue;
                        }
                        materialDyn.getString("number");

                        // VMI capability is read from the material's masterid object, not from the
                        // material reference itself; a VMI row whose master material has enablevmi
                        // false is reported, and checking continues.
                        if ((entry.get("isvmi") != null) && (entry.getBoolean("isvmi"))
                            && (materialDyn != null)
                            && (!materialDyn.getBoolean("enablevmi")))
                        {
                            addMessage(data,
                                String.format(ResManager.loadKDString("第“%1$s”行VMI为“是”，物料不是可VMI。", "SourceListImportValidator_5", "scmc-pm-opplugin",
                                    new Object[0]), new Object[] {Integer.valueOf(lineNo)}),
                                ErrorLevel.Error);
                        }
                    }
                }

                // 其他校验
                if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISOTHERERROR)))
                {
                    // 生效日期
                    Date effDate = (Date)entry.get("effectdate");
                    // 失效日期
                    Date expDate = (Date)entry.get("expirydate");
                    // Dates are compared only when both are present; equal dates pass, because
                    // only a strictly later effective date is an error.
                    if ((expDate != null) && (effDate != null))
                    {
                        if (effDate.compareTo(expDate) > 0)
                        {
                            addMessage(data, String.format(ResManager.loadKDString("第“%1$s”行生效日期不能大于失效日期。", "SourceListImportValidator_14", "scmc-pm-opplugin", new Object[0]),
                                new Object[] {Integer.valueOf(lineNo)}), ErrorLevel.Error);
                        }
                    }

                    // 数量
                    BigDecimal maxbillqty = entry.getBigDecimal("maxbillqty");
                    BigDecimal minbillqty = entry.getBigDecimal("minbillqty");
                    if ((maxbillqty != null) && (minbillqty != null))
                    {
                        // Zero on either side counts as not set, and the comparison is skipped:
                        // max 5 with min 10 is an error, but max 0 with min 10, or max 5 with min
                        // 0, is accepted.
                        if ((BigDecimal.ZERO.compareTo(maxbillqty) != 0) && (BigDecimal.ZERO.compareTo(minbillqty) != 0)
                            && (maxbillqty.compareTo(minbillqty) < 0))
                        {
                            addMessage(data, String.format(ResManager.loadKDString("第“%1$s”行最大订单量应大于等于最小订单量。", "SourceListImportValidator_15", "scmc-pm-opplugin",
                                new Object[0]), new Object[] {Integer.valueOf(lineNo)}), ErrorLevel.Error);
                        }
                    }
                }

                // 唯一校验
                if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISREPEATDATAERROR)))
                {
                    // Casts the bill, org and supplier primary keys to Long, so these keys must be
                    // Long values here.
                    Long dataId = (Long)bill.getPkValue();
                    Long orgId = (Long)org.getPkValue();
                    Long supplierId = (Long)supplier.getPkValue();

                    // Candidates for conflict are other source lists of the same org and supplier
                    // that are enabled and not in SAVE status; excluding the bill's own id keeps a
                    // stored copy of this bill from matching itself. The query runs again for
                    // every row that reaches this check.
                    QFilter qFilter = new QFilter("id", "<>", dataId);
                    qFilter.and(new QFilter("org", "=", orgId));
                    qFilter.and(new QFilter("supplier", "=", supplierId));
                    qFilter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
                    qFilter.and(new QFilter("status", "!=", StatusEnum.SAVE.getValue()));

                    String selectProperties =
                        "number,entryentity.type,entryentity.material,entryentity.materialsort,entryentity.seq,entryentity.effectdate,entryentity.expirydate";
                    // Only the number and the entry fields needed for matching and messages are
                    // loaded, so the loaded objects should not be read for other fields.
                    DynamicObject[] temp = BusinessDataServiceHelper.load("pm_sourcelist", selectProperties, new QFilter[] {qFilter});
                    // 当前生效日期、失效日期
                    Date effectDate = entry.getDate("effectdate");
                    Date expiryDate = entry.getDate("expirydate");
                    // Rows without both dates get no duplicate check at all.
                    if ((effectDate != null) && (expiryDate != null))
                    {
                        String type = entry.getString("type");
                        if ((!CommonUtils.isNull(type)) && (SourceListTypeEnum.MATERIAL.getValue().equals(type)))
                        {
                            // 获取分录中的物料
                            DynamicObject material = entry.getDynamicObject("material");
                            if (material != null)
                            {
                                // Each loaded bill's rows are scanned; only rows of type material
                                // with the same material key can conflict with this row.
                                for (DynamicObject sourceList : temp)
                                {
                                    DynamicObjectCollection entry1s = sourceList.getDynamicObjectCollection("entryentity");
                                    for (DynamicObject row : entry1s)
                                    {
                                        if ((SourceListTypeEnum.MATERIAL.getValue().equals(row.getString("type")))
                                            && (row.getDynamicObject("material") != null)
                                            && (material.getPkValue().equals(row.getDynamicObject("material").getPkValue())))
                                        {
                                            // Two periods overlap unless one ends strictly before
                                            // the other starts, so a shared boundary day counts:
                                            // days 10 to 20 against days 20 to 30 overlap, while
                                            // days 10 to 19 against days 20 to 30 do not.
                                            if ((effectDate.after(row.getDate("expirydate"))) || (expiryDate.before(row.getDate("effectdate"))))
                                            {
                                                continue; // 日期不重叠
                                            }

                                            // Messages here use the seq field of both rows rather
                                            // than lineNo, so they show the stored row numbers of
                                            // each bill.
                                            int thisRowIndex = entry.getInt("seq");
                                            int loadRowIndex = row.getInt("seq");

                                            // 供应商相同、有效期间重叠、类型为物料、单据分录内物料一致。
                                            String errorMessage1 = String.format(
                                                ResManager.loadKDString("请修改“有效期间”或“物料”，第%1$s行物料与编号为%2$s的货源清单的第%3$s行冲突。",
                                                    "SourceListImportValidator_22", "scmc-pm-opplugin", new Object[0]),
                                                new Object[] {Integer.valueOf(thisRowIndex), sourceList.getString("number"), Integer.valueOf(loadRowIndex)});
                                            // Uses addErrorMessage and keeps looping, so every
                                            // conflicting row of every loaded bill is reported for
                                            // this row.
                                            addErrorMessage(data, errorMessage1);
                                        }
                                    }
                                }

                                // 当前单据内其他行的物料有效期重叠
                                if ((i > 0) && (entry.get("material") != null) && (entry.getDate("effectdate") != null)
                                    && (entry.getDate("expirydate") != null))
                                {
                                    // Compares against every row of the bill except the one at
                                    // position seq - 1, which relies on seq matching the 1-based
                                    // position. Because i > 0 is required, the first row is never
                                    // the subject but is still a comparison target. A clash
                                    // between rows 1 and 2 is therefore reported while handling
                                    // row 2, with j = 0.
                                    for (int j = 0; j < entrys.size(); j++)
                                    {
                                        DynamicObject srcRow = (DynamicObject)entrys.get(j);
                                        if ((srcRow.get("material") != null) && (srcRow.getDate("effectdate") != null)
                                            && (srcRow.getDate("expirydate") != null) && (j != entry.getInt("seq") - 1))
                                        {
                                            // Same inclusive overlap rule as against stored lists:
                                            // equal material keys and periods that share at least
                                            // one day.
                                            if ((srcRow.getDynamicObject("material").getPkValue().equals(entry.getDynamicObject("material").getPkValue()))
                                                && (!entry.getDate("effectdate").after(srcRow.getDate("expirydate")))
                                                && (!entry.getDate("expirydate").before(srcRow.getDate("effectdate"))))
                                            {
                                                String errorMessage1 = String.format(
                                                    ResManager.loadKDString("第%1$s行“物料编码”与第%2$s行“有效期”重叠，请重新输入。", "SourceListImportValidator_26",
                                                        "scmc-pm-opplugin", new Object[0]),
                                                    new Object[] {Integer.valueOf(lineNo), Integer.valueOf(j + 1)});
                                                addErrorMessage(data, errorMessage1);
                                                // The first in-bill overlap ends the whole run,
                                                // unlike the conflicts with stored lists above,
                                                // which are all collected.
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else if (SourceListTypeEnum.MATERIALGROUP.getValue().equals(type))
                        {
                            // 获取分录中的物料类别
                            DynamicObject materialsort = entry.getDynamicObject("materialsort");
                            // A category row with no category ends the whole run instead of moving
                            // to the next row.
                            if (materialsort == null)
                            {
                                return;
                            }
                            for (DynamicObject sourceList : temp)
                            {
                                DynamicObjectCollection entry1s = sourceList.getDynamicObjectCollection("entryentity");
                                for (DynamicObject row : entry1s)
                                {
                                    if ((SourceListTypeEnum.MATERIALGROUP.getValue().equals(row.getString("type")))
                                        && (row.getDynamicObject("materialsort") != null)
                                        && (materialsort.getPkValue().equals(row.getDynamicObject("materialsort").getPkValue())))
                                    {
                                        // Same inclusive overlap rule as for material rows,
                                        // applied to stored rows whose type is category and whose
                                        // category key matches.
                                        if ((effectDate.after(row.getDate("expirydate"))) || (expiryDate.before(row.getDate("effectdate"))))
                                        {
                                            continue; // 日期不重叠
                                        }

                                        int thisRowIndex = entry.getInt("seq");
                                        int loadRowIndex = row.getInt("seq");
                                        // 供应商相同、有效期间重叠、类型为类别、类别相同。
                                        String errorMessage1 = String.format(
                                            ResManager.loadKDString("请修改“有效期间”或“类别编码”，第%1$s行类别编码与编号为%2$s的货源清单的第%3$s行冲突。",
                                                "SourceListImportValidator_21", "scmc-pm-opplugin", new Object[0]),
                                            new Object[] {Integer.valueOf(thisRowIndex), sourceList.getString("number"), Integer.valueOf(loadRowIndex)});
                                        addErrorMessage(data, errorMessage1);
                                    }
                                }
                            }

                            // 当前单据内其他行的类别有效期重叠
                            if ((i > 0) && (entry.get("materialsort") != null) && (entry.getDate("effectdate") != null)
                                && (entry.getDate("expirydate") != null))
                            {
                                // Mirrors the material loop: only rows after the first are
                                // checked, the row at position seq - 1 is skipped as itself, and
                                // the first overlap found ends the run.
                                for (int j = 0; j < entrys.size(); j++)
                                {
                                    DynamicObject srcRow = (DynamicObject)entrys.get(j);
                                    if ((srcRow.get("materialsort") != null) && (srcRow.getDate("effectdate") != null)
                                        && (srcRow.getDate("expirydate") != null) && (j != entry.getInt("seq") - 1))
                                    {
                                        if ((srcRow.getDynamicObject("materialsort").getPkValue().equals(entry.getDynamicObject("materialsort").getPkValue()))
                                            && (!entry.getDate("effectdate").after(srcRow.getDate("expirydate")))
                                            && (!entry.getDate("expirydate").before(srcRow.getDate("effectdate"))))
                                        {
                                            String errorMessage1 = String.format(
                                                ResManager.loadKDString("第%1$s行“类别编码”与第%2$s行“有效期”重叠，请重新输入。",
                                                    "SourceListImportValidator_27", "scmc-pm-opplugin", new Object[0]),
                                                new Object[] {Integer.valueOf(lineNo), Integer.valueOf(j + 1)});
                                            addErrorMessage(data, errorMessage1);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }

    }
}
