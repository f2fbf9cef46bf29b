/*
 * Unit tests that pin DerInputStreamHelper's decoding rules by feeding it hand-built octet
 * streams. The in helper truncates each int to a byte, so octets above 0x7F can be written
 * unsigned. Each test checks accepted encodings against their decoded values. It then asserts that
 * non-DER input raises DerFormatException and that truncated input raises EOFException.
 */
package com.bravetor.security.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

import org.junit.Test;

public class DerInputStreamHelperTest {

  static ByteArrayInputStream in(int... octets) {
    byte[] bytes = new byte[octets.length];
    for (int i = 0; i < octets.length; i++)
      bytes[i] = (byte) octets[i];
    return new ByteArrayInputStream(bytes);
  }

  @Test
  public void readDERLength() throws Exception {
    // In the short form, an octet below 0x80 is the length itself. In the long form, 0x81 0x80
    // gives 128 and 0x82 0x01 0x00 gives 0x0100 = 256.
    assertEquals(5, DerInputStreamHelper.readDERLength(in(0x05)));
    assertEquals(128, DerInputStreamHelper.readDERLength(in(0x81, 0x80)));
    assertEquals(256, DerInputStreamHelper.readDERLength(in(0x82, 0x01, 0x00)));
  }

  @Test
  public void readDERLengthRefusesNonDerLengths() {
    // Each entry breaks a DER rule and must raise DerFormatException. The truncated long form
    // after the loop instead runs out of input.
    int[][] refused = {
        { 0x81, 0x7F }, // fits the short form
        { 0x80 }, // indefinite length
        { 0x85, 0x01, 0x00, 0x00, 0x00, 0x00 }, // more than 4 length octets
        { 0x82, 0x00, 0x80 }, // leading zero octet
        { 0x84, 0x80, 0x00, 0x00, 0x00 }, // negative
    };
    for (int[] octets : refused)
      assertThrows(DerFormatException.class, () -> DerInputStreamHelper.readDERLength(in(octets)));
    assertThrows(EOFException.class, () -> DerInputStreamHelper.readDERLength(in(0x82, 0x01)));
  }

  @Test
  public void expectTag() throws Exception {
    // expectTag consumes the tag and returns the following length octet, here 3, whether or not
    // any content follows.
    assertEquals(3, DerInputStreamHelper.expectTag(DerInputStreamHelper.tag_Integer, in(0x02, 0x03)));
    DerFormatException e = assertThrows(DerFormatException.class,
        () -> DerInputStreamHelper.expectTag(DerInputStreamHelper.tag_Integer, in(0x04, 0x00)));
    assertEquals("Expecting tag 0x2 but encountered tag 0x4.", e.getMessage());
    assertThrows(EOFException.class, () -> DerInputStreamHelper.expectTag(DerInputStreamHelper.tag_Integer, in()));
  }

  @Test
  public void readInteger() throws Exception {
    // 0x01 0x00 is 256. A lone 0xFF is two's complement -1. 128 needs its leading 0x00 to stay
    // positive.
    assertEquals(256, DerInputStreamHelper.readInteger(in(0x02, 0x02, 0x01, 0x00)));
    assertEquals(Integer.MAX_VALUE, DerInputStreamHelper.readInteger(in(0x02, 0x04, 0x7F, 0xFF, 0xFF, 0xFF)));
    assertEquals(-1, DerInputStreamHelper.readInteger(in(0x02, 0x01, 0xFF)));
    assertEquals(128, DerInputStreamHelper.readInteger(in(0x02, 0x02, 0x00, 0x80)));
    // Five content octets are more than an int holds, and a 0x00 before 0x7F is a redundant
    // leading zero, so both are refused.
    assertThrows(DerFormatException.class,
        () -> DerInputStreamHelper.readInteger(in(0x02, 0x05, 0x01, 0x00, 0x00, 0x00, 0x00)));
    assertThrows(DerFormatException.class,
        () -> DerInputStreamHelper.readInteger(in(0x02, 0x04, 0x00, 0x7F, 0x00, 0x00)));
  }

  @Test
  public void readBoolean() throws Exception {
    assertTrue(DerInputStreamHelper.readBoolean(in(0x01, 0x01, 0xFF)));
    assertFalse(DerInputStreamHelper.readBoolean(in(0x01, 0x01, 0x00)));
    // Only 0xFF and 0x00 with length one are accepted; the value 0x01 or a second octet is
    // refused.
    assertThrows(DerFormatException.class, () -> DerInputStreamHelper.readBoolean(in(0x01, 0x01, 0x01)));
    assertThrows(DerFormatException.class, () -> DerInputStreamHelper.readBoolean(in(0x01, 0x02, 0xFF, 0xFF)));
  }

