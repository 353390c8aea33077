/*
 * Tapestry engine service that turns a page into an office document: it copies the page's oooskel
 * archive into a temp file, replaces content.xml with the page's rendered XML, queues that file on
 * the conversion engine and streams back the converted result. Links it builds carry either page
 * and service parameters for a fresh render or just a ticket id for resuming one. When the
 * conversion does not finish within the renderer's timeout, the timeout page links back here with
 * the ticket id; other outcomes go to the error page. The link factory and ticket renderer must be
 * set before any call.
 */
package org.evdevia.tapestry.ooo.service;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.hivemind.util.Defense;
import org.apache.tapestry.IAsset;
import org.apache.tapestry.IExternalPage;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.engine.IEngineService;
import org.apache.tapestry.engine.ILink;
import org.apache.tapestry.markup.MarkupWriterImpl;
import org.apache.tapestry.markup.XmlMarkupFilter;
import org.apache.tapestry.services.LinkFactory;
import org.apache.tapestry.services.ResponseBuilder;
import org.apache.tapestry.services.impl.DefaultResponseBuilder;
import org.apache.tapestry.util.ContentType;
import org.apache.tapestry.web.WebResponse;
import org.evdevia.ooo.engine.OOoFileConversionTicket;
import org.evdevia.ooo.engine.OOoFileEngine;
import org.evdevia.ooo.engine.OOoFileTicket;
import org.evdevia.tapestry.ooo.pages.OOoError;
import org.evdevia.tapestry.ooo.pages.OOoTimeOut;

public class OOoRenderService implements IEngineService {

	/**
	 * Request parameter names shared by getLink and service; renaming one breaks links already
	 * issued.
	 */
	public static final String FILETYPE = "filetype";
	public static final String FILENAME = "filename";
	public static final String TICKET_ID = "ticket";
	public static final String ATTACHMENT = "attachment";
	
	private OOoTicketRenderer oooTicketRenderer;

	@SuppressWarnings("deprecation")
	private LinkFactory linkFactory;
	
	/**
	 * Maps each accepted parameter form to request parameters: a String becomes just the ticket
	 * id, a re-render parameter adds the attachment flag, and anything else must be an
	 * OOoRenderServiceParameter describing a fresh render.
	 */
	@SuppressWarnings("deprecation")
	public ILink getLink(boolean post, Object parameter) {
		Map<String, Object> parameters; 
		if (parameter instanceof String) {
			parameters = new HashMap<String, Object>();
			parameters.put(TICKET_ID, parameter);
		}
		else if (parameter instanceof OOoReRenderServiceParameter) {
			OOoReRenderServiceParameter esp = (OOoReRenderServiceParameter) parameter;
			parameters = new HashMap<String, Object>();
			parameters.put(TICKET_ID, esp.getTicketId());
			// The attachment flag is written as "1" only when true; service treats its absence as
			// inline.
			if (esp.isAttachment())
				parameters.put(ATTACHMENT, "1");
		}
		else {
			// Rejects any other parameter type; page and sp carry the page name and service
			// parameters that service reads back.
			Defense.isAssignable(parameter, OOoRenderServiceParameter.class, "parameter");
			OOoRenderServiceParameter esp = (OOoRenderServiceParameter) parameter;
			parameters = new HashMap<String, Object>();
			parameters.put("page", esp.getPageName());
	        parameters.put("sp", esp.getServiceParameters());
			// The target file type must be set here, since its extension is always written.
			parameters.put(FILETYPE, esp.getTargetFileType().toExtension());
			if (esp.isAttachment())
				parameters.put(ATTACHMENT, "1");
			if (esp.getTargetFileName() != null)
				parameters.put(FILENAME, esp.getTargetFileName());
		}
		
		return linkFactory.constructLink(this, post, parameters, true);
	}

	public String getName() {
		return "renderOOo";
	}

