/*
 * Signals that the LDAP server refused the bind credentials, as a narrower LdapClientException.
 */
package com.velrerio.net.ldap;

import javax.naming.NamingException;

/**
 * The LDAP server rejected the bind credentials.
 */
public class LdapAuthenticationException extends LdapClientException {

    public LdapAuthenticationException(String message, NamingException cause) {
        super(message, cause);
    }
}
