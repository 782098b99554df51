// Stands in for the supply-chain report framework's source block (kd.bplat.scmc.report): one source entity of a
// report, its data filter, and for each report column the source field it is read from (the full path, and the
// column the query gives it under).
package kd.bplat.scmc.report.conf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class SrcBlockConf {

	private final String srcEntity;
	private QFilter dataFs;
	private final Map<String, String> repoColFullSrcColMap = new LinkedHashMap<>();
	private final Map<String, String> repoColSrcColMap = new LinkedHashMap<>();
	private final List<String[]> paramFilters = new ArrayList<>();

	public SrcBlockConf(String srcEntity) {
		this.srcEntity = srcEntity;
	}

	public String getSrcEntity() {
		return srcEntity;
	}

	public QFilter getDataFs() {
		return dataFs;
	}

	public void setDataFs(QFilter dataFs) {
		this.dataFs = dataFs;
	}

	/** Report column to the full path of its source field ("billentry.qty"). */
	public Map<String, String> getRepoColFullSrcColMap() {
		return repoColFullSrcColMap;
	}

	/** The filters the query's parameters give the block: the field, the compare and the parameter. */
	public List<String[]> getParamFilters() {
		return paramFilters;
	}

	/** Report column to the column the block's query gives it under (the report column where none is named). */
	public Map<String, String> getRepoColSrcColMap() {
		return repoColSrcColMap;
	}
}
