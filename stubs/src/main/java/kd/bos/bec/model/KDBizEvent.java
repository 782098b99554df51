// Stand-in for the host platform's business event (kd.bos): an event of the event center, by its id.
package kd.bos.bec.model;

public class KDBizEvent {

	private final String eventId;

	public KDBizEvent(String eventId) {
		this.eventId = eventId;
	}

	public String getEventId() {
		return eventId;
	}
}
