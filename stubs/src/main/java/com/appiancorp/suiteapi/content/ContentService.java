// Stand-in for Appian's plug-in SDK: only what the plug-in calls.
package com.appiancorp.suiteapi.content;

import com.appiancorp.suiteapi.common.exceptions.AppianException;

public interface ContentService {
	Long getVersionId(Long id, Integer version) throws AppianException;

	String getInternalFilename(Long id) throws AppianException;
}
