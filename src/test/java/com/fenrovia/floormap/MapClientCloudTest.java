package com.fenrovia.floormap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenrovia.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives MapClient as the app does (log in, list, pick, download) against the local cloud stand-in
 * stubs/cloud/CloudStub.java, started on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class MapClientCloudTest {

  private static StandIn stub;
  private static String url;

  @BeforeClass
  public static void startStub() throws Exception {
    // The sample building's record plus one map file to zip.
    File data = Files.createTempDirectory("cloud").toFile();
    File sample = new File(data, "sample");
    sample.mkdirs();
    Files.copy(new File("stubs/cloud/data/sample/building.properties").toPath(), new File(sample, "building.properties").toPath());
    Files.write(new File(sample, "index.xml").toPath(), "<sailsbuilding/>".getBytes("UTF-8"));

    stub = new StandIn(data.getPath());
    url = stub.url;
    // MapClient reads the setting once, when its class is first initialised; an earlier test in this
    // sandbox may already have done that with another address.
    MapClient.serverUrl = url;
    MapClient.mapZipUrl = url + "/building/getMapzip?mapzip=";
  }

  @AfterClass
  public static void stopStub() {
    stub.stop();
  }

  /** Records the one answer a call gives, which arrives on a worker thread. */
  static class Answer implements Callback {
    final CountDownLatch done = new CountDownLatch(1);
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
  public void loginSetsTokenAndSessionCookie() throws Exception {
    MapClient client = client("demo", "demo");
    Answer answer = new Answer();
    client.authenticate(answer);

    assertNull(answer.await().error);
    assertFalse(MapClient.getToken().isEmpty());
    assertEquals(MapClient.getToken(), answer.success);
    assertTrue(client.session.cookie.getValue().startsWith("sid="));
  }

  @Test
  public void wrongPasswordPassesServerMessage() throws Exception {
    MapClient client = client("demo", "wrong");
    Answer answer = new Answer();
    client.authenticate(answer);

    assertEquals("Incorrect username or password!!", answer.await().error);
    assertNull(client.session.cookie);
  }

  @Test
  public void listWithoutCookieLogsInAndListsSampleBuilding() throws Exception {
    MapClient client = client("demo", "demo");
    Answer answer = new Answer();
    client.loadBuildings(answer);

    assertEquals("", answer.await().success);
    // The first request had no cookie; the 302 made it log in, which set one.
    assertNotNull(client.session.cookie);
    assertEquals(1, client.getBuildings().size());
    Building building = (Building) client.getBuildings().get(0);
    assertEquals("sample", building.id);
    assertEquals("Sample building", building.name);
    assertEquals(2, building.upFloor);
    assertEquals(url + "/building/getMapzip?mapzip=sample.zip", building.mapZipUrl);
  }

  @Test
  public void mapZipDownloadAfterExpiredSessionWritesZip() throws Exception {
    MapClient client = client("demo", "demo");
    Answer list = new Answer();
    client.loadBuildings(list);
    list.await();
    client.setSelectedBuilding((Building) client.getBuildings().get(0));
    client.session.setCookie("sid=expired; Path=/; HttpOnly");

    Answer answer = new Answer();
    client.downloadMapZip(answer);

    assertNull(answer.await().error);
    File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "map.zip");
    assertEquals(zip, client.getSelectedBuilding().mapZipFile);
    try (ZipFile zipFile = new ZipFile(zip)) {
      assertNotNull(zipFile.getEntry("index.xml"));
      assertNull(zipFile.getEntry("building.properties"));
    }
  }
}
