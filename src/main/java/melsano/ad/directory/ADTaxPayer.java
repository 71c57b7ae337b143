/*
 * Manages AD user accounts through the shared static context: it creates them, sets passwords as
 * admin or as the user, reads password-expiry state and finds users by account name. open or Conn
 * must run first, because every instance method except removeUser goes through ctx. Passwords are
 * encoded by getPassword and written only after StartTLS is negotiated on the connection, and the
 * TLS layer is closed in finally. Expiry checks combine a User's pwdLastSet with the domain's
 * maxPwdAge, converting both from AD's 100-nanosecond units.
 */
package melsano.ad.directory;

import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;
import javax.net.ssl.SSLContext;

public class ADTaxPayer extends ADNode {
	private static final int ADS_UF_DONT_EXPIRE_PASSWD = 0x00010000;
	/**
	 * Milliseconds between the AD time epoch and the Java epoch; subtracted after pwdLastSet has
	 * been scaled to milliseconds.
	 */
	private static final long DIFF_NET_JAVA_FOR_DATE_AND_TIMES = 11644473600000L;
	private static final int HUNDRED_NANOSECONDS_IN_SECOND = 10000000;
	private static final long SECONDS_IN_DAY = 60 * 60 * 24;

	private String givenName;
	private String displayName;
	private String description;
	private String userPrincipalName;
	private String mail;
	private String telephoneNumber;
	private String userPassword;
	private boolean expiredPassword = false;

	public void setExpiredPassword(boolean expiredPassword) {
		this.expiredPassword = expiredPassword;
	}

