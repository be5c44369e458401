/*
 * Reads one directory entry over JNDI and returns its attributes as plain Java maps. The
 * constructor fixes the connection settings once. Each read then opens its own bound context from
 * them, collects every returned attribute as a list of its values, and closes that context before
 * returning.
 */
package com.syvonia.ldap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class LdapAccessDao {

    /**
     * Connection settings shared by every read; each call builds a fresh context from them.
     */
    private Hashtable<String, String> env = new Hashtable<String, String>();

    /**
     * 以LDAP地址、绑定DN和绑定密码创建
     */
    public LdapAccessDao(String ldapUrl, String bindDn, String bindPassword) {

        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, ldapUrl);
        env.put(Context.SECURITY_PRINCIPAL, bindDn);
        env.put(Context.SECURITY_CREDENTIALS, bindPassword);
    }

    /**
     * 读取dn处的条目（attrIds为null时读取全部属性），每个属性对应其值的List；条目不存在时返回空列表
     */
    public List<Map<String, Object>> listObjectEntryAttrVal(String dn, String[] attrIds) throws NamingException {

        List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
        // Binding happens here, outside the try, so a connection or credential failure propagates
        // as a NamingException with no context left to close.
        DirContext ctx = new InitialDirContext(env);
        try {
            Map<String, Object> entry = new HashMap<String, Object>();
            NamingEnumeration<? extends Attribute> attrs = ctx.getAttributes(dn, attrIds).getAll();
            while (attrs.hasMore()) {
                Attribute attr = attrs.next();
                // Multi-valued attributes keep all their values, so two mail values become mail ->
                // [a, b].
                entry.put(attr.getID(), Collections.list(attr.getAll()));
            }
            entries.add(entry);
        } catch (NameNotFoundException e) {
            // 条目不存在
        } finally {
            ctx.close();
        }
        return entries;
    }
}
