/*
 * Tests the login service against an in-memory LDAP server, loaded once per class from an LDIF
 * file and reached through the real directory reader. The expected codes pin down how these cases
 * are reported: username lookup, stored password formats, missing or incomplete entries, null
 * passwords and an unreachable server.
 */
package com.syvonia.login.service;

import static com.syvonia.login.service.UserLoginService.ReturnInfo.*;
import static org.junit.Assert.*;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.syvonia.ldap.LdapAccessDao;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

public class UserLoginServiceTest {

    private static InMemoryDirectoryServer server;

    /**
     * Static so that startDirectory can configure it once for every test.
     */
    private static UserLoginService service = new UserLoginService();

    /**
     * JUnit 4 builds a new instance per test, so each test gets a fresh session.
     */
    private MockHttpSession session = new MockHttpSession();

    @BeforeClass
    public static void startDirectory() throws Exception {

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=domains");
        config.addAdditionalBindCredentials("cn=admin,o=domains", "admin-pw");
        // A null schema turns off schema checking, so the imported entries need not match a
        // standard schema.
        config.setSchema(null);
        server = new InMemoryDirectoryServer(config);
        // true clears existing entries before importing.
        server.importFromLDIF(true, "stubs/users.ldif");
        server.startListening();
        // The port is read back from the server rather than fixed.
        service.setMailLdapAccess(new LdapAccessDao("ldap://localhost:" + server.getListenPort(), "cn=admin,o=domains", "admin-pw"));
    }

    @AfterClass
    public static void stopDirectory() {

        server.shutDown(true);
    }

    @Test
    public void userLoginPutsUidAndCnIntoSession() {

        assertEquals(LOGIN_SUCCESS, service.userLogin("zhang_san", "zhangsan-pw", session).getCode());
        // Values come back as lists, as the directory reader stores them. The underscore login
        // name is expected to map to a stored name with a dot.
        assertEquals(Collections.singletonList("zhang.san"), session.getAttribute("username"));
        assertEquals(Collections.singletonList("Zhang San"), session.getAttribute("username_alias"));
    }

    @Test
    public void userLoginWithoutSession() {

        assertEquals(LOGIN_SUCCESS, service.userLogin("zhang.san", "zhangsan-pw").getCode());
    }

    @Test
    public void getUserCnName() {

        assertEquals("Zhang San", service.getUserCnName("zhang_san"));
        assertEquals("", service.getUserCnName("nobody"));
    }

    @Test
    public void userLogoutInvalidatesSession() {

        service.userLogin("zhang_san", "zhangsan-pw", session);
        service.userLogout("zhang_san", session);
        assertTrue(session.isInvalid());
    }

    @Test
    public void storedPasswordIsSshaOrPlainText() {

        assertEquals(LOGIN_FAIL_PASSWD, service.userLogin("zhang_san", "lisi-pw").getCode());
        assertEquals(LOGIN_SUCCESS, service.userLogin("li_si", "lisi-pw").getCode());
        assertEquals(LOGIN_FAIL_PASSWD, service.userLogin("li_si", "zhangsan-pw").getCode());
    }

    @Test
    public void userInfoMissingOrWithoutPassword() {

        assertEquals(LOGIN_FAIL_NO_USERINFO, service.userLogin("nobody", "x").getCode());
        assertEquals(LOGIN_FAIL_ERROR_USERINFO, service.userLogin("wang_wu", "x").getCode());
    }

    @Test
    public void nullPasswordIsCheckedAfterLookupOnlyWithSession() {

        assertEquals(LOGIN_FAIL_NO_USERINFO, service.userLogin("nobody", null, session).getCode());
        assertEquals(LOGIN_FAIL_EMPTY_PASSWD, service.userLogin("zhang_san", null, session).getCode());
        // Without a session, the null password is expected to fail before any lookup, so even an
        // unknown user gets the empty-password code.
        assertEquals(LOGIN_FAIL_EMPTY_PASSWD, service.userLogin("nobody", null).getCode());
    }

    @Test
    public void unreachableDirectoryIsOtherFailure() {

        UserLoginService unreachable = new UserLoginService();
        // Port 1 is expected to have no listener, so the connection fails and should map to the
        // generic failure code.
        unreachable.setMailLdapAccess(new LdapAccessDao("ldap://localhost:1", "cn=admin,o=domains", "admin-pw"));
        assertEquals(LOGIN_FAIL_OTHER, unreachable.userLogin("zhang_san", "zhangsan-pw", session).getCode());
    }
}
