/*
 * Exercises the low-level licensing.SLI calls against the stub server, checking each returned
 * status code and what is left in the shared out slot. Tests open a session with Init, and the
 * @After method ends it so none carries into the next test.
 */
package licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.junit.After;
import org.junit.Test;

public class SLITest {
  static final String SERVER = "stubs/sli-server";

  /**
   * One-slot holder that the calls write their text result into; JUnit builds a fresh instance per
   * test, so it starts null.
   */
  String[] out = new String[1];

  @After
  public void terminate() {
    SLI.Terminate();
  }

  @Test
  public void sessionStartsAndEnds() {
    assertEquals(SLI.SL_BADPARAM, SLI.Init(null));
    assertEquals(SLI.SL_CANTFINDSERV, SLI.Init("stubs/no-such-server"));
    assertEquals(SLI.SL_SUCCESS, SLI.Init(SERVER));
    assertEquals(SLI.SL_SUCCESS, SLI.Terminate());
    // Once Terminate has run there is no session, so a query reports SL_SESSIONFAILURE.
    assertEquals(SLI.SL_SESSIONFAILURE, SLI.Feat_List(out));
  }

  @Test
  public void checkoutIsRefused() {
    assertEquals(SLI.SL_BADPARAM, SLI.Checkout(0, 1, "feature", null, out));
    // Seeded so the next assertion proves a refused Checkout clears the slot to null.
    out[0] = "stale";
    assertEquals(SLI.SL_LM_NOFEATURE, SLI.Checkout(0, 1, "feature", SERVER, out));
    assertNull(out[0]);
    // The server is null, yet overflow is expected, so the name length is checked before the
    // server.
    assertEquals(SLI.SL_DATAOVERFLOW, SLI.Checkout(0, 1, "f".repeat(SLI.SL_MAX_BUF_LEN), null, out));
  }

  @Test
  public void queriesFindNoFeature() {
    assertEquals(SLI.SL_SUCCESS, SLI.Init(SERVER));
    assertEquals(SLI.SL_LM_NOFEATURE, SLI.Auth_Feats(1, out));
    assertNull(out[0]);
    assertEquals(SLI.SL_LM_NOFEATURE, SLI.Expire_Days("feature", out));
    assertNull(out[0]);
    assertEquals(SLI.SL_LM_NOFEATURE, SLI.Userlist("feature", out));
    assertNull(out[0]);
    assertEquals(SLI.SL_LM_NOFEATURE, SLI.Next_Conf("feature", 1, out));
    assertNull(out[0]);
    assertEquals(SLI.SL_SUCCESS, SLI.Feat_List(out));
    assertNull(out[0]);
    assertEquals(SLI.SL_LM_CHECKINBAD, SLI.Checkin(0, "feature"));
  }

  @Test
  public void logWritesTheMessage() throws Exception {
    assertEquals(SLI.SL_SUCCESS, SLI.Init(SERVER));
    assertEquals(SLI.SL_SUCCESS, SLI.Log("licence check with spaces"));
    // SLI_LOG must name the file the stub logs to; only its last line is compared.
    List<String> lines = Files.readAllLines(Paths.get(System.getenv("SLI_LOG")));
    assertEquals("licence check with spaces", lines.get(lines.size() - 1));
    assertEquals(SLI.SL_DATAOVERFLOW, SLI.Log("m".repeat(SLI.SL_MAX_LOG_LEN)));
  }

  @Test
  public void errtextLocalAndFromServer() {
    assertEquals(SLI.SL_SUCCESS, SLI.Errtext(SLI.SL_CANTFINDSERV, out));
    assertEquals("Unable to locate SLI server", out[0]);
    assertEquals(SLI.SL_SUCCESS, SLI.Init(SERVER));
    assertEquals(SLI.SL_SUCCESS, SLI.Errtext(SLI.SL_LM_NOFEATURE, out));
    assertEquals("No such feature", out[0]);
  }
}
