package com.lornevo.framework.authc;

import java.util.Set;

/**
 * The one who is logged in
 */
public interface Subject {

    /**
     * the names of the subject's roles
     */
    Set<String> roles();
}
