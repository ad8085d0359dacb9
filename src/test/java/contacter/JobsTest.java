/*
 * Each test seeds account A through a GData ContactsService, calls a servlet with a Mockito-mocked
 * request and response, and then checks the captured redirect, the entries now on account B, and
 * the records read back through ContactLink and LastProcess. Accounts go in as "address (label)".
 * The success page echoes that raw parameter, while the recycle.jsp location holds bare addresses,
 * so sync() puts the labels back for each later pass.
 */
package contacter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.google.appengine.api.mail.MailServicePb.MailMessage;
import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalMailServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.appengine.tools.development.testing.LocalUserServiceTestConfig;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.contacts.ContactGroupFeed;
import com.google.gdata.data.contacts.GroupMembershipInfo;
import com.google.gdata.data.extensions.FullName;
import com.google.gdata.data.extensions.Name;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

import stubs.ContactsServer;

/**
 * Runs each job through the servlets against the Contacts API stand-in, with App Engine's local
 * datastore, users and mail services, all of them empty at the start of each test.
 */
public class JobsTest {

	private static final String A = "user-a@mail.example";
	private static final String B = "user-b@mail.example";

	private final LocalServiceTestHelper helper = new LocalServiceTestHelper(
			new LocalDatastoreServiceTestConfig(),
			new LocalUserServiceTestConfig(), new LocalMailServiceTestConfig());
	private ContactsService serviceA;
	private ContactsService serviceB;

	@Before
	public void setUp() throws Exception {
		ContactsServer.start();
		helper.setUp();
		serviceA = new OfflineAuthentication().getService(A);
		serviceB = new OfflineAuthentication().getService(B);
	}

	@After
	public void tearDown() {
		helper.tearDown();
	}

	@Test
	public void syncNewCopiesGroupsAndContactsWithTheirMemberships()
			throws Exception {
		// The 50 filler groups plus Friends give the expected nbG=51. My Contacts, which the
		// server makes for each account on first use, is not in that count, and nb=1 is Ann alone.
		for (int n = 0; n < 50; n++) {
			addGroup(serviceA, A, "Club " + n);
		}
		ContactGroupEntry group = addGroup(serviceA, A, "Friends");
		ContactEntry contact = addContact(serviceA, A, "Ann", group);

		assertEquals("/success.jsp?from=" + A + " (from)&to=" + B
				+ " (to)&nb=1&nbG=51", sync(A, B, false));

		ContactGroupEntry groupCopy = groupOn(serviceB, B, "Friends");
		ContactEntry copy = contactOn(serviceB, B, "Ann");
		assertNotNull(groupCopy);
		// The copy must belong to B's own Friends copy and B's own My Contacts, so memberships are
		// mapped to destination ids rather than carried over as A's hrefs.
		List<String> hrefs = new ArrayList<String>();
		for (GroupMembershipInfo membership : copy.getGroupMembershipInfos()) {
			hrefs.add(membership.getHref());
		}
		assertTrue(hrefs.contains(groupCopy.getId()));
		assertTrue(hrefs.contains(myContacts(serviceB, B).getId()));
		assertEquals(copy.getId(), new ContactLink(contact, B).getIdOnUser());
		assertEquals(groupCopy.getId(), new ContactLink(group, B).getIdOnUser());
		assertTrue(new LastProcess(A, B).getLastProcessedDate().getTime() > 0);
	}

