/*
 * Runs conversion tickets one at a time on a single daemon worker. queueTicket gives a ticket a
 * random UUID, registers it in a map for lookup and appends it to a queue. run polls that queue,
 * processes any ticket it gets, and sweeps the map for aged tickets after every poll. Processing
 * calls the office command headless, waits for it, moves its output to the target name and sets
 * the final status, which wakes threads waiting on the ticket. Tickets stay OPEN until start has
 * been called.
 */
package org.evdevia.ooo.engine.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.evdevia.ooo.engine.OOoFileConversionTicket;
import org.evdevia.ooo.engine.OOoFileEngine;
import org.evdevia.ooo.engine.OOoFileTicket;
import org.evdevia.ooo.engine.OOoFileTicket.TicketStatus;

/**
 * One worker thread takes the queued tickets in order and converts each with LibreOffice headless.
 * A finished ticket is kept for keepTime milliseconds, then turns GARBAGING (its target file is
 * deleted unless kept), and is dropped after another keepTime.
 */
public class OOoFileEngineImpl implements OOoFileEngine, Runnable {

	private static final Log log = LogFactory.getLog(OOoFileEngineImpl.class);

	private String officeCommand = "soffice";

	/**
	 * Ten minutes by default; because each sweep step waits this long after the last status
	 * change, a finished ticket leaves the map no sooner than twenty minutes after it closes.
	 */
	private long keepTime = 600000L;

	/**
	 * The queue hands tickets to the worker in arrival order, while the concurrent map serves
	 * getTicket on caller threads and can be iterated by the worker's sweep while new tickets are
	 * put in.
	 */
	private final BlockingQueue<OOoFileTicket> queue = new LinkedBlockingQueue<OOoFileTicket>();

	private final Map<String, OOoFileTicket> tickets = new ConcurrentHashMap<String, OOoFileTicket>();

	/**
	 * volatile so the worker sees a stop requested from another thread; it is checked only between
	 * polls, so stopping waits for a running conversion plus up to half a second.
	 */
	private volatile boolean stopRequested;

	private Thread worker;

	public void setOfficeCommand(String officeCommand) {
		this.officeCommand = officeCommand;
	}

	public void setKeepTime(long keepTime) {
		this.keepTime = keepTime;
	}

	/**
	 * Repeated calls keep the one worker, since worker is never reset to null.
	 */
	public synchronized void start() {
		if (worker == null) {
			worker = new Thread(this, "OOo file engine worker");
			worker.setDaemon(true);
			worker.start();
		}
	}

	public void requestStop() {
		stopRequested = true;
	}

	/**
	 * Returns at once if start was never called; otherwise joins the worker, which ends only after
	 * requestStop or an interrupt.
	 */
	public void waitForStop() throws InterruptedException {
		Thread t;
		synchronized (this) {
			t = worker;
		}
		if (t != null)
			t.join();
	}

	/**
	 * The ticket is in the map before it reaches the queue, so getTicket finds it even if the
	 * worker has already picked it up.
	 */
	public String queueTicket(OOoFileTicket ticket) {
		String id = UUID.randomUUID().toString();
		ticket.setId(id);
		tickets.put(id, ticket);
		queue.add(ticket);
		return id;
	}

	public OOoFileTicket getTicket(String ticketId) {
		return tickets.get(ticketId);
	}

	public void run() {
		while (!stopRequested) {
			try {
				// The 500 ms timeout bounds how long an idle worker goes without checking
				// stopRequested and without sweeping.
				OOoFileTicket ticket = queue.poll(500, TimeUnit.MILLISECONDS);
				if (ticket != null)
					process(ticket);
			} catch (InterruptedException e) {
				// An interrupt here or while waiting for LibreOffice ends the worker without a
				// final sweep; a ticket being processed stays PENDING.
				break;
			}
			collectGarbage();
		}
	}

