package app.cenas.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsWithCenasNativeLoadedAndAnswersShareStatus() throws Exception {
    WebLayer web = WebLayer.start(null);
    assertTrue(web.activity.getBridge().getPlugin("CenasNative").getInstance() instanceof CenasNativePlugin);
    JSONObject reply = web.call("shareStatus", new JSONObject());
    assertEquals(false, reply.getJSONObject("data").getBoolean("enabled"));
  }
}
