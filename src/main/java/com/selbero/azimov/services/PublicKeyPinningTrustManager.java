/*
 * X509 trust manager that first passes the chain to every X509 trust manager of the platform's
 * default factory. For server chains, it then also requires the leaf certificate's RSA modulus to
 * equal the configured hex string. The default managers come from a TrustManagerFactory
 * initialized with a null KeyStore, and their accepted issuers are merged for getAcceptedIssuers.
 * Client chains get only the default checks, with no pinning.
 */
package com.selbero.azimov.services;

import android.support.annotation.Nullable;

import com.pritelor.core.model.Prefs;
import com.selbero.azimov.util.Log;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class PublicKeyPinningTrustManager implements X509TrustManager {
    private static final String TAG = "PublicKeyPinningTM";
    /**
     * Filled once in the constructor with each X509TrustManager that the default factory returns.
     */
    private List<X509TrustManager> mTrustManagers = new ArrayList();
    private X509Certificate[] mAcceptedIssuers = new X509Certificate[0];
    /**
     * Hex modulus to pin; whitespace is removed and case ignored when it is compared.
     */
    private String mPublicKey;

    public PublicKeyPinningTrustManager(String publicKey) {
        mPublicKey = publicKey;
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
            // A null KeyStore selects the platform's default set of trusted CAs.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] tms = trustManagerFactory.getTrustManagers();
            List<X509Certificate> x509AcceptedIssuers = new ArrayList();
            for (TrustManager tm : tms) {
                if (tm instanceof X509TrustManager) {
                    X509TrustManager x509tm = (X509TrustManager) tm;
                    x509AcceptedIssuers.addAll(Arrays.asList(x509tm.getAcceptedIssuers()));
                    mTrustManagers.add(x509tm);
                }
            }
            mAcceptedIssuers = x509AcceptedIssuers.toArray(new X509Certificate[0]);
        } catch (NoSuchAlgorithmException | KeyStoreException exception) {
            Log.d(TAG, exception.getMessage());
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A rejection from any default manager is rethrown as CertificateException, and the pin is
        // checked only after all of them accept.
        validateChainSize(chain);
        try {
            for (X509TrustManager trustManager : mTrustManagers) {
                trustManager.checkServerTrusted(chain, authType);
            }
        } catch (Exception e) {
            throw new CertificateException(e);
        }
        publicKeyModulusPin(chain);
    }

    private void publicKeyModulusPin(X509Certificate[] chain) throws CertificateException {
        // A debug preference can switch the modulus check off; the default checks have already run
        // by then.
        boolean shouldDebugDisableSslPinning = Prefs.getInstance().getDebugDisableSslPinning();
        if (!shouldDebugDisableSslPinning) {
            PublicKey publickey = chain[0].getPublicKey();
            if (publickey instanceof RSAKey) {
                final RSAKey rsaPubKey = (RSAKey) publickey;
                // BigInteger.toString(16) gives lowercase hex with no leading zeros, e.g. a
                // modulus of 255 gives "ff", so the pin has to be written in that form apart from
                // case and whitespace.
                String encoded = rsaPubKey.getModulus().toString(16);
                boolean expected = mPublicKey.replaceAll("\\s", "").equalsIgnoreCase(encoded);
                if (!expected) {
                    throw new CertificateException("PublicKeyPinningTrustManager.checkServerTrusted: the given public key is not matching the expected one. ");
                }
            } else {
                // While pinning is on, any leaf key that is not RSA is rejected.
                throw new CertificateException("PublicKeyPinningTrustManager.checkServerTrusted: the given public key is not an RSAKey");
            }
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        validateChainSize(chain);
        try {
            for (X509TrustManager trustManager : mTrustManagers) {
                trustManager.checkClientTrusted(chain, authType);
            }
        } catch (Exception e) {
            throw new CertificateException(e);
        }
    }

    private void validateChainSize(@Nullable X509Certificate[] chain) {
        // Null or empty chains are rejected with IllegalArgumentException before any check, so
        // chain[0] exists in the pinning step.
        if (chain == null) {
            throw new IllegalArgumentException("PublicKeyPinningTrustManager.checkServerTrusted: X509Certificate array is null");
        }
        if (chain.length <= 0) {
            throw new IllegalArgumentException("PublicKeyPinningTrustManager.checkServerTrusted: X509Certificate is empty");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns the stored array itself, not a copy.
        return mAcceptedIssuers;
    }
}
