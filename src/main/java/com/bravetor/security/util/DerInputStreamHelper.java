package com.bravetor.security.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static readers for single DER elements; each one consumes the tag, the length octets and the
 * content from the stream.
 */
public class DerInputStreamHelper {
  
  private static final int FALSE = 0x00;
  private static final int TRUE = 0xFF;
  private static final int DER_LENGTH_LONG_FORM = 0x80;
  private static final int DER_LENGTH_SHORT_FORM_MAX_LEN = 0x7F;
  private static final int READ_CHUNK_SIZE = 1024;

  // Well-known types
  public static final byte	tag_Boolean		= 0x01;
  public static final byte	tag_Integer		= 0x02;
  public static final byte	tag_BitString	= 0x03;
  public static final byte	tag_OctetString	= 0x04;
  public static final byte	tag_Null		= 0x05;
  public static final byte	tag_ObjectId	= 0x06;
  public static final byte	tag_Enumerated	= 0x0a;
  public static final byte	tag_UTF8String	= 0x0c;
  public static final byte	tag_PrintableString	= 0x13;
  public static final byte	tag_T61String	= 0x14;
  public static final byte	tag_IA5String	= 0x16;
  public static final byte	tag_UtcTime	= 0x17;
  public static final byte	tag_GeneralizedTime	= 0x18;
  public static final byte	tag_GeneralString	= 0x1b;
  public static final byte	tag_UniversalString	= 0x1c;
  public static final byte	tag_BMPString	= 0x1e;

  public static final byte	tag_Sequence	= 0x30;
  /**
   * SEQUENCE OF and SET OF share the tags of SEQUENCE and SET, so the tag alone cannot tell them
   * apart.
   */
  public static final byte	tag_SequenceOf	= 0x30;
  public static final byte	tag_Set	= 0x31;
  public static final byte	tag_SetOf	= 0x31;

  public static final byte	MASK_CONTEXT	= (byte) 0x80;
  public static final byte	MASK_CONSTRUCTED	= (byte) 0x20;

  public static void readFully(InputStream in, byte[] b, int off, int len) throws IOException, EOFException {
    if (len < 0)
      throw new IndexOutOfBoundsException();
    int n = 0;
    // read may return fewer bytes than asked for, so this loops until len bytes are in; len 0
    // reads nothing.
    while (n < len) {
      int count = in.read(b, off + n, len - n);
      if (count < 0)
        throw new EOFException();
      n += count;
    }
  }

