/*
 * Static helpers around the GData Contacts API that read contact and group feeds, copy contacts
 * between accounts, and insert single contacts or groups into a target account while recording the
 * link. Feeds are fetched by query, optionally only entries updated since a time and optionally
 * with deleted ones; getRecentContactUpdates follows next links so all pages end up in one feed.
 * storeNewEntry rewrites a contact's group hrefs to target groups through fixGroups, inserts it,
 * restores the source hrefs, then commits the new id through ContactLink. fixGroups and
 * storeNewEntry share the static saveExistingGroupHref array and read
 * DoSyncServlet.contactGroupArray, which must be filled beforehand.
 */
package contacter;

import com.google.gdata.client.Query;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.contacts.ContactGroupFeed;
import com.google.gdata.data.contacts.GroupMembershipInfo;
import com.google.gdata.data.extensions.Name;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.logging.Logger;

public class ContactsActions {

	private static final Logger log = Logger.getLogger(ContactsActions.class
			.getName());

	/**
	 * Returns only entries changed since startTime, read in pages of 500. With showDeleted,
	 * removed contacts are included so deletions can be carried over.
	 */
	public static ContactFeed getRecentContactUpdates(
			ContactsService myService, Date startTime, URL feedUrl,
			boolean showDeleted) throws ServiceException, IOException {
		Query myQuery = new Query(feedUrl);
		myQuery.setUpdatedMin(new DateTime(startTime));
		myQuery.setMaxResults(500);
		if (showDeleted) {
			myQuery.setStringCustomParameter("showdeleted", "true");
		}
		// The first page comes from the query; addNextPages then appends the rest.
		return addNextPages(myService, myService.query(myQuery, ContactFeed.class));
	}

	/**
	 * Adds the entries of every following page to the feed, so that it holds them all.
	 */
	static ContactFeed addNextPages(ContactsService myService, ContactFeed feed)
			throws ServiceException, IOException {
		// page walks forward while feed stays the first page and gathers all entries; a feed
		// without a next link is returned untouched.
		ContactFeed page = feed;
		while (page.getNextLink() != null) {
			page = myService.getFeed(new URL(page.getNextLink().getHref()),
					ContactFeed.class);
			feed.getEntries().addAll(page.getEntries());
		}
		return feed;
	}

	public static ContactGroupFeed getRecentGroupUpdates(
			ContactsService myService, Date startTime, URL feedUrl,
			boolean showDeleted) throws ServiceException, IOException {
		// Same filters as for contacts, but only the first page the service returns is used, with
		// no page size set.
		Query myQuery = new Query(feedUrl);
		myQuery.setUpdatedMin(new DateTime(startTime));
		if (showDeleted) {
			myQuery.setStringCustomParameter("showdeleted", "true");
		}
		return myService.query(myQuery, ContactGroupFeed.class);
	}

	/**
	 * Returns only the single page the service yields for a page size of 1000; next links are not
	 * followed.
	 */
	public static ContactFeed getAllContacts(ContactsService myService,
			URL feedUrl) throws ServiceException, IOException {
		Query myQuery = new Query(feedUrl);
		myQuery.setMaxResults(1000);
		return myService.query(myQuery, ContactFeed.class);
	}

	public static void copyAllContacts(ContactsService serviceFrom,
			String userIdFrom, ContactsService serviceTo, String userIdTo)
			throws ServiceException, IOException {
		// The source is always the authenticated account's default feed; userIdFrom only appears
		// in the log messages.
		URL fromUrl = new URL(
				"http://www.google.com/m8/feeds/contacts/default/full?max-results=1000");
		URL toUrl = new URL(
				"http://www.google.com/m8/feeds/contacts/" + userIdTo
						+ "/full?max-results=1000");
		ContactFeed fromResultFeed = serviceFrom.getFeed(fromUrl,
				ContactFeed.class);

		log.info("Attempting to copy " + fromResultFeed.getEntries().size()
				+ " entries from " + userIdFrom + " into " + userIdTo);
		int nbUpdt = 0;
		for (ContactEntry entry : fromResultFeed.getEntries()) {
			// Entries are inserted as read, group hrefs unchanged; a failing insert throws out of
			// the loop, so nbUpdt counts only the inserts that succeeded.
			serviceTo.insert(toUrl, entry);
			nbUpdt++;
		}
		log.info("Copied " + nbUpdt + " entries into " + userIdTo);
	}

	/**
	 * Source hrefs of the entry last passed to fixGroups, indexed like its membership list;
	 * storeNewEntry uses it to undo fixGroups' changes.
	 */
	static private String[] saveExistingGroupHref;

