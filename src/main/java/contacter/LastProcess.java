/*
 * Keeps, for each source and destination account pair, the date the last sync finished and how
 * many items it changed, in a LastProcessTable datastore row read through JDO. The constructor
 * looks the row up, creating one dated at the epoch if none exists, and leaves its persistence
 * manager open. commit writes the new values and closes that manager, so it must be the last call
 * made on an instance.
 */
package contacter;

import com.google.gdata.data.DateTime;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;

public class LastProcess {

    private static final Logger log =
        Logger.getLogger(LastProcess.class.getName());
    private Query query;
    private String userIdFrom;
    private String userIdTo;
    /**
     * Opened in the constructor and closed only by commit.
     */
    private PersistenceManager pm;
    private LastProcessTable tableRecord;
    private Date lastProcessedDate;
    private int nbrItemsChangedInDestination;

    public LastProcess(String userIdFrom, String userIdTo)
    {
        this.userIdFrom = userIdFrom;
        this.userIdTo = userIdTo;
        
        pm = PMF.get().getPersistenceManager();
        query = pm.newQuery(LastProcessTable.class);
        query.setFilter("userIdFrom == userIdFromParam" + " && " + 
         "userIdTo == userIdToParam");
        query.declareParameters("String userIdFromParam, String userIdToParam");

        try {
            @SuppressWarnings("unchecked")
            List<LastProcessTable> lastProcessTable =
                (List<LastProcessTable>) query.execute(userIdFrom, userIdTo);
            // With no row, the epoch date makes every entry count as changed on the first sync,
            // and the new row is persisted at once.
            switch (lastProcessTable.size()) {
                case 0:
                    // Not found, going back to 1970
                    lastProcessedDate = new Date(0);
                    tableRecord = new LastProcessTable(
                        lastProcessedDate,
                        userIdFrom, userIdTo,
                        0);
                    
                    pm.makePersistent(tableRecord);
                    break;
                case 1:
                    // return the first (and only) one
                    tableRecord = lastProcessTable.get(0);
                    lastProcessedDate = tableRecord.getLastProcessedDate();
                    break;
                // Duplicate rows are logged as severe, and the first one returned is used.
                default:
                    log.log(Level.SEVERE, "Error, more than "
                        + "1 row found for " + userIdFrom + userIdTo
                        + ". Using " + lastProcessTable.get(0)
                        .getLastProcessedDate());
                    tableRecord = lastProcessTable.get(0);
                    lastProcessedDate = tableRecord.getLastProcessedDate();
            }
        }
        finally {
            // Closes the query results only; pm stays open for commit.
            query.closeAll();
        }
    }

    public Date getLastProcessedDate() {
        return lastProcessedDate;
    }

    /**
     * The setters change only this object's fields; commit persists its arguments, not these
     * values.
     */
    public void setLastProcessedDate(Date lastProcessedDate) {
        this.lastProcessedDate = lastProcessedDate;
    }

    public int getNbrItemsChangedInDestination() {
        return nbrItemsChangedInDestination;
    }

    public void setNbrItemsChangedInDestination(
        int nbrItemsChangedInDestination) {
        this.nbrItemsChangedInDestination = nbrItemsChangedInDestination;
    }

    public void commit(DateTime lastProcessedDate,
        int nbrItemsChangedInDestination) {
        
        // Converts the gdata DateTime's millisecond value into a java.util.Date for storage.
        Date lastUpdateDate = new Date(lastProcessedDate.getValue());
        
        tableRecord.setLastProcessedDate(lastUpdateDate);
        tableRecord.setNbrItemsChangedInDestination(nbrItemsChangedInDestination);
        
        pm.makePersistent(tableRecord);
        pm.close();

    }
}
