/*
 * Declares lookups for a login name and its numeric login ID.
 */
package com.me.devicemanagement.framework.server.factory;

public interface AuthUtilAccessAPI {
    String getLoginName();

    Long getLoginID();
}
