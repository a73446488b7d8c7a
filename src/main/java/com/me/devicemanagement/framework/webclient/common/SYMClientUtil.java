/*
 * Servlet helpers: the login ID comes from ApiFactoryProvider's auth service rather than from the
 * request, and the JSON response helper sets only the UTF-8 encoding.
 */
package com.me.devicemanagement.framework.webclient.common;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SYMClientUtil {

    public static Long getLoginId(HttpServletRequest request) {
        return ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
    }

    public static void writeJsonFormattedResponse(HttpServletResponse response) {
        response.setCharacterEncoding("UTF-8");
    }
}
