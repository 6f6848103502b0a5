/*
 * Wraps one JNDI LDAP context built from an environment table. Construction opens the context at
 * once and turns authentication, missing-root and other naming failures into client exceptions.
 * Each search method runs one search and then closes the context in a finally block, so an
 * instance serves a single search. checkConnection opens and immediately closes a context to
 * report whether the login is accepted.
 */
package com.velrerio.net.ldap;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

class LdapContextOperationWrapper {

    /**
     * Assigned once by createLdapContext during construction; every search method closes it.
     */
    private LdapContext ctx;
    private final Hashtable<String, String> env;

    private LdapContextOperationWrapper(Hashtable<String, String> env) throws LdapClientException {
        this.env = env;
        createLdapContext();
    }

    static LdapContextOperationWrapper from(Hashtable<String, String> env) throws LdapClientException {
        return new LdapContextOperationWrapper(env);
    }

    /**
     * Testing connection validity.
     *
     * @return - True if connection is established or False if AuthenticationException is thrown
     * @throws LdapClientException if any other error occurs
     */
    static boolean checkConnection(Hashtable<String, String> env) throws LdapClientException {
        try {
            // A failed login yields false; other failures while opening propagate unchanged, and
            // only a failure while closing is wrapped here.
            new LdapContextOperationWrapper(env).ctx.close();
            return true;
        } catch (LdapAuthenticationException ae) {
            return false;
        } catch (NamingException e) {
            throw new LdapClientException("", e);
        }
    }

    NamingEnumeration<SearchResult> searchAndClose(String searchFilterExpr,
                                                   Object[] parameters,
                                                   SearchControls searchControls) throws NamingException {
        try {
            // The empty name searches from the context's own base; parameters fill the {0}, {1}
            // placeholders in the filter.
            return ctx.search("", searchFilterExpr, parameters, searchControls);
        } finally {
            ctx.close();
        }
    }

    NamingEnumeration<SearchResult> searchAndClose(String searchFilterExpr,
                                                   SearchControls searchControls) throws NamingException {
        try {
            return ctx.search("", searchFilterExpr, searchControls);
        } finally {
            ctx.close();
        }
    }

    /**
     * Searches for the user entry relative to the context's namespace: the context's own name
     * is stripped from the front of the user DN and the remainder is used as the search base.
     */
    NamingEnumeration searchBasedOnNamespacesAndClose(String userDn, SearchControls userSearchCtls) throws NamingException {

        try {
            Name userDnName = new LdapName(userDn);
            Name ctxName = new LdapName(ctx.getNameInNamespace());
            // LdapName index 0 is the rightmost RDN, so for user DN cn=Ann,ou=People,dc=ex,dc=com
            // and context name dc=ex,dc=com (size 2), getSuffix(2) gives cn=Ann,ou=People. An
            // empty context name keeps the whole DN.
            Name name = userDnName.getSuffix(ctxName.size());
            return ctx.search(name, "(objectClass=user)", userSearchCtls);
        } finally {
            ctx.close();
        }

    }

    private void createLdapContext() throws LdapClientException {

        try {
            // Null means no connection request controls are sent.
            ctx = new InitialLdapContext(env, null);
        } catch (AuthenticationException ex) {
            // Thrown as the authentication subtype so checkConnection can tell a rejected login
            // apart from other failures.
            throw new LdapAuthenticationException("Authentication failed, using login: '" + env.get(Context.SECURITY_PRINCIPAL) + "'", ex);
        } catch (NameNotFoundException ex) {
            throw new LdapClientException("Root not found: " + env.get(Context.PROVIDER_URL), ex);
        } catch (NamingException ex) {
            throw wrapNamingException(env.get(Context.PROVIDER_URL), ex);
        }
    }

    private LdapClientException wrapNamingException(String ldapUrl, NamingException ex) {
        return new LdapClientException("Failed to create LDAP context " + ldapUrl + ": " + ex.getExplanation(), ex);
    }


}
