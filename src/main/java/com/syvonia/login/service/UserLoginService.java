/*
 * Authenticates mail users against an LDAP directory and reports each outcome as a
 * UserLoginConsequence carrying a ReturnInfo code and a "username-message" text. Every public
 * lookup builds a mail DN from the login name in the same way, reads the entry through the
 * injected mailLdapAccess, and works on the first returned attribute map. Password matching is
 * shared in checkUserPassword. The session-aware login stores uid and cn in the HttpSession, which
 * userLogout later clears. setMailLdapAccess must run before any lookup.
 */
package com.syvonia.login.service;

import com.syvonia.ldap.LdapAccessDao;

import java.util.List;
import java.util.Map;

import javax.naming.ldap.Rdn;
import javax.servlet.http.HttpSession;

public class UserLoginService {

    /**
     * Set only through setMailLdapAccess. A lookup before injection fails on the null reference:
     * the login methods report that as LOGIN_FAIL_OTHER, and getUserCnName returns "".
     */
    private LdapAccessDao mailLdapAccess;

    private SSHA ssha = SSHA.getInstance();

    private String  mailBasicDn                                     = "ou=Users,domainName=company.example,o=domains";

    /**
     * mailLdapAccess注入
     */
    public void setMailLdapAccess(LdapAccessDao mailLdapAccess) {

        this.mailLdapAccess = mailLdapAccess;
    }
    
    /**
     * 用户登录，成功后把uid和cn写入session
     */
    public UserLoginConsequence userLogin(String username,String passwd, HttpSession session){
        
        username = username.replace("_", ".");
        
        String dn = "mail="+Rdn.escapeValue(username)+"@company.example,"+mailBasicDn;
        
        String mailPasswdKey = "userPassword";
        
        Map<String, Object> userInfo = null;
        try{
            // Checks run in this order: no entry, no userPassword attribute, null password, then
            // mismatch. The first failing check decides the returned code.
            List<Map<String, Object>> userInfos = mailLdapAccess.listObjectEntryAttrVal(dn, null);
            if(userInfos == null || userInfos.isEmpty()){
                return new UserLoginConsequence(ReturnInfo.LOGIN_FAIL_NO_USERINFO, username+"-"+ReturnInfo.LOGIN_FAIL_NO_USERINFO_MSG);
            }
            userInfo = userInfos.get(0);
            if(!userInfo.containsKey(mailPasswdKey)){
                return new UserLoginConsequence(ReturnInfo.LOGIN_FAIL_ERROR_USERINFO, username+"-"+ReturnInfo.LOGIN_FAIL_ERROR_USERINFO_MSG);
            }
            if(passwd == null){
                return new UserLoginConsequence(ReturnInfo.LOGIN_FAIL_EMPTY_PASSWD, username+"-"+ReturnInfo.LOGIN_FAIL_EMPTY_PASSWD_MSG);
            }
            Object mailPasswd = userInfo.get(mailPasswdKey);
            if(!checkUserPassword(mailPasswd,passwd)){
                return new UserLoginConsequence(ReturnInfo.LOGIN_FAIL_PASSWD, username+"-"+ReturnInfo.LOGIN_FAIL_PASSWD_MSG);
            }
        }catch (Exception e) {
            e.printStackTrace();
            return new UserLoginConsequence(ReturnInfo.LOGIN_FAIL_OTHER, username+"-"+e.toString());
        }
        
        // Every failure path above returns, so userInfo is non-null here. The values are stored as
        // the map holds them, the same values getUserCnName treats as lists.
        session.setAttribute("username", userInfo.get("uid"));
        session.setAttribute("username_alias", userInfo.get("cn"));
        
        return new UserLoginConsequence(ReturnInfo.LOGIN_SUCCESS, username+"-"+ReturnInfo.LOGIN_SUCCESS_MSG);
    }
    
