package com.fenvivik.mobility.views;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import java.util.ArrayList;

/**
 * WebView with a deferred destroy and URL and MIME helpers used to decide how media is played.
 */
public class GeoWebView extends WebView {

	public GeoWebView(Context context) {
		super(context);
	}

	
	@Override
	public void destroy() {
		
		// The view is hidden now and destroyed later. For example, a 3000 ms zoom-controls timeout
		// delays destruction to 4000 ms. new Handler() binds to the calling thread's Looper, so
		// destroy must be called from a Looper thread.
		setVisibility(View.GONE);
		long timeout = ViewConfiguration.getZoomControlsTimeout();
		
		Handler handler = new Handler();
		final Runnable destroyRunner = new Runnable() 
		{
			@Override
			public void run()
			{
				GeoWebView.super.destroy();
			}
		};
		
		//delay destruction until the zoom controls have timed out
		handler.postDelayed(destroyRunner, timeout + 1*1000);
		
	}
	
	/**
	 * The script is placed inside a double-quoted JS string. Unescaped double quotes or line
	 * breaks in it end the string early.
	 */
	public static final String EXECUTE_JAVASCRIPT_TEMPLATE = "javascript:(function() { " + 
	"var script=" +
	"document.createElement('script');" +
	"script.type='text/javascript';" +
	"script.innerText=\"%s\";" +
	"document.getElementsByTagName('head').item(0).appendChild(script);" +
	"})()";
	
	/**
	 * Executes a string as javascript by appending it as a script element to the page head.
	 * 
	 * @param javascript the script text
	 */
	public void executeJavascript(String javascript) {
		String urlCode = String.format(EXECUTE_JAVASCRIPT_TEMPLATE, javascript);
		this.loadUrl(urlCode);
	}

	/**
	 * Determines if a given media URL is for a video type played in the browser, based on file extension
	 * (.mp4 or .m4v).
	 * 
	 * @param mediaUrl The URL to examine 
	 * @return boolean true if the media URL is for a supported file type, false otherwise
	 */
	public boolean isUrlForSupportedVideo(String mediaUrl) {
		
		//video file extensions played in the WebView
		final ArrayList<String> supported = new ArrayList<String>();

		supported.add(".mp4");
		supported.add(".m4v");
	
		boolean isSupported = false;

		for (String mediaType : supported) {
			
			// The match can be anywhere in the URL and is case-sensitive. An index of 0 does not
			// count, so "a.mp4.html" matches, while ".MP4" and a bare ".mp4" do not.
			int matchIndex = mediaUrl.indexOf(mediaType);
			
			isSupported = matchIndex > 0;
			
			if (isSupported) break;
			
		}
		

		return isSupported;
	}
	
	/**
	 * Determine if a mimetype should be launched externally to be rendered by the
	 * appropriate system application.
	 * 
	 * @param mimeType - a valid mime type for the resource to be launched
	 * @return return true if the item should be launched externally, false otherwise.
	 */
	public boolean shouldLaunchExternally(String mimeType) {

		if (mimeType != null) {
			// mimeType must contain "/", or substring receives -1 and throws.
			String majorType = mimeType.substring(0, mimeType.indexOf("/"));

			// divert application, audio, and video to native handlers (we
			// support the rest internally)
			return majorType.equals("application") || majorType.equals("audio") || majorType.equals("video");
		} else {
			return false;
		}
	}
	
	public boolean isExternalUrl(String url) {
		// Matches both http and https. Every other scheme counts as not external.
		return url.startsWith("http");
	}
		
	/**
	 * Determines if a media file is an audio file, or not, based on file extension.
	 * 
	 * @param url The URL to examine 
	 * @return boolean true if the url is for a supported audio file type, false otherwise
	 * Audio extensions: mp3, aac, wav, ogg, 3gp
	 */
	public boolean isUrlForSupportedAudio(String url) {
		
		java.util.List<String> supportedTypes = new java.util.ArrayList<String>();
		
		supportedTypes.add(".mp3");
		supportedTypes.add(".aac");
		supportedTypes.add(".wav");
		supportedTypes.add(".ogg");
		supportedTypes.add(".3gp");
		
		//assume not supported
		boolean supported = false;
		
		for(String mediaType : supportedTypes) {
		
			// Same rule as isUrlForSupportedVideo: a case-sensitive match anywhere past index 0.
			int index = url.indexOf(mediaType);
			
			if (index > 0) {
			
				supported = true;
				
				break;
						
			}
			
			
		}
		
		return supported;
		
	}
	
	/**
	 * 
	 * @param url - the url for the resource
	 * @return a "video/" content type built from the url's file extension
	 */
	public String contentTypeForMedia(String url) {
	
		// For example, ".../clip.mp4" gives "video/mp4". Audio extensions still get "video/". A
		// query string is kept, as in "video/mp4?x=1", and a URL without a dot is used whole.
		String ext = url.substring(url.lastIndexOf(".")+1);
		
		return String.format("video/%s", ext);
	}
	
}
