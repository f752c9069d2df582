/*
 * Receives progress and result-code reports from profile installation.
 */
package unnamed;

/**
 * Diagnostics of the profile installer.
 */
public interface ProfileInstallObserver {
    void onCompressedProfile();

    void logResultCode(int resultCode, Object data);
}
