/*
 * Builds the target URL from configuration and the arguments, streams the file body with one PUT,
 * and reports success only for a 2xx reply. Each call opens and closes its own connection.
 */
package com.hp.hpl.ccs.jobserver.util;

import com.hp.hpl.ccs.helper.ConfigProperties;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Uploads files to the cloud storage at cloud.storage.url: HTTP PUT <url>/<bucket>/<dir>/<file name>.
 */
public class CloudUtil {
	private static final Log log = LogFactory.getLog(CloudUtil.class);

	/**
	 * Returns the stored file's URL, or null when the upload fails. The storage keeps objects with
	 * no expiry, so expiredMilliseconds (which callers pass overflowed, negative) sets no limit.
	 */
	public static String uploadFileToCloud(String localFilePath, String bucket, String dir, int expiredMilliseconds, String contentType) {
		File file = new File(localFilePath);
		// An empty or null dir adds no segment: base "<base>", bucket "b", dir "d" and file
		// "/tmp/x.pdf" give "<base>/b/d/x.pdf", and dir null gives "<base>/b/x.pdf".
		String url = ConfigProperties.getInstance().getString("cloud.storage.url") + "/" + bucket + "/"
				+ (dir == null || dir.isEmpty() ? "" : dir + "/") + file.getName();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("PUT");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			// A fixed length sends the body straight from the file with a Content-Length header
			// instead of buffering all of it in memory.
			conn.setFixedLengthStreamingMode(file.length());
			OutputStream out = conn.getOutputStream();
			try {
				Files.copy(file.toPath(), out);
			} finally {
				// The body stream must be closed before getResponseCode so that the request is
				// complete.
				out.close();
			}
			int code = conn.getResponseCode();
			// Any 2xx code counts as stored, for example 200 or 201.
			if (code / 100 == 2) {
				return url;
			}
			log.error(":::[uploadFileToCloud]" + localFilePath + " -> " + url + " answered " + code);
		} catch (IOException e) {
			log.error(":::[uploadFileToCloud]" + localFilePath + " -> " + url + ", msg->" + e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}
}
