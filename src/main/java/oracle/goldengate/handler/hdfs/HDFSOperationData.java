/*
 * Keeps running counters of processed operations by kind. Each insert, update or delete increment
 * also bumps the combined operation total. Transactions, DDL operations and metadata-change events
 * are counted separately and never add to that total.
 */
package oracle.goldengate.handler.hdfs;

public class HDFSOperationData
{

    /**
     * Only the insert, update and delete increments raise numOps, so it always equals numInserts +
     * numUpdates + numDeletes. For example, 3 inserts, 2 deletes and 1 DDL give numOps 5.
     */
    private long numOps;
    private long numTxs;

    private long numInserts;

    private long numUpdates;

    private long numDeletes;

    private long numDdlOps;

    private long numMetadataChangeEventOps;

    public HDFSOperationData()
    {
        this.numOps = 0;
        this.numTxs = 0;
        this.numInserts = 0;
        this.numUpdates = 0;
        this.numDeletes = 0;
        this.numDdlOps = 0;
        this.numMetadataChangeEventOps = 0;
    }

    public long getNumOps()
    {
        return this.numOps;
    }

    public long getNumTxs()
    {
        return this.numTxs;
    }

    public void incrementNumTxs()
    {
        this.numTxs++;
    }

    public long getNumInserts()
    {
        return this.numInserts;
    }

    public void incrementNumInserts()
    {
        this.numOps++;
        this.numInserts++;
    }

    public long getNumUpdates()
    {
        return this.numUpdates;
    }

    public void incrementNumUpdates()
    {
        this.numOps++;
        this.numUpdates++;
    }

    public long getNumDeletes()
    {
        return this.numDeletes;
    }

    public void incrementNumDeletes()
    {
        this.numOps++;
        this.numDeletes++;
    }

    public void incrementDdlOps()
    {
        this.numDdlOps++;
    }

    public long getNumDdlOps()
    {
        return this.numDdlOps;
    }

    public void incrementMetadataChangeEventOps()
    {
        this.numMetadataChangeEventOps++;
    }

    public long getMetadataChangeEventOps()
    {
        return this.numMetadataChangeEventOps;
    }

}
