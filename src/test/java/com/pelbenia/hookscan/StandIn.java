package com.pelbenia.hookscan;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;

/** Test support: arms the stand-in's fault switch for the next answer of a host under a path. */
public final class StandIn {
  private StandIn() {}

  public static void fault(String host, String kind, String path) throws Exception {
    HttpURLConnection connection = (HttpURLConnection)
        new URL("https://" + host + "/_stub/fault/" + kind + "?path=" + path).openConnection();
    assertEquals(204, connection.getResponseCode());
    connection.disconnect();
  }
}
