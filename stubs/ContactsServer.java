/*
 * Stand-in for two Google services that are gone: ClientLogin (a sign-in service) at
 * https://www.google.com/accounts/ClientLogin and the Contacts Data API (v3) at
 * http://www.google.com/m8/feeds/ . It listens on 127.0.0.1:80 and :443, keeps the contacts and
 * groups of every account in memory, and reads and writes Atom with the GData library. A JVM
 * reaches it through -Djdk.net.hosts.file=stubs/hosts. It makes its TLS key when missing in the
 * file named by -Djavax.net.ssl.trustStore (password -Djavax.net.ssl.trustStorePassword), so a
 * client started with the same settings trusts it.
 */
package stubs;

import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.BaseFeed;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.ExtensionProfile;
import com.google.gdata.data.Link;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.contacts.ContactGroupFeed;
import com.google.gdata.data.contacts.SystemGroup;
import com.google.gdata.data.extensions.Deleted;
import com.google.gdata.util.common.xml.XmlWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ContactsServer implements HttpHandler {

	private static final Logger log = Logger.getLogger(ContactsServer.class
			.getName());
	private static final String BASE = "http://www.google.com/m8/feeds/";
	private static ContactsServer running;

	private final ExtensionProfile profile = new ContactsService("stand-in")
			.getExtensionProfile();
	private final Map<String, String> accountByToken = new HashMap<String, String>();
	/** Entries of each feed ("contacts/ACCOUNT", "groups/ACCOUNT") in the order they came. */
	private final Map<String, List<BaseEntry<?>>> feeds = new HashMap<String, List<BaseEntry<?>>>();
	private int lastId;

	public static void main(String[] args) throws Exception {
		start();
	}

	/** Starts the stand-in; where it runs already, empties it, as a new one would be. */
	public static synchronized void start() throws Exception {
		if (running != null) {
			running.feeds.clear();
			return;
		}
		String store = System.getProperty("javax.net.ssl.trustStore");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword")
				.toCharArray();
		if (!new File(store).exists()) {
			Process keytool = new ProcessBuilder(System.getProperty("java.home")
					+ "/bin/keytool", "-genkeypair", "-alias", "www.google.com",
					"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=www.google.com", "-ext", "SAN=dns:www.google.com",
					"-keystore", store, "-storetype", "PKCS12", "-storepass",
					new String(password), "-keypass", new String(password))
					.inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool could not make " + store);
			}
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(store), password);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory
				.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		System.setProperty("sun.net.httpserver.nodelay", "true"); // no 40 ms wait per reply
		ContactsServer handler = new ContactsServer();
		HttpsServer https = HttpsServer.create(new InetSocketAddress(
				"127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] {
				HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0),
				https }) {
			server.createContext("/", handler);
			server.start();
		}
		running = handler;
		log.info("Contacts API stand-in listening on 127.0.0.1:80 and :443");
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath();
			String method = exchange.getRequestMethod();
			if (path.equals("/accounts/ClientLogin")) {
				Map<String, String> form = parameters(new String(
						read(exchange.getRequestBody()), "UTF-8"));
				String passwd = form.get("Passwd");
				// Any non-empty Passwd signs in as the given Email with no check of the password,
				// unlike ClientLogin, which rejected wrong credentials.
				if (passwd == null || passwd.isEmpty()) {
					reply(exchange, 403, "text/plain", "Error=BadAuthentication\n");
				} else {
					String token = UUID.randomUUID().toString();
					accountByToken.put(token, form.get("Email"));
					// SID, LSID and Auth all carry the same token here, while ClientLogin issued
					// three different values.
					reply(exchange, 200, "text/plain", "SID=" + token + "\nLSID="
							+ token + "\nAuth=" + token + "\n");
				}
				return;
			}
			String authorization = exchange.getRequestHeaders().getFirst(
					"Authorization");
			String owner = authorization == null ? null : accountByToken
					.get(authorization.replace("GoogleLogin auth=", ""));
			// "", "m8", "feeds", kind, account, projection [, entry number]
			String[] parts = path.split("/");
			if (owner == null) {
				reply(exchange, 401, "text/plain", "Token invalid\n");
				return;
			}
			if (!path.startsWith("/m8/feeds/") || parts.length < 6
					|| !(parts[3].equals("contacts") || parts[3].equals("groups"))) {
				reply(exchange, 404, "text/plain", "Not found\n");
				return;
			}
			String kind = parts[3];
			String account = parts[4].equals("default") ? owner : URLDecoder
					.decode(parts[4], "UTF-8");
			List<BaseEntry<?>> entries = entries(kind, account);

			if (parts.length == 6 && method.equals("GET")) {
				writeFeed(exchange, kind, account, entries);
			} else if (parts.length == 6 && method.equals("POST")) {
				BaseEntry<?> entry = parse(kind, exchange.getRequestBody());
				store(kind, account, entry, String.valueOf(++lastId));
				entries.add(entry);
				writeEntry(exchange, 201, entry);
			} else {
				int index = indexOf(entries, parts.length == 7 ? parts[6] : null);
				if (index < 0) {
					reply(exchange, 404, "text/plain", "No such entry\n");
				} else if (method.equals("PUT")) {
					BaseEntry<?> entry = parse(kind, exchange.getRequestBody());
					store(kind, account, entry, parts[6]);
					entries.set(index, entry);
					writeEntry(exchange, 200, entry);
				} else if (method.equals("DELETE")) {
					// Marked, not dropped: showdeleted=true still lists it, content and all
					entries.get(index).setExtension(new Deleted());
					entries.get(index).setUpdated(DateTime.now());
					reply(exchange, 200, "text/plain", "");
				} else {
					reply(exchange, 405, "text/plain", "Method not allowed\n");
				}
			}
		} catch (Exception e) {
			log.log(Level.WARNING, "Request failed", e);
			reply(exchange, 400, "text/plain", e.toString());
		}
	}

	/** The entries of one feed; an account gets both feeds and its system group on first use. */
	private List<BaseEntry<?>> entries(String kind, String account) {
		if (!feeds.containsKey("groups/" + account)) {
			feeds.put("contacts/" + account, new ArrayList<BaseEntry<?>>());
			List<BaseEntry<?>> groups = new ArrayList<BaseEntry<?>>();
			feeds.put("groups/" + account, groups);
			ContactGroupEntry myContacts = new ContactGroupEntry();
			myContacts.setTitle(new PlainTextConstruct("My Contacts"));
			myContacts.setContent(new PlainTextConstruct("System Group: My Contacts"));
			myContacts.setSystemGroup(new SystemGroup("Contacts"));
			store("groups", account, myContacts, "Contacts");
			groups.add(myContacts);
		}
		return feeds.get(kind + "/" + account);
	}

	/** Gives the entry the id and links of entry number n of the feed, updated now. */
	private static void store(String kind, String account, BaseEntry<?> entry,
			String n) {
		String feed = BASE + kind + "/" + account.replace("@", "%40");
		entry.setId(feed + "/base/" + n);
		entry.getLinks().clear();
		entry.addLink(Link.Rel.SELF, Link.Type.ATOM, feed + "/full/" + n);
		entry.addLink(Link.Rel.ENTRY_EDIT, Link.Type.ATOM, feed + "/full/" + n);
		// Entries carry no ETag, and PUT and DELETE ignore If-Match, unlike Contacts API v3, which
		// tags each entry and can refuse a stale one with 412.
		entry.setEtag(null);
		entry.setUpdated(DateTime.now());
	}

	private static int indexOf(List<BaseEntry<?>> entries, String n) {
		for (int i = 0; n != null && i < entries.size(); i++) {
			if (entries.get(i).getId().endsWith("/base/" + n)) {
				return i;
			}
		}
		return -1;
	}

	private BaseEntry<?> parse(String kind, InputStream in) throws Exception {
		BaseEntry<?> entry = kind.equals("groups") ? new ContactGroupEntry()
				: new ContactEntry();
		entry.parseAtom(profile, in);
		return entry;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void writeFeed(HttpExchange exchange, String kind, String account,
			List<BaseEntry<?>> entries) throws IOException {
		// Only updated-min, max-results, start-index and showdeleted are read. Others, such as q,
		// group or orderby, are ignored here, while the Contacts API honours them.
		Map<String, String> query = parameters(exchange.getRequestURI()
				.getRawQuery());
		long updatedMin = query.containsKey("updated-min") ? DateTime
				.parseDateTime(query.get("updated-min")).getValue() : 0;
		int maxResults = query.containsKey("max-results") ? Integer
				.parseInt(query.get("max-results")) : Integer.MAX_VALUE;
		int startIndex = query.containsKey("start-index") ? Integer
				.parseInt(query.get("start-index")) : 1;
		boolean showDeleted = "true".equals(query.get("showdeleted"));

		BaseFeed feed = kind.equals("groups") ? new ContactGroupFeed()
				: new ContactFeed();
		feed.setId(BASE + kind + "/" + account.replace("@", "%40") + "/full");
		feed.setTitle(new PlainTextConstruct(account + "'s " + kind));
		feed.setUpdated(DateTime.now());
		int matched = 0;
		for (BaseEntry<?> entry : entries) {
			if (entry.getUpdated().getValue() >= updatedMin
					&& (showDeleted || !entry.hasExtension(Deleted.class))
					&& ++matched >= startIndex) {
				if (feed.getEntries().size() == maxResults) {
					// the next page starts with this entry
					feed.addLink(Link.Rel.NEXT, Link.Type.ATOM, "http://www.google.com"
							+ exchange.getRequestURI().getRawPath() + "?"
							+ exchange.getRequestURI().getRawQuery().replaceAll(
									"&?start-index=\\d+", "") + "&start-index=" + matched);
					break;
				}
				feed.getEntries().add(entry);
			}
		}
		StringWriter out = new StringWriter();
		feed.generateAtom(new XmlWriter(out), profile);
		reply(exchange, 200, "application/atom+xml; charset=UTF-8", out.toString());
	}

	private void writeEntry(HttpExchange exchange, int status, BaseEntry<?> entry)
			throws IOException {
		StringWriter out = new StringWriter();
		entry.generateAtom(new XmlWriter(out), profile);
		reply(exchange, status, "application/atom+xml; charset=UTF-8", out.toString());
	}

	private static Map<String, String> parameters(String encoded)
			throws IOException {
		Map<String, String> parameters = new HashMap<String, String>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				parameters.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
						URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return parameters;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	private static void reply(HttpExchange exchange, int status, String type,
			String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
