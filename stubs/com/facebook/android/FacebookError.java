// Stand-in for Facebook's old Android SDK (com.facebook.android): only the members this app calls.
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
