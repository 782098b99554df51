// Stands in for the supply-chain report framework's transform of a result data set (kd.bplat.scmc.report).
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algo.DataSet;

public interface IDataTransform {

	DataSet doTransform(DataSet srcData);
}
