package contacter;

import java.util.Date;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * The last sync from one account into another: when it ran and how many items it changed.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
public class LastProcessTable {

    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;
    private Date lastProcessedDate;
    private String userIdFrom;
    private String userIdTo;
    private int nbrItemsChangedInDestination;

    public LastProcessTable(Date lastProcessedDate, String userIdFrom,
        String userIdTo, int nbrItemsChangedInDestination) {
        this.lastProcessedDate = lastProcessedDate;
        this.userIdFrom = userIdFrom;
        this.userIdTo = userIdTo;
        this.nbrItemsChangedInDestination = nbrItemsChangedInDestination;
    }

    /**
     * @return the lastProcessedDate
     */
    public Date getLastProcessedDate() {
        return lastProcessedDate;
    }

    /**
     * @param lastProcessedDate
     *            the lastProcessedDate to set
     */
    public void setLastProcessedDate(Date lastProcessedDate) {
        this.lastProcessedDate = lastProcessedDate;
    }

    /**
     * @param nbrItemsChangedInDestination
     *            the nbrItemsChangedInDestination to set
     */
    public void setNbrItemsChangedInDestination(
        int nbrItemsChangedInDestination) {
        this.nbrItemsChangedInDestination = nbrItemsChangedInDestination;
    }
}
