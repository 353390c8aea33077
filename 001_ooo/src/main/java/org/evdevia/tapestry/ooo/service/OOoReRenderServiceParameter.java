/*
 * Carries a queued ticket's id and the attachment flag so a later request can resume waiting on
 * that ticket instead of rendering the page again.
 */
package org.evdevia.tapestry.ooo.service;

public class OOoReRenderServiceParameter {

	private String ticketId;
	
	private boolean attachment;
	
	public OOoReRenderServiceParameter() {
	}
	
	public OOoReRenderServiceParameter(String ticketId, boolean attachment) {
		this.ticketId = ticketId;
		this.attachment = attachment;
	}
	
	public String getTicketId() {
		return ticketId;
	}
	
	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}
	
	public boolean isAttachment() {
		return attachment;
	}
	
	public void setAttachment(boolean attachment) {
		this.attachment = attachment;
	}
	
}
