package melsano.ihtkk.common.signature.pdfsignature;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Signs a message with a local private key, with the given digest and the key's algorithm,
 * through the given provider.
 */
public class PrivateKeySignature {

    static {
        // added last, so that the JDK's own key store types stay in front; a second call does nothing
        Security.addProvider(new BouncyCastleProvider());
    }

    private final String hashAlgorithm;
    private final String provider;

    /**
     * The provider is named, so Signature.getInstance throws if none of that name is registered.
     */
    public PrivateKeySignature(String hashAlgorithm, String provider) {
        this.hashAlgorithm = hashAlgorithm;
        this.provider = provider;
    }

    public byte[] sign(byte[] message, PrivateKey key) throws GeneralSecurityException {
        // Hyphens are dropped from the digest name: SHA-256 with an RSA key gives SHA256withRSA.
        Signature signature = Signature.getInstance(hashAlgorithm.replace("-", "") + "with" + key.getAlgorithm(), provider);
        signature.initSign(key);
        signature.update(message);
        return signature.sign();
    }
}