	@Test
	public void syncChangesReplaceTheCopies() throws Exception {
		ContactGroupEntry group = addGroup(serviceA, A, "Team");
		// Bob and his copy come past the first pages of 500 of both accounts' feeds
		for (int n = 0; n < 500; n++) {
			// Nameless filler that contactOn skips through hasName().
			serviceA.insert(feed("contacts", A), new ContactEntry());
			serviceB.insert(feed("contacts", B), new ContactEntry());
		}
		ContactEntry contact = addContact(serviceA, A, "Bob", group);
		sync(A, B, false);

		group.setTitle(new PlainTextConstruct("Crew"));
		serviceA.update(new URL(group.getEditLink().getHref()), group);
		contact.getName().setFullName(new FullName("Bobby", null));
		serviceA.update(new URL(contact.getEditLink().getHref()), contact);
		assertTrue(sync(A, B, false).startsWith("/success.jsp?"));

		// The old name must be gone on B, so the copy was changed or replaced rather than joined
		// by a second copy.
		assertNull(contactOn(serviceB, B, "Bob"));
		ContactEntry copy = contactOn(serviceB, B, "Bobby");
		assertEquals(copy.getId(), new ContactLink(contact, B).getIdOnUser());
		assertNull(groupOn(serviceB, B, "Team"));
		assertEquals(new ContactLink(group, B).getIdOnUser(),
				groupOn(serviceB, B, "Crew").getId());
	}

	@Test
	public void syncDeletionsDeleteTheCopiesAndClearTheLinks()
			throws Exception {
		ContactGroupEntry group = addGroup(serviceA, A, "Old club");
		ContactEntry contact = addContact(serviceA, A, "Cid", null);
		sync(A, B, false);
		assertNotNull(contactOn(serviceB, B, "Cid"));

		// The server only marks these entries deleted and lists them just with showdeleted=true,
		// so this sync runs with showDeleted on.
		contact.delete();
		group.delete();
		assertTrue(sync(A, B, true).startsWith("/success.jsp?"));

		assertNull(contactOn(serviceB, B, "Cid"));
		assertNull(groupOn(serviceB, B, "Old club"));
		assertNull(new ContactLink(contact, B).getIdOnUser());
		assertNull(new ContactLink(group, B).getIdOnUser());
	}

	@Test
	public void syncGoesOnInPassesOfTwenty() throws Exception {
		// With passes of 20, the 25 contacts take pass 0 and pass 1, and the final page reports
		// nb=25, the total of both passes.
		for (int n = 0; n < 25; n++) {
			addContact(serviceA, A, "Dan " + n, null);
		}
		// The first request has no passNbr. The recycle location drops both labels and has no
		// showDeleted, since it is off here.
		assertEquals("/recycle.jsp?userIdFrom=" + A + "&userIdTo=" + B
				+ "&passNbr=0", redirect(new DoSyncServlet(), request(
				"userIdFrom", A + " (from)", "userIdTo", B + " (to)")));
		// what recycle.jsp posts next
		assertEquals("/success.jsp?from=" + A + " ()&to=" + B
				+ " ()&nb=25&nbG=0", redirect(new DoSyncServlet(), request(
				"userIdFrom", A + " ()", "userIdTo", B + " ()", "passNbr", "1")));
		assertEquals(25, serviceB.getFeed(feed("contacts", B),
				ContactFeed.class).getEntries().size());
		for (int n = 0; n < 25; n++) {
			assertNotNull(contactOn(serviceB, B, "Dan " + n));
		}

		// deletions past the first pass of 20
		for (int n = 19; n < 25; n++) {
			contactOn(serviceA, A, "Dan " + n).delete();
		}
		// Dan 19 to 24 are the last six added, and Dan 19 was the twentieth, the last one of the
		// first pass when they were copied.
		assertTrue(sync(A, B, true).startsWith("/success.jsp?"));
		for (int n = 19; n < 25; n++) {
			assertNull(contactOn(serviceB, B, "Dan " + n));
		}
	}

	@Test
	public void batchGetSyncsWithoutTheSuccessPage() throws Exception {
		addContact(serviceA, A, "Eve", null);
		// One servlet instance serves all three calls, so the final POST also checks that the
		// earlier GETs leave nothing in it that stops its redirect.
		DoSyncServlet servlet = new DoSyncServlet();
		HttpServletResponse resp = mock(HttpServletResponse.class);
		servlet.doGet(request("userIdFrom", A + " (from)", "userIdTo", B
				+ " (to)"), resp);

		verify(resp, never()).sendRedirect(anyString());
		assertNotNull(contactOn(serviceB, B, "Eve"));
		try {
			servlet.doGet(request("userIdFrom", "nobody@mail.example (x)",
					"userIdTo", B + " (to)"), resp);
			fail("a batch sync from an account without a password went through");
		} catch (RuntimeException expected) {
		}
		// a later sync from the page gets its success page again
		assertTrue(redirect(servlet, request("userIdFrom", A + " (from)",
				"userIdTo", B + " (to)")).startsWith("/success.jsp?"));
	}

