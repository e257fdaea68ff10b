/*
 * Bean of a logged-in user: username, an aad value with only a setter, and a role set that starts
 * empty and mutable until setRoles replaces it.
 */
package com.lornevo.framework.authc;

import java.util.HashSet;
import java.util.Set;

/**
 * The logged in user, as carried in a token's subject, e.g. {"username":"alice","roles":["admin"]}
 */
public class UserInfo implements Subject {
    private String username;
    private String aad;
    private Set<String> roles = new HashSet<>();

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setAad(String aad) {
        this.aad = aad;
    }

    public void setRoles(Set<String> roles) {
        this.roles = roles;
    }

    /**
     * Returns the held set itself, so changes by callers show in this object.
     */
    public Set<String> roles() {
        return roles;
    }
}
