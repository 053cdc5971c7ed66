package com.torlavel.challenge.common.otto;

/**
 * Requests a connection to Google Fit.
 */
public class GoogleFitConnectEvent {
}
