package org.evdevia.ooo.engine;

public interface OOoFileEngine {

	/**
	 * Queues the ticket and returns the id under which getTicket finds it.
	 */
	public String queueTicket(OOoFileTicket ticket);

	public OOoFileTicket getTicket(String ticketId);

}
