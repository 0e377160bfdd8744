/*
 * Checks that CharSetUtil.transfer changes non-ASCII text one way, restores it the other way and
 * passes null through, and that MD5Pass.DecryptString throws on Base64 text not encrypted under
 * its key.
 */
package com.frame.timerplatform;

import static org.junit.Assert.*;

import org.junit.Test;

public class EncodingTest {

  @Test
  public void transferIsUndoneByTheOtherDirectionAndKeepsNull() {
    String there = CharSetUtil.transfer("定时任务", "UTF-8", "ISO-8859-1");
    assertNotEquals("定时任务", there);
    assertEquals("定时任务", CharSetUtil.transfer(there, "ISO-8859-1", "UTF-8"));
    assertNull(CharSetUtil.transfer(null, "UTF-8", "ISO-8859-1"));
  }

  @Test(expected = Exception.class)
  public void decryptRefusesTextThatWasNotEncryptedWithItsKey() throws Exception {
    MD5Pass.DecryptString("bm90IGVuY3J5cHRlZA==");
  }
}
