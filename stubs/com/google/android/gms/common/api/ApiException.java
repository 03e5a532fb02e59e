// Stand-in for Google Play services' ApiException (play-services-base is not served): the error a failed Places call would carry; the Places replacement never fails.
package com.google.android.gms.common.api;

/**
 * Has no Status or getStatusCode, unlike the library's ApiException.
 */
public class ApiException extends Exception {}
