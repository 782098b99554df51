// Stands in for the supply-chain report framework's transform of a distributed data set (kd.bplat.scmc.report).
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algox.DataSetX;

public interface IDataXTransform {

	DataSetX doTransform(DataSetX srcData);
}