	/**
	 * Rewrites each group membership href of entry in place, from a source group id to the
	 * matching target group id, and returns the original hrefs.
	 */
	public static String[] fixGroups(ContactsService serviceFrom,
			ContactEntry entry, String userIdFrom, String userIdTo)
			throws ServiceException, IOException {

		// remember the existing ids
		int sizeBefore = entry.getGroupMembershipInfos().size();
		saveExistingGroupHref = new String[sizeBefore];
		for (int idx = 0; idx < sizeBefore; idx++) {
			GroupMembershipInfo group = entry.getGroupMembershipInfos()
					.get(idx);
			saveExistingGroupHref[idx] = group.getHref();

			// For each group, look up the ID in the ContactGroupArray
			for (int i = 0; i < DoSyncServlet.contactGroupArray.length; i++) {
				// Matches on the full group id; a membership not found in contactGroupArray keeps
				// its source href.
				if (DoSyncServlet.contactGroupArray[i].getId().equals(
						group.getHref())) { // match found
					// A system group has the same path in both accounts, so only the embedded
					// account is swapped.
					if (DoSyncServlet.contactGroupArray[i].hasSystemGroup()) {
						// the group is a system group, simply replace the user
						// id
						StringBuilder groupHref = new StringBuilder(group
								.getHref());
						groupHref = groupHref.replace(groupHref.indexOf("%40"),
								groupHref.indexOf("%40") + 3, "@"); // convert
																	// to
																	// "@"
						groupHref = groupHref.replace(
								groupHref.indexOf(userIdFrom),
								groupHref.indexOf(userIdFrom)
										+ userIdFrom.length(), userIdTo);
						groupHref = groupHref.replace(groupHref.indexOf("@"),
								groupHref.indexOf("@") + 1, "%40"); // revert to
																	// "%40"
						group.setHref(groupHref.toString());
					} else { // user-created group ?
						// The link table gives the target id of a user group; getIdOnUser is null
						// when no single row exists for it, and the href then becomes null.
						ContactLink groupLink = new ContactLink(
								DoSyncServlet.contactGroupArray[i], userIdTo);
						group.setHref(groupLink.getIdOnUser());
					}
					break;
				}
			} // end for
		} // end for (idx)
		return saveExistingGroupHref;
	}

	static void storeNewEntry(ContactsService serviceFrom,
			ContactEntry CRUDentry, String userIdFrom, ContactsService serviceTo,
			URL feedUrlTo, ContactLink contactLink) throws IOException,
			ServiceException {

		ContactEntry entryToAdd = new ContactEntry(CRUDentry);
		if (entryToAdd.hasGroupMembershipInfos()) { // go through the list of
													// group membership IDs
			saveExistingGroupHref = fixGroups(serviceFrom, CRUDentry,
					userIdFrom, contactLink.getUserIdTo());
		}
		// The insert returns the entry as stored by the server, whose id becomes the target id
		// recorded by commit.
		entryToAdd = serviceTo.insert(feedUrlTo, entryToAdd);
		if (entryToAdd.hasGroupMembershipInfos()) { // restore the original
													// group IDs
			for (int idx = 0; idx < CRUDentry.getGroupMembershipInfos().size(); idx++) {
				// Puts back the hrefs saved by fixGroups, by position, so CRUDentry again points
				// at source-account groups.
				GroupMembershipInfo group = CRUDentry
						.getGroupMembershipInfos().get(idx);
				group.setHref(saveExistingGroupHref[idx]);
			}
		}
		// commit closes the link's persistence manager, so contactLink cannot be used again.
		contactLink.commit(entryToAdd.getId());
	}

	static void storeNewGroupEntry(ContactGroupEntry CRUDGroupEntry,
			String userIdFrom, ContactsService serviceTo, URL feedUrlTo,
			ContactLink contactLink) throws IOException, ServiceException {

		// Groups carry no membership hrefs to rewrite, so the copy is inserted as it is.
		ContactGroupEntry entryToAdd = new ContactGroupEntry(CRUDGroupEntry);
		entryToAdd = serviceTo.insert(feedUrlTo, entryToAdd);
		contactLink.commit(entryToAdd.getId());
	}

	public static void printAllContacts(ContactsService myService)
			throws ServiceException, IOException {
		// PRINT CONTACTS
		URL feedUrl = new URL(
				"http://www.google.com/m8/feeds/contacts/default/full?max-results=1000");
		// Request the feed
		ContactFeed resultFeed = myService.getFeed(feedUrl, ContactFeed.class);

		// Print the results
		log.info("*** PRINTING CONTACTS FOR "
				+ resultFeed.getTitle().getPlainText() + " ***");
		// Contact details go to standard output; only the section headers go to the log.
		for (int i = 0; i < resultFeed.getEntries().size(); i++) {
			ContactEntry entry = resultFeed.getEntries().get(i);
			if (entry.hasName()) { // Each contact may have a name
				Name name = entry.getName();
				if (name.hasFullName()) {
					String fullNameToDisplay = name.getFullName().getValue();
					if (name.getFullName().hasYomi()) { // phonetic reading
						fullNameToDisplay += " (" + name.getFullName().getYomi()
								+ ")";
					}
					System.out
							.println("-------------------------------------------------------------------------");
					System.out.println(fullNameToDisplay + " - ID = "
							+ entry.getId());
				}

			} else {
				System.out.println("\t (no name found)"); // Some contacts have
															// no name
			}
			System.out.println("Groups:");
			for (GroupMembershipInfo group : entry
					.getGroupMembershipInfos()) {
				System.out.println("  Id: " + group.getHref());
			}
		}

		log.info("*** PRINTING GROUPS FOR "
				+ resultFeed.getTitle().getPlainText() + " ***");
		// A second request reads the group feed of the same account.
		feedUrl = new URL(
				"http://www.google.com/m8/feeds/groups/default/full?max-results=1000");
		ContactGroupFeed resultGroupFeed = myService.getFeed(feedUrl,
				ContactGroupFeed.class);

		for (int i = 0; i < resultGroupFeed.getEntries().size(); i++) {
			ContactGroupEntry groupEntry = resultGroupFeed.getEntries()
					.get(i);
			// Shows name, id and the system-group flag, the same test fixGroups uses to choose how
			// to rewrite an href.
			System.out.println(groupEntry.getPlainTextContent() + " - id: "
					+ groupEntry.getId() + " SYS? "
					+ groupEntry.hasSystemGroup());
		}

	}
}
