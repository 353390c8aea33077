/*
 * Runs the engine end to end with a real office command: each test copies a classpath document
 * into a temporary folder, queues a conversion ticket and waits on its status. The engine is
 * started before each test and stopped and joined after it, so no worker outlives a test. The
 * tests cover a PDF conversion, a source that already is its target, a failing conversion, the
 * two-step cleanup and a stopped engine.
 */
package org.evdevia.ooo.engine.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.evdevia.ooo.engine.OOoFileConversionTicket;
import org.evdevia.ooo.engine.OOoFileTicket.TicketStatus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OOoFileEngineImplTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private OOoFileEngineImpl engine = new OOoFileEngineImpl();

	@Before
	public void start() {
		engine.start();
	}

	@After
	public void stop() throws InterruptedException {
		engine.requestStop();
		engine.waitForStop();
	}

	/**
	 * Copies the resource into the temporary folder under name, so the engine may delete the copy,
	 * and aims the ticket at target.pdf there with type PDF; tests change target or type as they
	 * need.
	 */
	private OOoFileConversionTicket ticket(String resource, String name) throws Exception {
		File source = new File(folder.getRoot(), name);
		InputStream is = getClass().getClassLoader().getResourceAsStream(resource);
		OutputStream os = new FileOutputStream(source);
		byte[] buffer = new byte[4096];
		for (int n; (n = is.read(buffer)) >= 0;)
			os.write(buffer, 0, n);
		os.close();
		OOoFileConversionTicket ticket = new OOoFileConversionTicket();
		ticket.setOooFileName(source.getPath());
		ticket.setTargetFileName(new File(folder.getRoot(), "target.pdf").getPath());
		ticket.setTargetFileType(OOoFileConversionTicket.TargetFileType.fromExtension("pdf"));
		return ticket;
	}

	@Test
	public void convertsAnOdtToPdf() throws Exception {
		OOoFileConversionTicket ticket = ticket("Small.odt", "small.odt");
		String id = engine.queueTicket(ticket);
		assertSame(ticket, engine.getTicket(id));
		assertEquals(TicketStatus.CLOSEDOK, ticket.getStatusAndWaitForCompletion(60000));
		InputStream is = new FileInputStream(ticket.getTargetFileName());
		byte[] head = new byte[4];
		is.read(head);
		is.close();
		// Reading the first four bytes as ISO-8859-1 checks the PDF header without depending on
		// the platform charset.
		assertEquals("%PDF", new String(head, "ISO-8859-1"));
		// keepOOoFile defaults to false, so the copied source must be gone after success.
		assertFalse(new File(ticket.getOooFileName()).exists());
	}

	@Test
	public void sourceOfTheTargetTypeIsTheResult() throws Exception {
		OOoFileConversionTicket ticket = ticket("Small.odt", "target.odt");
		// Source and target are one path, so the engine runs nothing and the file length must be
		// unchanged.
		ticket.setTargetFileName(ticket.getOooFileName());
		ticket.setTargetFileType(OOoFileConversionTicket.TargetFileType.ODT);
		long length = new File(ticket.getOooFileName()).length();
		engine.queueTicket(ticket);
		assertEquals(TicketStatus.CLOSEDOK, ticket.getStatusAndWaitForCompletion(60000));
		assertEquals(length, new File(ticket.getTargetFileName()).length());
	}

	@Test
	public void failsWhenLibreOfficeCannotConvert() throws Exception {
		OOoFileConversionTicket ticket = ticket("Small.odt", "small.odt");
		// The text document is asked for as XLSX; the ticket must fail and no target.pdf may
		// exist.
		ticket.setTargetFileType(OOoFileConversionTicket.TargetFileType.XLSX);
		engine.queueTicket(ticket);
		assertEquals(TicketStatus.FAILED, ticket.getStatusAndWaitForCompletion(60000));
		assertFalse(new File(ticket.getTargetFileName()).exists());
	}

	@Test
	public void finishedTicketIsGarbagedAndItsTargetDeleted() throws Exception {
		// With keepTime at 500 ms the ticket should turn GARBAGING about half a second after
		// closing and leave the map about half a second later; each loop below allows up to ten
		// seconds.
		engine.setKeepTime(500);
		OOoFileConversionTicket ticket = ticket("Small.odt", "small.odt");
		String id = engine.queueTicket(ticket);
		assertEquals(TicketStatus.CLOSEDOK, ticket.getStatusAndWaitForCompletion(60000));
		for (int i = 0; i < 100 && ticket.getStatus() == TicketStatus.CLOSEDOK; i++)
			Thread.sleep(100);
		assertEquals(TicketStatus.GARBAGING, ticket.getStatus());
		assertFalse(new File(ticket.getTargetFileName()).exists());
		for (int i = 0; i < 100 && engine.getTicket(id) != null; i++)
			Thread.sleep(100);
		assertEquals(null, engine.getTicket(id));
	}

	@Test
	public void waitForStopEndsTheWorker() throws Exception {
		engine.requestStop();
		engine.waitForStop();
		OOoFileConversionTicket ticket = ticket("Small.odt", "small.odt");
		engine.queueTicket(ticket);
		// With the worker gone nothing takes the ticket, so after the 1000 ms wait it is still
		// OPEN and its source untouched.
		assertEquals(TicketStatus.OPEN, ticket.getStatusAndWaitForCompletion(1000));
		assertTrue(new File(ticket.getOooFileName()).exists());
	}
}
