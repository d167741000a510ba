// Stand-in for Appian's plug-in SDK: only what the plug-in calls.
package com.appiancorp.suiteapi.common.exceptions;

public class AppianException extends Exception {
	public AppianException(String message) {
		super(message);
	}
}
