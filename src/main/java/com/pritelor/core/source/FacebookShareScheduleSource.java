/*
 * An IShareScheduleSource with no members; only its class distinguishes it.
 */
package com.pritelor.core.source;

import com.pritelor.core.interfaces.IShareScheduleSource;

public class FacebookShareScheduleSource implements IShareScheduleSource {
}
