/*
 * Stand-in for z/OS: IBM's JRIO class
 * com.ibm.recordio.os390nonvsam.DataSetName is not available off z/OS.
 * Only the members that JZOS calls are here: existence in the stand-in's
 * data set folder, and the checks of the installed SecurityManager.
 */
package com.ibm.recordio.os390nonvsam;

import com.ibm.recordio.RecordFile;

/**
 * A non-VSAM data set name.
 */
public class DataSetName {

    /** The name given, as the SecurityManager checks it. */
    protected String _securityName;

    /**
     * @param name the data set name
     * @param lrecl record length
     * @param recfm record format
     */
    public DataSetName(String name, int lrecl, String recfm) {
        _securityName = name;
    }

    /**
     * @param name a fully qualified data set name
     * @return true if it names a PDS member, A.B(M)
     */
    public static boolean isPdsMemberName(String name) {
        return name.indexOf('(') > 0 && name.endsWith(")");
    }

    /**
     * @param name a fully qualified data set name
     * @param flags search flags (not used by the stand-in)
     * @return true if the data set exists
     */
    public static boolean exists(String name, int flags) {
        return new RecordFile("//" + name).exists();
    }

    /** Checks read access through the installed SecurityManager. */
    public void canRead() {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkRead(_securityName);
        }
    }

    /** Checks write access through the installed SecurityManager. */
    public void canWrite() {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkWrite(_securityName);
        }
    }
}
