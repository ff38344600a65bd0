/*
 * Downloads a course archive over HTTP into a temporary zip file in the application directory and
 * reports progress through a ProgressUpdater. downloadCourse calls send, which issues a GET with
 * an Authorization header and, on a 401, repeats it once without the header. The request and
 * response come back as a two-element array. CourseDownloadHandler then checks for status 200,
 * streams the body to disk while polling the updater for cancellation, and compares the byte count
 * with the declared content length. A non-200 status is reported to the updater as an error and
 * yields a null file rather than an exception.
 */
package com.fenvivik.mobility.models;

import android.os.SystemClock;

import com.google.inject.Inject;
import com.fenvivik.mobility.helpers.Globals;
import com.fenvivik.mobility.helpers.Logx;
import com.fenvivik.mobility.tasks.DownloadContentTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CoursewareAdapter extends AuthenticatedRequest {

	/**
	 * Injected; its applicationDirectory is where the temporary zip is created.
	 */
	@Inject LocalFileAdapter localFileAdapter;

	/**
	 * Returns null when the final status is not 200. Throws IOException when the stream fails or
	 * ends short, after the partial file has been deleted.
	 */
	public File downloadCourse(String contentUrl, DownloadContentTask.ProgressUpdater statusNotifier) throws IOException {
		Object[] objs = send(contentUrl, true);
		// Index 0 is the request and index 1 its response, as built by send; the request is kept
		// so the handler can abort it.
		HttpGet request = (HttpGet) objs[0];
		HttpResponse response = (HttpResponse) objs[1];

		Logx.d("CoursewareAdapter", "downloadCourse http response: " + response.getStatusLine());
		return new CourseDownloadHandler(statusNotifier, request).handleResponse(response);
	}

	// Retries once without credentials if the authorized request is rejected with 401
	private Object[] send(String contentUrl, boolean withCredentials) throws IOException {
		HttpGet request = new HttpGet(contentUrl);
		if(withCredentials){
			request.addHeader("Authorization", RestAuthorization.getAuthorization());
		}
		// A new client is built for each call, so the retry below runs on its own client.
		DefaultHttpClient client = new DefaultHttpClient();
		if(Globals.isShouldIgnoreSSLError()){
			client = getDefaultHttpClientForBypassingInvalidSSLCertificate();
		}
		HttpResponse response = client.execute(request);
		StatusLine statusLine = response.getStatusLine();
		// The withCredentials check limits the retry to one level: the second call passes false,
		// so a 401 there is returned as is.
		if (withCredentials && notAuthorized(statusLine)) {
			// The rejected response's connection is released before the retry.
			client.getConnectionManager().shutdown();
			return send(contentUrl, false);
		}
        return new Object[] {request, response};
	}

    private boolean notAuthorized(StatusLine statusLine) {
        return statusLine.getStatusCode() == HttpStatus.SC_UNAUTHORIZED;
    }

    private boolean successfulRequest(StatusLine statusLine){
    	return statusLine.getStatusCode() == HttpStatus.SC_OK;
    }
	
	private class CourseDownloadHandler implements ResponseHandler<File>{

		private DownloadContentTask.ProgressUpdater statusNotifier;
		private HttpGet request;

		public CourseDownloadHandler(DownloadContentTask.ProgressUpdater statusNotifier, HttpGet request) {
			this.statusNotifier = statusNotifier;
			this.request = request;
		}

		@Override
		public File handleResponse(HttpResponse response) throws IOException {
			
			// Stays null on a non-200 status, and that null is what the caller receives.
			File tempFile = null;
			if(!successfulRequest(response.getStatusLine())){
				sendErrorNotification(response.getStatusLine());
			}else{
				// getContentLength gives -1 when the server declares no length, and
				// writeContentToFile treats any negative length as unknown.
				long length = response.getEntity().getContentLength();
				HttpEntity entity = response.getEntity();
				FileOutputStream output = null;
				try {
					InputStream content = entity.getContent();
					// Named content*.zip inside applicationDirectory, which is the pattern
					// LocalFileAdapter.cleanTempFiles deletes.
					tempFile = File.createTempFile("content", ".zip", localFileAdapter.applicationDirectory);
					output = new FileOutputStream(tempFile);
					writeContentToFile(length, content, output);
					// Closed inside the try so that a failing close also reaches the catch and the
					// file is removed.
					output.close();
					IOUtils.closeQuietly(content);
				}catch (IOException e) {
					IOUtils.closeQuietly(output);
					FileUtils.deleteQuietly(tempFile);
					throw e;
				}
			}
			
			return tempFile;
		}

		private void sendErrorNotification(StatusLine statusLine) {
			// The HTTP status code travels as the third argument, with 0 as the percentage.
			statusNotifier.progress(DownloadStatus.ERROR, 0, statusLine.getStatusCode());
			statusNotifier.setErrorOccured();
		}

		private void writeContentToFile(long length,
				InputStream content, FileOutputStream output)
				throws IOException {
			// Declared as a double so the percentage division is floating point; for example,
			// 512,000 of 2,048,000 bytes gives 0.25 * 100 = 25.
			double bytesDownloaded = 0;
			byte[] buffer = new byte[2048];
			// The first progress report is due one second after copying starts.
			Long nextMinimumProgressUpdateTime = SystemClock.elapsedRealtime() + 1000;
			// Cancellation is checked only between reads, so a blocked read delays the stop until
			// data or the end of the stream arrives.
			while (!statusNotifier.cancelled()) {
				int bufferLength = content.read(buffer);
				if (bufferLength == -1) {
					break;
				}
				output.write(buffer, 0, bufferLength);
				bytesDownloaded += bufferLength;
				
				// Report progress at most once per second; -1 (unknown) without a content length
				if(SystemClock.elapsedRealtime() > nextMinimumProgressUpdateTime){
					int progress = length < 0 ? -1 : (int)((bytesDownloaded / length) * 100);
					Logx.d("CoursewareAdapter", "Downloaded " + progress + "% (" + bytesDownloaded + " / " + length + ")");
					statusNotifier.progress(DownloadStatus.DOWNLOADING, progress);
					nextMinimumProgressUpdateTime = SystemClock.elapsedRealtime() + 1000;
				}
			}

			if(statusNotifier.cancelled()){
				Logx.d("CoursewareAdapter", "Aborting http get request!");
				// Aborting drops the connection without reading the rest of the body.
				request.abort();
			}else if(length >= 0 && bytesDownloaded != length){
				Logx.d("CoursewareAdapter", "Downloaded size (" + bytesDownloaded + ") does not match entity size (" + length +")! Download incomplete!");
				request.abort();
				throw new IOException("Download incomplete");
			}else{
				// A length of -1 means the server sent none (chunked): the whole stream has been read.
				Logx.d("CoursewareAdapter", "Downloaded size matches entity size (" + bytesDownloaded + "). Download complete 100%");
				statusNotifier.progress(DownloadStatus.DOWNLOADING, 100);
			}
		}

	}
}
