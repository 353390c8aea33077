package org.evdevia.ooo.engine;

/**
 * A job queued with an OOoFileEngine. Its status moves from OPEN to PENDING while the engine works
 * on it, to CLOSEDOK or FAILED when done, and to GARBAGING when its result is cleaned up.
 */
public class OOoFileTicket {

	public enum TicketStatus {
		OPEN, PENDING, CLOSEDOK, FAILED, GARBAGING
	}

	private String id;

	private TicketStatus status = TicketStatus.OPEN;

	private long statusTime = System.currentTimeMillis();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public synchronized TicketStatus getStatus() {
		return status;
	}

	public synchronized void setStatus(TicketStatus status) {
		this.status = status;
		this.statusTime = System.currentTimeMillis();
		notifyAll();
	}

	/**
	 * The time of the last status change.
	 */
	public synchronized long getStatusTime() {
		return statusTime;
	}

	/**
	 * Waits until the ticket is neither OPEN nor PENDING, or until timeout milliseconds have
	 * passed, and returns the status then.
	 */
	public synchronized TicketStatus getStatusAndWaitForCompletion(long timeout) {
		long end = System.currentTimeMillis() + timeout;
		long left = timeout;
		try {
			while ((status == TicketStatus.OPEN || status == TicketStatus.PENDING) && left > 0) {
				wait(left);
				left = end - System.currentTimeMillis();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return status;
	}
}
