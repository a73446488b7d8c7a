/*
 * Declares a single check of whether demo mode is on.
 */
package com.me.devicemanagement.framework.server.factory;

public interface DemoUtilAPI {
    boolean isDemoMode();
}