	/**
	 * PENDING is set first so waiters can tell work has begun; a ticket that is not a conversion
	 * ticket fails at once.
	 */
	private void process(OOoFileTicket ticket) throws InterruptedException {
		ticket.setStatus(TicketStatus.PENDING);
		if (!(ticket instanceof OOoFileConversionTicket)) {
			ticket.setStatus(TicketStatus.FAILED);
			return;
		}
		OOoFileConversionTicket conversion = (OOoFileConversionTicket) ticket;
		File source = new File(conversion.getOooFileName());
		File target = new File(conversion.getTargetFileName());
		String extension = conversion.getTargetFileType().toExtension();
		// a source that already is the target is the result itself
		boolean same = source.getAbsoluteFile().equals(target.getAbsoluteFile());
		// With equal paths nothing runs and success depends only on the file existing, e.g. a.odt
		// to a.odt with type ODT closes OK untouched.
		boolean ok = same && source.exists();
		try {
			if (!same)
				ok = convert(source, target, extension);
		} catch (IOException e) {
			// An IOException, e.g. when the office command cannot be started, leaves ok false, so
			// the ticket ends FAILED.
			log.error("Conversion of [" + source + "] has failed", e);
		}
		if (!same && !conversion.isKeepOOoFile())
			source.delete();
		// The status is set last, so a waiter woken by it finds the target in place and an unkept
		// source already deleted.
		ticket.setStatus(ok ? TicketStatus.CLOSEDOK : TicketStatus.FAILED);
	}

	/**
	 * LibreOffice writes the source's base name with the new extension into the output directory,
	 * so that file is renamed when the target has another name.
	 */
	private boolean convert(File source, File target, String extension) throws IOException, InterruptedException {
		// LibreOffice is given the target's directory, not its name, so the name of the file it
		// writes has to be worked out below.
		File outDir = target.getAbsoluteFile().getParentFile();
		List<String> args = new ArrayList<String>();
		args.add(officeCommand);
		args.add("--headless");
		args.add("--convert-to");
		args.add(extension);
		args.add("--outdir");
		args.add(outDir.getPath());
		args.add(source.getAbsolutePath());
		log.info("Starting " + args);
		// stderr is merged into stdout so a single read drains both, and reading to the end before
		// waitFor keeps the child from blocking on a full pipe.
		Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
		InputStream output = process.getInputStream();
		StringBuilder sb = new StringBuilder();
		byte[] buffer = new byte[4096];
		for (int n; (n = output.read(buffer)) >= 0;)
			sb.append(new String(buffer, 0, n));
		int result = process.waitFor();
		log.debug(sb);
		String name = source.getName();
		int dot = name.lastIndexOf('.');
		// The expected output is the source base name plus the extension, e.g. small.odt converted
		// to pdf gives small.pdf in the target's directory; a name without a dot is used whole.
		File produced = new File(outDir, (dot < 0 ? name : name.substring(0, dot)) + "." + extension);
		if (!produced.equals(target.getAbsoluteFile()) && produced.exists())
			produced.renameTo(target);
		// Success needs both a zero exit value and a target file on disk.
		if (result != 0 || !target.exists()) {
			log.error("Conversion of [" + source + "] has failed with exit value [" + result + "]: " + sb);
			return false;
		}
		return true;
	}

	/**
	 * Each step waits keepTime after the last status change: CLOSEDOK or FAILED turns GARBAGING,
	 * which resets the status time, and GARBAGING is removed from the map. OPEN and PENDING
	 * tickets are never touched, however old.
	 */
	private void collectGarbage() {
		long now = System.currentTimeMillis();
		for (Iterator<OOoFileTicket> it = tickets.values().iterator(); it.hasNext();) {
			OOoFileTicket ticket = it.next();
			TicketStatus status = ticket.getStatus();
			if (now - ticket.getStatusTime() < keepTime)
				continue;
			if (status == TicketStatus.CLOSEDOK || status == TicketStatus.FAILED) {
				if (ticket instanceof OOoFileConversionTicket) {
					OOoFileConversionTicket conversion = (OOoFileConversionTicket) ticket;
					if (!conversion.isKeepTargetFile())
						new File(conversion.getTargetFileName()).delete();
				}
				ticket.setStatus(TicketStatus.GARBAGING);
			} else if (status == TicketStatus.GARBAGING)
				it.remove();
		}
	}
}
