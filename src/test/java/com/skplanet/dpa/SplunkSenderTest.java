/*
 * Tests SplunkSender.sendKPIs in two ways. One starts the collector stub as a child process and
 * sends a good event that the stub must print. It then expects false for a send with a wrong
 * token. The other removes each mandatory key in turn and expects an IllegalArgumentException.
 */
package com.skplanet.dpa;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class SplunkSenderTest {
	private Map<String, Object> kpis() {
		Map<String, Object> event = new LinkedHashMap<String, Object>();
		event.put("dau", 1200);
		event.put("order_cnt", 85);
		event.put("error_rate", 0.02);
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("source", "omdlv");
		paramMap.put("time", 1797000000L);
		paramMap.put("host", "kpi-host-01");
		paramMap.put("event", event);
		return paramMap;
	}

	@Test
	@Timeout(60)
	void sendKPIsPostsEventToCollector() throws Exception {
		Process hec = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"stubs/SplunkHec.java", "test-token").redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(hec.getInputStream()));
			// Blocks until the stub prints its ready line; if the stub dies first, readLine
			// returns null and the test fails.
			while (!out.readLine().startsWith("listening"))
				;
			assertTrue(new SplunkSender().sendKPIs(kpis(), "test-token"));
			String line = out.readLine();
			// The expected channel is the name-based UUID of the source "omdlv", upper-cased.
			assertTrue(line.startsWith(UUID.nameUUIDFromBytes("omdlv".getBytes()).toString().toUpperCase() + " {"), line);
			assertTrue(line.contains("\"index\":\"i_service\"") && line.contains("\"sourcetype\":\"dstf\"")
					&& line.contains("\"event\":{\"dau\":1200,\"order_cnt\":85,\"error_rate\":0.02}"), line);
			// a refused send (403) is a failed send to retry, not an IOException; the interrupt cancels the 30 s wait
			Thread.currentThread().interrupt();
			assertFalse(new SplunkSender().sendKPIs(kpis(), "wrong-token"));
		} finally {
			// Stopping the stub frees port 8088 for later runs.
			hec.destroy();
		}
	}

	@Test
	void sendKPIsRejectsMissingMandatoryKey() {
		for (String key : new String[] { "source", "time", "host", "event" }) {
			// A fresh map each pass, so exactly one key is missing per check.
			Map<String, Object> paramMap = kpis();
			paramMap.remove(key);
			IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new SplunkSender().sendKPIs(paramMap, "test-token"));
			assertTrue(e.getMessage().startsWith("No mandatory key : " + key), e.getMessage());
		}
	}
}