  @Test
  public void readNull() throws Exception {
    DerInputStreamHelper.readNull(in(0x05, 0x00));
    assertThrows(DerFormatException.class, () -> DerInputStreamHelper.readNull(in(0x05, 0x01, 0x00)));
  }

  @Test
  public void readOIDString() throws Exception {
    // Arcs are base-128 with a high continuation bit. 0x2A = 42 = 40*1 + 2 gives "1.2", and 0x86
    // 0x48 gives 6*128 + 72 = 840.
    assertEquals("1.2.840.113549.1.1.11",
        DerInputStreamHelper.readOIDString(in(0x06, 0x09, 0x2A, 0x86, 0x48, 0x86, 0xF7, 0x0D, 0x01, 0x01, 0x0B)));
    assertEquals("2.5.4.3", DerInputStreamHelper.readOIDString(in(0x06, 0x03, 0x55, 0x04, 0x03)));
    // The second arc spans six octets and is worth more than 2^35, and it is refused.
    assertThrows(DerFormatException.class, () -> DerInputStreamHelper
        .readOIDString(in(0x06, 0x07, 0x55, 0x81, 0x81, 0x81, 0x81, 0x81, 0x01)));
  }

  @Test
  public void readBitString() throws Exception {
    // The first content octet counts the unused trailing bits. A count of 3 clears the low three
    // bits of 0xFF, leaving 0xF8. A missing count octet or a count of 8 is refused.
    assertArrayEquals(new byte[] { (byte) 0xF8 }, DerInputStreamHelper.readBitString(in(0x03, 0x02, 0x03, 0xFF)));
    assertThrows(DerFormatException.class, () -> DerInputStreamHelper.readBitString(in(0x03, 0x00)));
    assertThrows(DerFormatException.class, () -> DerInputStreamHelper.readBitString(in(0x03, 0x02, 0x08, 0xFF)));
  }

  @Test
  public void readString() throws Exception {
    assertEquals("AB", DerInputStreamHelper.readString(in(0x13, 0x02, 0x41, 0x42)));
    assertEquals("AB", DerInputStreamHelper.readString(in(0x16, 0x02, 0x41, 0x42)));
    assertEquals("AB", DerInputStreamHelper.readString(in(0x1B, 0x02, 0x41, 0x42)));
    // The UTF-8 octets 0xC3 0xA4 decode to one character. The 0x14 value maps its single octet
    // 0xE4 straight to U+00E4.
    assertEquals("E\u00e4", DerInputStreamHelper.readString(in(0x0C, 0x03, 0x45, 0xC3, 0xA4)));
    assertEquals("\u00e4", DerInputStreamHelper.readString(in(0x14, 0x01, 0xE4)));
    assertThrows(DerFormatException.class, () -> DerInputStreamHelper.readString(in(0x1E, 0x02, 0x00, 0x41)));
  }

  @Test
  public void readUTF8String() throws Exception {
    assertEquals("E\u00e4", DerInputStreamHelper.readUTF8String(in(0x0C, 0x03, 0x45, 0xC3, 0xA4)));
    // readUTF8String accepts only its own tag, unlike readString.
    assertThrows(DerFormatException.class, () -> DerInputStreamHelper.readUTF8String(in(0x13, 0x01, 0x41)));
  }

  @Test
  public void readFully() throws Exception {
    // Because this stream hands out one byte per call, the test proves readFully loops until len
    // octets arrive, writing only b[1] through b[3].
    ByteArrayInputStream oneByteAtATime = new ByteArrayInputStream(new byte[] { 1, 2, 3 }) {
      @Override
      public synchronized int read(byte[] b, int off, int len) {
        return super.read(b, off, Math.min(len, 1));
      }
    };
    byte[] b = new byte[5];
    DerInputStreamHelper.readFully(oneByteAtATime, b, 1, 3);
    assertArrayEquals(new byte[] { 0, 1, 2, 3, 0 }, b);
    // Three octets cannot fill four, so the loop ends in EOFException.
    assertThrows(EOFException.class, () -> DerInputStreamHelper.readFully(in(1, 2, 3), new byte[4], 0, 4));
  }
}
