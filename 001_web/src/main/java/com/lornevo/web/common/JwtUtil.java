package com.lornevo.web.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Base64;
import java.util.Properties;

/**
 * Reads the project's JWTs: HS256, signed with jwt.secret of jwt.properties
 */
public class JwtUtil {
    private static final String AAD_ISSUER = "https://sts.windows.net/";
    /**
     * Built once when the class loads, from jwt.properties. jjwt's hmacShaKeyFor throws for a
     * secret under 32 bytes (256 bits), and any failure here fails class initialization, so
     * JwtUtil cannot be used at all.
     */
    private static final Key KEY = Keys.hmacShaKeyFor(secret().getBytes(StandardCharsets.UTF_8));

    private boolean validateExpired = true;

    /**
     * @return the claims of a token signed with the secret
     * @throws ExpiredJwtException when it is expired, unless expiry is not validated
     */
    public Claims parseJWT(String token) {
        try {
            return Jwts.parserBuilder().setSigningKey(KEY).build().parseClaimsJws(token).getBody();
        } catch (ExpiredJwtException e) {
            // jjwt checks the signature before expiry, so claims returned below always come from a
            // token signed with KEY.
            if (validateExpired) {
                throw e;
            }
            return e.getClaims();
        }
    }

    public void setValidateExpired(boolean validateExpired) {
        this.validateExpired = validateExpired;
    }

    /**
     * @return the user's e-mail when Azure AD issued the token, else null; the signature is not checked
     */
    public static String isAadToken(String token) {
        // The payload is the second dot-separated part. Bad Base64 or bad JSON throws rather than
        // returning null.
        String[] parts = token.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        JSONObject claims = JSON.parseObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        String issuer = claims.getString("iss");
        if (issuer == null || !issuer.startsWith(AAD_ISSUER)) {
            return null;
        }
        // The first claim present wins, in this order.
        for (String claim : new String[] { "upn", "unique_name", "email" }) {
            if (claims.getString(claim) != null) {
                return claims.getString(claim);
            }
        }
        return null;
    }

    private static String secret() {
        Properties settings = new Properties();
        try (InputStream in = JwtUtil.class.getResourceAsStream("/jwt.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return settings.getProperty("jwt.secret");
    }
}
