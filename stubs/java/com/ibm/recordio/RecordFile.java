/*
 * Stand-in for z/OS: IBM's JRIO class com.ibm.recordio.RecordFile is not
 * available off z/OS. Only the members that JZOS calls are here; a data set
 * is a file in the stand-in's data set folder ($JZOS_DATASETS, else
 * "datasets"), and a PDS member a file in its data set's folder.
 */
package com.ibm.recordio;

import java.io.File;

/**
 * A record file named in the //A.B(M) form.
 */
public class RecordFile {

    private final File file;

    /**
     * @param name the file name, //A.B or //A.B(M), fully qualified
     */
    public RecordFile(String name) {
        String dsn = name.startsWith("//") ? name.substring(2) : name;
        int paren = dsn.indexOf('(');
        if (paren > 0) {
            dsn = dsn.substring(0, paren) + File.separator
                + dsn.substring(paren + 1, dsn.length() - 1);
        }
        file = new File(folder(), dsn);
    }

    /**
     * @return the folder that holds the data sets
     */
    private static File folder() {
        String folder = System.getenv("JZOS_DATASETS");
        return new File(folder != null && folder.length() > 0 ? folder : "datasets");
    }

    /**
     * @return true if the data set or member exists
     */
    public boolean exists() {
        return file.exists();
    }
}
