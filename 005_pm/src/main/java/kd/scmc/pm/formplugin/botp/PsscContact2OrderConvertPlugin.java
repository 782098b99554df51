/*
 * Applies caller-supplied values from the conversion option variables, but only when pssccontact
 * equals "contact". reqHeadProperties names a comma-separated list of properties.
 * afterGetSourceData writes those listed basedata properties into the source rows before mapping:
 * header values come from the variable named after the property, and entry values come from a JSON
 * map stored under the row's billentry.id. afterConvert then reads the JSON stored under each
 * target row's srcbillentryid and sets every key not in that list through setValue. setValue
 * converts each value by its property type. Parse failures are rethrown as KDBizException.
 */
package kd.scmc.pm.formplugin.botp;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class PsscContact2OrderConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        // Maps source field keys to the properties used to read and write each source row.
        Map<String, DynamicProperty> fldProperties = e.getFldProperties();
        List<DynamicObject> sourceRows = e.getSourceRows();
        Map<String, String> variables = getOption().getVariables();
        // 供应链协同下推参数
        if (variables != null && "contact".equals(variables.get("pssccontact"))) {
            // 配置表头字段和设置
            String[] properties = getHeadProperties("reqHeadProperties", variables);
            BillEntityType srcMainType = getSrcMainType();
            try {
                for (DynamicObject sourceRow : sourceRows) {
                    // Each source row carries its own entry id, which is also the variable key
                    // holding that entry's JSON values.
                    Long entryId = (Long) sourceRow.get(fldProperties.get("billentry.id"));
                    for (String property : properties) {
                        DynamicProperty dynamicProperty = fldProperties.get(property);
                        // Default for a header-level property: the variable whose name is the
                        // property itself.
                        String value = variables.get(property);
                        // Names not found on the source main type are skipped.
                        IDataEntityProperty entityProperty = srcMainType.findProperty(property);
                        if (entityProperty != null) {
                            IDataEntityType parent = entityProperty.getParent();
                            // 表体字段
                            if ("billentry".equals(parent.getName())) {
                                value = variables.get(String.valueOf(entryId));
                                if (StringUtils.isNotEmpty(value)) {
                                    HashMap entryMap = (HashMap) JSONUtils.cast(value, HashMap.class);
                                    Object entryValue = entryMap.get(property);
                                    value = entryValue == null ? null : String.valueOf(entryValue);
                                }
                                // An entry with no JSON, or no key for this property, is skipped
                                // and keeps its source value.
                                if (!StringUtils.isNotEmpty(value)) {
                                    continue;
                                }
                            }
                            // 基础资料字段：转换为主键值
                            if (entityProperty instanceof BasedataProp) {
                                sourceRow.set(dynamicProperty.getName(), JSONUtils.cast(value, Long.class));
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                throw new KDBizException(
                        ResManager.loadKDString("下推时JSON解析错误。", "PurApply2OrderConvertPlugin_0", "scmc-pm-formplugin",
                                new Object[0]));
            }
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        Map<String, String> variables = getOption().getVariables();
        // 供应链协同下推参数
        if (variables != null && "contact".equals(variables.get("pssccontact"))) {
            // Keys in this set were already applied to the source rows, so afterConvert skips
            // them.
            String[] properties = getHeadProperties("reqHeadProperties", variables);
            Set<String> pros = new HashSet<>(properties.length);
            for (String property : properties) {
                pros.add(property);
            }
            // The target main type's string form serves as the entity key for finding the target
            // bills.
            ExtendedDataEntity[] entities = entitySet.FindByEntityKey(getTgtMainType().toString());
            for (ExtendedDataEntity entity : entities) {
                DynamicObject dataEntity = entity.getDataEntity();
                DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
                DynamicObjectType dynamicObjectType = billentry.getDynamicObjectType();
                for (DynamicObject row : billentry) {
                    // srcbillentryid links back to the source entry id, the same key
                    // afterGetSourceData used for the JSON.
                    String conbillentryid = row.getString("srcbillentryid");
                    // 根据源单分录取对应的自定义参数
                    String values = variables.get(conbillentryid);
                    if (StringUtils.isNotEmpty(values)) {
                        HashMap<String, Object> param = null;
                        try {
                            param = (HashMap<String, Object>) JSONUtils.cast(values, HashMap.class);
                        } catch (IOException ioException) {
                            throw new KDBizException(ResManager.loadKDString("下推时JSON解析错误。",
                                    "PurApply2OrderConvertPlugin_0", "scmc-pm-formplugin", new Object[0]));
                        }
                        Iterator<Map.Entry<String, Object>> iterator = param.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, Object> next = iterator.next();
                            String key = next.getKey();
                            // Listed keys are skipped so source-phase values are not overwritten.
                            if (pros.contains(key)) {
                                continue;
                            }
                            Object value = next.getValue();
                            // A key that is not a billentry property gives null, and setValue then
                            // ignores it.
                            IDataEntityProperty property = (IDataEntityProperty) dynamicObjectType.getProperties().get(key);
                            setValue(key, row, value, property);
                        }
                    }
                }
            }
        }
    }

    /**
     * Splits on commas without trimming, so "a, b" yields "a" and " b"; a missing or empty
     * variable yields an empty array.
     */
    private String[] getHeadProperties(String headProperties, Map<String, String> variables) {
        String prop = variables.get(headProperties);
        if (StringUtils.isNotEmpty(prop)) {
            return prop.split(",");
        }
        return new String[0];
    }

    /**
     * Converts value by property type. Basedata loads the object by primary key from the cache of
     * its base entity. Decimal and Date values are parsed from their JSON string. Text uses
     * String.valueOf and Long uses Long.valueOf. Any other property type, a null property or a
     * null value leaves the row unchanged.
     */
    private void setValue(String propertyName, DynamicObject row, Object value, IDataEntityProperty property) {
        if (property != null && value != null) {
            try {
                if (property instanceof BasedataProp) {
                    String baseEntityId = ((BasedataProp)property).getBaseEntityId();
                    row.set(propertyName, BusinessDataServiceHelper.loadSingleFromCache(value, baseEntityId));
                } else if (property instanceof DecimalProp) {
                    property.setValueFast(row, JSONUtils.cast(String.valueOf(value), BigDecimal.class));
                } else if (property instanceof TextProp) {
                    property.setValueFast(row, String.valueOf(value));
                } else if (property instanceof LongProp) {
                    // Long.valueOf throws NumberFormatException for text such as "12.0", and this
                    // method does not catch it.
                    property.setValueFast(row, Long.valueOf(value.toString()));
                } else if (property instanceof DateProp) {
                    property.setValueFast(row, JSONUtils.cast(String.valueOf(value), Date.class));
                }
            } catch (IOException ioException) {
                throw new KDBizException(
                        ResManager.loadKDString("下推时JSON解析错误。", "PurApply2OrderConvertPlugin_0", "scmc-pm-formplugin",
                                new Object[0]));
            }
        }
    }
}
