/*
 * Supplies the shared services: demo mode rereads the mdm.demoMode system property on every call,
 * and each auth lookup gets a new SignInFilter.
 */
package com.me.devicemanagement.framework.server.factory;

import com.me.devicemanagement.framework.server.authentication.SignInFilter;

public class ApiFactoryProvider {

    public static DemoUtilAPI getDemoUtilAPI() {
        return () -> Boolean.getBoolean("mdm.demoMode");
    }

    public static AuthUtilAccessAPI getAuthUtilAccessAPI() {
        return new SignInFilter();
    }
}
