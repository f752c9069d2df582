// Stands in for androidx.core.content.FileProvider (AndroidX core library): shares files under the
// roots named in its paths resource as content://<authority>/<root name>/<path>.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.RootPaths;

public class FileProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    /** Opens the file a content://<authority>/<root name>/<path> URI names. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        File root = segments.isEmpty() ? null : getRootPaths(getContext(), uri.getAuthority(), 0).roots.get(segments.get(0));
        if (root == null) throw new FileNotFoundException("no root for " + uri);
        File file = new File(root, String.join("/", segments.subList(1, segments.size())));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Gives null, where the AndroidX FileProvider returns a cursor with the file's display
        // name and size.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null, where the AndroidX class derives a MIME type from the file extension.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Gives null, where the AndroidX class throws UnsupportedOperationException.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and gives 0, where the AndroidX class deletes the file and returns 1 on
        // success.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Gives 0, where the AndroidX class throws UnsupportedOperationException.
        return 0;
    }

    /**
     * Reads the provider's paths resource (resId, or 0 for the provider's
     * "android.support.FILE_PROVIDER_PATHS" meta-data): cache-path and files-path entries become
     * roots under the cache and files directories.
     */
    public static RootPaths getRootPaths(Context context, String authority, int resId) {
        PackageManager pm = context.getPackageManager();
        XmlResourceParser xml = resId != 0 ? context.getResources().getXml(resId)
                : pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                        .loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS");
        if (xml == null) throw new IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data");
        RootPaths paths = new RootPaths(authority);
        try {
            for (int type = xml.next(); type != XmlPullParser.END_DOCUMENT; type = xml.next()) {
                if (type != XmlPullParser.START_TAG) continue;
                File base = "cache-path".equals(xml.getName()) ? context.getCacheDir()
                        : "files-path".equals(xml.getName()) ? context.getFilesDir() : null;
                if (base != null) {
                    String path = xml.getAttributeValue(null, "path");
                    paths.roots.put(xml.getAttributeValue(null, "name"),
                            new File(base, path == null ? "" : path).getCanonicalFile());
                }
            }
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS meta-data", e);
        } finally {
            xml.close();
        }
        return paths;
    }

    /** Drops one trailing '/'. */
    public static String removeTrailingSlash(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }
}
