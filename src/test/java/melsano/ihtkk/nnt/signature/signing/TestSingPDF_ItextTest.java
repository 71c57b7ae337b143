/*
 * Checks the signing command end to end. It makes a fresh key pair with the running JDK's keytool,
 * writes a one-paragraph PDF to PDF_NAME and runs TestSingPDF_Itext.main. It then reads the file
 * back to check its first signature. A second test traces IHTKKUtils date formatting.
 */
package melsano.ihtkk.nnt.signature.signing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import melsano.ihtkk.common.IHTKKUtils;

/** Runs the signing command in the working folder (the build folder), where it finds its files. */
public class TestSingPDF_ItextTest {

    private static final String KEY_STORE_NAME = "D:\\IHTKK\\keystore\\testtct\\testtct.p12";
    private static final String PDF_NAME = "C:\\Projects\\IHTKK2.3\\working\\Goi nang cap\\V2.3.6\\01_GTGT.pdf";

    @Test
    public void signsThePdfInPlaceWithTheKeyStoreCertificate() throws Exception {
        // Deleted first, because -genkeypair fails when the alias already exists in the store.
        new File(KEY_STORE_NAME).delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-storetype", "jks", "-keystore", KEY_STORE_NAME, "-storepass", "KEYSTORE_PASSWORD", "-keypass", "PRIVATE_KEY_PASSWORD",
                "-alias", "testtct", "-dname", "CN=Test Taxpayer").inheritIO().start();
        // A nonzero exit code means no key pair was made, so the test stops here.
        assertEquals(0, keytool.waitFor());
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(PDF_NAME));
        document.open();
        document.add(new Paragraph("01/GTGT"));
        document.close();

        TestSingPDF_Itext.main(new String[0]);

        AcroFields fields = new PdfReader(PDF_NAME).getAcroFields();
        String name = fields.getSignedFieldNames().get(0);
        // False if bytes follow the signed revision.
        assertTrue(fields.signatureCoversWholeDocument(name));
        PdfPKCS7 signature = fields.verifySignature(name);
        // Recomputes the digest of the signed ranges and checks the signature value against it.
        assertTrue(signature.verify());
        KeyStore keyStore = KeyStore.getInstance("pkcs12");
        keyStore.load(new FileInputStream(KEY_STORE_NAME), "KEYSTORE_PASSWORD".toCharArray());
        // Ties the signature to the certificate generated under the alias.
        assertEquals(keyStore.getCertificate("testtct"), signature.getSigningCertificate());
    }

    @Test
    public void formatsTheDateAfterAnOracleStylePattern() {
        Calendar calendar = new GregorianCalendar(2026, Calendar.MARCH, 5, 14, 7, 9);
        // The pattern becomes dd/MM/yyyy HH:mm:ss, with MI mapping to mm while MM stays month. So
        // minute 7 prints as 07, and the zero-based March constant prints as 03.
        assertEquals("05/03/2026 14:07:09", IHTKKUtils.convertDateToString(calendar, "DD/MM/YYYY HH:MI:SS"));
    }
}
