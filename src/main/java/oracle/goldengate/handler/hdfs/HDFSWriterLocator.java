/*
 * Immutable-looking key that pairs a table name with a partition, with equality and hashing over
 * both fields so locators holding the same pair, nulls included, match as hash keys.
 */
package oracle.goldengate.handler.hdfs;

public class HDFSWriterLocator {
	private String theTableName;
	private String thePartition;
	
	/**
	 * Package-private, so only code in this package creates locators.
	 */
	HDFSWriterLocator(String tableName, String partition) {
		theTableName = tableName;
		thePartition = partition;
	}
	
	public String getTableName() {
		return(theTableName);
	}

	public String getPartition() {
		return(thePartition);
	}


	@Override
	public int hashCode() {
		// Result is 7*(7 + tableHash) + partitionHash, with a null field counting as 0.
		final int prime = 7;
		int result = 1;
		result = prime * result + ((theTableName == null) ? 0 : theTableName.hashCode());
		result = prime * result + ((thePartition == null) ? 0 : thePartition.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match means a subclass instance never equals a plain locator.
		if (getClass() != obj.getClass())
			return false;
		HDFSWriterLocator rhs = (HDFSWriterLocator) obj;
		if (theTableName == null) {
			if (rhs.theTableName != null)
				return false;
		} else if (!theTableName.equals(rhs.theTableName))
			return false;
		if (thePartition == null) {
			if (rhs.thePartition != null)
				return false;
		} else if (!thePartition.equals(rhs.thePartition))
			return false;
		return true;
	}	
}
