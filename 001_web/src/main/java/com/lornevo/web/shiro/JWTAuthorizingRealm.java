/*
 * Shiro realm that authenticates JWT bearer tokens and supplies role-based authorization. For a
 * token that JwtUtil.isAadToken recognizes, the token is sent as a bearer header to a Graph "me"
 * endpoint, and a UserInfo is built from the returned email alone. Any other token is parsed by
 * JwtUtil, and its subject claim is read as JSON into a UserInfo. The user is stored through
 * Application.put and becomes the account principal with the token as credential, and its roles
 * are later returned by doGetAuthorizationInfo.
 */
package com.lornevo.web.shiro;

import com.alibaba.fastjson.JSONObject;
import com.lornevo.framework.authc.Subject;
import com.lornevo.framework.authc.UserInfo;
import com.lornevo.framework.extensions.Application;
import com.lornevo.web.common.JwtUtil;
import com.lornevo.web.shiro.authc.JWTAuthenticationToken;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;

import java.net.URI;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.ExpiredCredentialsException;
import org.apache.shiro.authc.SimpleAccount;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

/**
 * A authorizing realm for jwt token
 */
public class JWTAuthorizingRealm extends AuthorizingRealm {
    private static final String GRAPH_ME_URL = "https://graph.windows.net/me";
    /**
     * Default Graph endpoint, replaceable through setGraphMeUrl.
     */
    private String graphMeUrl = GRAPH_ME_URL;

    /**
     * Checks if this realm can handle JWT token
     */
    public boolean supports(AuthenticationToken token) {
        if (token != null && token instanceof JWTAuthenticationToken)
            return true;
        return false;
    }

    /**
     * get the authorization info
     */
    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        // The principal is the UserInfo placed in the SimpleAccount at authentication; only a
        // Subject instance contributes roles, and anything else yields an empty role set.
        Object object = principals.getPrimaryPrincipal();
        if (object instanceof Subject) {
            Subject user = (Subject) object;
            return new SimpleAuthorizationInfo(user.roles());
        } else {
            return new SimpleAuthorizationInfo(new HashSet());
        }

    }

    /**
     * Authenticates the JWT Token by the algorithm claimed.
     * 
     * @return SimpleAccount
     */
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        JWTAuthenticationToken jwtToken = (JWTAuthenticationToken) token;
        JwtUtil jwt = new JwtUtil();
        // Passes the token's flag into JwtUtil, so on a refresh request, where AccessControlFilter
        // sets the flag to false, a token past its expiry can still be parsed.
        jwt.setValidateExpired(jwtToken.isValidateExpired());
        UserInfo user = null;
        try {
            // A non-null result is the email taken from an Azure AD token and selects the Graph
            // branch; null sends the token to local JWT parsing.
            String email = JwtUtil.isAadToken(jwtToken.getToken());
            if (email != null) {// the azure ad token
                HttpClient httpclient = HttpClients.createDefault();

                URIBuilder builder = new URIBuilder(graphMeUrl);

                // Appends api-version=1.6 as a query parameter to the endpoint URI.
                builder.setParameter("api-version", "1.6");

                URI uri = builder.build();
                HttpGet request = new HttpGet(uri);
                request.setHeader("Authorization", "Bearer " + jwtToken.getToken());

                HttpResponse response = httpclient.execute(request);
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    EntityUtils.toString(entity);
                }
                user = new UserInfo();
                user.setAad(email);
                user.setUsername(email);

            } else {
                Claims claims = jwt.parseJWT(jwtToken.getToken());
                // The subject claim holds the UserInfo serialized as JSON; a null result means no
                // user was encoded, and it is reported as an unknown account.
                user = JSONObject.parseObject(claims.getSubject(), UserInfo.class);
               
                if (user == null) {
                    throw new UnknownAccountException();
                }
            }

            // Application.remove() in AccessControlFilter.postHandle clears what is stored here
            // once the request is handled.
            Application.put(user);
            // The raw token is the credential, and the realm name tags the account.
            SimpleAccount account = new SimpleAccount(user, jwtToken.getToken(), getName());
            account.addRole(user.roles());
            return account;
        } catch (ExpiredJwtException exp) {
            throw new ExpiredCredentialsException(exp.getMessage());
        } catch (Exception exp) {
            throw new ExpiredCredentialsException(exp.getMessage());
        }
    }

    public void setGraphMeUrl(String graphMeUrl) {
        this.graphMeUrl = graphMeUrl;
    }
}
