/*
 * Maps a file name to a MIME type string by taking the text after its last dot. The Android
 * platform MimeTypeMap is asked first. Only when it has no entry does a private, case-insensitive
 * table of fixed extension-to-type pairs answer instead. A name with no extension raises a checked
 * exception, while an extension that neither source knows yields null, so callers must handle both
 * outcomes. The class keeps no state of its own.
 */
package com.fenvivik.mobility.helpers;

import android.webkit.MimeTypeMap;

/**
 * Determines the Mime Type of a file from its extension.
 *
 */
public class MimeTypeUtils {

	/**
	 * Checked exception signalling that the name had nothing after its last dot, or no dot at all.
	 * It carries no message or cause, so the type alone conveys the reason.
	 */
	public static class NoExtensionException extends Exception {
		/**
		 * Exception is Serializable, so a fixed version id keeps the serialized form of this
		 * subclass stable across recompiles.
		 */
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Returns the mime type of a file based on its extension.
	 *
	 * @param filename
	 *            The file name.
	 * @return The mime type of the file, or null if no mime type could be
	 *         determined.
	 * @throws NoExtensionException
	 *            If the file name has no extension.
	 */
	public static String getMimeType(String filename) throws NoExtensionException {
		// Starts empty so that a name without any dot skips extraction and falls through to the
		// exception branch below.
		String ext = "";
		// The last dot wins, so "photo.backup.jpg" gives "jpg" and "a.tar.gz" gives "gz". A null
		// filename throws NullPointerException here, before any lookup happens.
		int i = filename.lastIndexOf(".");

	    // A leading dot counts as a separator: ".profile" has i = 0 and yields "profile" as the
	    // extension.
	    if (i >= 0) {
	        // Everything after the dot is taken as is, including any path separators, so
	        // "dir.v2/readme" yields "v2/readme". A trailing dot, as in "report.", yields an empty
	        // string.
	        ext = filename.substring(i + 1);
	    }
	    // An empty extension, whether from no dot or a trailing dot, is treated the same as a
	    // missing one and goes to the exception.
	    if ((ext != null) && (ext.length() > 0)) {
	    	// getSingleton returns the shared platform instance, so nothing is built or cached by
	    	// this class between calls.
	    	MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
	    	// The platform map is consulted first, and its answer takes precedence over the local
	    	// table whenever it is non-null.
	    	String mimeType = mimeTypes.getMimeTypeFromExtension(ext);
	    	// Only a null from the platform triggers the fallback. For example, if the platform
	    	// has no entry for "pgn", the table returns "application/x-chess-pgn". The fallback
	    	// itself may also return null, and that null is passed straight back to the caller.
	    	return (mimeType != null) ? mimeType : getMimeTypeWhenNullFromExtension(ext);
	    } else {
	        // Thrown rather than returning null so that callers can tell a missing extension apart
	        // from one that is present but unrecognised.
	        throw new NoExtensionException();
	    }
	} // getMimeType()

