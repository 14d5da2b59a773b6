package com.fenrovia;

import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import org.junit.rules.ExternalResource;

/**
 * The cloud stand-in (stubs/cloud/CloudStub.java) around a test class, as a class rule: started on a
 * free loopback port, serving the building folders in stubs/cloud/data, with the cloud setting pointed
 * at it.
 */
public final class StandIn extends ExternalResource {

	public static String url;
	private Process process;

	@Override
	protected void before() throws Exception {
		// Port 0 asks CloudStub for a free port; its error output goes straight to the test log.
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/cloud/CloudStub.java", "0",
				"stubs/cloud/data").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The stand-in prints its base URL on its first line.
		url = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8")).readLine();
		assertNotNull("stand-in did not start", url);
		// Client classes loaded after this read the property; ones already loaded need
		// pointClients.
		System.setProperty("fenrovia.cloud.url", url);
	}

	@Override
	protected void after() {
		process.destroy();
	}

	/** The clients read the setting once per sandbox, which an earlier test may have started. */
	public static void pointClients() throws Exception {
		pointAt("com.fenrovia.floormap.MapClient", "serverUrl", url);
		// The prefix ends in "mapzip=", so a zip's name is appended to it.
		pointAt("com.fenrovia.floormap.MapClient", "mapZipUrl", url + "/building/getMapzip?mapzip=");
		pointAt("com.fenrovia.engine.BuildingClient", "baseUrl", url);
		pointAt("com.fenrovia.engine.BuildingClient", "mapZipUrlPrefix", url + "/building/getMapzip?mapzip=");
	}

	private static void pointAt(String className, String field, String value) throws Exception {
		Field f = Class.forName(className).getDeclaredField(field);
		// The fields are static, so set takes null for the instance.
		f.setAccessible(true);
		f.set(null, value);
	}
}
