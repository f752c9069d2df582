// Stands in for the device's APK archive parsing behind PackageManager.getPackageArchiveInfo
// (Robolectric returns null): `aapt dump badging` for the package and version, the v1 JAR
// signature blocks (META-INF/*.RSA, *.DSA, *.EC) for the signers.
package unnamed.device;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

/**
 * Replaces getPackageArchiveInfo: aapt dump badging supplies the package name and version,
 * signature flags add the first certificate of each META-INF RSA, DSA or EC block, and any failure
 * gives null.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowArchivePackageManager extends ShadowApplicationPackageManager {
    private static final Pattern BADGING =
            Pattern.compile("^package: name='([^']*)' versionCode='(\\d+)' versionName='([^']*)'", Pattern.MULTILINE);

    /** The archive's package, versions and signers; null when the file can't be parsed. */
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        try {
            Process aapt = new ProcessBuilder("aapt", "dump", "badging", path).redirectErrorStream(true).start();
            String badging = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = BADGING.matcher(badging);
            if (aapt.waitFor() != 0 || !m.find()) return null;
            PackageInfo info = new PackageInfo();
            info.packageName = m.group(1);
            info.setLongVersionCode(Long.parseLong(m.group(2)));
            info.versionName = m.group(3);
            if ((flags & (PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES)) == 0) return info;
            Signature[] signers = signers(path);
            if (signers.length == 0) return null; // unsigned: its certificates can't be collected
            if ((flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = signers;
            if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) {
                info.signingInfo = new SigningInfo();
                ((ShadowSigningInfo) Shadow.extract(info.signingInfo)).setSignatures(signers);
            }
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    /** The first certificate of each v1 signature block: the signer's own certificate. */
    private static Signature[] signers(String path) throws Exception {
        List<Signature> signers = new ArrayList<>();
        CertificateFactory x509 = CertificateFactory.getInstance("X.509");
        try (ZipFile zip = new ZipFile(path)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                // Only v1 JAR signature blocks are read, so an APK signed only with the v2 or v3
                // scheme gives null here, while Android accepts it.
                if (!entry.getName().matches("META-INF/[^/]+\\.(RSA|DSA|EC)")) continue;
                try (InputStream in = zip.getInputStream(entry)) {
                    Certificate cert = x509.generateCertificates(in).iterator().next();
                    signers.add(new Signature(cert.getEncoded()));
                }
            }
        }
        return signers.toArray(new Signature[0]);
    }
}
