/*
 * Tests that DerValueInputStream consumes one value's tag and length when constructed. It then
 * exposes only that value's content and leaves the wrapped stream at the next value. Reads,
 * available, skip and close are checked against that boundary, as are the subclass hooks.
 */
package com.bravetor.security.util;

import static com.bravetor.security.util.DerInputStreamHelperTest.in;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;

import org.junit.Test;

public class DerValueInputStreamTest {

  @Test
  public void readsOneValueAndStopsAtItsEnd() throws Exception {
    // SEQUENCE { INTEGER 5, BOOLEAN TRUE } followed by 0x99, which belongs to the next value.
    ByteArrayInputStream wrapped = in(0x30, 0x06, 0x02, 0x01, 0x05, 0x01, 0x01, 0xFF, 0x99);
    DerValueInputStream value = new DerValueInputStream(wrapped);
    assertEquals(0x30, value.getTag());
    // Six content octets remain once the two header octets are consumed.
    assertEquals(6, value.remainingLength());
    assertEquals(5, DerInputStreamHelper.readInteger(value));
    // readInteger used three of the six octets, so a request for 8 returns only the remaining 3.
    assertEquals(3, value.read(new byte[8], 0, 8));
    assertEquals(-1, value.read());
    assertEquals(0x99, wrapped.read());
  }

  @Test
  public void availableSkipAndCloseStayInsideTheValue() throws Exception {
    InputStream wrapped = new BufferedInputStream(in(0x04, 0x03, 0x01, 0x02, 0x03, 0x04, 0x05));
    DerValueInputStream value = new DerValueInputStream(wrapped);
    // available and skip are capped at the three content octets, although the buffer holds more.
    assertEquals(3, value.available());
    assertEquals(3, value.skip(10));
    assertEquals(0, value.available());
    value.close();
    // A closed BufferedInputStream would throw here.
    assertEquals(0x04, wrapped.read());
  }

  @Test
  public void stringLongerThanTheValueFailsBeforeReading() throws Exception {
    // The UTF8String declares 5 octets, but its SEQUENCE holds only 3 more.
    DerValueInputStream value = new DerValueInputStream(in(0x30, 0x05, 0x0C, 0x05, 0x41, 0x42, 0x43));
    assertThrows(EOFException.class, () -> DerInputStreamHelper.readString(value));
    // Only the inner tag and length were consumed: 5 - 2 leaves 3, and the string's octets stay
    // unread.
    assertEquals(3, value.remainingLength());
  }

  @Test
  public void callbacksSeeEveryByteAndOneEnd() throws Exception {
    ByteArrayOutputStream seen = new ByteArrayOutputStream();
    int[] ends = new int[1];
    byte[] encoded = { 0x30, 0x04, 0x0C, 0x02, 0x41, 0x42 };
    DerValueInputStream value = new DerValueInputStream(new ByteArrayInputStream(encoded)) {
      @Override
      protected void onDataRead(byte b) {
        seen.write(b);
      }

      @Override
      protected void onDataRead(byte[] data, int off, int len) {
        seen.write(data, off, len);
      }

      @Override
      protected void onStreamEnd() {
        ends[0]++;
      }
    };
    assertEquals("AB", DerInputStreamHelper.readString(value));
    assertEquals(-1, value.read());
    assertEquals(-1, value.read(new byte[2], 0, 2));
    // The hooks receive the header octets as well as the content, so the copy matches the whole
    // encoding. Repeated reads at the end fire onStreamEnd only once.
    assertArrayEquals(encoded, seen.toByteArray());
    assertEquals(1, ends[0]);
  }
}
