/*
 * Tests ADTaxPayer against the in-memory server that ActiveDirectoryStandIn.main starts once for
 * the class. The tests cover connecting, refusing a wrong credential, creating and looking up an
 * account, admin reset, user change with refused cases, expiry reading and removal. Each test uses
 * its own account name, so the tests share the server but no entries. Whether a password took
 * effect is checked with the bind helper, which throws when it does not match.
 */
package melsano.ad.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.junit.BeforeClass;
import org.junit.Test;

import activedirectory.ActiveDirectoryStandIn;

/** The directory operations through ADTaxPayer, as its callers use it, against the stand-in of stubs/. */
public class ADTaxPayerTest {

	@BeforeClass
	public static void startDirectory() throws Exception {
		ActiveDirectoryStandIn.main(new String[0]);
		// The server's certificate is self-signed, so clients must trust the key store it was
		// written to; set before any TLS connection is made.
		System.setProperty("javax.net.ssl.trustStore", ActiveDirectoryStandIn.TRUST_STORE);
	}

	/**
	 * Returns the entry as the server stored it, so the assertions see the stored values and not
	 * the inputs.
	 */
	private static User create(String name, String password, boolean expired) throws Exception {
		ADTaxPayer payer = new ADTaxPayer(name);
		payer.setUserPassword(password);
		payer.setExpiredPassword(expired);
		payer.open();
		payer.create();
		payer.close();
		return lookUp(name);
	}

	private static User lookUp(String name) throws Exception {
		User user = ADTaxPayer.getUser(name, ADTaxPayer.Conn());
		// Close is called after the Conn lookup, from a new instance, the same pairing the other
		// lookups use.
		new ADTaxPayer().close();
		return user;
	}

	private static void bind(String dn, String password) throws NamingException {
		// Copies the library's connection settings, so the bind reaches the same server with the
		// same options, then swaps in the account and password; the constructor binds and throws
		// NamingException on a mismatch.
		Hashtable<Object, Object> env = new Hashtable<>(ADNode.connInfo);
		env.put(Context.SECURITY_PRINCIPAL, dn);
		env.put(Context.SECURITY_CREDENTIALS, password);
		new InitialLdapContext(env, null).close();
	}

	@Test
	public void connectsWithTheSettingsAndRefusesAWrongCredential() throws Exception {
		ADTaxPayer payer = new ADTaxPayer();
		payer.open();
		payer.close();
		assertNotNull(ADTaxPayer.Conn());
		payer.close();
		// put returns the previous value for the finally block to restore; connInfo is static, so
		// a left-over wrong value would break every later connection.
		Object credentials = ADNode.connInfo.put(Context.SECURITY_CREDENTIALS, "wrong");
		try {
			payer.open();
			fail("opened with a wrong credential");
		} catch (AuthenticationException e) {
			assertEquals("CONNECTION_FAIL", e.getMessage());
		} finally {
			ADNode.connInfo.put(Context.SECURITY_CREDENTIALS, credentials);
		}
	}

	@Test
	public void createsAnEnabledAccountWithItsPasswordAndLooksItUp() throws Exception {
		User user = create("0100000001", "First#Pass1", false);
		assertEquals("CN=0100000001," + ADNode.USER_BASE, user.getDistinguishedName());
		// Expected value for an account created with expired false, compared as a string.
		assertEquals("512", user.getUserAccountControl());
		// The server stamps pwdLastSet when unicodePwd is written, so a positive value shows the
		// password went through that attribute.
		assertTrue(user.getPwdLastSet() > 0);
		bind(user.getDistinguishedName(), "First#Pass1");
		assertNull(lookUp("0199999999"));
	}

	@Test
	public void adminResetsThePassword() throws Exception {
		String dn = create("0100000002", "First#Pass1", false).getDistinguishedName();
		ADTaxPayer payer = new ADTaxPayer("0100000002");
		payer.setUserPassword("Reset#Pass2");
		payer.open();
		payer.changePassByAdmin();
		payer.close();
		bind(dn, "Reset#Pass2");
	}

	@Test
	public void userChangesThePasswordOnlyWithTheRightOldOneAndANewOne() throws Exception {
		String dn = create("0100000003", "First#Pass1", false).getDistinguishedName();
		ADTaxPayer payer = new ADTaxPayer("0100000003");
		// Each row holds the old password, the new password and the expected message: same as old,
		// wrong old, and empty old, with the last two sharing a message. The server turns an
		// empty-password bind into an anonymous one that succeeds, so the empty row checks that it
		// is still refused.
		for (String[] refused : new String[][] { { "First#Pass1", "First#Pass1", "Mật khẩu mới giống mật khẩu cũ. Hãy đổi lại." },
				{ "Wrong#Pass9", "Second#Pass2", "Mật khẩu cũ không đúng. Hãy đổi lại." },
				{ "", "Second#Pass2", "Mật khẩu cũ không đúng. Hãy đổi lại." } }) {
			payer.open();
			try {
				payer.changePassByUser(refused[0], refused[1]);
				fail("changed with " + refused[0]);
			} catch (Exception e) {
				assertEquals(refused[2], e.getMessage());
			} finally {
				// Closed in finally, so each refused attempt ends its connection before the next
				// open.
				payer.close();
			}
		}
		// After three refusals the first password still binds.
		bind(dn, "First#Pass1");
		payer.open();
		payer.changePassByUser("First#Pass1", "Second#Pass2");
		payer.close();
		bind(dn, "Second#Pass2");
	}

	@Test
	public void passwordExpiresAfterMaxPwdAgeOrWhenReset() throws Exception {
		// An account created with expired true reads as expired at once.
		assertTrue(new ADTaxPayer().isPwdExpire(create("0100000004", "First#Pass1", true)));

		String dn = create("0100000005", "First#Pass1", false).getDistinguishedName();
		ADTaxPayer payer = new ADTaxPayer("0100000005");
		LdapContext ctx = ADTaxPayer.Conn();
		User user = ADTaxPayer.getUser("0100000005", ctx);
		// 42 days in 100-nanosecond units: 42 × 86,400 s × 10^7 = 36,288,000,000,000, the server's
		// maxPwdAge without its minus sign.
		assertEquals(42L * 24 * 3600 * 10000000, payer.getMaxPwdAge());
		// The difference between expiry and now, in milliseconds, is divided by 86,400,000 and
		// rounded, so a password set just now gives 42 days.
		long days = Math.round((payer.getDateTimePwdExpire(user).getTimeInMillis() - System.currentTimeMillis()) / 86400000.0);
		assertEquals(42, days);
		assertFalse(payer.isPwdExpire(user));
		assertFalse(payer.getPwdNeverExpire(user));

		// set on 1970-01-01, long past; then flagged as never expiring
		ctx.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, new BasicAttributes("pwdLastSet", "116444736000000000"));
		// With that pwdLastSet, the last set time plus 42 days lies long before now.
		assertTrue(payer.isPwdExpire(ADTaxPayer.getUser("0100000005", ctx)));
		// 66048 is 512, the value of a created account, plus 65536.
		ctx.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, new BasicAttributes("userAccountControl", "66048"));
		assertTrue(payer.getPwdNeverExpire(ADTaxPayer.getUser("0100000005", ctx)));
		payer.close();
	}

	@Test
	public void removesTheAccount() throws Exception {
		User user = create("0100000006", "First#Pass1", false);
		new ADTaxPayer("0100000006").removeUser(ADTaxPayer.Conn(), user.getDistinguishedName());
		new ADTaxPayer().close();
		assertNull(lookUp("0100000006"));
	}
}
