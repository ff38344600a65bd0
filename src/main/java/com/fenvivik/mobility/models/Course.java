package com.fenvivik.mobility.models;

import java.io.Serializable;

/**
 * A course as the server describes it, plus where its content was saved on this device. It travels
 * inside a Registration in Intent extras, so it is Serializable.
 */
public class Course implements Serializable {
	private static final long serialVersionUID = 1L;

	// Row id of the local registrations table, set when the registration is saved.
	public long id;
	public String courseId;
	public String name;
	public String description;
	// SCORM, Mobile Course or Document
	public String courseType;
	// For documents: doc, xls, ppt, pdf, html, txt, url, video, audio, image
	public String courseSubtype;
	// tracked, immediate or none
	public String courseTracking;
	public boolean courseNotifyOnDownload;
	public boolean courseCheckEligibility;
	public String docFilename;
	public String dateAssigned;
	public String contentUrl;
	public String contentPath;
	public String initialLaunchPage;
}
