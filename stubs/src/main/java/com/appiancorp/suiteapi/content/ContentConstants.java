// Stand-in for Appian's plug-in SDK: only what the plug-in calls.
package com.appiancorp.suiteapi.content;

public class ContentConstants {
	public static final Integer VERSION_CURRENT = -1;
}
