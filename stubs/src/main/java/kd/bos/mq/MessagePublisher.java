// Stand-in for the host platform's message queue (kd.bos): puts messages on a queue.
package kd.bos.mq;

public interface MessagePublisher extends AutoCloseable {

	void publish(Object message);

	@Override
	void close();
}
