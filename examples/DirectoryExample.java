/*
 * Runs the account life cycle against a live directory: creates two accounts, reads back each
 * one's password expiry details, has the first user change the password (a wrong old one, then the
 * right one), has the admin reset the second, and removes both. Each operation gets its own
 * ADTaxPayer instance and ends with close.
 */
import javax.naming.ldap.LdapContext;

import melsano.ad.directory.ADTaxPayer;
import melsano.ad.directory.User;

/**
 * Uses the directory library as a caller would, against a running directory (here the stand-in of
 * stubs/), opening and closing the connection around each operation.
 */
public class DirectoryExample {

	public static void main(String[] args) throws Exception {
		String[] taxCodes = { "0101234567", "0109876543" };
		for (String taxCode : taxCodes) {
			ADTaxPayer payer = new ADTaxPayer(taxCode);
			// setUserPassword comes before create, the same order the tests use for a new account.
			payer.setUserPassword("First#Pass1");
			payer.open();
			payer.create();
			payer.close();
			System.out.println("created " + taxCode);
		}
		for (String taxCode : taxCodes) {
			ADTaxPayer payer = new ADTaxPayer(taxCode);
			User user = ADTaxPayer.getUser(taxCode, ADTaxPayer.Conn());
			System.out.println("found " + user + ": password expires " + payer.getDateTimePwdExpire(user).getTime()
					+ ", expired " + payer.isPwdExpire(user) + ", never expires " + payer.getPwdNeverExpire(user));
			payer.close();
		}

		ADTaxPayer first = new ADTaxPayer(taxCodes[0]);
		first.open();
		try {
			// Expected to throw on a wrong old password; the catch prints the refusal and the run
			// goes on.
			first.changePassByUser("Wrong#Pass9", "Second#Pass2");
		} catch (Exception e) {
			System.out.println("change by " + taxCodes[0] + " with a wrong old password refused: " + e.getMessage());
		}
		// Closed and reopened between the two attempts, as the tests do around each attempt.
		first.close();
		first.open();
		first.changePassByUser("First#Pass1", "Second#Pass2");
		first.close();
		System.out.println("password of " + taxCodes[0] + " changed by the user");

		ADTaxPayer second = new ADTaxPayer(taxCodes[1]);
		// changePassByAdmin takes no argument; the reset password comes from this setter.
		second.setUserPassword("Reset#Pass3");
		second.open();
		second.changePassByAdmin();
		second.close();
		System.out.println("password of " + taxCodes[1] + " reset by the admin");

		for (String taxCode : taxCodes) {
			ADTaxPayer payer = new ADTaxPayer(taxCode);
			LdapContext ctx = ADTaxPayer.Conn();
			payer.removeUser(ctx, ADTaxPayer.getUser(taxCode, ctx).getDistinguishedName());
			// Looks up again on the same context after the removal; the tests expect null for a
			// removed account.
			System.out.println("removed " + taxCode + ", look-up now gives " + ADTaxPayer.getUser(taxCode, ctx));
			payer.close();
		}
	}
}
