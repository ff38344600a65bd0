/*
 * Holds one failed approval: registration id and error code, with optional student name, course
 * name and message. Each constructor fills a subset and leaves the rest null, and none of them
 * sets errorMsg.
 */
package com.fenvivik.mobility.models;

import java.io.Serializable;

public class ApprovalError implements Serializable {
    
	private static final long serialVersionUID = 1L;
	
	public String regID;
    public String studentDisplayName;
    public String courseName;
    public String error;
    public String errorMsg;

    public ApprovalError (String regID, String error) {
        this.regID = regID;
        this.error = error;
    }

    public ApprovalError (String regID, String studentDisplayName, String courseName, String error) {
        this.regID = regID;
        this.studentDisplayName = studentDisplayName;
        this.courseName = courseName;
        this.error = error;
    }
    
    public ApprovalError () {
    }
    
    
}
