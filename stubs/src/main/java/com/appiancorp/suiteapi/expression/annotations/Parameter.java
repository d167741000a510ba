// Stand-in for Appian's plug-in SDK: only what the plug-in calls.
package com.appiancorp.suiteapi.expression.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Parameter {
}
