/*
 * Reads a DER certificate by nesting DerValueInputStream views. Each view is built over its
 * parent, takes one tag-length header and then yields only that value's content. main walks the
 * TBSCertificate fields in encoding order, printing some and skipping others. printName descends
 * through a Name's sets of attribute pairs. Siblings share the parent's position, so each child
 * must be read or skipped to its end before the next is opened.
 */
import com.bravetor.security.util.DerInputStreamHelper;
import com.bravetor.security.util.DerValueInputStream;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Prints the version, the signature algorithm and the issuer and subject names of a DER
 * certificate: java -cp target/classes example/CertificateNames.java cert.der
 */
public class CertificateNames {

  public static void main(String[] args) throws Exception {
    try (InputStream file = new FileInputStream(args[0])) {
      DerValueInputStream certificate = new DerValueInputStream(file);
      DerValueInputStream tbsCertificate = new DerValueInputStream(certificate);
      DerValueInputStream version = new DerValueInputStream(tbsCertificate); // [0] EXPLICIT
      // The INTEGER holds the version minus one, so an encoded 2 prints as 3.
      System.out.println("version: " + (DerInputStreamHelper.readInteger(version) + 1));
      // readInteger refuses more than four content octets, so the serial is skipped instead of
      // read.
      skip(tbsCertificate); // serialNumber, longer than four octets
      DerValueInputStream signature = new DerValueInputStream(tbsCertificate);
      System.out.println("signature: " + DerInputStreamHelper.readOIDString(signature));
      // Draining the parameters leaves tbsCertificate positioned at the issuer.
      signature.skip(signature.remainingLength()); // parameters
      printName("issuer", tbsCertificate);
      skip(tbsCertificate); // validity
      printName("subject", tbsCertificate);
    }
  }

  static void skip(InputStream in) throws Exception {
    DerValueInputStream value = new DerValueInputStream(in);
    value.skip(value.remainingLength());
  }

  static void printName(String label, InputStream in) throws Exception {
    DerValueInputStream name = new DerValueInputStream(in);
    // The outer loop takes each set until the Name's content is used up. The inner loop reads
    // every pair fully, OID first and then string, so the next pair starts on its header.
    while (name.remainingLength() > 0) {
      DerValueInputStream relativeName = new DerValueInputStream(name);
      while (relativeName.remainingLength() > 0) {
        DerValueInputStream attribute = new DerValueInputStream(relativeName);
        System.out.println(label + ": " + DerInputStreamHelper.readOIDString(attribute) + " = "
            + DerInputStreamHelper.readString(attribute));
      }
    }
  }
}
