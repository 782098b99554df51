// Stands in for the supply-chain report framework's list data plug-in (kd.bplat.scmc.report): the data class of a
// report form that the framework runs (report.<form>.data). It reads the report's configuration from the app
// registry (see ReportConf) and runs the query in the framework's order: the handles modify the source blocks, name
// the big table's columns (with the columns shown and those the blocks map) and each block's select columns; each block's entity is queried for the columns it maps
// (the others null), with the filters its query parameters give, and the blocks are unioned; the handles'
// transforms after the union run, then the report's own; the rows are grouped by the key
// columns of the group plan with the quantities summed; the transforms after the grouping run; a sum row is added
// for each distinct value of the sum key columns (rowtype 1, the detail rows rowtype 0); the transforms after the sum
// rows run, then those of the result. The columns shown are those of the result as the handles build them.
package kd.bplat.scmc.report.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.host.MemoryDataSetX;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

public class ReportDataListPlugin extends AbstractReportListDataPlugin {

	/** The column that tells a detail row (0) from a sum row (1). */
	public static final String ROW_TYPE = "rowtype";

	private ReportDataCtx ctx;

	@Override
	public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
		ReportConf conf = ReportConf.of(getFormId());
		FilterInfo filter = queryParam.getFilter();
		Map<String, Object> params = new HashMap<>(filter.getFilterItems());
		params.putAll(queryParam.getCustomParam());
		ctx = new ReportDataCtx(conf, params, columns(filter.getString("showkeycols"), conf.getKeyCols()),
				columns(filter.getString("showqtycols"), conf.getQtyCols()),
				columns(filter.getString("sumkeycols"), List.of()));
		ctx.setReportEntity(getFormId());
		List<IReportDataHandle> handles = conf.getPlugins();
		List<SrcBlockConf> blocks = conf.getSrcBlockConf();
		blocks.forEach(block -> applyParamFilters(block, params));
		handles.forEach(handle -> handle.modifyBlocks(blocks, ctx));
		Set<String> bigTableCols = new LinkedHashSet<>(ctx.getShowKeyCols());
		bigTableCols.addAll(ctx.getShowQtyCols());
		blocks.forEach(block -> bigTableCols.addAll(block.getRepoColFullSrcColMap().keySet()));
		handles.forEach(handle -> handle.handleBigtableCols(bigTableCols, ctx));
		DataSetX data = null;
		for (SrcBlockConf block : blocks) {
			handles.forEach(handle -> handle.handleBlockDataSelectCols(bigTableCols, block, ctx));
			DataSetX blockData = blockData(block, bigTableCols);
			data = data == null ? blockData : data.union(blockData);
		}
		data = data == null ? blockData(new SrcBlockConf(null), bigTableCols) : data;
		List<IDataXTransform> afterUnion = new ArrayList<>();
		handles.forEach(handle -> handle.transFormAfterUnion(afterUnion, ctx));
		afterUnion.addAll(conf.getAfterUnionTransforms());
		data = run(afterUnion, data);
		handles.forEach(handle -> handle.beforeGroupData(ctx));
		data = group(data);
		List<IDataXTransform> afterGroup = new ArrayList<>();
		handles.forEach(handle -> handle.transFormAfterGroup(afterGroup, ctx));
		data = run(afterGroup, data);
		handles.forEach(handle -> handle.beforeAddSumRow(ctx));
		data = addSumRows(data);
		List<IDataXTransform> afterSumRow = new ArrayList<>();
		handles.forEach(handle -> handle.transFormAfterAddSumRow(afterSumRow, ctx));
		data = run(afterSumRow, data);
		DataSet result = ((MemoryDataSetX) data).toDataSet();
		List<IDataTransform> resultTransforms = new ArrayList<>();
		handles.forEach(handle -> handle.transformResult(resultTransforms, ctx));
		for (IDataTransform transform : resultTransforms) {
			result = transform.doTransform(result);
		}
		return result;
	}

	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
		List<AbstractReportColumn> shown = columns;
		for (IReportDataHandle handle : ctx.getReportConf().getPlugins()) {
			shown = handle.buildShowColumn(shown, ctx);
		}
		return shown;
	}

	/** Adds to the block's filter one for each parameter filter whose parameter has a value (records by id). */
	private static void applyParamFilters(SrcBlockConf block, Map<String, Object> params) {
		for (String[] paramFilter : block.getParamFilters()) {
			Object value = params.get(paramFilter[2]);
			if (value instanceof Collection) {
				value = ((Collection<?>) value).stream().map(Values::plain).collect(Collectors.toList());
			}
			if (value != null) {
				QFilter filter = new QFilter(paramFilter[0], paramFilter[1], Values.plain(value));
				block.getDataFs().and(filter);
			}
		}
	}

	/** The columns a filter item names ("a,b"), else the configured ones. */
	private static Set<String> columns(String named, List<String> configured) {
		Set<String> columns = new LinkedHashSet<>();
		if (named == null || named.isBlank()) {
			columns.addAll(configured);
			return columns;
		}
		for (String column : named.split(",")) {
			if (!column.isBlank()) {
				columns.add(column.trim());
			}
		}
		return columns;
	}

	/** The block's rows: each big table column read from its source field, null where the block maps none. */
	private static DataSetX blockData(SrcBlockConf block, Set<String> columns) {
		List<String> sourceItems = new ArrayList<>();
		List<String> items = new ArrayList<>();
		for (String column : columns) {
			String full = block.getRepoColFullSrcColMap().get(column);
			String source = block.getRepoColSrcColMap().getOrDefault(column, column);
			if (full != null && block.getSrcEntity() != null) {
				sourceItems.add(full + " as " + source);
				items.add(source + " as " + column);
			} else {
				items.add("null as " + column);
			}
		}
		if (sourceItems.isEmpty()) {
			Field[] fields = columns.stream().map(column -> new Field(column, DataType.AnyType)).toArray(Field[]::new);
			return new MemoryDataSetX(Algo.create(ReportDataListPlugin.class.getName())
					.createDataSet(new ArrayList<Object[]>(), new RowMeta(fields)));
		}
		QFilter[] filters = block.getDataFs() == null ? new QFilter[0] : block.getDataFs().toArray();
		DataSet rows = QueryServiceHelper.queryDataSet(ReportDataListPlugin.class.getName(), block.getSrcEntity(),
				String.join(",", sourceItems), filters, null);
		return new MemoryDataSetX(rows.select(items.toArray(new String[0])));
	}

	private static DataSetX run(List<IDataXTransform> transforms, DataSetX data) {
		for (IDataXTransform transform : transforms) {
			data = transform.doTransform(data);
		}
		return data;
	}

	/** Groups by the plan's key columns that the rows have and sums its quantities; unchanged without either. */
	private DataSetX group(DataSetX data) {
		List<String> keys = present(data, ctx.getGroupPlan().getKeyCols());
		List<String> quantities = present(data, ctx.getGroupPlan().getQtyCols());
		if (keys.isEmpty() || quantities.isEmpty()) {
			return data;
		}
		Grouper grouper = data.groupBy(keys.toArray(new String[0]));
		DataSetX grouped = grouper.sum(quantities.get(0));
		for (String quantity : quantities.subList(1, quantities.size())) {
			grouped = grouped.sum(quantity);
		}
		return grouped;
	}

	/** The detail rows with a sum row after them for each distinct value of the sum key columns. */
	private DataSetX addSumRows(DataSetX data) {
		List<String> sumKeys = present(data, ctx.getSumKeyCols());
		List<String> quantities = present(data, ctx.getGroupPlan().getQtyCols());
		if (sumKeys.isEmpty() || quantities.isEmpty()) {
			return data;
		}
		DataSetX details = data.getRowMeta().getField(ROW_TYPE, false) != null ? data
				: data.addFields(new Field[] { new Field(ROW_TYPE, DataType.IntegerType) }, new Object[] { 0 });
		DataSetX sums = details.groupBy(sumKeys.toArray(new String[0])).sum(quantities.get(0));
		for (String quantity : quantities.subList(1, quantities.size())) {
			sums = sums.sum(quantity);
		}
		List<String> items = new ArrayList<>();
		for (String column : details.getRowMeta().getFieldNames()) {
			boolean shown = quantities.contains(column) || sumKeys.contains(column)
					&& ctx.getSumKeyCols4Count().contains(column);
			items.add(ROW_TYPE.equalsIgnoreCase(column) ? "1 as " + column : shown ? column : "null as " + column);
		}
		return details.union(sums.select(items.toArray(new String[0])));
	}

	private static List<String> present(DataSetX data, Collection<String> columns) {
		List<String> found = new ArrayList<>();
		for (String column : columns) {
			if (data.getRowMeta().getField(column, false) != null && !found.contains(column)) {
				found.add(column);
			}
		}
		return found;
	}
}