    /**
     * <p>用户登录</p>
     */
    public UserLoginConsequence userLogin(String username,String passwd){
        
        username = username.replace("_", ".");
        
        String dn = "mail="+Rdn.escapeValue(username)+"@company.example,"+mailBasicDn;
        
        String mailPasswdKey = "userPassword";
        
        Map<String, Object> userInfo = null;
        try{
            // Unlike the session variant, a null password is rejected before any directory read,
            // so it yields LOGIN_FAIL_EMPTY_PASSWD even for an unknown user.
            if(passwd == null){
                return new UserLoginConsequence(ReturnInfo.LOGIN_FAIL_EMPTY_PASSWD, username+"-"+ReturnInfo.LOGIN_FAIL_EMPTY_PASSWD_MSG);
            }
            List<Map<String, Object>> userInfos = mailLdapAccess.listObjectEntryAttrVal(dn, null);
            if(userInfos == null || userInfos.isEmpty()){
                return new UserLoginConsequence(ReturnInfo.LOGIN_FAIL_NO_USERINFO, username+"-"+ReturnInfo.LOGIN_FAIL_NO_USERINFO_MSG);
            }
            userInfo = userInfos.get(0);
            if(!userInfo.containsKey(mailPasswdKey)){
                return new UserLoginConsequence(ReturnInfo.LOGIN_FAIL_ERROR_USERINFO, username+"-"+ReturnInfo.LOGIN_FAIL_ERROR_USERINFO_MSG);
            }
            Object mailPasswd = userInfo.get(mailPasswdKey);
            if(!checkUserPassword(mailPasswd,passwd)){
                return new UserLoginConsequence(ReturnInfo.LOGIN_FAIL_PASSWD, username+"-"+ReturnInfo.LOGIN_FAIL_PASSWD_MSG);
            }
        }catch (Exception e) {
            e.printStackTrace();
            return new UserLoginConsequence(ReturnInfo.LOGIN_FAIL_OTHER, username+"-"+e.toString());
        }
        
        return new UserLoginConsequence(ReturnInfo.LOGIN_SUCCESS, username+"-"+ReturnInfo.LOGIN_SUCCESS_MSG);
    }
    
    /**
     * <p>获得用户CN</p>
     */
    public String getUserCnName(String username){
        
        username = username.replace("_", ".");
        
        String dn = "mail="+Rdn.escapeValue(username)+"@company.example,"+mailBasicDn;
        
        Map<String, Object> userInfo = null;
        try{
            List<Map<String, Object>> userInfos = mailLdapAccess.listObjectEntryAttrVal(dn, null);
            if(userInfos == null || userInfos.isEmpty()){
                return "";
            }
            userInfo = userInfos.get(0);
            // cn is read as a list and its first value is turned into a string. A missing or empty
            // cn throws, and the empty catch turns that into "".
            Object name =  ((List) userInfo.get("cn")).get(0);
            
            return name+"";
        }catch (Exception e) {
        }
        
        return "";
    }
    
    public void userLogout(String username, HttpSession session){
        
        // Attributes are removed before invalidate, because removeAttribute on an invalidated
        // session throws IllegalStateException.
        session.removeAttribute("username");
        session.removeAttribute("username_alias");
        session.invalidate();
    }
    /**
     * 验证密码是否一样：先按SSHA摘要比较，存储值不带{scheme}前缀时再按明文比较
     */
    private boolean checkUserPassword(Object ldappw, String inputpw) {

        boolean pass = false;

        if (ldappw == null) {
            ldappw = "";
        }

        // The stored userPassword is expected to be a list whose first element is raw bytes. A
        // null value becomes "" and then fails the List cast, which callers report as
        // LOGIN_FAIL_OTHER.
        ldappw = ((List) ldappw).get(0);

        String ldappasswd = new String((byte[]) ldappw);

        pass = ssha.checkDigest(ldappasswd, inputpw);

        // The plain comparison runs only when the digest check fails and the stored value has no
        // "{" scheme prefix. A stored "secret" with input "secret" passes here, while a stored
        // "{SSHA}..." value relies on the digest check alone.
        if (!pass && !ldappasswd.startsWith("{")) {
            pass = ldappasswd.equals(inputpw);
        }
        return pass;
    }
    
    /**
     * 0001->密码不正确,0002->密码为空,0003->没有找到用户信息,0005->LDAP中存在的用户信息不正确
     */
    class ReturnInfo{
        /**
         * The private constructor leaves the class as a holder of code and message constants.
         * LOGIN_FAIL_OTHER has no message partner because callers attach the exception's toString
         * text instead.
         */
        private ReturnInfo(){
            
        }
        /**
         * 成功
         */
        public static final String LOGIN_SUCCESS = "User-Login-0000";

        public static final String LOGIN_SUCCESS_MSG = "SUCCESS";
        /**
         * 密码不正确
         */
        public static final String LOGIN_FAIL_PASSWD = "User-Login-0001";
        
        public static final String LOGIN_FAIL_PASSWD_MSG = "密码不正确。";

        /**
         * 密码为空
         */
        public static final String LOGIN_FAIL_EMPTY_PASSWD = "User-Login-0002";

        public static final String LOGIN_FAIL_EMPTY_PASSWD_MSG = "用户密码不能为空。";
        /**
         * 没有找到用户信息
         */
        public static final String LOGIN_FAIL_NO_USERINFO = "User-Login-0003";
        
        public static final String LOGIN_FAIL_NO_USERINFO_MSG = "没有找到用户信息。";
        
        /**
         * LDAP中存在的用户信息不正确
         */
        public static final String LOGIN_FAIL_ERROR_USERINFO = "User-Login-0005";
        
        public static final String LOGIN_FAIL_ERROR_USERINFO_MSG = "LDAP中存在的用户信息不正确。";
        /**
         * 其他原因
         */
        public static final String LOGIN_FAIL_OTHER = "User-Login-1000";
    }
}
