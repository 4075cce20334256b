package com.caldavo.system.CALDAVOLocationService.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Stored credentials (AppSettings) and the sent password come back only under the same user id. */
public class ComCipherTest {

  @Test
  public void roundTripIsKeyedByUserAndEmptyStaysEmpty() {
    ComCipher cipher = ComCipher.getInstance();
    String stored = cipher.Encrypt("user01", "pass#1");
    assertNotEquals("pass#1", stored);
    assertEquals("pass#1", cipher.Dencrypt("user01", stored));
    assertNotEquals("pass#1", cipher.Dencrypt("user02", stored));
    assertEquals("", cipher.Dencrypt("user01", ""));
  }
}
