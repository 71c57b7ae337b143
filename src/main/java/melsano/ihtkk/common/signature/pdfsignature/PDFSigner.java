/*
 * Builds a detached PKCS#7 signature into a PDF when the signing itself happens elsewhere. State
 * passes between calls through fields: the first call sets the appearance and the in-memory
 * output, and the second sets the sign date, the document hash and the PKCS#7 builder. The last
 * two calls read those fields, so calling out of order meets a null field.
 */
package melsano.ihtkk.common.signature.pdfsignature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;

/**
 * Signs a PDF whose signature is made outside: initExternalSign, generateHashValue (the bytes to
 * sign with SHA-1), addExternalSignature, finishExternalSign.
 */
public class PDFSigner {

    /**
     * Bytes reserved for the encoded PKCS#7.
     */
    private static final int CONTENTS_SIZE = 8192;

    private ByteArrayOutputStream signedPdf;
    private PdfSignatureAppearance appearance;
    private PdfPKCS7 pkcs7;
    private byte[] documentHash;
    private Calendar signDate;

    public void initExternalSign(byte[] unsignedPdf) throws IOException, DocumentException {
        signedPdf = new ByteArrayOutputStream();
        // '\0' keeps the input's PDF version; the stamper writes into signedPdf, which
        // finishExternalSign returns.
        appearance = PdfStamper.createSignature(new PdfReader(unsignedPdf), signedPdf, '\0').getSignatureAppearance();
    }

    public byte[] generateHashValue(Certificate[] chain) throws IOException, DocumentException, GeneralSecurityException {
        signDate = Calendar.getInstance();
        appearance.setSignDate(signDate);
        PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
        dic.setDate(new PdfDate(signDate));
        appearance.setCryptoDictionary(dic);
        Map<PdfName, Integer> exclusions = new HashMap<>();
        // The hole is 8192 * 2 + 2 = 16386 bytes, because a hex string takes two characters per
        // byte plus its two enclosing brackets.
        exclusions.put(PdfName.CONTENTS, CONTENTS_SIZE * 2 + 2);
        appearance.preClose(exclusions);
        // preClose must come first: the range stream is the file minus the reserved Contents hole,
        // and its SHA-1 goes into the signed attributes.
        documentHash = MessageDigest.getInstance("SHA-1").digest(appearance.getRangeStream().readAllBytes());
        // No private key is given, because the signature arrives later through
        // addExternalSignature.
        pkcs7 = new PdfPKCS7(null, chain, null, "SHA1", "BC", false);
        return pkcs7.getAuthenticatedAttributeBytes(documentHash, signDate, null);
    }

    public void addExternalSignature(byte[] signature) {
        pkcs7.setExternalDigest(signature, null, "RSA");
    }

    public byte[] finishExternalSign() throws IOException, DocumentException {
        byte[] contents = new byte[CONTENTS_SIZE];
        // Must use the same hash and date as generateHashValue, or the attributes here differ from
        // the bytes that were signed.
        byte[] encoded = pkcs7.getEncodedPKCS7(documentHash, signDate);
        // An encoding over 8192 bytes makes arraycopy throw; a shorter one leaves trailing zero
        // bytes, so the string exactly fills the reserved hole.
        System.arraycopy(encoded, 0, contents, 0, encoded.length);
        PdfDictionary dic = new PdfDictionary();
        dic.put(PdfName.CONTENTS, new PdfString(contents).setHexWriting(true));
        appearance.close(dic);
        return signedPdf.toByteArray();
    }
}
