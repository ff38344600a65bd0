/*
 * Contract for checking whether a network connection is currently usable.
 */
package com.fenvivik.mobility.services;

public interface ConnectionService {
    public boolean isNetworkAvailable();
}
