/*
 * Stand-in for the sign-in service: the signed-in user is the container's remote user
 * (BASIC auth against stubs/realm.properties), and login IDs come from the map below.
 */
package com.me.devicemanagement.framework.server.authentication;

import com.me.devicemanagement.framework.server.factory.AuthUtilAccessAPI;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class SignInFilter implements Filter, AuthUtilAccessAPI {

    private static final Map<String, Long> LOGIN_IDS = Map.of("admin", 1L, "guest", 2L);
    private static final ThreadLocal<String> LOGIN_NAME = new ThreadLocal<>();

    public void init(FilterConfig filterConfig) {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        LOGIN_NAME.set(((HttpServletRequest) request).getRemoteUser());
        try {
            chain.doFilter(request, response);
        } finally {
            LOGIN_NAME.remove();
        }
    }

    public void destroy() {
    }

    public String getLoginName() {
        return LOGIN_NAME.get();
    }

    public Long getLoginID() {
        return LOGIN_IDS.get(LOGIN_NAME.get());
    }
}
