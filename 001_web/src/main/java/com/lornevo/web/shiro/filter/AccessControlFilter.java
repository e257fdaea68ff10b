/*
 * Shiro path filter that guards API paths with bearer-token login and keeps no session. The
 * configured token path passes without checks. Every other request must carry an "Authorization:
 * Bearer <token>" header, whose token is logged in through the Shiro subject and so reaches
 * JWTAuthorizingRealm. A failed check writes a 401 JSON body built by Response.status and stops
 * the chain, and postHandle clears the per-request user that the realm stored in Application.
 */
package com.lornevo.web.shiro.filter;

import com.alibaba.fastjson.JSON;
import com.lornevo.api.common.BaseResponse;
import com.lornevo.api.common.Response;
import com.lornevo.framework.extensions.Application;
import com.lornevo.web.shiro.authc.JWTAuthenticationToken;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.ExpiredCredentialsException;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.DefaultSubjectContext;
import org.apache.shiro.web.filter.PathMatchingFilter;
import org.apache.shiro.web.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessControlFilter extends PathMatchingFilter {

    private static final Logger log = LoggerFactory.getLogger(AccessControlFilter.class);
    public final static String TOKEN_URL = "/api/authorize/token";
    public final static String REFRESH_TOKEN_URL = "/api/authorize/refreshToken";
    public static final String BEARER_PREFIX = "Bearer ";
    public static final String AUTHORIZATION = "Authorization";

    private String tokenPath = TOKEN_URL;
    private String refreshTokenPath = REFRESH_TOKEN_URL;

    protected Subject getSubject(ServletRequest request, ServletResponse response) {
        return SecurityUtils.getSubject();
    }

    /**
     * Only the token path is allowed without a login; all other paths go on to onAccessDenied.
     */
    protected boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue)
            throws Exception {
        if (isTokenRequest(request, response))
            return true;
        else
            return false;
    }

    protected boolean onAccessDenied(ServletRequest request, ServletResponse response, Object mappedValue)
            throws Exception {
        HttpServletRequest httpRequest = (HttpServletRequest) request;

        String jwt = httpRequest.getHeader(AUTHORIZATION);
        if (jwt != null && jwt.startsWith(BEARER_PREFIX)) {
            try {
                int index = jwt.indexOf(" ");
                if (index == -1) {
                    onAccessFail(response, httpRequest);
                    return false;
                }
                // Takes everything after the first space and trims it, so "Bearer abc.def " gives
                // "abc.def".
                String token = jwt.substring(index + 1).trim();
                JWTAuthenticationToken authToken = new JWTAuthenticationToken(token);
                // On the refresh path expiry is not validated, so an expired token can still log
                // in there; every other path keeps the token's default.
                if (isRefreshTokenRequest(request, response)) { 
                    authToken.setValidateExpired(false);
                }
                // login throws on failure, and the realm's supports check routes this token type
                // to JWTAuthorizingRealm.
                getSubject(request, response).login(authToken);
                return true;
            } catch (ExpiredCredentialsException exp) {
                log.debug(exp.getMessage(), exp);
                onAccessFail(response, Response.status("2004", httpRequest.getLocale()));
                return false;
            } catch (Exception e) {
                log.debug(e.getMessage(), e);
                onAccessFail(response, httpRequest);
                return false;
            }
        } else {
            // A missing header, or one without the exact "Bearer " prefix with that case and
            // trailing space, is rejected with code 2005.
            onAccessFail(response, httpRequest);
            return false;
        }
    }

    protected void onAccessFail(ServletResponse response, HttpServletRequest httpRequest) throws IOException {
        onAccessFail(response, Response.status("2005", httpRequest.getLocale()));
    }

    protected void onAccessFail(ServletResponse response, BaseResponse msg) throws IOException {

        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // Both failure codes share HTTP 401; the code inside the JSON body tells expiry apart from
        // other failures.
        httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        httpResponse.setContentType("application/json;charset=UTF-8");
        httpResponse.getWriter().write(JSON.toJSONString(msg));
    }

    public boolean onPreHandle(ServletRequest request, ServletResponse response, Object mappedValue) throws Exception {
        // Tells Shiro not to create a session for this request, so authentication comes from the
        // header every time.
        request.setAttribute(DefaultSubjectContext.SESSION_CREATION_ENABLED, Boolean.FALSE);

        // Returning false stops the filter chain; in that case onAccessDenied has already written
        // the 401 response.
        if (isAccessAllowed(request, response, mappedValue)) {
            return true;
        } else if (onAccessDenied(request, response, mappedValue)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void postHandle(ServletRequest request, ServletResponse response) throws Exception {
        // Clears what JWTAuthorizingRealm placed through Application.put during login.
        Application.remove();
    }

    protected void saveRequest(ServletRequest request) {
        WebUtils.saveRequest(request);
    }

    protected boolean isTokenRequest(ServletRequest request, ServletResponse response) {
        // pathsMatch uses the filter's path matcher, so the stored paths are patterns compared
        // against the request path.
        return pathsMatch(getTokenUrl(), request);
    }

    protected boolean isRefreshTokenRequest(ServletRequest request, ServletResponse response) {
        return pathsMatch(getRefreshTokenUrl(), request);
    }

    public String getTokenUrl() {
        return tokenPath;
    }

    public void setTokenUrl(String tokenUrl) {
        this.tokenPath = tokenUrl;
    }

    public String getRefreshTokenUrl() {
        return refreshTokenPath;
    }

    public void setRefreshTokenUrl(String refreshTokenUrl) {
        this.refreshTokenPath = refreshTokenUrl;
    }

}