  private static byte[] readBytes(InputStream in, int length) throws IOException {
    // Inside a DerValueInputStream, a length beyond what that value still holds fails at once
    // instead of after a partial read.
    if (in instanceof DerValueInputStream && length > ((DerValueInputStream) in).remainingLength())
      throw new EOFException();
    // Buffers start at no more than 1024 bytes, so a large declared length allocates only as data
    // actually arrives; length 0 yields an empty array.
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, READ_CHUNK_SIZE));
    byte[] buf = new byte[Math.min(length, READ_CHUNK_SIZE)];
    int remaining = length;
    while (remaining > 0) {
      int count = in.read(buf, 0, Math.min(buf.length, remaining));
      if (count < 0)
        throw new EOFException();
      out.write(buf, 0, count);
      remaining -= count;
    }
    return out.toByteArray();
  }

  // Specific DER Input Stream reading routines

  public static int readInteger(InputStream is) throws DerFormatException, IOException {

    // Four content octets at most, so the value fits an int; longer encodings are rejected rather
    // than truncated.
    int length = expectTag(tag_Integer, is);
    if (length > 4) throw new DerFormatException("Integer size limit reached (must be less than 5)");

    int result = 0;

    int b = is.read();
    if (b == -1) throw new EOFException();
    // Two's complement: a first octet of 0x80 or more fills the higher octets with ones, so FF is -1.
    if (b > 0x7F) result = -1;

    length--;
    if (b == 0 && length > 0) {
      b = is.read();
      if (b == -1) throw new EOFException();

      if (((byte) b) >= 0) throw new DerFormatException("Invalid encoding: redundant leading 0s");

      --length; // we consumed one more
    }
    result = result << 8 | b;
    while (length > 0) {
      // Content octets are big-endian: 0x01 0x00 gives 256.
      result <<= 8;
      b = is.read();
      if (b == -1) throw new EOFException();
      --length;

      result |= b & 0xFF;
    }

    return result;
  }

  public static String  readUTF8String(InputStream is) throws IOException, DerFormatException {
    int length = expectTag(tag_UTF8String, is);
    byte[] retval = readBytes(is, length);
    return new String(retval, "UTF-8");
  }

  public static String readString(InputStream is) throws IOException, DerFormatException {
    String encoding;
    // The tag is read raw, so only single-octet tags are recognised; any other tag fails before
    // its length is read.
    int tag = is.read();
    if (tag == -1)
      throw new EOFException();
    switch (tag) {
      case tag_PrintableString:
      case tag_IA5String:
      case tag_GeneralString:
        encoding = "US-ASCII";
        break;
      case tag_UTF8String:
        encoding = "UTF-8";
        break;
      case tag_T61String:
        encoding = "ISO-8859-1";
        break;
      default:
        throw new DerFormatException("Not a supported String format: " + Integer.toHexString(tag));
    }

    int length = readDERLength(is);

    byte[] bytes = readBytes(is, length);
    return new String(bytes, encoding);
  }

  public static boolean readBoolean(InputStream is) throws DerFormatException, IOException {
    int length = expectTag(tag_Boolean, is);
    if (length != 1)
      throw new DerFormatException("Integer size limit reached (must be 1 for boolean but is " + length + ")");

    int b = is.read();
    if (b == -1)
      throw new EOFException();

    // DER allows only 0x00 and 0xFF; any other nonzero value is rejected rather than read as true.
    if (b == FALSE)
      return false;
    if (b == TRUE)
      return true;
    throw new DerFormatException("Illegal boolean value: " + Integer.toHexString(b & 0xFF));
  }

  public static String readOIDString(InputStream is) throws IOException, DerFormatException {
    int length = expectTag(tag_ObjectId, is);
    // need to estimate length. Each byte shall be represented by 3 characters in average.
    StringBuffer sb = new StringBuffer(Math.min(length, READ_CHUNK_SIZE) * 3);
    int firstOctet = is.read();
    if (firstOctet == -1)
      throw new EOFException();

    int firstDigit;
    int secondDigit;
    // The first octet packs the first two arcs as 40*X+Y: 0x2A (42) gives 1.2. From 0x50 (80)
    // upward the first arc is 2 and the second arc takes the rest.
    if (firstOctet < 0x50) {
      firstDigit = firstOctet / 40;
      secondDigit = firstOctet % 40;
    } else {
      firstDigit = 2;
      secondDigit = firstOctet - 0x50;
    }
    sb.append(firstDigit).append('.').append(secondDigit);
    length--;

    while (length > 0) {
      int r = is.read();
      if (r == -1)
        throw new EOFException();
      length--;
      int n = 0;
      long val = 0;
      // Each later arc is base-128, with the high bit set on every octet but the last: 0x86 0x48
      // gives 6*128+72 = 840. At most four continuation octets are accepted, so val stays well
      // inside a long.
      while ((r & 0x80) == 0x80) {
        if (n++ == 4)
          throw new DerFormatException("OIDs with big integers are not supported");
        r &= ~0x80;
        val = val * 128 | r;
        r = is.read();
        if (r == -1)
          throw new EOFException();
        length--;
      }
      val = val * 128 | r;
      sb.append('.').append(val);
    }
    return sb.toString();
  }

  public static void readNull(InputStream is) throws IOException, DerFormatException {
    int length = expectTag(tag_Null, is);
    if (length != 0)
      throw new DerFormatException("Unexpected length for Null: " + Integer.toHexString(length));
  }

  public static byte[] readBitString(InputStream is) throws IOException, DerFormatException {
    int length = expectTag(tag_BitString, is);
    if (length == 0)
      throw new DerFormatException("Invalid encoding: zero length bit string");
    // The first content octet counts unused trailing bits in the last byte, 0 to 7, and 0 when no
    // byte follows. EOF here (-1) is reported as a format error, not as EOFException.
    int numOfPadBits = is.read();
    if (numOfPadBits < 0 || numOfPadBits > 7 || (numOfPadBits != 0 && length == 1))
      throw new DerFormatException("Invalid number of padding bits");
    --length;
    byte[] bytes = readBytes(is, length);
    // Clears the unused low bits: 3 padding bits give the mask 0xF8.
    if (numOfPadBits != 0)
      bytes[length - 1] &= (0xFF << numOfPadBits);
    return bytes;
  }

  /**
   * Checks if the following byte equals the expected tag.
   *
   * @return the length of the value that follows the tag.
   *
   * @throws IOException
   * @throws DerFormatException
   */
  public static int expectTag(final byte expectedTag, final InputStream stream) throws IOException, DerFormatException {
    // Only tags 0x00 to 0x7F can be expected, so tags with the context bit (MASK_CONTEXT) cannot
    // be checked here.
    if (expectedTag < 0)
      throw new IllegalArgumentException();
    final int tag = stream.read();
    if (tag == -1) // Do not compare EOF without casting to byte before
      throw new EOFException();
    if (expectedTag != tag) {
      throw new DerFormatException("Expecting tag 0x" + Integer.toHexString(expectedTag)
          + " but encountered tag 0x" + Integer.toHexString(tag) + ".");
    }
    return readDERLength(stream);
  }

  /**
   * Read the length as per the definition in the ASN.1 standard X.690.
   * <p>
   * 8.1.3 Length octets
   * <p>
   * There are two forms: short (for lengths between 0 and 127), and long (for
   * lengths between 0 and 2^1008 - 1).
   * <ul>
   * <li>Short form. One octet. Bit 8 has value "0" and bits 7-1 give the length.</li>
   * <li>Long form. Two to 127 octets. Bit 8 of first octet has value "1" and bits 7-1
   * give the number of additional length octets. Second and following octets
   * give the length, base 256, most significant digit first.</li>
   * </ul>
   * <p>
   *
   * This method implements this constraint by reading the length as follows:
   *
   * <pre>
   * read length from the DER stream in
   * if length &amp; 0x80 (Long form detected):
   *        lengthOfLength = length &amp; 0x7F
   *        if lengthOfLength &lt; 1 or lengthOfLength &gt; 4:
   *              throw Exception
   *        Initialize length = 0
   *        FOR lengthOfLength times:
   *             read new byte from DER stream
   *             if first byte is zero:
   *                throw Exception (Length is not encoded using DER limitation)
   *             length = length &lt;&lt; 8
   *             length = length | byte
   *        END FOR
   *        if length &lt; 0:
   *           throw Exception (Length is negative)
   *        if length &lt;= 127:
   *           throw Exception (Length must use the short form)
   * end If
   * </pre>
   *
   *
   * @throws DerFormatException
   *           the length is not DER encoded.
   */
  public static int readDERLength(InputStream in) throws IOException, DerFormatException {
    // Read the length of the content
    int length = in.read();
    if (length == -1) {
      throw new EOFException(); // End of stream reached.
    }
    if ((length & DER_LENGTH_LONG_FORM) == DER_LENGTH_LONG_FORM) {
      // Bit 8 has value "1": we are facing the long form, where "length &
      // 0x7F" gives the number of additional length octets.
      final int n = length & ~DER_LENGTH_LONG_FORM;

      // The length itself must be encoded on 1 to 4 bytes.
      if (n < 1 || n > 4) {
        throw new DerFormatException("Incorrect length encoding on " + Integer.toHexString(n) + " bytes.");
      }
      // Length octets are big-endian: 0x82 0x01 0x00 yields 256.
      length = 0;
      for (int i = 0; i < n; i++) {
        length = length << 8;
        final int nextByte = in.read();
        if (nextByte == -1) { // EOF reached, do not compare without casting to byte
          throw new EOFException();
        } else if (i == 0 && nextByte == 0) {
          throw new DerFormatException("Incorrect length encoding. Unexpected zero");
        }
        length = length | nextByte;
      }

      // Four length octets whose first is 0x80 or more overflow int and show up here as negative.
      if (length < 0) { // Integer encoding and decoding : we also check that
        // the length is positive
        throw new DerFormatException("Incorrect negative length encoding.");
      }
      if (length <= DER_LENGTH_SHORT_FORM_MAX_LEN) {
        // We have to reject the len being in long form, if it would
        // fit in the short form.
        throw new DerFormatException("Incorrect length encoding. Must use short form");
      }
    }
    return length;
  }



}
