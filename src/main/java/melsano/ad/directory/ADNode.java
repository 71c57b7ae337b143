/*
 * Builds the LDAP name and starting attributes of a directory entry, and holds connection settings
 * that every node shares. A static block reads the host, bind account and search bases from a
 * properties file on the classpath, then fills connInfo for a simple-bind JNDI context. ctx is one
 * static context, so once any subclass opens it, every instance uses it. The constructors check
 * the naming attribute and its value, then put that pair and the objectClass values into atts.
 * getNodePath joins the pair with the base to form a DN.
 */
package melsano.ad.directory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.ldap.LdapContext;

/**
 * Base class for the different types of nodes of an active directory
 */
public class ADNode {

	/**
	 * Shared by all instances and subclasses; it stays null until a subclass opens a connection.
	 */
	protected static LdapContext ctx = null;
	public static final String CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
	public static String DEFAULT_HOST;
	public static final String DEFAULT_AUTHENTICATION_MODE = "simple";
	public static String DEFAULT_PORT;
	public static String DEFAULT_PRINCIPAL;
	public static String DEFAULT_CREDENTIALS;
	public static String USER_BASE;
	public static String DOMAIN_HOST;
	public static String DOMAIN_BASE;
	/**
	 * The JNDI environment filled in the static block; every shared connection binds with the
	 * principal and credentials stored here.
	 */
	public static Hashtable connInfo = new Hashtable<>(5);
	protected String base = null;
	protected String prefix = null;
	protected String name = null;
	protected BasicAttributes atts;
	static{
		InputStream inputStream = ADNode.class.getClassLoader().getResourceAsStream("melsano/ad/directory/ADparameter.properties");
		Properties properties = new Properties();
		try {
			properties.load(inputStream);
			DEFAULT_HOST = properties.getProperty("DEFAULT_HOST");
			DEFAULT_PORT = properties.getProperty("DEFAULT_PORT");
			DEFAULT_PRINCIPAL = properties.getProperty("DEFAULT_PRINCIPAL");
			DEFAULT_CREDENTIALS = properties.getProperty("DEFAULT_CREDENTIALS");
			USER_BASE = properties.getProperty("USER_BASE");
			DOMAIN_HOST = properties.getProperty("DOMAIN_HOST");
			DOMAIN_BASE = properties.getProperty("DOMAIN_BASE");
			// The URL carries only the host, so the LDAP provider's default port applies unless
			// DEFAULT_HOST includes one.
			String url = "ldap://" + DEFAULT_HOST + "/";
			connInfo.put(Context.INITIAL_CONTEXT_FACTORY, CONTEXT_FACTORY);
			connInfo.put(Context.SECURITY_AUTHENTICATION, DEFAULT_AUTHENTICATION_MODE); 
			connInfo.put(Context.PROVIDER_URL, url); 
			connInfo.put(Context.SECURITY_PRINCIPAL, DEFAULT_PRINCIPAL);
			connInfo.put(Context.SECURITY_CREDENTIALS, DEFAULT_CREDENTIALS);
		} catch (IOException e) {}
	}
	/**
	 * for use by derived classes.
	 */
	protected static String[] userAttributes = { "distinguishedName", "cn", "name", "uid", "sn", "givenname", "memberOf", "samaccountname","pwdLastSet","userAccountControl","userPrincipalName" };
	public ADNode() {
	}

	public ADNode(String prefix, String name) throws Exception {
		this(prefix, name, new String[] { "top", "person" }, null);
	}

	public ADNode(String prefix, String name, String base) throws Exception {
		this(prefix, name, new String[] { "top", "person" }, base);
	}

	public ADNode(String prefix, String name, String[] objectclass) throws Exception {
		this(prefix, name, objectclass, null);
	}

	/**
	 * Throws if prefix or name is null or empty, and objectclass must not be null.
	 * BasicAttributes(true) makes attribute IDs case-insensitive, so a later put of
	 * "samAccountName" replaces an entry of any casing.
	 */
	public ADNode(String prefix, String name, String[] objectclass, String base)	throws Exception {
		if (prefix != null && !prefix.equalsIgnoreCase("")) {
			this.prefix = prefix;
		} else {
			throw new Exception("PREFIX_CANNOT_BE_NULL");
		}

		if (name != null && !name.equalsIgnoreCase("")) {
			this.name = name;
		} else {
			throw new Exception("NAME_CANNOT_BE_NULL");
		}

		this.base = base;

		atts = new BasicAttributes(true);

		BasicAttribute cn = new BasicAttribute(prefix, name);

		atts.put(cn);

		BasicAttribute objclass = new BasicAttribute("objectClass");

		for (int i = 0, templength = objectclass.length; i < templength; i++) {
			objclass.add(objectclass[i]);
		}

		atts.put(objclass);

	}

	/**
	 * With prefix "CN", name "u1" and base "OU=Users,DC=a,DC=b" this returns
	 * "CN=u1,OU=Users,DC=a,DC=b"; a null or empty base gives only "CN=u1".
	 */
	public String getNodePath() {
		return prefix + "=" + name
				+ ((base == null || base.equals("") ? "" : "," + base));

	}

	/**
	 * Empty labels are skipped, so "a..b.local" and "a.b.local" both give "DC=a,DC=b,DC=local"; an
	 * empty input gives an empty string.
	 */
	public static String toDC(String domainName) {
		StringBuilder buf = new StringBuilder();
		for (String token : domainName.split("\\.")) {
			if (token.length() == 0)
				continue;
			if (buf.length() > 0)
				buf.append(",");
			buf.append("DC=").append(token);
		}

		return buf.toString();
	}

}
