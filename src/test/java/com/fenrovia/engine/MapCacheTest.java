package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenrovia.StandIn;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * MapManager.loadMapWithCache against the cloud stand-in stubs/cloud/CloudStub.java serving the
 * sample building, started on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class MapCacheTest {
	private static StandIn stub;
	private static String url;

	@BeforeClass
	public static void startStub() throws Exception {
		stub = new StandIn("stubs/cloud/data");
		url = stub.url;
		// BuildingClient reads the setting when its class is first initialised, which an earlier
		// test in this sandbox may have done with another address.
		BuildingClient.baseUrl = url;
		BuildingClient.mapZipUrlPrefix = url + "/building/getMapzip?mapzip=";
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
	}

	/** The app signs in through MapClient; the engine then sends the token it got. */
	static String token() throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(url + "/authMobile").openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write("username=demo&password=demo".getBytes("UTF-8"));
		}
		String body = new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		return body.replaceAll(".*\"token\":\"([^\"]*)\".*", "$1");
	}

	/** Loads and waits for the one answer, which arrives on a worker thread. */
	static String load(MapManager manager, String token) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		final String[] answer = new String[1];
		manager.loadMapWithCache(token, "sample", new LoadListener() {
			@Override
			public void onSuccess(String message) {
				answer[0] = "ok:" + message;
				done.countDown();
			}

			@Override
			public void onFailure(String message) {
				answer[0] = "failed:" + message;
				done.countDown();
			}
		});
		assertTrue("no answer", done.await(30, TimeUnit.SECONDS));
		return answer[0];
	}

	@Test
	public void downloadsUnpacksAndLoadsThenLoadsUnchangedVersionFromCache() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String token = token();
		MapManager manager = new MapManager(activity);
		assertEquals("ok:", load(manager, token));
		assertEquals(Arrays.asList("1F", "2F"), manager.getPageNames());
		File folder = new File(activity.getFilesDir(), "SAILSMap/sample");
		assertTrue(new File(folder, "1F/rss.xml").isFile());

		// A second download would unpack into a wiped folder and drop this file.
		File marker = new File(folder, "kept.txt");
		assertTrue(marker.createNewFile());
		MapManager again = new MapManager(activity);
		assertEquals("ok:cache file loaded", load(again, token));
		assertEquals(Arrays.asList("1F", "2F"), again.getPageNames());
		assertTrue(marker.exists());
	}
}
