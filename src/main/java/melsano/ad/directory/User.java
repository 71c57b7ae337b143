/*
 * Holds the fields of one AD search result that the password-expiry code needs, copied once in the
 * constructor.
 */
package melsano.ad.directory;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

public class User {
	private String distinguishedName;
	private String samAccountName;
	private String commonName;
	private long pwdLastSet;
	private String userAccountControl; 
	/**
	 * Each of the five attributes must be present and pwdLastSet must parse as a long; if one is
	 * missing, its get call throws.
	 */
	public User(Attributes attr) throws NamingException{
		this.samAccountName = (String)(attr.get("samAccountName")).get();
		this.commonName = (String)(attr.get("cn")).get();
		this.distinguishedName = (String)(attr.get("distinguishedName")).get();
		this.pwdLastSet = Long.parseLong((String)(attr.get("pwdLastSet")).get());
		this.userAccountControl = (String)(attr.get("userAccountControl")).get();
	}
	
	public String getSamAccountName() {
		return samAccountName;
	}
	
	public String getCommonName() {
		return commonName;
	}
	
	public String getDistinguishedName() {
		return distinguishedName;
	}
	
	@Override
	public String toString(){
		return getDistinguishedName();
	}
	public long getPwdLastSet() {
		return pwdLastSet;
	}
	public String getUserAccountControl() {
		return userAccountControl;
	} 
}
