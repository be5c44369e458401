/*
 * Runs the login service against a live directory from the command line. One mock session is
 * shared between the session-based login and the logout, so their effects on it can be printed.
 */
package com.syvonia.login;

import org.springframework.mock.web.MockHttpSession;

import com.syvonia.ldap.LdapAccessDao;
import com.syvonia.login.service.UserLoginConsequence;
import com.syvonia.login.service.UserLoginService;

/**
 * 示例：参数为 ldapUrl bindDn bindPassword username [passwd]，依次运行各项功能并打印结果
 */
public class LoginExample {

    public static void main(String[] args) {

        UserLoginService service = new UserLoginService();
        service.setMailLdapAccess(new LdapAccessDao(args[0], args[1], args[2]));
        String username = args[3];
        // Fewer than four arguments fail at args[3]; with exactly four, the password is null.
        String passwd = args.length > 4 ? args[4] : null;
        MockHttpSession session = new MockHttpSession();

        UserLoginConsequence result = service.userLogin(username, passwd, session);
        System.out.println("userLogin: " + result.getCode() + " " + result.getMessage());
        System.out.println("session username: " + session.getAttribute("username")
                + ", username_alias: " + session.getAttribute("username_alias"));
        System.out.println("userLogin without session: " + service.userLogin(username, passwd).getMessage());
        System.out.println("getUserCnName: " + service.getUserCnName(username));
        // Logout runs last because it invalidates the session, and MockHttpSession rejects
        // attribute reads once it is invalid.
        service.userLogout(username, session);
        System.out.println("session invalidated: " + session.isInvalid());
    }
}
