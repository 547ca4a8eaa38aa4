package com.ibm.jzos;

import java.security.BasicPermission;

/**
 * A named JZOS permission, based on {@link BasicPermission}.
 */
public class JzosPermission extends BasicPermission {

    static final long serialVersionUID = 200L;

    /**
     * @param name permission name
     */
    public JzosPermission(String name) {
        super(name);
    }

    /**
     * @param name permission name
     * @param actions permission actions
     */
    public JzosPermission(String name, String actions) {
        super(name, actions);
    }

}
