package com.ellanix.workon_tablet.model;

import java.util.HashMap;

/**
 * A row of string fields, as the server's JSON objects and the local tables give them.
 */
public class Record extends HashMap<String, String> {

    private static final long serialVersionUID = 4417624215373542519L;

    public int id;

    /** The value, or "" when the key is missing or null. */
    public String safeGet(String key) {
        // Values may be null, for example JSON null stored by JSONUtil.toRecord.
        String value = get(key);
        return (value == null) ? "" : value;
    }

    public String getMessage() {
        return safeGet("message");
    }

    /** The server answered success: its "code" is "0". */
    public boolean isComplete() {
        // A missing or null "code" counts as not complete.
        return "0".equals(get("code"));
    }
}
