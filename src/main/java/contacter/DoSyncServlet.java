/*
 * Copies group and contact changes from one Google Contacts account to another, handling twenty
 * contacts per request. The request names both accounts, and each account gets a ContactsService
 * from OfflineAuthentication. LastProcess supplies the date of the last completed sync, so only
 * entries changed since then are fetched. On pass zero the groups are synced first.
 * processContacts then updates, deletes or stores the contacts in the current pass's slice, using
 * ContactLink to find each source entry's id on the destination. The request then either redirects
 * to recycle.jsp for another pass or commits the new sync date. All per-request state lives in
 * static fields, and both handlers are synchronized on the servlet instance.
 */
package contacter;

import com.google.appengine.api.datastore.DatastoreTimeoutException;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.contacts.ContactGroupFeed;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.URL;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DoSyncServlet extends HttpServlet {
    private static final Logger log = Logger.getLogger(DoSyncServlet.class
            .getName());

    /**
     * Account ids taken from the request: the text before the first "(", trimmed.
     */
    private static String userIdFrom;
    private static String userIdTo;
    /**
     * True only while doGet is running; it suppresses the redirect to success.jsp.
     */
    private boolean batch;
    private static boolean showDeleted;

    private static ContactsService serviceTo = null;
    private static ContactsService serviceFrom = null;
    private static URL feedUrlTo;
    private static URL feedUrlFrom;

    /**
     * Number of contacts handled per pass: pass n covers update indices 20n through 20n+19.
     */
    private static final int BASE_NBR = 20;
    /**
     * Replaced on pass zero by an array sized exactly to the source group feed, holding its
     * entries in feed order.
     */
    protected static ContactGroupEntry[] contactGroupArray = new ContactGroupEntry[50];

    /**
     * Shared loop counter: the group-copy loop and processContacts both advance it, and doPost
     * reads it after processContacts to decide whether another pass is needed.
     */
    private static int i;

    /**
     * Running count of contacts handled across passes; it is seeded with passNbr * BASE_NBR, so
     * pass 2 starts at 40.
     */
    private static int nbrUpdt;
    private static int passNbr;
    /**
     * Groups handled in this request; it is reset in each doPost.
     */
    private static int nbrGrpUpdt;
    private static LastProcess lastProcess;
    private static ContactFeed destFeed;
    private static ContactFeed updatesFromFeed;

    /**
     * Runs the same sync as a POST but with batch set, so no success redirect is sent; the finally
     * block clears the flag even when doPost throws.
     */
    @Override
    public synchronized void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        this.batch = true;
        try {
            doPost(req, resp);
        } finally {
            this.batch = false;
        }
    }

    @Override
    public synchronized void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        try {
            boolean showDeleted = false;
            nbrGrpUpdt = 0;

            // The parameter is expected to look like "id (label)". Without a "(", indexOf returns
            // -1, substring throws, and the catch below emails the error.
            DoSyncServlet.userIdFrom = req.getParameter("userIdFrom")
                    .substring(0, req.getParameter("userIdFrom").indexOf("("))
                    .trim();

            DoSyncServlet.userIdTo = req.getParameter("userIdTo").substring(0,
                    req.getParameter("userIdTo").indexOf("(")).trim();

            // if from servlet, fine, but might also come from Recycle
            if (req.getParameter("passNbr") == null) {
                DoSyncServlet.passNbr = 0;
                nbrUpdt = 0;
            } else {
                // Present when the request comes back through recycle.jsp.
                DoSyncServlet.passNbr = Integer.parseInt(req
                        .getParameter("passNbr"));

                // Contacts from earlier passes count as already handled, so pass 3 starts at 60.
                nbrUpdt = DoSyncServlet.passNbr * DoSyncServlet.BASE_NBR;
            }

            // A checked HTML checkbox submits "on".
            if (req.getParameter("showDeleted") != null
                    && req.getParameter("showDeleted").equals("on")) {

                showDeleted = true;
            }

            DoSyncServlet.serviceTo = new OfflineAuthentication()
                    .getService(DoSyncServlet.userIdTo);

            DoSyncServlet.serviceFrom = new OfflineAuthentication()
                    .getService(DoSyncServlet.userIdFrom);

            // Loads or creates the stored sync record for this account pair; its date bounds every
            // update query below.
            lastProcess = new LastProcess(DoSyncServlet.userIdFrom,
                    DoSyncServlet.userIdTo);

            // Groups are synced only on the first pass, so later passes go straight to contacts.
            if (DoSyncServlet.passNbr == 0) {

                feedUrlFrom = new URL(
                        "http://www.google.com/m8/feeds/groups/"
                                + DoSyncServlet.userIdFrom + "/full");

                ContactGroupFeed updatesFromGroupFeed = DoSyncServlet.serviceFrom
                        .getFeed(DoSyncServlet.feedUrlFrom,
                                ContactGroupFeed.class);

                DoSyncServlet.contactGroupArray = new ContactGroupEntry[updatesFromGroupFeed
                        .getEntries().size()];
                for (DoSyncServlet.i = 0; DoSyncServlet.i < updatesFromGroupFeed
                        .getEntries().size(); DoSyncServlet.i++) {
                    DoSyncServlet.contactGroupArray[DoSyncServlet.i] = updatesFromGroupFeed
                            .getEntries().get(DoSyncServlet.i);

                }

                // Reuses the variable to hold only the groups changed since the last processed
                // date, plus deleted ones when showDeleted is set.
                updatesFromGroupFeed = ContactsActions
                        .getRecentGroupUpdates(DoSyncServlet.serviceFrom,
                                lastProcess.getLastProcessedDate(),
                                feedUrlFrom, showDeleted);

                ContactGroupFeed destGroupFeed = null;
                // The destination group feed is fetched only when there are updates; with none,
                // the loop below never reads it.
                if (updatesFromGroupFeed.getEntries().size() > 0) {
                    feedUrlTo = new URL(
                            "http://www.google.com/m8/feeds/groups/"
                                    + DoSyncServlet.userIdTo + "/full");

                    destGroupFeed = DoSyncServlet.serviceTo
                            .getFeed(DoSyncServlet.feedUrlTo,
                                    ContactGroupFeed.class);

                }

                // now loop through updates

                for (int i = 0; i < updatesFromGroupFeed.getEntries().size(); i++) {

                    ContactGroupEntry CRUDGroupEntry = updatesFromGroupFeed
                            .getEntries().get(i);

                    ContactLink contactLink = new ContactLink(CRUDGroupEntry,
                            DoSyncServlet.userIdTo);

                    //Do NOT synchronize SystemGroups
                    if (CRUDGroupEntry.hasSystemGroup()) {
                        continue;
                    }
                    
                    // There is a contact Link with an idOnUser but not flagged
                    // for
                    // deleting
                    if (contactLink.getIdOnUser() != null
                            && !CRUDGroupEntry.hasDeleted()
                    ) {

                        log.info("GROUP - "
                                        + "Syncing "
                                        + contactLink.getName()
                                        + " (UPDATE)"
                                        + " - #" + i);

                        // set to the Id of the group on the other side
                        for (int idx = 0; idx < destGroupFeed.getEntries()
                                .size(); idx++) {

                            ContactGroupEntry groupEntryToUpdate = destGroupFeed
                                    .getEntries().get(idx);

                            if (groupEntryToUpdate.getId().equals(
                                    contactLink.getIdOnUser())) {

                                groupEntryToUpdate
                                        .setTitle(new PlainTextConstruct(
                                                CRUDGroupEntry
                                                        .getTitle().getPlainText()));

                                contactLink.commit(groupEntryToUpdate.getId());

                                DoSyncServlet.serviceTo.update(new URL(
                                        groupEntryToUpdate.getEditLink()
                                                .getHref()), groupEntryToUpdate);

                                break;
                            }
                        }
                    }

                    // Delete case: removes the linked destination group and clears the link with
                    // commit(null).
                    if (contactLink.getIdOnUser() != null
                            && CRUDGroupEntry.hasDeleted()) {

                        log.info("GROUP - "
                                        + "Syncing "
                                        + contactLink.getName()
                                        + " (DELETE)"
                                        + " - #" + i);

                        for (int idx = 0; idx < destGroupFeed.getEntries()
                                .size(); idx++) {

                            ContactGroupEntry groupEntryToDelete = destGroupFeed
                                    .getEntries().get(idx);

                            if (groupEntryToDelete.getId().equals(
                                    contactLink.getIdOnUser())) {

                                groupEntryToDelete.delete();
                                contactLink.commit(null);
                                break;
                            }
                        }
                    }

                    // No link yet: storeNewGroupEntry creates the group on the destination and is
                    // given the link to record the new id.
                    if (contactLink.getIdOnUser() == null
                            && !CRUDGroupEntry.hasDeleted() && !CRUDGroupEntry.hasSystemGroup()) {

                        log.info("GROUP - "
                                        + "Syncing " + contactLink.getName()
                                        + " (STORE)" + " - #" + i);

                        ContactsActions.storeNewGroupEntry(CRUDGroupEntry,
                                DoSyncServlet.userIdFrom,
                                DoSyncServlet.serviceTo,
                                DoSyncServlet.feedUrlTo, contactLink);
                    }
                    nbrGrpUpdt++;
                }
            }

            // Now do the Contacts
            feedUrlFrom = new URL(
                    "http://www.google.com/m8/feeds/contacts/"
                            + DoSyncServlet.userIdFrom + "/full");

            // With showDeleted the slice is walked twice: first for updates and stores, then,
            // after a fresh query, for deletes only. Each walk adds to nbrUpdt.
            if (showDeleted == true) {
                processContacts(DoSyncServlet.passNbr, false);
                processContacts(DoSyncServlet.passNbr, true);
            } else {
                processContacts(DoSyncServlet.passNbr, false);
            }

            // i stops at BASE_NBR * (passNbr + 1) when the window was cut off; otherwise it equals
            // the number of updates. Example: with 35 updates, pass 0 breaks at i = 20 and
            // redirects; pass 1 ends at i = 35 < 40 and commits. With exactly 20 updates, pass 0
            // ends at i = 20 and still redirects.
            if (i >= (BASE_NBR * (DoSyncServlet.passNbr + 1))) {

                log.info("...Redirecting to recycle.jsp... i= " + i);

                resp.sendRedirect("/recycle.jsp" + "?userIdFrom="
                        + DoSyncServlet.userIdFrom + "&userIdTo="
                        + DoSyncServlet.userIdTo + "&passNbr=" + passNbr
                        + (showDeleted ? "&showDeleted=on" : ""));

            } else {

                // The stored date is set 65 seconds before now, so changes near the boundary are
                // fetched again on the next sync.
                long dateTemp = DateTime.now().getValue();

                // Subtract 65 seconds from the time stamp,
                // to prevent clocks discrepancies
                dateTemp = dateTemp - 65000;
                DateTime lastUpdated = new DateTime(dateTemp);

                // commit also closes LastProcess's persistence manager, so it happens only once,
                // at the end of the last pass.
                lastProcess.commit(lastUpdated, nbrUpdt);

                if (nbrUpdt > 0) {
                    log.info("Sync "
                            + DoSyncServlet.userIdFrom
                            + " --> "
                            + DoSyncServlet.userIdTo
                            + " (in:" + lastProcess.getLastProcessedDate()
                            + ")" + " (out:" + lastUpdated + ")"
                            + " ** Number of Updates: " + nbrUpdt);

                }

                // Interactive requests are sent to a summary page; batch runs from doGet get no
                // redirect.
                if (!this.batch) {
                    resp.sendRedirect("/success.jsp?from="
                            + req.getParameter("userIdFrom") + "&to="
                            + req.getParameter("userIdTo") + "&nb="
                            + nbrUpdt + "&nbG=" + nbrGrpUpdt);

                }
            }

        } catch (DatastoreTimeoutException dte) {

            // Datastore timeouts are rethrown without sending an email.
            dte.printStackTrace();
            throw new RuntimeException(dte);

        } catch (Exception e) {

            // Any other failure is emailed as a stack trace and then rethrown.
            ErrorHandling.sendEMail(ErrorHandling.stackToString(e));
            throw new RuntimeException(e);
        }
    }

    /**
     * Fetches contacts changed since the last processed date (including deleted ones when
     * showDeleted is true) and handles the entries in this pass's window. Returns the cumulative
     * static nbrUpdt.
     */
    private static int processContacts(int passNbr, boolean showDeleted)
            throws ServiceException, IOException {

        updatesFromFeed = ContactsActions
                .getRecentContactUpdates(DoSyncServlet.serviceFrom,
                        lastProcess.getLastProcessedDate(),
                        DoSyncServlet.feedUrlFrom, showDeleted);

        // The destination feed is requested 500 entries at a time, and addNextPages joins the
        // following pages. It is fetched only when there is at least one update to match.
        if (updatesFromFeed.getEntries().size() > 0) {
            feedUrlTo = new URL("http://www.google.com/m8/feeds/contacts/"
                    + DoSyncServlet.userIdTo + "/full" + "?max-results=" + "500");
            destFeed = ContactsActions.addNextPages(DoSyncServlet.serviceTo,
                    DoSyncServlet.serviceTo.getFeed(DoSyncServlet.feedUrlTo,
                            ContactFeed.class));
        }

        // now loop through updates

        for (DoSyncServlet.i = 0; DoSyncServlet.i < updatesFromFeed.getEntries()
                .size(); DoSyncServlet.i++) {

            // Only indices inside this pass's window are handled; for pass 1 that is 20 through
            // 39.
            if (i >= (BASE_NBR * passNbr) && i < (BASE_NBR * (passNbr + 1))) {
                ContactEntry CRUDentry = updatesFromFeed
                        .getEntries().get(DoSyncServlet.i);

                ContactLink contactLink = new ContactLink(CRUDentry,
                        DoSyncServlet.userIdTo);

                // There is a contact Link with an idOnUser but not flagged for
                // deleting
                if (contactLink.getIdOnUser() != null
                        && !showDeleted && !CRUDentry.hasDeleted() ) {

                    log.info("CONTACT - "
                                    + "Syncing " + contactLink.getName()
                                    + " (UPDATE)" + " - #" + i);

                    // set to the Id of the contact on the other side
                    for (int idx = 0; idx < destFeed.getEntries().size(); idx++) {

                        ContactEntry entryToUpdate = destFeed
                                .getEntries().get(idx);

                        if (entryToUpdate.getId().equals(
                                contactLink.getIdOnUser())) {

                            ContactsActions.storeNewEntry(
                                    DoSyncServlet.serviceFrom, CRUDentry, DoSyncServlet.userIdFrom,
                                    DoSyncServlet.serviceTo, DoSyncServlet.feedUrlTo, contactLink);
                            entryToUpdate.delete();

                            break;
                        }
                    }
                }

                // Deletes happen only on the showDeleted walk, for source entries marked deleted
                // that still have a link.
                if (contactLink.getIdOnUser() != null && showDeleted
                        && CRUDentry.hasDeleted()) {

                    log.info("CONTACT - "
                                    + "Syncing " + contactLink.getName()
                                    + " (DELETE)" + " - #" + i);

                    for (int idx = 0; idx < destFeed.getEntries().size(); idx++) {

                        ContactEntry entryToDelete = destFeed
                                .getEntries().get(idx);

                        if (entryToDelete.getId().equals(
                                contactLink.getIdOnUser())) {

                            entryToDelete.delete();
                            contactLink.commit(null);
                            break;
                        }
                    }
                }

                // No link and not deleted: the contact is created on the destination, and
                // storeNewEntry is given the link to record the new id.
                if (contactLink.getIdOnUser() == null
                        && !showDeleted && !CRUDentry.hasDeleted()) {

                    log.info("CONTACT - "
                                    + "Syncing " + contactLink.getName()
                                    + " (STORE)" + " - #" + i);

                    ContactsActions.storeNewEntry(DoSyncServlet.serviceFrom,
                            CRUDentry, DoSyncServlet.userIdFrom, DoSyncServlet.serviceTo,
                            DoSyncServlet.feedUrlTo, contactLink);
                }
                // Every entry in the window is counted, whether or not a branch acted on it.
                nbrUpdt++;
            } else if (i >= (BASE_NBR * (passNbr + 1))) {
                break;
            }
        }
        return nbrUpdt;
    }
}
