// Stand-in for the host platform's conversion plug-in base (kd.bos): the events of a conversion from a source bill to
// a target bill, in the host's order, and the conversion's types and option.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;

public abstract class AbstractConvertPlugIn {

	private BillEntityType srcMainType;
	private BillEntityType tgtMainType;
	private OperateOption option;

	/** Set by the host before it raises the events. */
	public void initialize(BillEntityType srcMainType, BillEntityType tgtMainType, OperateOption option) {
		this.srcMainType = srcMainType;
		this.tgtMainType = tgtMainType;
		this.option = option;
	}

	public BillEntityType getSrcMainType() {
		return srcMainType;
	}

	public BillEntityType getTgtMainType() {
		return tgtMainType;
	}

	public OperateOption getOption() {
		return option;
	}

	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
	}

	public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
	}

	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
	}

	public void afterConvert(AfterConvertEventArgs e) {
	}
}
