/*
 * Stand-in for z/OS: IBM's com.ibm.os390.security.PlatformThread is not
 * available off z/OS. Only the member that JZOS calls is here.
 */
package com.ibm.os390.security;

/**
 * The security identity of the current thread.
 */
public class PlatformThread {

    private PlatformThread() { }

    /**
     * @return the process's user name in upper case, as z/OS user IDs are
     */
    public static String getUserName() {
        return System.getProperty("user.name").toUpperCase();
    }
}
