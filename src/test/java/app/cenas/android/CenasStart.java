package app.cenas.android;

import app.cenas.android.stubs.CenasServerStandIn;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see the README): runs the app in its host here, Robolectric, beside the stand-in
 * server, and does the web layer's part for the file named by -Dmessages: posts each line to the
 * bridge, waits for its reply, and prints every script the bridge sends back, in order.
 */
@RunWith(RobolectricTestRunner.class)
public class CenasStart {
  @Test
  public void start() throws Exception {
    CenasServerStandIn.start();
    WebLayer web = WebLayer.start(null);
    int printed = 0;
    for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
      if (line.isBlank()) continue;
      web.reply(web.post(line));
      while (printed < RecordingWebView.SCRIPTS.size()) System.out.println(RecordingWebView.SCRIPTS.get(printed++));
    }
  }
}
