// Stand-in for Appian's plug-in SDK: only what the plug-in calls.
package com.appiancorp.services;

public interface ServiceContext {
}
