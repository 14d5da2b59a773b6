package com.fenrovia.floormap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenrovia.StandIn;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives MapClient as the app does (list, pick, download) against the local cloud stand-in
 * stubs/cloud/CloudStub.java, started on a free loopback port; a missing or expired session logs in
 * again.
 */
@RunWith(RobolectricTestRunner.class)
public class MapClientCloudTest {

  /**
   * Starts the local cloud server once for the whole class, not once per test.
   */
  @ClassRule
  public static final StandIn STAND_IN = new StandIn();

  @Before
  public void pointClient() throws Exception {
    StandIn.pointClients();
  }

  /** Records the one answer a call gives, which arrives on a worker thread. */
  static class Answer implements Callback {
    /**
     * The latch counts one answer, so whichever callback comes first releases await; a second call
     * only overwrites its field.
     */
    final CountDownLatch done = new CountDownLatch(1);
    /**
     * The fields are volatile so the test thread sees values written on the worker thread.
     */
    volatile String success;
    volatile String error;

    @Override
    public void onSuccess(String id) {
      success = id;
      done.countDown();
    }

    @Override
    public void onError(String msg) {
      error = msg;
      done.countDown();
    }

    Answer await() throws InterruptedException {
      // Fails after 30 s instead of hanging when neither callback arrives.
      assertTrue("no answer", done.await(30, TimeUnit.SECONDS));
      return this;
    }
  }

  private static MapClient client(String user, String password) {
    MapClient client = new MapClient(RuntimeEnvironment.getApplication());
    client.setSession(new Session(user, password));
    return client;
  }

  @Test
  public void listWithoutCookieLogsInAndListsSampleBuilding() throws Exception {
    MapClient client = client("demo", "demo");
    Answer answer = new Answer();
    client.loadBuildings(answer);

    // A list call reports success with an empty string; a null here means onError answered
    // instead.
    assertEquals("", answer.await().success);
    // The first request had no cookie; the 302 made it log in, which set one.
    assertNotNull(client.session.cookie);
    assertEquals(1, client.getBuildings().size());
    Building building = (Building) client.getBuildings().get(0);
    assertEquals("sample", building.id);
    assertEquals("Sample building", building.name);
    assertEquals(2, building.upFloor);
    assertEquals(StandIn.url + "/building/getMapzip?mapzip=sample.zip", building.mapZipUrl);
  }

  @Test
  public void mapZipDownloadAfterExpiredSessionWritesZip() throws Exception {
    MapClient client = client("demo", "demo");
    Answer list = new Answer();
    client.loadBuildings(list);
    list.await();
    client.setSelectedBuilding((Building) client.getBuildings().get(0));
    // Replaces the cookie the listing set with one the server rejects, so the download has to log
    // in again before it can fetch the zip.
    client.session.setCookie("sid=expired; Path=/; HttpOnly");

    Answer answer = new Answer();
    client.downloadMapZip(answer);

    assertNull(answer.await().error);
    File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "map.zip");
    // The zip lands in the app's cache dir as map.zip, and that file is also recorded on the
    // selected building.
    assertEquals(zip, client.getSelectedBuilding().mapZipFile);
    try (ZipFile zipFile = new ZipFile(zip)) {
      assertNotNull(zipFile.getEntry("index.xml"));
    }
  }
}
