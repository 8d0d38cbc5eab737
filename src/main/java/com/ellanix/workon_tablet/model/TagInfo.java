/*
 * Parses tag text made of colon-separated key=value parts, and requires sid first and tid second.
 * For example, "sid=A1:tid=B2:x" gives sid A1 and tid B2, and any later parts are kept only in
 * tagcontent.
 */
package com.ellanix.workon_tablet.model;

public class TagInfo {
    public String sid;
    public String tid;
    public String tagcontent;

    public TagInfo(String ndefMessageString) throws Exception {

        // expected tag content: sid=<value>:tid=<value>[:...]
        String[] args = ndefMessageString.split(":");

        String[] keyval = args[0].split("=");
        if (keyval[0].equals("sid"))
            this.sid = keyval[1];
        else
            throw new Exception("올바른 태그가 아닙니다.");

        keyval = args[1].split("=");
        if (keyval[0].equals("tid"))
            this.tid = keyval[1];
        else
            throw new Exception("올바른 태그가 아닙니다.");

        this.tagcontent = ndefMessageString;
    }
}
