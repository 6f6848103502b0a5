/*
 * Tests the LDAP wrapper end to end against an in-memory directory. The directory is seeded once
 * per class with a base entry, an ou=Users branch and two users, Ann and Bob. Each test builds a
 * JNDI environment that binds as the admin and opens a wrapper with from. It then runs one
 * search-and-close call and reads the returned enumeration. Two URLs are shared across tests: one
 * for the live server and one for a loopback port with no listener.
 */
package com.velrerio.net.ldap;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** Runs each job against the UnboundID in-memory LDAP server on a free loopback port. */
public class LdapContextOperationWrapperTest {

    private static final String BASE = "dc=ex,dc=com";
    private static final String ADMIN = "cn=admin," + BASE;
    private static final String ANN = "cn=Ann,ou=Users," + BASE;
    /**
     * Subtree scope with zero count and time limits (no limit), a null attribute list for all
     * attributes, and no returned objects or alias dereferencing.
     */
    private static final SearchControls SUBTREE = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, null, false, false);

    private static InMemoryDirectoryServer server;
    private static String url;
    private static String closedUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.addAdditionalBindCredentials(ADMIN, "pw");
        // Port 0 lets the system pick a free port, which is read back later through getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        // A null schema turns off schema checking, so entries with objectClass user are accepted
        // without a matching definition.
        config.setSchema(null);
        server = new InMemoryDirectoryServer(config);
        server.add("dn: " + BASE, "objectClass: domain", "dc: ex");
        server.add("dn: ou=Users," + BASE, "objectClass: organizationalUnit", "ou: Users");
        server.add("dn: " + ANN, "objectClass: user", "cn: Ann", "uid: ann");
        server.add("dn: cn=Bob,ou=Users," + BASE, "objectClass: user", "cn: Bob", "uid: bob");
        server.startListening();
        // The base DN in the URL roots every context at dc=ex,dc=com.
        url = "ldap://127.0.0.1:" + server.getListenPort() + "/" + BASE;
        // The socket holds a free port only long enough to learn its number; once it is closed
        // nothing listens there, so binds to closedUrl are expected to fail to connect.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedUrl = "ldap://127.0.0.1:" + closed.getLocalPort() + "/" + BASE;
        }
    }

    @AfterClass
    public static void stopServer() {
        // Passing true also closes any client connections still open.
        server.shutDown(true);
    }

    private static Hashtable<String, String> env(String providerUrl, String password) {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, providerUrl);
        // Every environment binds as the admin; only the URL and password differ between tests.
        env.put(Context.SECURITY_PRINCIPAL, ADMIN);
        env.put(Context.SECURITY_CREDENTIALS, password);
        return env;
    }

    /** Reads the results after the search method has closed the context. */
    private static List<String> names(NamingEnumeration<?> results) throws Exception {
        List<String> names = new ArrayList<>();
        while (results.hasMore()) {
            // getNameInNamespace gives the full DN, so results compare against absolute names such
            // as ANN.
            names.add(((SearchResult) results.next()).getNameInNamespace());
        }
        return names;
    }

    @Test
    public void fromReportsRejectedBindAndUnreachableServer() {
        Exception rejected = assertThrows(LdapAuthenticationException.class, () -> LdapContextOperationWrapper.from(env(url, "bad-pw")));
        assertTrue(rejected.getMessage().contains(ADMIN));
        // The bind DN must appear in the message, but the rejected password must not.
        assertFalse(rejected.getMessage().contains("bad-pw"));

        // assertThrows also accepts subclasses, so the message prefix is what marks this as a
        // connection failure rather than a rejected bind.
        Exception failed = assertThrows(LdapClientException.class, () -> LdapContextOperationWrapper.from(env(closedUrl, "pw")));
        assertTrue(failed.getMessage().startsWith("Failed to create LDAP context " + closedUrl));
    }

    @Test
    public void searchWithParametersMatchesValuesLiterally() throws Exception {
        assertEquals(List.of(ANN), names(LdapContextOperationWrapper.from(env(url, "pw"))
                .searchAndClose("(uid={0})", new Object[] {"ann"}, SUBTREE)));
        // The asterisk is passed as a parameter, so it must match as a literal value rather than a
        // wildcard; no entry has uid "*", giving an empty list.
        assertEquals(List.of(), names(LdapContextOperationWrapper.from(env(url, "pw"))
                .searchAndClose("(uid={0})", new Object[] {"*"}, SUBTREE)));
    }

    @Test
    public void searchWithPlainFilterReturnsMatchingEntries() throws Exception {
        assertEquals(List.of("cn=Bob,ou=Users," + BASE), names(LdapContextOperationWrapper.from(env(url, "pw"))
                .searchAndClose("(uid=bob)", SUBTREE)));
    }

    @Test
    public void searchBasedOnNamespacesFindsUserBelowContext() throws Exception {
        // Passing Ann's full DN must yield exactly that one entry.
        assertEquals(List.of(ANN), names(LdapContextOperationWrapper.from(env(url, "pw"))
                .searchBasedOnNamespacesAndClose(ANN, SUBTREE)));
    }

    @Test
    public void checkConnectionAnswersOrThrows() throws Exception {
        assertTrue(LdapContextOperationWrapper.checkConnection(env(url, "pw")));
        // A rejected password yields false, while an unreachable server throws instead.
        assertFalse(LdapContextOperationWrapper.checkConnection(env(url, "bad-pw")));
        assertThrows(LdapClientException.class, () -> LdapContextOperationWrapper.checkConnection(env(closedUrl, "pw")));
    }
}
