/*
 * Signs a PDF file in place with a key from a PKCS#12 keystore, using a two-phase external signing
 * flow. main loads the keystore, takes the private key and certificate chain of its first alias,
 * and reads the whole PDF into memory. PDFSigner then prepares the document and yields the bytes
 * to sign, PrivateKeySignature signs them, and PDFSigner embeds that signature and returns the
 * finished file. The signer calls are made in a fixed order: initExternalSign, generateHashValue,
 * addExternalSignature, finishExternalSign.
 */
package melsano.ihtkk.nnt.signature.signing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.TimeZone;

import melsano.ihtkk.common.IHTKKUtils;
import melsano.ihtkk.common.signature.pdfsignature.PDFSigner;
import melsano.ihtkk.common.signature.pdfsignature.PrivateKeySignature;

public class TestSingPDF_Itext {

    private static final String KEY_STORE_TYPE = "pkcs12";
    private static final String KEY_STORE_NAME = "D:\\IHTKK\\keystore\\testtct\\testtct.p12";
    private static final String KEY_STORE_PASS = "KEYSTORE_PASSWORD";
    private static final String PRIVATE_KEY_PASS = "PRIVATE_KEY_PASSWORD";
    private static final String KEY_ALIAS = "76e368b925fab98e4ff547af17be0767_5accb21f-dd67-4270-914a-b4584117efd5";
    public static void main(String[] args) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, Exception {
        String fName = "C:\\Projects\\IHTKK2.3\\working\\Goi nang cap\\V2.3.6\\01_GTGT.pdf";
        TimeZone tm = Calendar.getInstance().getTimeZone();
        String tzid = tm.getID();
        String dat = IHTKKUtils.convertDateToString(Calendar.getInstance(), "DD/MM/YYYY HH:MI:SS");

        KeyStore ks = KeyStore.getInstance(KEY_STORE_TYPE);
        try (FileInputStream ksIn = new FileInputStream(KEY_STORE_NAME)) {
            ks.load(ksIn, KEY_STORE_PASS.toCharArray());
        }
        // Only the first alias is used; an empty keystore makes nextElement throw
        // NoSuchElementException.
        Enumeration als = ks.aliases();
        String alias = (String) als.nextElement();
        final PrivateKey key = (PrivateKey) ks.getKey(alias, PRIVATE_KEY_PASS.toCharArray());
        Certificate[] chain = ks.getCertificateChain(alias);

        PDFSigner signer = new PDFSigner();
        File fUnsignedFile = new File(fName);
        FileInputStream fin = new FileInputStream(fUnsignedFile);
        // The buffer is sized from the file length cast to int, so the whole PDF must fit in one
        // array.
        byte[] unsignedFileContent= new byte[(int)fUnsignedFile.length()];
        fin.read(unsignedFileContent);
        fin.close();

        signer.initExternalSign(unsignedFileContent);

        // The chain is given to the signer here, before any signature exists.
        final byte[] hashValue = signer.generateHashValue(chain);

        // The digest name and provider name are passed as plain strings.
        PrivateKeySignature pks = new PrivateKeySignature("SHA-1", "BC");
        final byte[] extSignature = pks.sign(hashValue, key);
        // The raw signature bytes go back to the same signer that produced the hash.
        signer.addExternalSignature(extSignature);
        byte[] signedFileContent = signer.finishExternalSign();

        // The signed PDF overwrites the unsigned input file
        FileOutputStream signedFileOut = new FileOutputStream(fName);
        signedFileOut.write(signedFileContent);
        signedFileOut.flush();
        signedFileOut.close();
    }
}
