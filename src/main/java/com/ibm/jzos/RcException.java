package com.ibm.jzos;

/**
 * An unchecked exception thrown when a z/OS service, such as BPXWDYN or
 * a read of OS memory, ends with a non-zero return code.
 */
public class RcException extends RuntimeException {

    static final long serialVersionUID = 200L;
    private int rc;

    /**
     * @param message what failed
     * @param rc the return code of the service
     */
    public RcException(String message, int rc) {
        super(message);
        this.rc = rc;
    }

    /**
     * @return the return code of the service
     */
    public int getRc() {
        return rc;
    }
}
