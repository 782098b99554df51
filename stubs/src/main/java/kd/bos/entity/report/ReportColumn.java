// Stand-in for the host platform's report list column (kd.bos): a field of the report's rows and how it shows.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {

	private boolean hide;
	private boolean hyperlink;
	private boolean zeroShow;
	private boolean noDisplayScaleZero = true;
	private int scale = -1;

	/** A column of the field, captioned with its name. */
	public static ReportColumn of(String fieldKey) {
		ReportColumn column = new ReportColumn();
		column.setFieldKey(fieldKey);
		column.setCaption(new LocaleString(fieldKey));
		return column;
	}

	public boolean isHide() {
		return hide;
	}

	public void setHide(boolean hide) {
		this.hide = hide;
	}

	public boolean isHyperlink() {
		return hyperlink;
	}

	public void setHyperlink(boolean hyperlink) {
		this.hyperlink = hyperlink;
	}

	public boolean isZeroShow() {
		return zeroShow;
	}

	public void setZeroShow(boolean zeroShow) {
		this.zeroShow = zeroShow;
	}

	public boolean isNoDisplayScaleZero() {
		return noDisplayScaleZero;
	}

	public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
		this.noDisplayScaleZero = noDisplayScaleZero;
	}

	/** The decimal places the column shows; -1 where the field's own are kept. */
	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}
}
