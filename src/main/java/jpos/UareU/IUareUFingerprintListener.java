/*
 * Callback that receives each scanned fingerprint as a feature string.
 */
package jpos.UareU;

public interface IUareUFingerprintListener {
    void onFingerPrintScanned(String fingerprintFeatureString);
}