	public boolean isExpiredPassword() {
		return expiredPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public String getUserPrincipalName() {
		return userPrincipalName;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getMail() {
		return mail;
	}

	public void setTelephoneNumber(String telephoneNumber) {
		this.telephoneNumber = telephoneNumber;
	}

	public String getTelephoneNumber() {
		return telephoneNumber;
	}

	public ADTaxPayer() {
	}

	/**
	 * The node's DN becomes "CN=<name>," followed by USER_BASE, with the user objectClass chain.
	 */
	public ADTaxPayer(String name) throws Exception {
		super("CN", name, new String[] { "top", "user", "person", "organizationalPerson" }, USER_BASE);
	}

	/**
	 * Works in two steps because the entry has no password yet. First it is added disabled and
	 * marked as not needing a password. Then, over TLS, the password is set and userAccountControl
	 * is replaced with the normal-account value, which enables the account. NamingExceptions come
	 * out with "CANNOT_CREATE" before their message; other exceptions are wrapped.
	 */
	public void create() throws NamingException, Exception {
		StartTlsResponse tls = null;
		try {
			// In the shown code, only the no-argument constructor leaves atts null.
			if (atts == null) {
				atts = new BasicAttributes(true);
				BasicAttribute objclass = new BasicAttribute("objectClass");
				String[] oc = new String[] { "top", "user", "person", "organizationalPerson" };
				for (int i = 0, templength = oc.length; i < templength; i++) {
					objclass.add(oc[i]);
				}
				atts.put(objclass);
			}
			// The node name also serves as the logon name and the display name.
			atts.put("samAccountName", name);
			atts.put("displayName", name);
			if (expiredPassword) {
				atts.put("pwdLastSet", "0");
			}
			int UF_ACCOUNTDISABLE = 0x0002;
			int UF_PASSWD_NOTREQD = 0x0020;
			int UF_PASSWD_CANT_CHANGE = 0x0040;
			int UF_NORMAL_ACCOUNT = 0x0200;
			int UF_DONT_EXPIRE_PASSWD = 0x10000;
			int UF_PASSWORD_EXPIRED = 0x800000;

			// 0x200 + 0x20 + 0x800000 + 0x2 = 8389154, which means a normal account that is
			// disabled, needs no password and is flagged as expired.
			atts.put("userAccountControl", Integer.toString(UF_NORMAL_ACCOUNT + UF_PASSWD_NOTREQD + UF_PASSWORD_EXPIRED + UF_ACCOUNTDISABLE));
			String userName = getNodePath();
			ctx.createSubcontext(userName, atts);
			// The entry is added before TLS starts; only the password write that follows needs the
			// encrypted channel, because AD accepts unicodePwd only over one.
			tls = (StartTlsResponse) ctx.extendedOperation(new StartTlsRequest());
			try {
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, null, null);
				tls.negotiate(sc.getSocketFactory());
			} catch (NoSuchAlgorithmException e) {
			} catch (KeyManagementException e) {
			}

			ModificationItem[] mods = new ModificationItem[expiredPassword ? 3 : 2];
			mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("unicodePwd", getPassword(userPassword)));
			// Writing 512 on its own clears the disabled, not-required and expired bits set at
			// creation.
			mods[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("userAccountControl", Integer.toString(UF_NORMAL_ACCOUNT)));
			if (expiredPassword) {
				// setting the password stamps pwdLastSet, so it is set to 0 again after it
				mods[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pwdLastSet", "0"));
			}

			ctx.modifyAttributes(userName, mods);
		} catch (NamingException e) {
			e.printStackTrace();
			throw new NamingException("CANNOT_CREATE" + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e);
		} finally {
			if (tls != null) {
				tls.close();
			}
		}
	}

	/**
	 * Writes userPassword through the bound admin account, so it must be set first. It also resets
	 * userAccountControl to 512, which enables the account and clears any other flags such as
	 * don't-expire.
	 */
	public void changePassByAdmin() throws Exception {
		int UF_ACCOUNTDISABLE = 0x0002;
		int UF_PASSWD_NOTREQD = 0x0020;
		int UF_PASSWD_CANT_CHANGE = 0x0040;
		int UF_NORMAL_ACCOUNT = 0x0200;
		int UF_DONT_EXPIRE_PASSWD = 0x10000;
		int UF_PASSWORD_EXPIRED = 0x800000;
		StartTlsResponse tls = (StartTlsResponse) ctx.extendedOperation(new StartTlsRequest());
		try {
			try {
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, null, null);
				tls.negotiate(sc.getSocketFactory());
			} catch (NoSuchAlgorithmException e) {
			} catch (KeyManagementException e) {
			}

			ModificationItem[] mods = new ModificationItem[2];
			mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("unicodePwd", getPassword(userPassword)));
			mods[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("userAccountControl", Integer.toString(UF_NORMAL_ACCOUNT)));

			String userName = getNodePath();
			ctx.modifyAttributes(userName, mods);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("CANNOT_CHANGE_PASSWORD", e);
		} finally {
			tls.close();
		}
	}

	/**
	 * Checks the old password by binding as this user on a separate connection, then writes the
	 * new one through the shared admin context with a single replace, leaving userAccountControl
	 * unchanged. Equal passwords are rejected before any server call. Any NamingException during
	 * the test bind is reported as a wrong old password.
	 */
	public void changePassByUser(String oldPass, String newPass) throws Exception {
		int UF_NORMAL_ACCOUNT = 0x0200;

		if (oldPass.equals(newPass)) {
			throw new Exception("Mật khẩu mới giống mật khẩu cũ. Hãy đổi lại.");
		}
		
		String url = "ldap://" + DEFAULT_HOST + "/";
		Properties prop = new Properties();
		prop.put(Context.INITIAL_CONTEXT_FACTORY, CONTEXT_FACTORY);
		prop.put(Context.PROVIDER_URL, url);
		LdapContext userCtx = null;
		try {
			// the old password is sent only once TLS is up; an empty one would bind anonymously
			userCtx = new InitialLdapContext(prop, null);
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, null);
			((StartTlsResponse) userCtx.extendedOperation(new StartTlsRequest())).negotiate(sc.getSocketFactory());
			// The bind identity is the full DN from getNodePath, so the node must have been built
			// with the user's CN and base.
			userCtx.addToEnvironment(Context.SECURITY_PRINCIPAL, getNodePath());
			userCtx.addToEnvironment(Context.SECURITY_CREDENTIALS, oldPass);
			// reconnect performs the bind with the added principal and credentials over the TLS
			// session; a wrong password fails here.
			userCtx.reconnect(null);
			if(userCtx == null || oldPass.isEmpty()){
				throw new Exception("Mật khẩu cũ không đúng. Hãy đổi lại.");
			}
		} catch (NamingException ex) {
			throw new Exception("Mật khẩu cũ không đúng. Hãy đổi lại.");
		} finally {
			if (userCtx != null) {
				userCtx.close();
			}
		}
		StartTlsResponse tls = (StartTlsResponse) ctx.extendedOperation(new StartTlsRequest());
		try {	
			try {
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, null, null);
				tls.negotiate(sc.getSocketFactory());
			} catch (NoSuchAlgorithmException e) {
			} catch (KeyManagementException e) {
			}

			ModificationItem[] mods = new ModificationItem[1];
			mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("unicodePwd", getPassword(newPass)));
			String userName = getNodePath();
			ctx.modifyAttributes(userName, mods);
		} catch (Exception e) {
			throw new Exception("CANNOT_CHANGE_PASSWORD", e);
		} finally {
			tls.close();
		}
	}
	
	
	/**
	 * AD stores maxPwdAge on the domain object as a negative count of 100-ns intervals; flipping
	 * the sign gives callers a positive duration.
	 */
	public long getMaxPwdAge() throws NamingException{
		Attributes attrs = ctx.getAttributes(DOMAIN_BASE);
		long maxPwdAge = Long.parseLong((String) attrs.get("maxPwdAge").get());
		if(maxPwdAge < 0) maxPwdAge *=-1;
		return maxPwdAge;
	}
	public boolean getPwdNeverExpire(User user) throws NamingException{
		// For userAccountControl 66048 (0x10200) the 0x10000 bit is set, so this returns true; for
		// 512 it returns false.
		return (Long.parseLong(user.getUserAccountControl()) & ADS_UF_DONT_EXPIRE_PASSWD) == ADS_UF_DONT_EXPIRE_PASSWD;
	}
	public Calendar getDateTimePwdExpire(User user) throws NamingException{
		long adDateTime = user.getPwdLastSet();
		// pwdLastSet counts 100-ns intervals. Dividing by 10000 gives milliseconds from the AD
		// epoch, and subtracting the offset moves the value to the Java epoch.
		long milliseconds =  adDateTime / 10000  - DIFF_NET_JAVA_FOR_DATE_AND_TIMES;
		Date pwdLastSetDate = new Date(milliseconds);
		long maxPwdAge =  getMaxPwdAge();
		// For example, a maxPwdAge of 36288000000000 gives 3628800 seconds, which is 42 days;
		// partial days are dropped. Each call queries the domain object again.
		long maxPwdAgeSecs = maxPwdAge / HUNDRED_NANOSECONDS_IN_SECOND;
		int maxPwdAgeDays = (int) (maxPwdAgeSecs / SECONDS_IN_DAY);
		Calendar cal = Calendar.getInstance();
		cal.setTime(pwdLastSetDate);
		cal.add(Calendar.DATE, maxPwdAgeDays);
		return cal;
	}
	/**
	 * Expired only when the expiry moment lies strictly before now. The never-expire flag is read
	 * separately, by getPwdNeverExpire.
	 */
	public boolean isPwdExpire(User user) throws NamingException {
		if (user.getPwdLastSet() == 0)
			//User must reset password at next logon. so we should tell them that it has expired
			return true;
		Calendar cal = getDateTimePwdExpire(user);
		Calendar calCurrent = Calendar.getInstance();

		boolean isPwdExpire = false;
		if(cal.getTime().before(calCurrent.getTime())){
			isPwdExpire = true;
		}
		return isPwdExpire;
	}
	/**
	 * Searches the whole subtree under the domain DN built from DOMAIN_HOST and uses only the
	 * first match. It returns null when DOMAIN_HOST is unset, when nothing matches, or when the
	 * match lacks samAccountName. Other naming errors are wrapped in "CANNOT_GET_USER".
	 */
	public static User getUser(String username, LdapContext context)
			throws Exception {
		try {
			String domainName = DOMAIN_HOST;
			if (domainName == null) {
				return null;
			}

			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// Only these attributes come back, and the User constructor needs five of them to be
			// present.
			controls.setReturningAttributes(userAttributes);

			// the user name is passed as a filter argument so that it gets escaped
			NamingEnumeration<SearchResult> answer = context.search(toDC(domainName),
							"(& (samAccountName={0})(objectClass=user))", new Object[] { String.valueOf(username) }, controls);

			if (answer.hasMore()) {
				Attributes attr = answer.next().getAttributes();
				Attribute user = attr.get("samAccountName");
				if (user == null) {
					return null;
				} else {
					return new User(attr);
				}
			} else {
				return null;
			}
		} catch (PartialResultException e) {
			// AD ends a search from the domain root that finds no one with the referrals it does not follow
			return null;
		} catch (NamingException e) {
			throw new Exception("CANNOT_GET_USER", e);
		}
	}


	/**
	 * Deletes the entry at dn through the context passed in, not through the shared ctx.
	 */
	public void removeUser(LdapContext ctx,String dn) throws Exception {
		try {
			ctx.unbind(dn);
		} catch (Exception e) {
			throw new Exception("CANNOT_DELETE_USER :" , e);
		}
	}
	
	/**
	 * Replaces the shared ctx with a new context built from connInfo and also returns it.
	 */
	public static LdapContext Conn() throws Exception,NamingException {
		try {			
			ctx = new InitialLdapContext(getConnectionInfo(), null);
			return ctx;
			
		} catch (NamingException e) {
			throw new Exception("CONNECTION_FAIL", e);
		}
	}
	
	/**
	 * Does the same as Conn but returns nothing. Authentication failures are rethrown with short
	 * messages; other NamingExceptions pass through unchanged.
	 */
	public void open() throws AuthenticationException, Exception {
		try {
			ctx = new InitialLdapContext(getConnectionInfo(), null);
		} catch (AuthenticationNotSupportedException e) {
			throw new AuthenticationNotSupportedException(
					"CONNECTION_INFO_FAIL");
		} catch (AuthenticationException e) {
			throw new AuthenticationException("CONNECTION_FAIL");
		}
	}
	
	public static Hashtable getConnectionInfo() throws Exception {
		return connInfo;
	}


	/**
	 * AD expects unicodePwd as the password in double quotes, encoded as UTF-16LE: "ab" becomes
	 * four characters, which is eight bytes.
	 */
	private byte[] getPassword(String newPass) throws UnsupportedEncodingException {
		String quotedPassword = "\"" + newPass + "\"";
		return quotedPassword.getBytes("UTF-16LE");
	}

	/**
	 * Closes the shared context, so every instance loses the connection until open or Conn runs
	 * again; ctx itself is not set back to null.
	 */
	public void close() throws Exception {
		
		if(ctx != null) {
			try {
				ctx.close();
			} catch (Exception e) {
				throw new Exception("khong dong duoc ket noi");
			} finally{
                                Runtime.getRuntime().gc();
			}
		}
	}

}
