package contacter;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * One link row: the id of a contact or group on its source account (the repository) and the id of
 * its copy on each destination account, one column per account.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
public class ContactLinksTable {

	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
	private Long id;
	private String repoName;
	private String idOnRepo;
	private String test3_gmail;
	private String test4_gmail;
	private String idOnUser3;
	private String idOnUser4;
	private String idOnUser5;
	private String idOnUser6;
	private String idOnUser7;
	private String idOnUser8;
	private String idOnUser9;
	private String idOnUser10;
	private String name;

	public ContactLinksTable(String repoName, String idOnRepo,
			String test3_gmail, String test4_gmail, String idOnUser3,
			String idOnUser4, String idOnUser5, String idOnUser6,
			String idOnUser7, String idOnUser8, String idOnUser9,
			String idOnUser10, String name) {
		this.repoName = repoName;
		this.idOnRepo = idOnRepo;
		this.test3_gmail = test3_gmail;
		this.test4_gmail = test4_gmail;
		this.idOnUser3 = idOnUser3;
		this.idOnUser4 = idOnUser4;
		this.idOnUser5 = idOnUser5;
		this.idOnUser6 = idOnUser6;
		this.idOnUser7 = idOnUser7;
		this.idOnUser8 = idOnUser8;
		this.idOnUser9 = idOnUser9;
		this.idOnUser10 = idOnUser10;
		this.name = name;
	}

	/**
	 * @return the repoName
	 */
	public String getRepoName() {
		return repoName;
	}

	/**
	 * @return the idOnRepo
	 */
	public String getIdOnRepo() {
		return idOnRepo;
	}

	/**
	 * @return the test3_gmail
	 */
	public String getTest3_gmail() {
		return test3_gmail;
	}

	/**
	 * @param test3_gmail
	 *            the test3_gmail to set
	 */
	public void setTest3_gmail(String test3_gmail) {
		this.test3_gmail = test3_gmail;
	}

	/**
	 * @return the test4_gmail
	 */
	public String getTest4_gmail() {
		return test4_gmail;
	}

	/**
	 * @param test4_gmail
	 *            the test4_gmail to set
	 */
	public void setTest4_gmail(String test4_gmail) {
		this.test4_gmail = test4_gmail;
	}

	/**
	 * @return the idOnUser3
	 */
	public String getIdOnUser3() {
		return idOnUser3;
	}

	/**
	 * @return the idOnUser4
	 */
	public String getIdOnUser4() {
		return idOnUser4;
	}

	/**
	 * @return the idOnUser5
	 */
	public String getIdOnUser5() {
		return idOnUser5;
	}

	/**
	 * @return the idOnUser6
	 */
	public String getIdOnUser6() {
		return idOnUser6;
	}

	/**
	 * @return the idOnUser7
	 */
	public String getIdOnUser7() {
		return idOnUser7;
	}

	/**
	 * @return the idOnUser8
	 */
	public String getIdOnUser8() {
		return idOnUser8;
	}

	/**
	 * @return the idOnUser9
	 */
	public String getIdOnUser9() {
		return idOnUser9;
	}

	/**
	 * @return the idOnUser10
	 */
	public String getIdOnUser10() {
		return idOnUser10;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
}
