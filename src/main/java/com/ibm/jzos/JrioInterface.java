/*
 * Answers existence and permission questions about data set names through the JRIO record I/O
 * classes, using only static helpers on a class that cannot be instantiated. The existence check
 * takes one of two paths, depending on whether the name is a partitioned data set member. Each
 * permission check builds a temporary DSN wrapper and calls its matching can method.
 */
package com.ibm.jzos;

import com.ibm.recordio.RecordFile;
import com.ibm.recordio.os390nonvsam.DataSetName;

/**
 * Package-private bridge to the JRIO record I/O classes.
 */
final class JrioInterface {

    private JrioInterface() {}

    /**
     * A member name is checked by opening it as a RecordFile path prefixed with two slashes; any
     * other name goes to DataSetName's own existence check.
     */
    static boolean datasetOrMemberExists(String dsn) {
        if ( DataSetName.isPdsMemberName(dsn) ) {
            return (new RecordFile("//" + dsn)).exists();
        } else {
            return DataSetName.exists(dsn, -3);
        }
    }

    static void checkRead(String dsn) {
        (new DSN(dsn)).canRead();
    }

    static void checkWrite(String dsn) {
        (new DSN(dsn)).canWrite();
    }

    static void checkDelete(String dsn) {
        (new DSN(dsn)).canDelete();
    }

    static class DSN extends DataSetName {

        private static final long serialVersionUID = 1L;

        public DSN(String dsn) {
            // Every DSN passes the same fixed 80 and FB to the superclass, whatever the named data
            // set actually holds.
            super(dsn, 80, "FB");
        }

        /**
         * With no SecurityManager installed this returns silently; otherwise checkDelete throws
         * SecurityException when deleting _securityName is refused.
         */
        public void canDelete() {
            SecurityManager sm = System.getSecurityManager();
            if (sm != null) {
                sm.checkDelete(_securityName);
            }
        }

        /**
         * The allocation getters return null or zero and the setters ignore their arguments, so a
         * DSN keeps no allocation state.
         */
        public String getAllocationType() {
            return null;
        }

        public int getBlockSize() {
            return 0;
        }

        public int getPrimaryAllocation() {
            return 0;
        }

        public int getSecondaryAllocation() {
            return 0;
        }

        public void setAllocationType(String allocationTypeCode) {
        }

        public void setBlockSize(int blockSize) {
        }

        public void setPrimaryAllocation(int primaryAllocation) {
        }

        public void setSecondaryAllocation(int secondaryAllocation) {
        }

    }
}
