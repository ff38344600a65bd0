/*
 * Progress snapshot for a download. The constants name the current operation, and each instance
 * pairs one of them with a percentage and an HTTP status code. The two-argument constructor sets
 * the status code to 0 for reports that carry no HTTP result.
 */
package com.fenvivik.mobility.models;

public class DownloadStatus {
	public static final String SAVING = "saving";
	public static final String UNZIPPING = "unzipping";
	public static final String CANCELLED = "cancelled";
	public static final String ERROR = "error";
	public static final String MISSING_MANIFEST = "missing manifest";
	public static final String INSUFFICIENT_SPACE = "insufficient space";
	public static final String DOWNLOADING = "downloading";

	public String currentOperation;
	public int percentDownloaded;
	public int httpResponseStatusCode;

	public DownloadStatus(String currentOperation, int percentDownloaded) {
		this.currentOperation = currentOperation;
		this.percentDownloaded = percentDownloaded;
		this.httpResponseStatusCode = 0;
	}

	public DownloadStatus(String currentOperation, int percentDownloaded,
			int httpResponseStatusCode) {
		this.currentOperation = currentOperation;
		this.percentDownloaded = percentDownloaded;
		this.httpResponseStatusCode = httpResponseStatusCode;
	}
}
