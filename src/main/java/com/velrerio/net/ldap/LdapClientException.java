/*
 * Base checked exception for failed LDAP operations, keeping the underlying JNDI NamingException
 * as cause.
 */
package com.velrerio.net.ldap;

import javax.naming.NamingException;

/**
 * An LDAP operation failed; the cause is the JNDI exception behind it.
 */
public class LdapClientException extends Exception {

    public LdapClientException(String message, NamingException cause) {
        super(message, cause);
    }
}
