/*
 * Plugs the receiving timeliness report into the report framework's hooks. It narrows the purchase
 * order block's query by the chosen organisation, purchasing group, buyer, supplier and delivery
 * dates, and fixes the columns kept in the big table. It also makes sure id and entryid are
 * selected, adds ReceiveTimeRateTransform after the union, and sorts the result for subtotals.
 * Finally it regroups the counter columns under two header groups with the rate last. Each method
 * works only through the ctx params and the collections it is handed.
 */
package kd.scmc.pm.report.receiverate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

public class ReceiveTimeRateRptHandle implements IReportDataHandle {
    /**
     * 设置采购订单数据块的查询过滤条件
     */
    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector,ReportDataCtx ctx) {
        Map<String, Object> params = ctx.getParams();
        for (SrcBlockConf srcBlockConf : blockCollector) {
            String srcEntity = srcBlockConf.getSrcEntity();
            // Only the purchase order block is narrowed, and other source blocks keep their
            // filters.
            if("pm_purorderbill".equalsIgnoreCase(srcEntity)){

                QFilter dataFs = srcBlockConf.getDataFs();
                if(dataFs == null){
                    // When the block has no filter, a 1=1 filter serves as the base to add
                    // conditions onto.
                    dataFs = QFilter.of("1=1");
                    srcBlockConf.setDataFs(dataFs);
                }
                // 组织
                List<Long> orgPks = (List<Long>) params.get("org");
                // A missing or empty selection adds no condition, so all organisations, groups,
                // buyers or suppliers are included.
                if(orgPks != null && orgPks.size() > 0){
                    dataFs.and(new QFilter("org", "in", orgPks));
                }
                // 采购组
                List<Long> ogPks = (List<Long>) params.get("operatorgroup");
                if(ogPks != null && ogPks.size() > 0){
                    dataFs.and(new QFilter("operatorgroup", "in", ogPks));
                }
                // 采购员
                List<Long> operatorPks = (List<Long>) params.get("operator");
                if(operatorPks != null && operatorPks.size() > 0){
                    dataFs.and(new QFilter("operator", "in", operatorPks));
                }
                // 供应商
                Set<Object> suppliers = (Set<Object> )params.get("supplier");
                if(suppliers != null && suppliers.size() > 0) {
                    // Suppliers are matched on masterid, so the selected values are master ids.
                    dataFs.and(new QFilter("supplier.masterid", "in", suppliers));
                }
                // 交货日期范围，以及交货日期为当天的采购单
                Date startDate = getStartDate((Date) ctx.getParam("startdate"));
                Date endDate = getEndDate((Date) ctx.getParam("enddate"));
                // The date condition applies only when both bounds are given.
                if (startDate != null && endDate != null) {
                    QFilter rangeFilter = new QFilter("billentry.deliverdate", "<=", endDate)
                        .and(new QFilter("billentry.deliverdate", ">=", startDate));
                    // Entries whose deliverdate equals today's date at midnight are also fetched,
                    // even when they fall outside the chosen window.
                    QFilter match = new QFilter("billentry.deliverdate", "=", getDate(TimeServiceHelper.today()));

                    dataFs.and(rangeFilter.or(match));
                }
            }

        }
    }

    /**
     * 报表，大表的数据列，基于 查询条件的上下文，以及额外的大表降维策略
     * 对大表的列字段，做一定的裁剪收缩。
     */
    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        // The kept columns include the quantities, statuses and deliverdate that
        // ReceiveNumberFunction reads and the counter columns it writes. They also include
        // delivertimerate, the column ReceiveTimeRateFunction appends.
        repoColFilter.add("id");
        repoColFilter.add("entryid");
        repoColFilter.add("auditdate");
        repoColFilter.add("closestatus");
        repoColFilter.add("unit");
        repoColFilter.add("qty");
        repoColFilter.add("invqty");
        repoColFilter.add("deliverdate");
        repoColFilter.add("rowclosestatus");
        repoColFilter.add("rowterminatestatus");

        repoColFilter.add("expireordernum");
        repoColFilter.add("todaynum");
        repoColFilter.add("overduenum");
        repoColFilter.add("ontimenum");
        repoColFilter.add("overnum");

        repoColFilter.add("delivertimerate");
    }

    /**
     * 每个基础表中的查询的字段收集，基于 查询条件的上下文，以及额外的基础表裁剪规则。
     * 指定每张表的查询字段
     * @param repoColFilter      报表字段，在本数据块面前的，选择数据的集合
     * @param blockConf          本数据块
     */
    @Override
    public void handleBlockDataSelectCols(Set<String> repoColFilter, SrcBlockConf blockConf, ReportDataCtx ctx) {
        String srcEntity = blockConf.getSrcEntity();
        if("pm_purorderbill".equals(srcEntity)){ // 采购订单
            // 补充单据id及分录id的取值字段
            Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
            // putIfAbsent keeps any mapping the block configuration already has. entryid comes
            // from the entry's own id, the value ReceiveMaxTimeFunction matches against inbound
            // bill entries.
            repoColFullSrcColMap.putIfAbsent("id", "id");
            repoColFullSrcColMap.putIfAbsent("entryid", "billentry.id");

            Map<String, String> repoColSrcColMap = blockConf.getRepoColSrcColMap();
            repoColSrcColMap.putIfAbsent("id", "id");
            repoColSrcColMap.putIfAbsent("entryid", "entryid");
        }
    }

    /**
     * 基础数据表进行汇总计算之后，触发自定义计算算子
     */
    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // The transform is registered to run after the source blocks are unioned, so it sees the
        // combined rows.
        transCollector.add(new ReceiveTimeRateTransform(ctx));
    }

    /**
     * 全部转换算子执行完之后的，最后一次结果集规范处理。
     */
    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new IDataTransform() {
            @Override
            public DataSet doTransform(DataSet srcData) {
                // Sorting happens only when all three grouping columns are present; otherwise the
                // data set passes through unchanged.
                if (hasField(srcData.getRowMeta(), "suppliernumber", "operatorgroup", "operator")) {
                    // 各种分组小计
                    srcData = srcData.orderBy(new String[] {"suppliernumber", "operatorgroup", "operator"});
                }
                return srcData;
            }

            private boolean hasField(RowMeta rowMeta, String ... fields) {
                for (String field : fields) {
                    // getField with false yields null for an absent field, which ends the check
                    // early.
                    Field metaField = rowMeta.getField(field, false);
                    if (metaField == null) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /**
     * 返回报表动态表头所需的列，包括分组字段列以及计算字段列
     * @param cols 查询结果最后一次转换之后的列集合，包括分组字段以及计算字段
     */
    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        //把表头构造成待收货，已收货两块,然后已收货下面再分2块
        List<AbstractReportColumn> showCols = new LinkedList<AbstractReportColumn>();
        List<AbstractReportColumn> shippingColumns =  new LinkedList<AbstractReportColumn>();
        List<AbstractReportColumn> deliveredColumns =  new LinkedList<AbstractReportColumn>();
        AbstractReportColumn rate = null;
        for (AbstractReportColumn col : cols) {
            // Every incoming column must be a ReportColumn because of this cast.
            ReportColumn column = (ReportColumn) col;
            String fieldKey = column.getFieldKey();
            if("todaynum".equals(fieldKey) || "overduenum".equals(fieldKey)){
                shippingColumns.add(col);
                continue;
            }
            if("ontimenum".equals(fieldKey) || "overnum".equals(fieldKey) ){
                deliveredColumns.add(col);
                continue;
            }
            if("delivertimerate".equals(fieldKey)){
                rate = col;
                continue;
            }
            // Grouping and other columns keep their incoming order ahead of the two groups.
            showCols.add(col);
        }
        LocaleString shipCaption = ResManager.getLocaleString("待收货", "DeliveryTimeRateRptHandle_0", "scmc-sm-report");
        // todaynum and overduenum go under this group, and ontimenum and overnum under the next,
        // each in incoming order.
        ReportColumnGroup dropShipping = createColumnGroup("dropshipping", shipCaption, shippingColumns);
        showCols.add(dropShipping);
        // 已收货后面跟2个子项
        LocaleString deliveredCaption = ResManager.getLocaleString("已收货", "DeliveryTimeRateRptHandle_1", "scmc-sm-report");
        ReportColumnGroup delivered = createColumnGroup("delivered", deliveredCaption, deliveredColumns);
        showCols.add(delivered);
        // 放最后
        showCols.add(rate);

        return showCols;
    }

    /**
     * Builds a header group with the given field key and caption, whose children are the passed
     * columns.
     */
    private ReportColumnGroup createColumnGroup(String groupKey, LocaleString caption,List<AbstractReportColumn> columns ) {
        ReportColumnGroup columnGroup = new ReportColumnGroup();
        columnGroup.setCaption(caption);
        columnGroup.setFieldKey(groupKey);
        columnGroup.getChildren().addAll(columns);
        return columnGroup;
    }

    /**
     * A null date gives null back, which skips the date filter in modifyBlocks.
     */
    private Date getStartDate(Date date) {
        if (date == null) {
            return null;
        }
        return getDate(date);
    }

    /**
     * Truncates a date to midnight in the JVM default time zone. HOUR_OF_DAY is set after HOUR, so
     * the 24-hour field is the one that resets the clock.
     */
    public static Date getDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    private Date getEndDate(Date date) {
        if (date == null) {
            return null;
        }
        Date endDate = new Date();
        // 使用SimpleDateFormat格式化日期
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Only the date part is formatted, then parsed back with 23:59:59 appended, so the
        // inclusive upper bound covers the day up to that second. A parse failure surfaces as a
        // KDBizException.
        String format = sdf.format(date) + " 23:59:59";
        try {
            endDate = sdf1.parse(format);
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
        return endDate;
    }
}
