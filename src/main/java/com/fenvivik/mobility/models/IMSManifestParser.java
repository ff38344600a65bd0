/*
 * Finds a course's launch page by SAX-parsing imsmanifest.xml in the unpacked course folder. It
 * returns the href of the first resource element whose namespaced scormtype attribute is "sco".
 * The handler writes into the outer initialLaunchPage field, which findLaunchPage resets before
 * each parse, so one instance must not parse two manifests at once. A missing manifest throws
 * IOException, and parse failures, including no matching resource, are wrapped in
 * RuntimeException.
 */
package com.fenvivik.mobility.models;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class IMSManifestParser {

	private String initialLaunchPage;

	public String findLaunchPage(File explodedCourseDirectory)throws IOException {
		File manifest = new File(explodedCourseDirectory, "imsmanifest.xml");
		
		if(!manifest.exists()) throw new IOException("Missing manifest");
		
		initialLaunchPage = null;
		FileInputStream input = null;
		try {
			SAXParserFactory fac = SAXParserFactory.newInstance();
			// Namespace awareness is needed so that localName is filled in and scormtype can be
			// looked up by its namespace URI.
			fac.setNamespaceAware(true);
			XMLReader xr = fac.newSAXParser().getXMLReader();
			disableExternalEntities(xr);
			xr.setContentHandler(new IMSManifestHandler());
			input = new FileInputStream(manifest);
			xr.parse(new InputSource(input));
			return initialLaunchPage;
		} catch (Exception e) {
			System.out.println("Error retrieving initialLaunchPage: " + e.toString());
			// The handler's own RuntimeException from endDocument is caught here as well and
			// wrapped again.
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

	/**
	 * Turns off resolution of external general and parameter entities; a parser lacking these
	 * features parses with its defaults.
	 */
	private static void disableExternalEntities(XMLReader reader) {
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException ignored) {
			// parser does not support these features
		}
	}
	
	private class IMSManifestHandler extends DefaultHandler {

        @Override
        public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
            // The first SCO is the course's initial launch page.
            if (initialLaunchPage == null && isResourceElement(localName) && isSco(atts)) {
                initialLaunchPage = atts.getValue("href");
            }
        }

        @Override
        public void endDocument() throws SAXException {
            // Runs only after the whole document is read, so a manifest without any SCO resource
            // fails the call.
            if (initialLaunchPage == null) {
                throw new RuntimeException("Unable to find initial launch page");
            }
        }

	    private boolean isResourceElement(String name) {
		    return name != null && name.compareTo("resource") == 0;
	    }

	    private boolean isSco(Attributes atts) {
		    return "sco".equals(atts.getValue("http://www.adlnet.org/xsd/adlcp_rootv1p2", "scormtype"));
	    }
    
    }

	
}
