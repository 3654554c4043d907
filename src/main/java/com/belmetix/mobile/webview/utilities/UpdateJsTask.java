/*
 * Runs an update check on a background thread and installs a newer package when one is needed. It
 * fetches a JSON descriptor from the URL passed first, then decides whether to update from the
 * descriptor's force flag or by comparing dotted versions against the current version from
 * VersionHelper. When an update is needed it downloads the package from the AdManager host string
 * joined with the descriptor's relative url into a staging directory. The download must match the
 * descriptor's MD5 hash before PflxPackageUpdateHelper extracts it into place, backing up the
 * existing files. Both HTTP requests go through fetchData, so they carry the same VersionHelper
 * headers and yield null on any status other than 200. Callers must pass the URL string and then a
 * Context.
 */
package com.belmetix.mobile.webview.utilities;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.belmetix.mobile.webview.sdk.AdManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateJsTask
	extends AsyncTask<Object, Integer, Void> {

	/**
	 * Character buffer size used when reading the JSON descriptor.
	 */
	private static final int BUFFERED_READER_SIZE = 256;
	/**
	 * Directory names under the app's files directory: the first stages the downloaded package,
	 * and the second receives the existing files during the move. Both are mutable statics shared
	 * by every task instance.
	 */
	protected static String pflxStorageLocation = "pflx_new";
	protected static String pflxTransitionLocation = "pflx_old";

	/**
	 * Keys read from the update descriptor JSON.
	 */
	protected static final String PACKAGE_FORCE_UPDATE_PROP = "forceupdate";
	protected static final String PACKAGE_PFLX_SDK_VERSION = "sdkversioncode";
	protected static final String PACKAGE_UPDATE_CHECKSUM = "hash";
	protected static final String PACKAGE_UPDATE_URL = "url";

	@Override
	protected Void doInBackground(Object... params) {
		// params[0] must be the descriptor URL and params[1] a Context; a different type makes the
		// cast throw ClassCastException.
		if (params == null || params.length < 2) {
			throw new IllegalArgumentException("Invalid URL parameters");
		}

		String url = (String) params[0];
		Context androidContext = (Context) params[1];

		// A null result covers a stream that could not be opened, a status other than 200, or an
		// I/O failure while reading.
		String response = getUpdateResponse(url, androidContext);

		if (null == response) {
			Log.e("Belmetix SDK", "No response received from server for package update");
		} else {
			try {
				JSONObject jsonObj = new JSONObject(response);
				boolean forceUpdate = false;
				boolean isUpdateRequired;
				String newPflxSdkVer = null;

				// The force flag is optional; if it is missing or not a boolean, the task falls
				// back to comparing versions.
				try {
					forceUpdate = jsonObj.getBoolean(PACKAGE_FORCE_UPDATE_PROP);
				} catch (JSONException jsonErr) {
					// Ignore json error.
				}

				String currentPflxSdkVer = VersionHelper.getInstance(androidContext).getPflxSdkVersionCode(androidContext);
				if (forceUpdate) {
					isUpdateRequired = true;
					// On a forced update the version key may be absent and become null; it is then
					// used only in the success log.
					newPflxSdkVer = jsonObj.optString(PACKAGE_PFLX_SDK_VERSION, null);
				} else {
					// Check if we need to update our package
					newPflxSdkVer = jsonObj.getString(PACKAGE_PFLX_SDK_VERSION);
					// Without force, a missing version key throws JSONException, which the outer
					// catch logs, and nothing is downloaded.
					isUpdateRequired = compareVersion(newPflxSdkVer, currentPflxSdkVer);
				}

				if (isUpdateRequired) {
					// Check if the server has returned the checksum and the URL
					// for the update.
					String expectedMd5CheckSum = jsonObj.getString(PACKAGE_UPDATE_CHECKSUM);
					// getString throws when the key is absent, so this test mostly rejects an
					// empty hash.
					if (null == expectedMd5CheckSum || expectedMd5CheckSum.length() == 0) {
						Log.e("Belmetix SDK", "Invalid expected Md5 Checksum");
					} else {
						String updateUrl = jsonObj.getString(PACKAGE_UPDATE_URL);
						if (null == updateUrl || updateUrl.length() == 0) {
							Log.e("Belmetix SDK", "Invalid Update Url");
							return null;
						}

						// The cast requires the application context to be an Application instance.
						AdManager adManager = AdManager.getAdManagerInstance((Application) androidContext
								.getApplicationContext());
						String hostingUrlStr = adManager.getJsUpdateHostString();

						if (null == hostingUrlStr || hostingUrlStr.length() == 0) {
							Log.e("Belmetix SDK", "Invalid ad hosting url");
							return null;
						}
						// Get the updated Package.
						boolean result = getUpdatedPackage(hostingUrlStr + updateUrl, expectedMd5CheckSum, androidContext);

						if (!result) {
							Log.e("Belmetix SDK", "Download of updated package failed");
						} else {
							// The same staging directory that getUpdatedPackage just filled with
							// the verified file.
							File packageFile = getUpdatedPackageDir(androidContext);
							File moveToDir = PflxPackageUpdateHelper.getInstance(androidContext).getBelmetixPackageDir(
									androidContext);
							File backUpDirExistingPflxFiles = new File(androidContext.getFilesDir(), pflxTransitionLocation);
							PflxPackageUpdateHelper.getInstance(androidContext).extractAndMovePflxPackage(androidContext,
									packageFile, moveToDir, backUpDirExistingPflxFiles);
							Log.i("Belmetix SDK", "Belmetix package is updated from " + currentPflxSdkVer + " to "
									+ newPflxSdkVer);

							// After updating Belmetix package it is important reset the cached version.
							VersionHelper.getInstance(androidContext).resetCache();
						}
					}
				}
			} catch (JSONException e) {
				// Any required key that is missing ends the task here with only this log entry.
				Log.e("Belmetix SDK", "Failed to retrieve value from JSON: " + e.getMessage(), e);
			}
		}
		return null;
	}

	/**
	 * Returns true only when newVersion is numerically greater, compared segment by segment; for
	 * example, "1.2.10" against "1.2.9" gives true because 10 > 9. A non-numeric segment makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	protected boolean compareVersion(String newVersion, String oldVersion) {
		boolean result = false;
		// A null or empty version on either side yields false, so only a forced update can
		// proceed.
		if (null != newVersion && !"".equals(newVersion)) {
			if (null != oldVersion && !"".equals(oldVersion)) {
				String oldVersionIdentifiers[], newVersionIdentifiers[];
				oldVersionIdentifiers = oldVersion.split("\\.");
				newVersionIdentifiers = newVersion.split("\\.");

				for (int i = 0; i < newVersionIdentifiers.length; i++) {
					int newIdentifier = Integer.parseInt(newVersionIdentifiers[i]);
					// A segment missing from the old version counts as -1; for example, "1.2.0"
					// against "1.2" gives true, while "1.2" against "1.2.1" stops after two equal
					// segments and gives false.
					int oldIdentifier = i < oldVersionIdentifiers.length ? Integer.parseInt(oldVersionIdentifiers[i])
							: -1;
					if (newIdentifier > oldIdentifier) {
						result = true;
						break;
					} else if (newIdentifier < oldIdentifier) {
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Reads the whole response body as UTF-8 and returns it, or returns null when fetchData gives
	 * no stream or an exception occurs.
	 */
	protected String getUpdateResponse(String url, Context androidContext) {
		InputStream is = null;
		String response = null;

		try {
			is = fetchData(url, androidContext);

			if (null == is) {
				Log.e("Belmetix SDK", "Couldn't open stream to the destination path");
				return response;
			}

			if (is != null) {
				StringBuilder sb = new StringBuilder();

				try {
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"),
							BUFFERED_READER_SIZE);
					String line;

					while ((line = bufferedReader.readLine()) != null) {
						// readLine drops line terminators, so the lines are joined without
						// separators before JSON parsing.
						sb.append(line);
					}
				} finally {
					is.close();
				}

				response = sb.toString();
			}

		} catch (ClientProtocolException e) {
			Log.e("Belmetix SDK", "Error in fetching update package " + e.getMessage());
		} catch (IOException e) {
			Log.e("Belmetix SDK", "Error in fetching update package " + e.getMessage());
		} finally {
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					// Ignore the exception .
				}
			}

		}

		return response;
	}

	/**
	 * Single location shared by the download step and the extraction step.
	 */
	protected File getUpdatedPackageDir(Context androidContext) {
		return new File(androidContext.getFilesDir(), pflxStorageLocation);
	}

	/**
	 * Returns true only when the download finished and its MD5 matches the expected hash; in every
	 * other case the downloaded file is removed.
	 */
	protected boolean getUpdatedPackage(String url, String md5Checksum, Context androidContext) {
		InputStream is = null;
		OutputStream fos = null;
		File destination = null;
		boolean result = false;
		boolean isValidHash = false;

		try {
			is = fetchData(url, androidContext);

			if (null == is) {
				Log.e("Belmetix SDK", "Couldn't open stream to the destination path");
				return result;
			}

			PflxPackageUpdateHelper pflxPackageHelper = PflxPackageUpdateHelper.getInstance(androidContext);

			File destinationDir = getUpdatedPackageDir(androidContext);

			// Remove files from the package dir
			PflxPackageUpdateHelper.deleteDir(destinationDir);

			destinationDir.mkdir();
			destination = new File(destinationDir, pflxPackageHelper.getBelmetixPackageName());

			if (destination.exists()) {
				destination.delete();
			}

			fos = new FileOutputStream(destination);
			byte data[] = new byte[1024];
			int count;

			// Copies in 1024-byte chunks until read reports end of stream.
			while ((count = is.read(data)) > 0) {
				fos.write(data, 0, count);
			}

			// Marks a completed copy; hash validity is tracked separately, and both must hold for
			// success.
			result = true;
			String checkSumMd5 = checksum(destination);
			// A case-insensitive comparison lets an uppercase hash from the server match the
			// lowercase hex that checksum produces.
			isValidHash = md5Checksum.equalsIgnoreCase(checkSumMd5);

		} catch (ClientProtocolException e) {
			Log.e("Belmetix SDK", "Error in fetching update package " + e.getMessage());
		} catch (IOException e) {
			Log.e("Belmetix SDK", "Error in fetching update package " + e.getMessage());
		} finally {
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					// Ignore the exception in finally block.
				}
			}

			if (null != fos) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					// Ignore the exception in finally block.
				}

			}

			// Removes the file after a hash mismatch or after any exception thrown before the hash
			// was checked.
			if (destination != null && destination.exists() && !isValidHash) {
				destination.delete();
			}
		}

		return result && isValidHash;
	}

	/**
	 * Computes the file's MD5 as 32 lowercase hex characters, returning null on any exception; a
	 * null never equals the expected hash.
	 */
	private String checksum(File f) {

		try {
			InputStream is = new FileInputStream(f);
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[1024];
			int numRead = 0;

			do {
				numRead = is.read(buffer);
				if (numRead > 0) {
					digest.update(buffer, 0, numRead);
				}
			} while (numRead != -1);

			is.close();
			byte[] hash = digest.digest();
			if (hash == null) {
				return null;
			}

			String checkSumStr = "";

			for (int i = 0; i < hash.length; i++) {
				// Adding 0x100 forces three hex digits, and substring(1) keeps the last two with a
				// leading zero; for example, byte 0x0a gives 266, then "10a", then "0a".
				checkSumStr += Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1);

			}

			return checkSumStr;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// Logs the first progress value as a percentage.
		Log.d("Belmetix SDK",
				"Updated " + progress[0] + " %");
	}

	/**
	 * Builds a new client for each call and adds every header from VersionHelper. Any status other
	 * than 200 gives null; otherwise the caller receives the entity's content stream and must
	 * close it.
	 */
	private InputStream fetchData(String destinationPath, Context androidContext) throws ClientProtocolException,
			IOException {
		HttpParams httpParams = new BasicHttpParams();
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

		HttpGet httpGetMethod = new HttpGet(destinationPath);
		Map<String, String> requestHeaders = VersionHelper.getInstance(androidContext).getHeaders(androidContext);
		if (null != requestHeaders) {
			for (String key : requestHeaders.keySet()) {
				httpGetMethod.addHeader(key, requestHeaders.get(key));
			}
		}

		HttpResponse response = httpClient.execute(httpGetMethod);
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != 200)
			return null;

		return response.getEntity().getContent();

	}
}
