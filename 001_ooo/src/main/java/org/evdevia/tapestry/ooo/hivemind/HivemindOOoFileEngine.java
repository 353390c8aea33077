/*
 * Stops the inherited file engine's worker thread when the HiveMind registry shuts down.
 */
package org.evdevia.tapestry.ooo.hivemind;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hivemind.events.RegistryShutdownListener;
import org.evdevia.ooo.engine.impl.OOoFileEngineImpl;

public class HivemindOOoFileEngine extends OOoFileEngineImpl implements
		RegistryShutdownListener {

	private static final Log log = LogFactory.getLog(HivemindOOoFileEngine.class);

	public void registryDidShutdown() {
		// Stopping is first only requested, then awaited; an interrupt during the wait is logged
		// as a warning and shutdown carries on.
		super.requestStop();
		try {
			super.waitForStop();
		}
		catch (InterruptedException e) {
			log.warn("Wait for stop of OOo file engine worker thread has been interrupted", e);
		}
	}
	
}
