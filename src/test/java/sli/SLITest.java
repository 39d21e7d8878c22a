/*
 * Tests the string-returning sli.SLI wrapper, where null means success and a failure comes back as
 * one message holding the status code and its text; load must succeed once before any call.
 */
package sli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class SLITest {
  @BeforeClass
  public static void load() {
    assertNull(SLI.load());
  }

  @After
  public void terminate() {
    SLI.Terminate();
  }

  @Test
  public void checkoutIsRefusedByTheServer() {
    assertEquals(SLI.SL_SUCCESS, SLI.SLI_Init("stubs/sli-server"));
    assertEquals("SLI Licensing Error(-5) \"No such feature\"", SLI.Checkout("feature"));
    assertNull(SLI.Terminate());
  }

  @Test
  public void checkoutWithoutSessionFindsNoServer() {
    assertEquals("SLI Licensing Error(8) \"Unable to locate SLI server\"", SLI.Checkout("feature"));
  }
}