	/**
	 * Fallback table consulted only after MimeTypeMap returns null. It expects the extension
	 * without its dot and compares it case-insensitively, so "JPG", "Jpg" and "jpg" all give
	 * "image/jpeg". Branches are tested from top to bottom and the first match returns, so an
	 * extension added further down is shadowed by any earlier branch that already lists it.
	 * Several extensions can share one type; for example, "bin", "exe" and "so" all map to
	 * "application/octet-stream". Anything unmatched returns null.
	 */
	private static String getMimeTypeWhenNullFromExtension(String ext) {
		// Entries are grouped by top-level type in this order: application, audio, chemical,
		// image, model, text, video, then x-conference. Placing a new entry within its group keeps
		// the chain searchable.
		if (ext.equalsIgnoreCase("ez")) return "application/andrew-inset";
		else if (ext.equalsIgnoreCase("atom")) return "application/atom+xml";
		else if (ext.equalsIgnoreCase("hqx")) return "application/mac-binhex40";
		else if (ext.equalsIgnoreCase("cpt")) return "application/mac-compactpro";
		else if (ext.equalsIgnoreCase("mathml")) return "application/mathml+xml";
		else if (ext.equalsIgnoreCase("doc")) return "application/msword";
		else if (ext.equalsIgnoreCase("bin") || ext.equalsIgnoreCase("class") || ext.equalsIgnoreCase("dll") || ext.equalsIgnoreCase("dmg") || ext.equalsIgnoreCase("dms") || ext.equalsIgnoreCase("exe") || ext.equalsIgnoreCase("lza") || ext.equalsIgnoreCase("lzh") || ext.equalsIgnoreCase("so")) return "application/octet-stream";
		else if (ext.equalsIgnoreCase("oda")) return "application/oda";
		else if (ext.equalsIgnoreCase("ogg")) return"application/ogg";
		else if (ext.equalsIgnoreCase("pdf")) return "application/pdf";
		else if (ext.equalsIgnoreCase("ai") || ext.equalsIgnoreCase("eps") || ext.equalsIgnoreCase("ps")) return "application/postscript";
		else if (ext.equalsIgnoreCase("rdf")) return "application/rdf+xml";
		else if (ext.equalsIgnoreCase("gram")) return "application/srgs";
		else if (ext.equalsIgnoreCase("grxml")) return "application/srgs+xml";
		else if (ext.equalsIgnoreCase("smi") || ext.equalsIgnoreCase("smil")) return "application/smil";
		else if (ext.equalsIgnoreCase("mif")) return "application/vnd.mif";
		else if (ext.equalsIgnoreCase("xul")) return "application/vnd.mozilla.xul+xml";
		else if (ext.equalsIgnoreCase("xls")) return "application/vnd.ms-excel";
		else if (ext.equalsIgnoreCase("ppt")) return "application/vnd.ms-powerpoint";
		else if (ext.equalsIgnoreCase("rm")) return "application/vnd.rn-realmedia";
		else if (ext.equalsIgnoreCase("wbxml")) return "application/vnd.wap.wbxml";
		else if (ext.equalsIgnoreCase("wmlc")) return "application/vnd.wap.wmlc";
		else if (ext.equalsIgnoreCase("wmlsc")) return "application/vnd.wap.wmlscriptc";
		else if (ext.equalsIgnoreCase("vxml")) return "application/voicexml+xml";
		else if (ext.equalsIgnoreCase("bcpio")) return "application/x-bcpio";
		else if (ext.equalsIgnoreCase("vcd")) return "application/x-cdlink";
		else if (ext.equalsIgnoreCase("pgn")) return "application/x-chess-pgn";
		else if (ext.equalsIgnoreCase("cpio")) return "application/x-cpio";
		else if (ext.equalsIgnoreCase("csh")) return "application/x-csh";
		else if (ext.equalsIgnoreCase("dcr") || ext.equalsIgnoreCase("dir") || ext.equalsIgnoreCase("dxr")) return "application/x-director";
		else if (ext.equalsIgnoreCase("dvi")) return "application/x-dvi";
		else if (ext.equalsIgnoreCase("spl")) return "application/x-futuresplash";
		else if (ext.equalsIgnoreCase("gtar")) return "application/x-gtar";
		else if (ext.equalsIgnoreCase("hdf")) return "application/x-hdf";
		else if (ext.equalsIgnoreCase("jnlp")) return "application/x-java-jnlp-file";
		else if (ext.equalsIgnoreCase("js")) return "application/x-javascript";
		else if (ext.equalsIgnoreCase("skd") || ext.equalsIgnoreCase("skm")) return "application/x-koan";
		else if (ext.equalsIgnoreCase("skp") || ext.equalsIgnoreCase("skt")) return "application/x-koan";
		else if (ext.equalsIgnoreCase("cdf") || ext.equalsIgnoreCase("nc")) return "application/x-netcdf";
		else if (ext.equalsIgnoreCase("sh")) return "application/x-sh";
		else if (ext.equalsIgnoreCase("shar")) return "application/x-shar";
		else if (ext.equalsIgnoreCase("swf")) return "application/x-shockwave-flash";
		else if (ext.equalsIgnoreCase("sit")) return "application/x-stuffit";
		else if (ext.equalsIgnoreCase("sv4cpio")) return "application/x-sv4cpio";
		else if (ext.equalsIgnoreCase("sv4crc")) return "application/x-sv4crc";
		else if (ext.equalsIgnoreCase("tar")) return "application/x-tar";
		else if (ext.equalsIgnoreCase("tcl")) return "application/x-tcl";
		else if (ext.equalsIgnoreCase("tex")) return "application/x-tex";
		else if (ext.equalsIgnoreCase("texi") || ext.equalsIgnoreCase("texinfo")) return "application/x-texinfo";
		else if (ext.equalsIgnoreCase("roff") || ext.equalsIgnoreCase("t") || ext.equalsIgnoreCase("tr")) return "application/x-troff";
		else if (ext.equalsIgnoreCase("man")) return "application/x-troff-man";
		else if (ext.equalsIgnoreCase("me")) return "application/x-troff-me";
		else if (ext.equalsIgnoreCase("ms")) return "application/x-troff-ms";
		else if (ext.equalsIgnoreCase("ustar")) return "application/x-ustar";
		else if (ext.equalsIgnoreCase("src")) return "application/x-wais-source";
		else if (ext.equalsIgnoreCase("xht") || ext.equalsIgnoreCase("xhtml")) return "application/xhtml+xml";
		else if (ext.equalsIgnoreCase("dtd")) return "application/xml-dtd";
		else if (ext.equalsIgnoreCase("xml") || ext.equalsIgnoreCase("xsl")) return "application/xml";
		else if (ext.equalsIgnoreCase("xslt")) return "application/xslt+xml";
		else if (ext.equalsIgnoreCase("zip")) return "application/zip";
		else if (ext.equalsIgnoreCase("au") || ext.equalsIgnoreCase("snd")) return "audio/basic";
		else if (ext.equalsIgnoreCase("kar") || ext.equalsIgnoreCase("mid") || ext.equalsIgnoreCase("midi")) return "audio/midi";
		else if (ext.equalsIgnoreCase("m4a") || ext.equalsIgnoreCase("m4b") || ext.equalsIgnoreCase("m4p")) return "audio/mp4a-latm";
		else if (ext.equalsIgnoreCase("mp2") || ext.equalsIgnoreCase("mp3") || ext.equalsIgnoreCase("mpga")) return "audio/mpeg";
		else if (ext.equalsIgnoreCase("aif") || ext.equalsIgnoreCase("aifc") || ext.equalsIgnoreCase("aiff")) return "audio/x-aiff";
		else if (ext.equalsIgnoreCase("m3u")) return "audio/x-mpegurl";
		else if (ext.equalsIgnoreCase("ra") || ext.equalsIgnoreCase("ram")) return "audio/x-pn-realaudio";
		else if (ext.equalsIgnoreCase("wav")) return "audio/x-wav";
		else if (ext.equalsIgnoreCase("pdb")) return "chemical/x-pdb";
		else if (ext.equalsIgnoreCase("xyz")) return "chemical/x-xyz";
		else if (ext.equalsIgnoreCase("bmp")) return "image/bmp";
		else if (ext.equalsIgnoreCase("cgm")) return "image/cgm";
		else if (ext.equalsIgnoreCase("gif")) return "image/gif";
		else if (ext.equalsIgnoreCase("ief")) return "image/ief";
		else if (ext.equalsIgnoreCase("jp2")) return "image/jp2";
		else if (ext.equalsIgnoreCase("jpe") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("jpg")) return "image/jpeg";
		else if (ext.equalsIgnoreCase("pct") || ext.equalsIgnoreCase("pic") || ext.equalsIgnoreCase("pict")) return "image/pict";
		else if (ext.equalsIgnoreCase("png")) return "image/png";
		else if (ext.equalsIgnoreCase("svg")) return "image/svg+xml";
		else if (ext.equalsIgnoreCase("djv") || ext.equalsIgnoreCase("djvu")) return "image/vnd.djvu";
		else if (ext.equalsIgnoreCase("wbmp")) return "image/vnd.wap.wbmp";
		else if (ext.equalsIgnoreCase("tif") || ext.equalsIgnoreCase("tiff")) return "image/tiff";
		else if (ext.equalsIgnoreCase("ras")) return "image/x-cmu-raster";
		else if (ext.equalsIgnoreCase("ico")) return "image/x-icon";
		else if (ext.equalsIgnoreCase("mac") || ext.equalsIgnoreCase("pnt") || ext.equalsIgnoreCase("pntg")) return "image/x-macpaint";
		else if (ext.equalsIgnoreCase("pnm")) return "image/x-portable-anymap";
		else if (ext.equalsIgnoreCase("pbm")) return "image/x-portable-bitmap";
		else if (ext.equalsIgnoreCase("pgm")) return "image/x-portable-graymap";
		else if (ext.equalsIgnoreCase("ppm")) return "image/x-portable-pixmap";
		else if (ext.equalsIgnoreCase("qti") || ext.equalsIgnoreCase("qtif")) return "image/x-quicktime";
		else if (ext.equalsIgnoreCase("rgb")) return "image/x-rgb";
		else if (ext.equalsIgnoreCase("xbm")) return "image/x-xbitmap";
		else if (ext.equalsIgnoreCase("xpm")) return "image/x-xpixmap";
		else if (ext.equalsIgnoreCase("xwd")) return "image/x-xwindowdump";
		else if (ext.equalsIgnoreCase("iges") || ext.equalsIgnoreCase("igs")) return "model/iges";
		else if (ext.equalsIgnoreCase("mesh") || ext.equalsIgnoreCase("silo") || ext.equalsIgnoreCase("msh")) return "model/mesh";
		else if (ext.equalsIgnoreCase("wrl") || ext.equalsIgnoreCase("vrml")) return "model/vrml";
		else if (ext.equalsIgnoreCase("ics") || ext.equalsIgnoreCase("ifb")) return "text/calendar";
		else if (ext.equalsIgnoreCase("css")) return "text/css";
		else if (ext.equalsIgnoreCase("html") || ext.equalsIgnoreCase("htm")) return "text/html";
		else if (ext.equalsIgnoreCase("asc") || ext.equalsIgnoreCase("txt")) return "text/plain";
		else if (ext.equalsIgnoreCase("rtf")) return "text/rtf";
		else if (ext.equalsIgnoreCase("rtx")) return "text/richtext";
		else if (ext.equalsIgnoreCase("sgm") || ext.equalsIgnoreCase("sgml")) return "text/sgml";
		else if (ext.equalsIgnoreCase("tsv")) return "text/tab-separated-values";
		else if (ext.equalsIgnoreCase("wml")) return "text/vnd.wap.wml";
		else if (ext.equalsIgnoreCase("wmls")) return "text/vnd.wap.wmlscript";
		else if (ext.equalsIgnoreCase("etx")) return "text/x-setext";
		else if (ext.equalsIgnoreCase("mp4")) return "video/mp4";
		else if (ext.equalsIgnoreCase("mpe") || ext.equalsIgnoreCase("mpeg") || ext.equalsIgnoreCase("mpg")) return "video/mpeg";
		else if (ext.equalsIgnoreCase("mov") || ext.equalsIgnoreCase("qt")) return "video/quicktime";
		else if (ext.equalsIgnoreCase("m4u") || ext.equalsIgnoreCase("mxu")) return "video/vnd.mpegurl";
		else if (ext.equalsIgnoreCase("dif") || ext.equalsIgnoreCase("dv")) return "video/x-dv";
		else if (ext.equalsIgnoreCase("m4v")) return "video/x-m4v";
		else if (ext.equalsIgnoreCase("avi")) return "video/x-msvideo";
		else if (ext.equalsIgnoreCase("movie")) return "video/x-sgi-movie";
		else if (ext.equalsIgnoreCase("ice")) return "x-conference/x-cooltalk";
		else return null;
	}

}