	@Test
	public void printContactsListsNamesAndGroups() throws Exception {
		ContactGroupEntry group = addGroup(serviceA, A, "Band");
		ContactEntry contact = addContact(serviceA, A, "Fay", group);
		// System.out is swapped to catch the printout and put back in finally, so a failing
		// assertion cannot leave later tests printing into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			assertEquals("/welcome.jsp", redirect(new PrintContactsServlet(),
					request("userIdFrom", A + " (first)")));
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		// Expected lines: the contact as "NAME - ID = id", its group ids under "  Id: ", and each
		// group as "TITLE - id: id SYS? flag", with false for a user group.
		assertTrue(text.contains("Fay - ID = " + contact.getId()));
		assertTrue(text.contains("  Id: " + group.getId()));
		assertTrue(text.contains("Band - id: " + group.getId()
				+ " SYS? false"));
	}

	@Test
	public void copyAllContactsInsertsEveryContact() throws Exception {
		addContact(serviceA, A, "Gus", null);
		// On fresh accounts, before is 0 and onA is 1 (Gus), so B must end with exactly one entry.
		int before = serviceB.getFeed(feed("contacts", B), ContactFeed.class)
				.getEntries().size();
		int onA = serviceA.getFeed(feed("contacts", A), ContactFeed.class)
				.getEntries().size();

		ContactsActions.copyAllContacts(serviceA, A, serviceB, B);

		assertEquals(before + onA, serviceB.getFeed(feed("contacts", B),
				ContactFeed.class).getEntries().size());
		assertNotNull(contactOn(serviceB, B, "Gus"));
	}

	@Test
	public void listShowsTheLinkRowsOrSaysThereAreNone() throws Exception {
		assertEquals("/welcome.jsp?message=No Contact Links.", redirect(
				new ListSyncTableServlet(), request()));

		ContactEntry contact = addContact(serviceA, A, "Hal", null);
		sync(A, B, false);
		StringWriter page = new StringWriter();
		HttpServletResponse resp = mock(HttpServletResponse.class);
		// The page is caught through the mocked getWriter. The row's cells must come in this
		// order: name, source account, source id, a null cell, then the copy's id on B.
		when(resp.getWriter()).thenReturn(new PrintWriter(page));
		new ListSyncTableServlet().service(request(), resp);

		assertTrue(page.toString().contains("<td>Hal</td>\n<td>" + A
				+ "</td>\n<td>" + contact.getId() + "</td>\n<td>null</td>\n<td>"
				+ contactOn(serviceB, B, "Hal").getId() + "</td>"));
	}

	@Test
	public void failingSyncMailsItsStackTrace() throws Exception {
		// This account cannot sign in, so the sync fails. The servlet must rethrow a
		// RuntimeException and, before that, send exactly one mail whose body names the class of
		// that exception's cause.
		try {
			sync("nobody@mail.example", B, false);
			fail("a sync from an account without a password went through");
		} catch (RuntimeException expected) {
			List<MailMessage> sent = LocalMailServiceTestConfig
					.getLocalMailService().getSentMessages();
			assertEquals(1, sent.size());
			assertTrue(sent.get(0).getTextBody().contains(
					expected.getCause().getClass().getName()));
		}
	}

	/**
	 * Posts to the sync servlet, then what recycle.jsp posts for each pass it is sent to; gives the
	 * last redirect.
	 */
	private static String sync(String from, String to, boolean showDeleted)
			throws Exception {
		String passNbr = null;
		String deleted = showDeleted ? "on" : null;
		while (true) {
			// Each pass adds the "(from)" and "(to)" labels again, which the recycle location
			// leaves off.
			HttpServletRequest req = request("userIdFrom", from + " (from)",
					"userIdTo", to + " (to)", "showDeleted", deleted, "passNbr",
					passNbr);
			String location = redirect(new DoSyncServlet(), req);
			if (!location.startsWith("/recycle.jsp?")) {
				return location;
			}
			// The next passNbr is the location's plus one: "...&passNbr=0" gives "1". A recycle
			// location without a passNbr makes parseInt throw.
			passNbr = String.valueOf(Integer.parseInt(location.replaceAll(
					".*passNbr=(\\d+).*", "$1")) + 1);
			deleted = location.contains("&showDeleted=on") ? "on" : null;
		}
	}

	/**
	 * Arguments come in name, value pairs. A name that is not given, or is given a null value,
	 * reads as null from the mock. getMethod "POST" makes HttpServlet.service dispatch to doPost.
	 */
	private static HttpServletRequest request(String... namesAndValues) {
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getMethod()).thenReturn("POST");
		when(req.getRequestURI()).thenReturn("/");
		for (int i = 0; i < namesAndValues.length; i += 2) {
			when(req.getParameter(namesAndValues[i])).thenReturn(
					namesAndValues[i + 1]);
		}
		return req;
	}

	private static String redirect(HttpServlet servlet,
			HttpServletRequest req) throws Exception {
		HttpServletResponse resp = mock(HttpServletResponse.class);
		ArgumentCaptor<String> location = ArgumentCaptor.forClass(String.class);
		servlet.service(req, resp);
		// verify expects exactly one call, so a servlet that never redirects, or redirects twice,
		// fails here.
		verify(resp).sendRedirect(location.capture());
		return location.getValue();
	}

	private static ContactGroupEntry addGroup(ContactsService service,
			String account, String title) throws Exception {
		ContactGroupEntry group = new ContactGroupEntry();
		group.setTitle(new PlainTextConstruct(title));
		group.setContent(new PlainTextConstruct(title));
		return service.insert(feed("groups", account), group);
	}

	private static ContactEntry addContact(ContactsService service,
			String account, String fullName, ContactGroupEntry group)
			throws Exception {
		ContactEntry contact = new ContactEntry();
		contact.setName(new Name());
		contact.getName().setFullName(new FullName(fullName, null));
		contact.addGroupMembershipInfo(new GroupMembershipInfo(false, myContacts(
				service, account).getId()));
		if (group != null) {
			contact.addGroupMembershipInfo(new GroupMembershipInfo(false, group
					.getId()));
		}
		return service.insert(feed("contacts", account), contact);
	}

	private static ContactEntry contactOn(ContactsService service,
			String account, String fullName) throws Exception {
		// This is one GET of the whole feed, which the server gives in full when no max-results is
		// sent. The first entry with this full name wins.
		for (ContactEntry entry : service.getFeed(feed("contacts", account),
				ContactFeed.class).getEntries()) {
			if (entry.hasName()
					&& entry.getName().getFullName().getValue().equals(fullName)) {
				return entry;
			}
		}
		return null;
	}

	private static ContactGroupEntry groupOn(ContactsService service,
			String account, String title) throws Exception {
		for (ContactGroupEntry entry : service.getFeed(feed("groups", account),
				ContactGroupFeed.class).getEntries()) {
			if (entry.getTitle().getPlainText().equals(title)) {
				return entry;
			}
		}
		return null;
	}

	private static ContactGroupEntry myContacts(ContactsService service,
			String account) throws Exception {
		return groupOn(service, account, "My Contacts");
	}

	private static URL feed(String kind, String account) throws Exception {
		// The path splits into "", m8, feeds, kind, account and full, the six parts the server
		// needs for a whole-feed GET or POST. The server URL-decodes the account part.
		return new URL("http://www.google.com/m8/feeds/" + kind + "/" + account
				+ "/full");
	}
}
