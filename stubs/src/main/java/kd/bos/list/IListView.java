// Stand-in for the host platform's list view (kd.bos): a form that lists bills, with the rows a user selected.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

	ListSelectedRowCollection getSelectedRows();
}
