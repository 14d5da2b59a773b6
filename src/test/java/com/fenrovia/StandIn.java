package com.fenrovia;

import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The cloud stand-in (stubs/cloud/CloudStub.java) for the tests: started on a free loopback port,
 * serving the given data folder, with the cloud setting pointed at it.
 */
public final class StandIn {

	public final Process process;
	public final String url;

	public StandIn(String dataDir) throws Exception {
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/cloud/CloudStub.java", "0",
				dataDir).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The stand-in prints its base URL on its first line.
		url = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8")).readLine();
		assertNotNull("stand-in did not start", url);
		System.setProperty("fenrovia.cloud.url", url);
	}

	public void stop() {
		process.destroy();
	}
}
