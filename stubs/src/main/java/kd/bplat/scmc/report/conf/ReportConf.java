// Stands in for the supply-chain report framework's report configuration (kd.bplat.scmc.report), read from the app
// registry entry of a report form: report.<form>.handles (its data handles), report.<form>.blocks (its source
// blocks), report.<form>.block.<block>.entity, .cols (column:source path or constant, ...), .filter (a filter
// text; a block has "1=1" where none is given, for the handles to add theirs to) and .paramfilters (field compare parameter; ...: a filter of each query parameter that has a value),
// report.<form>.keycols and .qtycols (the columns shown and grouped by, and the quantities summed, where the filter
// names none), report.<form>.afterunion (the report's own transforms after the union, after the handles': a
// transform, or a group reduce function run over all the rows).
package kd.bplat.scmc.report.conf;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algox.GroupReduceFunction;
import kd.bos.host.Registry;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

public class ReportConf {

	private final List<SrcBlockConf> srcBlockConf = new ArrayList<>();
	private final List<IReportDataHandle> plugins = new ArrayList<>();
	private final List<IDataXTransform> afterUnion = new ArrayList<>();
	private final List<String> keyCols;
	private final List<String> qtyCols;

	private ReportConf(String formId) {
		String prefix = "report." + formId + ".";
		for (String block : Registry.list(prefix + "blocks")) {
			String blockPrefix = prefix + "block." + block + ".";
			SrcBlockConf conf = new SrcBlockConf(Registry.get(blockPrefix + "entity"));
			for (String column : Registry.list(blockPrefix + "cols")) {
				String[] mapping = column.split(":");
				conf.getRepoColFullSrcColMap().put(mapping[0].trim(), mapping[1].trim());
			}
			for (String paramFilter : Registry.get(blockPrefix + "paramfilters") == null ? new String[0]
					: Registry.get(blockPrefix + "paramfilters").split(";")) {
				conf.getParamFilters().add(paramFilter.trim().split("\\s+"));
			}
			String filter = Registry.get(blockPrefix + "filter");
			conf.setDataFs(QFilter.of(filter == null ? "1=1" : filter));
			srcBlockConf.add(conf);
		}
		for (String handle : Registry.list(prefix + "handles")) {
			plugins.add(Registry.create(handle));
		}
		for (String transform : Registry.list(prefix + "afterunion")) {
			Object created = Registry.create(transform);
			afterUnion.add(created instanceof GroupReduceFunction
					? data -> data.reduceGroup((GroupReduceFunction) created) : (IDataXTransform) created);
		}
		keyCols = Registry.list(prefix + "keycols");
		qtyCols = Registry.list(prefix + "qtycols");
	}

	/** The configuration of the report form, as its registry entry gives it. */
	public static ReportConf of(String formId) {
		return new ReportConf(formId);
	}

	public List<SrcBlockConf> getSrcBlockConf() {
		return srcBlockConf;
	}

	public List<IReportDataHandle> getPlugins() {
		return plugins;
	}

	public List<IDataXTransform> getAfterUnionTransforms() {
		return afterUnion;
	}

	public List<String> getKeyCols() {
		return keyCols;
	}

	public List<String> getQtyCols() {
		return qtyCols;
	}
}
