package com.ibm.jzos;

/**
 * Constants used by {@link ZFile}: seek origins, locate options and the
 * values returned by its methods that describe an open file.
 */
public interface ZFileConstants {

    /** Seek origin: the beginning of the file. */
    public static final int SEEK_SET = 0;
    /** Seek origin: the current position. */
    public static final int SEEK_CUR = 1;
    /** Seek origin: the end of the file. */
    public static final int SEEK_END = 2;

    /** Locate option: the first record. */
    public static final int LOCATE_KEY_FIRST   = 1;
    /** Locate option: the last record; reads then go backwards. */
    public static final int LOCATE_KEY_LAST    = 2;
    /** Locate option: the record with an equal key. */
    public static final int LOCATE_KEY_EQ      = 3;
    /** Locate option: the record with an equal key; reads then go backwards. */
    public static final int LOCATE_KEY_EQ_BWD  = 4;
    /** Locate option: the first record with an equal or greater key. */
    public static final int LOCATE_KEY_GE      = 5;
    /** Locate option: the record at the relative byte address given as key. */
    public static final int LOCATE_RBA_EQ      = 6;
    /** Locate option: the record at the relative byte address; reads then go backwards. */
    public static final int LOCATE_RBA_EQ_BWD  = 7;

    /** Record format bit: fixed. */
    public static final int RECFM_F = 0x01;
    /** Record format bit: variable. */
    public static final int RECFM_V = 0x02;
    /** Record format bit: undefined. */
    public static final int RECFM_U = 0x04;
    /** Record format bit: blocked. */
    public static final int RECFM_B = 0x08;
    /** Record format bit: spanned or standard. */
    public static final int RECFM_S = 0x10;
    /** Record format bit: machine control characters. */
    public static final int RECFM_M = 0x20;
    /** Record format bit: ASA control characters. */
    public static final int RECFM_A = 0x40;

    /** Dataset organization: physical sequential. */
    public static final int DSORG_PS      = 1;
    /** Dataset organization: a member of a partitioned data set. */
    public static final int DSORG_PDS_MEM = 2;
    /** Dataset organization: VSAM. */
    public static final int DSORG_VSAM    = 3;
    /** Dataset organization: an HFS file. */
    public static final int DSORG_HFS     = 4;

    /** Device: disk. */
    public static final int DEVICE_DISK  = 1;
    /** Device: a DUMMY DD. */
    public static final int DEVICE_DUMMY = 2;
    /** Device: the HFS. */
    public static final int DEVICE_HFS   = 3;

    /** Open mode: text. */
    public static final int OPEN_MODE_TEXT   = 0;
    /** Open mode: binary stream. */
    public static final int OPEN_MODE_BINARY = 1;
    /** Open mode: record (type=record). */
    public static final int OPEN_MODE_RECORD = 2;

    /** Mode flag bit: opened for append. */
    public static final int MODE_FLAG_APPEND = 0x01;
    /** Mode flag bit: opened for read. */
    public static final int MODE_FLAG_READ   = 0x02;
    /** Mode flag bit: opened for update (+). */
    public static final int MODE_FLAG_UPDATE = 0x04;
    /** Mode flag bit: opened for write. */
    public static final int MODE_FLAG_WRITE  = 0x08;

    /** VSAM type: not a VSAM data set. */
    public static final int VSAM_TYPE_NOTVSAM = 0;
    /** VSAM type: key sequenced data set. */
    public static final int VSAM_TYPE_KSDS    = 2;
}
