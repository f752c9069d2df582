/*
 * Fetches an app update described by a JSON object and keeps it only if it proves to be a newer
 * build of this same app. It runs five gates in order: descriptor flags and fields, version
 * against the installed package, cache cleanup, a size-bounded download with a SHA-256 check, and
 * a match of package name, version and signing certificates. Any failure after the temp file
 * exists deletes it. createInstallIntent then maps the kept file to a FileProvider content URI and
 * wraps it in an install intent.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateInstaller {
	/**
	 * The lower-cased sha256 value must fully match this pattern before any network access.
	 */
	public static final PatternHolder HEX_HASH_PATTERN = new PatternHolder(1);

	public final Context context;
	public final File updateDir;

	public UpdateInstaller(Context context) {
		this.context = context;
		// Downloads live in the cache subdirectory "updates". createInstallIntent can only build a
		// URI if this directory lies under a root of the packageName + ".updates" provider.
		this.updateDir = new File(context.getCacheDir(), "updates");
	}

	/**
	 * Проверка и загрузка APK по описанию обновления.
	 * Параметры и значения:
	 * • verified (Boolean) — только если true.
	 * • due (Boolean) — только если true.
	 * • paused (Boolean) — если true, обновление не предлагаем.
	 * • version (String) — должна совпадать с версией скачанного APK.
	 * • version_code (Long|Integer) — для сравнения с версией текущей и скачанного APK.
	 * • url (String) — HTTPS, ссылка на APK.
	 * • size (Long|Integer) — размер APK для контрольной проверки.
	 * • sha256 (String) — hex-запись хэш-суммы APK.
	 */
	public File downloadUpdate(JSONObject json) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException, JSONException {
		// If verified or due is absent, the update is rejected; if paused is absent, it is
		// allowed. Rejection returns null rather than throwing.
		if (!json.optBoolean("verified", false)
				|| !json.optBoolean("due", false)
				|| json.optBoolean("paused", false)) {
			Diagnostics.log("Нет доступного обновления с проверенной подписью");
			return null;
		}
		URL url = new URL(json.getString("url"));
		// Lower-casing with Locale.ROOT lets upper-case hex in the JSON still equal the lower-case
		// digest built after the download.
		String sha256 = json.getString("sha256").toLowerCase(Locale.ROOT);

		long size = json.getLong("size");
		long versionCode = json.getLong("version_code");
		String version = json.getString("version");
		// Only https URLs with a non-empty host, no user info and no fragment pass. Anything else
		// throws IllegalArgumentException.
		if (!CommonUtils.areEqual(url.getProtocol(), "https")
				|| url.getHost().length() <= 0
				|| url.getUserInfo() != null
				|| url.getRef() != null) {
			throw new IllegalArgumentException("Некорректная ссылка на обновление");
		}
		// The size must lie between 1 and 536870912 bytes (512 MiB), and the version code must be
		// positive.
		if (!HEX_HASH_PATTERN.pattern.matcher(sha256).matches()
				|| size < 1
				|| size >= 536870913
				|| versionCode <= 0
				|| StringUtils.isBlank(version)) {
			throw new IllegalArgumentException("Некорректные данные обновления");
		}

		Context context = this.context;
		PackageManager pManager = context.getPackageManager();
		String packageName = context.getPackageName();
		// API 28+ asks for signing certificates, older versions for signatures. The same choice is
		// made for the downloaded archive, so the two signature sets are comparable.
		int flags = (Build.VERSION.SDK_INT >= 28) ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
		PackageInfo installed = pManager.getPackageInfo(packageName, flags);
		long installedCode = (Build.VERSION.SDK_INT >= 28) ? installed.getLongVersionCode() : (long) installed.versionCode;
		// For example, with 42 installed, an offer of 42 returns null and 43 proceeds.
		if (versionCode <= installedCode) {
			Diagnostics.log("Эта версия уже установлена");
			return null;
		}

		// проверка и освобождение места
		File updateDir = this.updateDir;
		if (!updateDir.isDirectory() && !updateDir.mkdirs()) {
			Diagnostics.log("Не удалось создать папку обновлений");
			return null;
		}
		// 86400000 ms is 24 hours. Files last modified earlier than that are deleted, including
		// abandoned temp files, and delete failures are ignored.
		long threshold = System.currentTimeMillis() - 86400000L;
		{
			File[] files = updateDir.listFiles();
			if (files != null) {
				List<File> list = new ArrayList<>();
				for (File file : files) {
					if (file.lastModified() < threshold)
						list.add(file);
				}
				for (File it : list)
					it.delete();
			}
		}

		// даунлоад и проверка файла
		MessageDigest digester;
		// The file is created before the try, so every Exception inside it can delete the file.
		File file = File.createTempFile("verified-", ".apk", updateDir);

		try {
			digester = MessageDigest.getInstance("SHA-256");
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			try {
				// With redirects off, a 3xx answer is not 200 and fails, so bytes come only from
				// the given host.
				connection.setInstanceFollowRedirects(false);
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(25000);
				// Identity encoding keeps Content-Length and the streamed byte count equal to the
				// raw APK bytes that are hashed.
				connection.setRequestProperty("Accept-Encoding", "identity");
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IllegalStateException("Сервер не отдал обновление");
				}
				// A value of -1 means the length is unknown, and then only the streamed count is
				// checked.
				long l = connection.getContentLengthLong();
				if (l != -1) {
					if (l != size) {
						throw new IllegalStateException("Размер обновления не совпадает");
					}
				}
				InputStream input = connection.getInputStream();
				try {
					BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file));
					try {
						final int chunkSizeBytes = 65536; // 64 kb
						byte[] buffer = new byte[chunkSizeBytes];
						long total = 0;
						int length;
						// The total is checked per chunk, so an oversized body stops early. With
						// size 100000, chunks of 65536 and 65536 give 131072 and fail on the
						// second chunk.
						while ((length = input.read(buffer)) != -1) {
							total += length;
							if (total > size) {
								throw new IllegalStateException("Размер обновления не совпадает");
							}
							digester.update(buffer, 0, length);
							output.write(buffer, 0, length);
						}
						if (total != size) {
							throw new IllegalStateException("Обновление скачано не полностью");
						}
					} catch (Throwable th) {
						Interceptors.closeSuppressed(output, th);
						throw th;
					}
					output.close();
				} catch (Throwable th) {
					Interceptors.closeSuppressed(input, th);
					throw th;
				}
				input.close();
			} finally {
				connection.disconnect();
			}
			// Each byte becomes two lower-case hex digits, giving 64 characters to compare with
			// sha256.
			byte[] digest = digester.digest();
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			if (!hex.toString().equals(sha256)) {
				throw new IllegalStateException("Контрольная сумма обновления не совпадает");
			}
			String packagePath = file.getAbsolutePath();
			int flags1 = (Build.VERSION.SDK_INT >= 28) ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
			// A null result means the file could not be parsed as a package archive.
			PackageInfo downloaded = pManager.getPackageArchiveInfo(packagePath, flags1);
			if (downloaded == null) {
				throw new IllegalStateException("Не удалось прочитать подпись пакета Android");
			}
			long downloadedCode = (Build.VERSION.SDK_INT >= 28) ? downloaded.getLongVersionCode() : (long) downloaded.versionCode;
			// Package name, version code and version name must all equal the installed package
			// name and the values promised in the JSON.
			if (!CommonUtils.areEqual(downloaded.packageName, context.getPackageName())
					|| downloadedCode != versionCode
					|| !CommonUtils.areEqual(downloaded.versionName, version)) {
				throw new IllegalStateException("Пакет не соответствует предложенному обновлению");
			}
			// An empty installed set is rejected, so two empty sets never count as a match. Set
			// equality ignores signer order.
			Set<String> signatures = getSignatures(installed);
			if (signatures.isEmpty()
					|| !signatures.equals(getSignatures(downloaded))) {
				throw new IllegalStateException("Подпись пакета обновления не совпадает");
			}
		} catch (Exception e) {
			file.delete();
			throw e;
		}
		return file;
	}

	/**
	 * Collects the character-string forms of a package's signers. Before P it uses signatures, and
	 * from P the signingInfo content signers. Null becomes an empty set, and duplicates collapse.
	 */
	public static LinkedHashSet<String> getSignatures(PackageInfo pi) {
		Signature[] signatures;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			signatures = pi.signatures;
		} else {
			SigningInfo signingInfo = pi.signingInfo;
			if (signingInfo == null)
				signatures = null;
			else
				signatures = signingInfo.getApkContentsSigners();
		}
		if (signatures == null)
			signatures = new Signature[0];

		LinkedHashSet<String> set = new LinkedHashSet<>();
		for (Signature signature : signatures) {
			set.add(signature.toCharsString());
		}

		return set;
	}

	public Intent createInstallIntent(File file) {
		final RootPaths rootPaths = FileProvider.getRootPaths(context, context.getPackageName() + ".updates", 0);
		String canonicalPath;
		try {
			// The canonical form resolves symlinks and "..", so the prefix test below compares
			// real locations.
			canonicalPath = file.getCanonicalPath();
		} catch (IOException e) {
			Diagnostics.logWith("Failed to resolve canonical path for ", file);
			return null;
		}

		//  Find the most-specific root path
		Map.Entry<String, File> mostSpecific = null;
		for (Map.Entry<String, File> map : rootPaths.roots.entrySet()) {
			String path = map.getValue().getPath();
			String filePath = FileProvider.removeTrailingSlash(canonicalPath);
			String rootPath = FileProvider.removeTrailingSlash(path);
			// The "/" suffix keeps "/a/updates2" from matching root "/a/updates". Among matching
			// roots the longest path wins.
			if ((filePath.equals(rootPath) || filePath.startsWith(rootPath.concat("/")))
					&& (mostSpecific == null || path.length() > mostSpecific.getValue().getPath().length())) {
				mostSpecific = map;
			}
		}

		if (mostSpecific == null) {
			Diagnostics.logWith("Failed to find configured root that contains ", canonicalPath);
			return null;
		}

		// Start at first char of path under root
		final String root = mostSpecific.getValue().getPath();
		String fileRootRelativePath;
		// The relative path starts after the root and its separator. Root "/d/cache" with file
		// "/d/cache/updates/x.apk" gives "updates/x.apk".
		if (root.endsWith("/")) {
			fileRootRelativePath = canonicalPath.substring(root.length());
		} else {
			fileRootRelativePath = canonicalPath.substring(root.length() + 1);
		}

		// Create a provider URI into the root
		final String encodedPath = Uri.encode(mostSpecific.getKey()) + '/' + Uri.encode(fileRootRelativePath, "/");
		final Uri uri = new Uri.Builder().scheme("content").authority(rootPaths.authority).encodedPath(encodedPath).build();

		// The intent grants read access to the URI and asks the installer to return a result to
		// the caller.
		return new Intent(android.content.Intent.ACTION_INSTALL_PACKAGE)
				.setData(uri)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
				.putExtra(android.content.Intent.EXTRA_RETURN_RESULT, true);
	}
}
