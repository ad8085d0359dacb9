/*
 * Builds, from a contact or group entry read from a source account, the link between that entry
 * and its copy in a target account, and stores the link through JDO. The constructor sorts the
 * entry into contact or group, derives the source email and the repository id from its feed id,
 * then looks up ContactLinksTable by that id to find an existing row and the target-side id for
 * userIdTo. commit must come last: it writes the target id into the row, creating the row if none
 * was found, and closes the persistence manager opened by the constructor.
 */
package contacter;

import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.extensions.Name;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;

public class ContactLink {

	private static final Logger log = Logger.getLogger(ContactLink.class
			.getName());
	/**
	 * Row matched by idOnRepo, or null when zero or several rows matched; commit creates a new row
	 * when this is null and updates it otherwise.
	 */
	private ContactLinksTable tableRecord;
	/**
	 * Opened in the constructor and closed only by commit.
	 */
	private PersistenceManager pm;
	private String idOnRepo;
	private String idOnUser;
	private String name;
	private String userIdTo;
	private String userIdFrom;
	private Query query;
	/**
	 * True when the entry id contains the contacts feed path; every other entry is handled as a
	 * group.
	 */
	private boolean isContact;
	private ContactEntry contactEntry;
	private ContactGroupEntry contactGroupEntry;

	public ContactLink(BaseEntry<?> baseEntry, String userIdTo) {
		if (baseEntry.getId().contains("/feeds/contacts/")) {
			isContact = true;
			contactEntry = new ContactEntry(baseEntry);
		} else {
			contactGroupEntry = new ContactGroupEntry(baseEntry);
		}

		if (isContact) {
			userIdFrom = contactEntry.getId().replace(
					"http://www.google.com/m8/feeds/contacts/", "");
			idOnRepo = contactEntry.getId();
			if (contactEntry.hasName()) {
				Name name = contactEntry.getName();
				if (name.hasFullName()) {
					this.name = name.getFullName().getValue();
				}
			}
		} else {
			userIdFrom = contactGroupEntry.getId().replace(
					"http://www.google.com/m8/feeds/groups/", "");
			idOnRepo = contactGroupEntry.getId();
			this.name = contactGroupEntry.getPlainTextContent();
		}
		userIdFrom = userIdFrom.replace(
				userIdFrom.substring(userIdFrom.indexOf("/"),
						userIdFrom.length()), ""); // drop everything from the first /
		// Only the first %40 is turned into @, and the id is expected to contain one, since
		// indexOf would otherwise give -1.
		StringBuffer userIdFromSB = new StringBuffer(userIdFrom);
		userIdFromSB = userIdFromSB.replace(userIdFrom.indexOf("%40"),
				userIdFrom.indexOf("%40") + 3, "@");
		userIdFrom = userIdFromSB.toString(); // just the email part
		this.userIdTo = userIdTo;

		pm = PMF.get().getPersistenceManager();
		query = pm.newQuery(ContactLinksTable.class);
		// Parameterised filter on the full source entry id, so each source entry maps to at most
		// one row.
		query.setFilter("idOnRepo == idOnRepoParam");
		query.declareParameters("String idOnRepoParam");
		try {
			@SuppressWarnings("unchecked")
			List<ContactLinksTable> results = (List<ContactLinksTable>) query
					.execute(idOnRepo);
			// No match means the entry has not been copied yet; several matches are logged and
			// handled like none, so commit will create a fresh row.
			switch (results.size()) {
			case 0:
				tableRecord = null;
				idOnUser = null;
				break;
			case 1:
				// found exactly one match: set the destination ID
				tableRecord = results.get(0);
				// Each known target address has its own column; for any other userIdTo, idOnUser
				// stays null.
				if (userIdTo.equals("user-a@mail.example")) {
					idOnUser = tableRecord.getTest3_gmail();
				}
				if (userIdTo.equals("user-b@mail.example")) {
					idOnUser = tableRecord.getTest4_gmail();
				}
				break;
			default:
				log.log(Level.SEVERE, "Problem in getDestId() "
						+ results.size() + " records found for " + idOnRepo);
				tableRecord = null;
				idOnUser = null;
				break;
			}
		} finally {
			// Releases the query results only; pm stays open for commit.
			query.closeAll();
		}
	}

	/**
	 * @param idOnUser
	 *            the idOnUser to set
	 */
	public void setIdOnUser(String idOnUser) {
		this.idOnUser = idOnUser;
	}

	/**
	 * @return the idOnUser
	 */
	public String getIdOnUser() {
		return idOnUser;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param userIdTo
	 *            the userIdTo to set
	 */
	public void setUserIdTo(String userIdTo) {
		this.userIdTo = userIdTo;
	}

	/**
	 * @return the userIdTo
	 */
	public String getUserIdTo() {
		return userIdTo;
	}

	public boolean getIsContact() {
		return isContact;
	}

	public String getIdOnRepo() {
		return idOnRepo;
	}

	/**
	 * Records idOnUser as the target-side id of this entry for userIdTo and saves the row.
	 */
	public void commit(String idOnUser) {
		this.idOnUser = idOnUser;

		try {
			if (tableRecord == null) { // no row previously stored: create a new
										// one
				if (userIdTo.equals("user-a@mail.example")) {
					// The target id goes in the column of that address: the third argument for the
					// first address, the fourth for the second; all other id slots start null.
					tableRecord = new ContactLinksTable(userIdFrom, idOnRepo,
							idOnUser, null, null, null, null, null, null, null,
							null, null, name);
				}
				if (userIdTo.equals("user-b@mail.example")) {
					tableRecord = new ContactLinksTable(userIdFrom, idOnRepo,
							null, idOnUser, null, null, null, null, null, null,
							null, null, name);
				}
			} else { // replace the existing fields
				if (userIdTo.equals("user-a@mail.example")) {
					tableRecord.setTest3_gmail(idOnUser);
				}
				if (userIdTo.equals("user-b@mail.example")) {
					tableRecord.setTest4_gmail(idOnUser);
				}
			}
			// Checks every id column; a row with no target id left is deleted.
			if (tableRecord.getTest3_gmail() == null
					&& tableRecord.getTest4_gmail() == null
					&& tableRecord.getIdOnUser3() == null
					&& tableRecord.getIdOnUser4() == null
					&& tableRecord.getIdOnUser5() == null
					&& tableRecord.getIdOnUser6() == null
					&& tableRecord.getIdOnUser7() == null
					&& tableRecord.getIdOnUser8() == null
					&& tableRecord.getIdOnUser9() == null
					&& tableRecord.getIdOnUser10() == null) { // if it's empty
																// delete it
				pm.deletePersistent(tableRecord);
			}
		} finally {
			pm.makePersistent(tableRecord); // always commit the changes
			// pm came from the constructor, so a ContactLink can commit only once.
			pm.close();
		}
	}
}
