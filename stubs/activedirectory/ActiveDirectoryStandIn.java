/*
 * Stand-in for Active Directory, for tests and tries: Active Directory can't be had here, so this
 * runs UnboundID's in-memory LDAP server (schema off) on localhost, set up from the
 * ADparameter.properties that ADNode loads, and plays the parts of AD that the library uses:
 * the domain entry with maxPwdAge and the Users container, a distinguishedName on each added entry,
 * StartTLS (self-signed certificate for localhost, in the key store TRUST_STORE that clients take
 * as their trust store), and unicodePwd, which becomes the password that binds check and stamps
 * pwdLastSet; as AD does, a simple bind with a name and an empty password binds anonymously. It is
 * not Active Directory.
 */
package activedirectory;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.cert.ManageCertificates;

import melsano.ad.directory.ADNode;

public class ActiveDirectoryStandIn {

	public static final String TRUST_STORE = System.getProperty("java.io.tmpdir") + "/ad-standin.jks";
	private static final String TRUST_STORE_PASSWORD = "changeit";
	// milliseconds from 1601-01-01, where Windows FILETIME starts, to 1970-01-01
	private static final long FILETIME_EPOCH_OFFSET = 11644473600000L;
	// 42 days in AD's negative 100-nanosecond units
	private static final String MAX_PWD_AGE = "-36288000000000";

	public static void main(String[] args) throws Exception {
		Files.deleteIfExists(Paths.get(TRUST_STORE));
		ResultCode made = ManageCertificates.main(null, null, System.err, "generate-self-signed-certificate", "--keystore", TRUST_STORE,
				"--keystore-password", TRUST_STORE_PASSWORD, "--keystore-type", "JKS", "--alias", "localhost",
				"--subject-dn", "CN=localhost", "--subject-alternative-name-dns", "localhost");
		if (made != ResultCode.SUCCESS) {
			throw new IllegalStateException("CANNOT_MAKE_CERTIFICATE " + made);
		}
		SSLUtil serverTls = new SSLUtil(new KeyStoreKeyManager(TRUST_STORE, TRUST_STORE_PASSWORD.toCharArray(), "JKS", "localhost"), null);

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(ADNode.DOMAIN_BASE);
		// With the schema off any attribute or object class is accepted, unlike Active Directory,
		// which refuses those its schema does not define.
		config.setSchema(null);
		config.addAdditionalBindCredentials(ADNode.DEFAULT_PRINCIPAL, ADNode.DEFAULT_CREDENTIALS);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("LDAP", InetAddress.getByName("localhost"),
				Integer.parseInt(ADNode.DEFAULT_PORT), serverTls.createSSLSocketFactory()));
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processAddRequest(InMemoryInterceptedAddRequest request) {
				AddRequest add = request.getRequest().duplicate();
				add.addAttribute("distinguishedName", add.getDN());
				request.setRequest(add);
			}

			@Override
			public void processModifyRequest(InMemoryInterceptedModifyRequest request) {
				List<Modification> mods = new ArrayList<>();
				for (Modification mod : request.getRequest().getModifications()) {
					if (mod.getAttributeName().equalsIgnoreCase("unicodePwd")) {
						String quoted = new String(mod.getValueByteArrays()[0], StandardCharsets.UTF_16LE);
						// Every unicodePwd change becomes a replace, so the old password in a
						// delete is never checked, unlike Active Directory, which refuses a wrong
						// one.
						mods.add(new Modification(ModificationType.REPLACE, "userPassword", quoted.substring(1, quoted.length() - 1)));
						mods.add(new Modification(ModificationType.REPLACE, "pwdLastSet",
								Long.toString((System.currentTimeMillis() + FILETIME_EPOCH_OFFSET) * 10000)));
					} else {
						mods.add(mod);
					}
				}
				request.setRequest(new ModifyRequest(request.getRequest().getDN(), mods));
			}

			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
				if (request.getRequest().getPassword().getValueLength() == 0) {
					request.setRequest(new SimpleBindRequest());
				}
			}
		});

		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.add("dn: " + ADNode.DOMAIN_BASE, "objectClass: top", "objectClass: domain", "maxPwdAge: " + MAX_PWD_AGE);
		server.add("dn: " + ADNode.USER_BASE, "objectClass: top", "objectClass: container");
		server.startListening();
		System.out.println("Active Directory stand-in on ldap://localhost:" + server.getListenPort() + "/, trust store " + TRUST_STORE);
	}
}