	/**
	 * Handles both request kinds: with no ticket parameter it renders the named page into a new
	 * ticket and queues it, otherwise it looks up the existing ticket; either way it then waits
	 * and answers with the file, the timeout page or the error page.
	 */
	@SuppressWarnings("deprecation")
	public void service(IRequestCycle cycle) throws IOException {
		
		String ticketId = cycle.getParameter(TICKET_ID);
		String attachment_s = cycle.getParameter(ATTACHMENT);
		// Only the exact value "1" means attachment; a missing or any other value gives inline.
		boolean attachment = "1".equals(attachment_s);
		OOoFileEngine engine = oooTicketRenderer.getOOoFileEngine();
	
		OOoFileConversionTicket ticket;
		if (ticketId == null) {
			String pageName = cycle.getParameter("page");
			IPage rawPage = cycle.getPage(pageName);

			OOoFileConversionTicket.TargetFileType targetFileType = OOoFileConversionTicket.TargetFileType.fromExtension(cycle.getParameter(FILETYPE));
			String targetFileName = cycle.getParameter(FILENAME);

			// Listener parameters are stored on the cycle before the page is activated, so they
			// are available during activation and to activateExternalPage.
			Object[] parameters = linkFactory.extractListenerParameters(cycle);
	
			cycle.setListenerParameters(parameters);
	
			cycle.activate(rawPage);
	
			if (rawPage instanceof IExternalPage) {
				IExternalPage page = (IExternalPage) rawPage;
				page.activateExternalPage(parameters, cycle);
			}

			// finding type of odt file
				
			IAsset odt_asset = rawPage.getAsset("oooskel");
			// Any skeleton whose path does not end in .odt is treated as ods: report.odt gives
			// odt, while sheet.ods or form.ott both give ods.
			String odt_path = odt_asset.getResourceLocation().getPath();
			String sourceExtension = odt_path.endsWith(".odt") ? "odt" : "ods";

			// Assemble the OOo file
			
			ticket = oooTicketRenderer.makeConversionTicket(rawPage, sourceExtension, targetFileType);
			// A requested name gets the target extension appended if missing, so summary with a
			// target extension of pdf becomes summary.pdf; without one, the page-based name from
			// the ticket renderer stays.
			if (targetFileName != null) {
				String ext = "." + targetFileType.toExtension();
				if (!targetFileName.endsWith(ext)) 
					targetFileName += ext;
				ticket.setTargetPrettyName(targetFileName);
			}

			// Copies every skeleton entry except those whose name contains content.xml into the
			// ticket's source file; the data of skipped entries is read and discarded.
			InputStream odt_is = odt_asset.getResourceAsStream();
			ZipInputStream zis = new ZipInputStream(odt_is);
			OutputStream odt_os = new FileOutputStream(ticket.getOooFileName());
			ZipOutputStream zos = new ZipOutputStream(odt_os);
			while(true) {
				ZipEntry zip_entry = zis.getNextEntry(); 
				if (zip_entry == null)
					break;
				boolean skip_entry = false;
				if (zip_entry.getName().contains("content.xml")) {
					skip_entry = true;
				}
				if (!skip_entry)
					zos.putNextEntry(zip_entry);
				// Entries ending in a slash or backslash are directories and have no data to copy.
				if (!zip_entry.getName().endsWith("/") && !zip_entry.getName().endsWith("\\")) {
					int readBytesNow = 0;
					byte[] kba = new byte[4096];
					// read returns -1 at the end of the entry, which ends the loop; any other
					// count keeps reading.
					while (readBytesNow >= 0) {
						readBytesNow = zis.read(kba, 0, 4096);
						if (!skip_entry && readBytesNow > 0)
							zos.write(kba, 0, readBytesNow);
					}
				}
				zis.closeEntry();
				if (!skip_entry)
					zos.closeEntry();
			}
			zis.close();
			// The replacement content.xml is written after all copied entries.
			ZipEntry content_entry = new ZipEntry("content.xml");
			zos.putNextEntry(content_entry);
			// The activated page is rendered as XML in UTF-8 straight into the zip entry, through
			// a response builder bound to this writer rather than the cycle's own.
			PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(zos, "utf-8"));
			IMarkupWriter writer = new MarkupWriterImpl("text/xml", printWriter, new XmlMarkupFilter());
			ResponseBuilder responseBuilder = new DefaultResponseBuilder(cycle, writer,
					cycle.getEngine().getInfrastructure().getAssetFactory(),
					cycle.getEngine().getInfrastructure().getResponse().getNamespace(),
					false);
			responseBuilder.renderResponse(cycle);
			zos.closeEntry();
			
			zos.close();
			
			// Queuing hands the finished source file to the engine; the returned id is what the
			// timeout page links back with.
			ticketId = engine.queueTicket(ticket);
		}
		else {
			// A resumed request skips rendering; the cast assumes the id names a conversion
			// ticket.
			ticket = (OOoFileConversionTicket) engine.getTicket(ticketId);
		}

