// Stand-in for the host platform's message queue (kd.bos): what a consumer tells the queue of a message it had.
package kd.bos.mq;

public interface MessageAcker {

	void ack(String messageId);
}
