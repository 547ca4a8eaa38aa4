package com.ibm.jzos;

import java.io.IOException;

/**
 * An IOException thrown when an I/O operation has failed.
 * This exception provides more detailed error information in the event
 * of an data set related error.
 */
public class ZFileException extends IOException {
    static final long serialVersionUID = 200L;
    private String fileName;
    private String errnoMsg;
    private int errno;
    private int errno2;
    private int lastOp;
    private byte[] amrc_code_bytes;
    private static final int ERROR_CODE_OFF = 0;
    private static final int ERROR_CODE_LEN = 4;
    private static final int ABEND_CODE_OFF = 0;
    private static final int ABEND_CODE_LEN = 2;
    private static final int ABEND_RC_OFF = 2;
    private static final int ABEND_RC_LEN = 2;
    private static final int FDBK_RC_OFF = 1;
    private static final int FDBK_RC_LEN = 1;
    private static final int FDBK_FTNCD_OFF = 2;
    private static final int FDBK_FTNCD_LEN = 1;
    private static final int FDBK_FDBK_OFF = 3;
    private static final int FDBK_FDBK_LEN = 1;
    private static final int SVC99_INFO_OFF = 0;
    private static final int SVC99_INFO_LEN = 2;
    private static final int SVC99_ERROR_OFF = 2;
    private static final int SVC99_ERROR_LEN = 2;
    /**
     * This constructor is used for errors from the native C RunTime I/O
     * functions.
     * @param fileName The filename on which the exception has occurred
     * @param msg The message string
     * @param errnoMsg The error message
     * @param errno The error number
     * @param errno2 The second error number
     * @param lastOp The last operation before the error
     * @param amrc_code_bytes The __amrc code bytes
     */
    public ZFileException(String fileName, String msg, 
            String errnoMsg, int errno, int errno2, int lastOp, byte[] amrc_code_bytes) {
        super(msg);
        this.fileName = fileName;
        this.errnoMsg = errnoMsg;
        this.errno = errno;
        this.errno2 = errno2;
        this.lastOp = lastOp;
        this.amrc_code_bytes = amrc_code_bytes;
    }
    /**
     * This constructor is used internally.
     * @param fileName The filename on which the exception has occurred
     * @param msg The message string
     * @param code The return code (not stored)
     */
    public ZFileException(String fileName, String msg, int code) {
        super(msg);
        this.fileName = fileName;   
    }
    public String getMessage() {
        StringBuffer sb = new StringBuffer(fileName);
        sb.append(": ").append(super.getMessage());    // $NON-NLS-1$
        if (errno != 0) {
            sb.append(" - ");    // $NON-NLS-1$
            sb.append(errnoMsg).append(" errno="); // $NON-NLS-1$
            sb.append(errno).append(" errno2=");    // $NON-NLS-1$
            sb.append("0x").append(Integer.toHexString(errno2)); // $NON-NLS-1$
            sb.append(" last_op=").append(lastOp); // $NON-NLS-1$
        }
        return sb.toString();
    }
    public int getErrno() {
        return this.errno;
    }
    public int getErrno2() {
        return this.errno2;
    }
    public String getErrnoMsg() {
        return this.errnoMsg;
    }
    public int getErrorCode() {
        return amrc_code_bytes != null ?
                ByteUtil.bytesAsInt(amrc_code_bytes, ERROR_CODE_OFF, ERROR_CODE_LEN) : 0;
    }
    public int getAbendCode() {
        return amrc_code_bytes != null ?
                ByteUtil.bytesAsInt(amrc_code_bytes, ABEND_CODE_OFF, ABEND_CODE_LEN) : 0;
    }
    public int getAbendRc() {
        return amrc_code_bytes != null ?
                ByteUtil.bytesAsInt(amrc_code_bytes, ABEND_RC_OFF, ABEND_RC_LEN) : 0;
    }
    public int getFeedbackRc() {
        return amrc_code_bytes != null ?
                ByteUtil.bytesAsInt(amrc_code_bytes, FDBK_RC_OFF, FDBK_RC_LEN) : 0;
    }
    public int getFeedbackFtncd() {
        return amrc_code_bytes != null?
                ByteUtil.bytesAsInt(amrc_code_bytes, FDBK_FTNCD_OFF, FDBK_FTNCD_LEN) : 0;
    }
    public int getFeedbackFdbk() {
        return amrc_code_bytes != null?
                ByteUtil.bytesAsInt(amrc_code_bytes, FDBK_FDBK_OFF, FDBK_FDBK_LEN) : 0;
    }
    public int getAllocSvc99Info() {
        return amrc_code_bytes != null?
                ByteUtil.bytesAsInt(amrc_code_bytes, SVC99_INFO_OFF, SVC99_INFO_LEN) : 0;
    }
    public int getAllocSvc99Error() {
        return amrc_code_bytes != null?
                ByteUtil.bytesAsInt(amrc_code_bytes, SVC99_ERROR_OFF, SVC99_ERROR_LEN) : 0;
    }
    public String getFileName() {
        return this.fileName;
    }
    public int getLastOp() {
        return this.lastOp;
    }
}
