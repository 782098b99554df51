// Stand-in for the host platform's event service plug-in (kd.bos): what the event center calls with an event it
// subscribes to.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {

	Object handleEvent(KDBizEvent e);
}
