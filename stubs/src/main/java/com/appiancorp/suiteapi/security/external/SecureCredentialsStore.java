// Stand-in for Appian's plug-in SDK: only what the plug-in calls.
package com.appiancorp.suiteapi.security.external;

import java.util.Map;

public interface SecureCredentialsStore {
	Map<String, String> getSystemSecuredValues(String externalSystemKey);
}
