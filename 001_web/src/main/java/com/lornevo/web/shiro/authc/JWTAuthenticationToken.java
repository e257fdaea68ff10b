package com.lornevo.web.shiro.authc;

import org.apache.shiro.authc.AuthenticationToken;

/**
 * A JWT token, sent as "Authorization: Bearer &lt;token&gt;"
 */
@SuppressWarnings("serial")
public class JWTAuthenticationToken implements AuthenticationToken {
    private final String token;
    /**
     * True by default, so an expired token is refused unless the flag is cleared.
     */
    private boolean validateExpired = true;

    public JWTAuthenticationToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /**
     * Principal and credentials are both the raw token string.
     */
    public Object getPrincipal() {
        return token;
    }

    /**
     * the token itself, as the realm's account holds it
     */
    public Object getCredentials() {
        return token;
    }

    public boolean isValidateExpired() {
        return validateExpired;
    }

    public void setValidateExpired(boolean validateExpired) {
        this.validateExpired = validateExpired;
    }
}