		// Waits at most the renderer's timeout in milliseconds and returns whatever status the
		// ticket has by then.
		OOoFileTicket.TicketStatus status = ticket.getStatusAndWaitForCompletion(oooTicketRenderer.getRenderTimeout());
		
		// A GARBAGING ticket is still served only when its target file is flagged to be kept;
		// tickets from DefaultOOoTicketRenderer are not, so they reach the error page.
		if (status == OOoFileTicket.TicketStatus.CLOSEDOK || (status == OOoFileTicket.TicketStatus.GARBAGING && ticket.isKeepTargetFile())) {
			/** Render target file */
			WebResponse response = cycle.getEngine().getInfrastructure().getResponse();
			
			String mimeType = ticket.getTargetFileType().toMimeType();
			OutputStream output = response.getOutputStream(new ContentType(mimeType));
			response.setHeader("Content-Type", mimeType);
			response.setHeader("Cache-Control", "private");
			response.setHeader("Pragma", "public");
			String filename = ticket.getTargetPrettyName();
			// the name may come from a request parameter, so it must not break the header
			if (filename != null)
				filename = filename.replaceAll("[\\r\\n\"]", "");
			// The flag picks download or inline display, for example Content-Disposition:
			// attachment; filename="Report.pdf".
			final String disposition = attachment ? "attachment" : "inline";
			response.setHeader("Content-Disposition", disposition + "; filename=\"" + filename + "\"");
			// The converted file is copied in 4 KB chunks; the finally closes it even if writing
			// to the client fails.
			FileInputStream fis = new FileInputStream(ticket.getTargetFileName());
			try {
				int readBytesNow = 0;
				byte[] kba = new byte[4096];
				while (readBytesNow >= 0) {
					readBytesNow = fis.read(kba, 0, 4096);
					if (readBytesNow > 0)
						output.write(kba, 0, readBytesNow);
				}
			} finally {
				fis.close();
			}
			output.flush();
			output.close();
		}
		else if (status == OOoFileTicket.TicketStatus.OPEN || status == OOoFileTicket.TicketStatus.PENDING) {
			/** Render timeout page */
			OOoTimeOut oooTimeOut = (OOoTimeOut) cycle.getPage("ooo:OOoTimeOut");
			// The re-render parameter keeps the ticket id and attachment flag so the follow-up
			// link resumes this same conversion.
			oooTimeOut.setRenderParameter(new OOoReRenderServiceParameter(ticketId, attachment));
			cycle.activate(oooTimeOut);
			cycle.getResponseBuilder().renderResponse(cycle);
		}
		else {
			/** Render error page */
			OOoError oooError = (OOoError) cycle.getPage("ooo:OOoError");
			// Statuses other than FAILED and GARBAGING that reach this branch get a generic
			// message.
			if (status == OOoFileTicket.TicketStatus.FAILED)
				oooError.setErrorMessage("The conversion has failed.");
			else if (status == OOoFileTicket.TicketStatus.GARBAGING)
				oooError.setErrorMessage("The conversion result has already been garbage collected.");
			else 
				oooError.setErrorMessage("Unknown error.");
			cycle.activate(oooError);
			cycle.getResponseBuilder().renderResponse(cycle);
		}
	}
	
	@SuppressWarnings("deprecation")
	public void setLinkFactory(LinkFactory linkFactory) {
		this.linkFactory = linkFactory;
	}
	
	public void setOooTicketRenderer(OOoTicketRenderer oooTicketRenderer) {
		this.oooTicketRenderer = oooTicketRenderer;
	}
	
}
