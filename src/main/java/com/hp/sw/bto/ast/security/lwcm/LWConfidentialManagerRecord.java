package com.hp.sw.bto.ast.security.lwcm;

import java.io.Serializable;

/**
 * LWConfidentialManagerRecord wraps the data stored under an alias, so that it can be serialized
 * together with the storage and told apart from the encrypted bytes of pin protected entries.
 */
public class LWConfidentialManagerRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    private Object _data;

    /**
     * Constructor
     * @param data data to be kept in the record
     */
    public LWConfidentialManagerRecord(Object data) {
        _data = data;
    }


    /**
     * Returns the data kept in the record.
     * @return the data kept in the record
     */
    public Object get_data() {
        return _data;
    }

}
