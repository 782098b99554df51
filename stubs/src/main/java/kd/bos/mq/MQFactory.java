// Stand-in for the host platform's message queue (kd.bos), in this process: a message published to a queue is handed
// at once to the queue's consumer, the class that the app registry names as mq.<region>.<queue>; the ids of the
// messages it acknowledged are kept.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import kd.bos.host.Registry;

public class MQFactory {

	private static final MQFactory INSTANCE = new MQFactory();
	private static final List<String> ACKED = Collections.synchronizedList(new ArrayList<>());

	public static MQFactory get() {
		return INSTANCE;
	}

	public MessagePublisher createSimplePublisher(String region, String queue) {
		String consumer = Registry.get("mq." + region + "." + queue);
		return new MessagePublisher() {
			@Override
			public void publish(Object message) {
				if (consumer == null) {
					throw new IllegalStateException("No consumer of the queue " + queue);
				}
				MessageConsumer created = Registry.create(consumer);
				created.onMessage(message, UUID.randomUUID().toString(), false, ACKED::add);
			}

			@Override
			public void close() {
			}
		};
	}

	/** The ids of the messages their consumers acknowledged, in order. */
	public static List<String> getAcked() {
		return ACKED;
	}
}
