/*
 * Checked exception that adds no fields or methods beyond those of Exception.
 */
package com.fenvivik.mobility.models;

public class UserAuthRequiredException extends Exception {

    private static final long serialVersionUID = 4909544578987161317L;

}
