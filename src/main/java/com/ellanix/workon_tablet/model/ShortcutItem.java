/*
 * A ServiceItem with a display name and a selection flag, built either from a service or from a
 * name alone.
 */
package com.ellanix.workon_tablet.model;

public class ShortcutItem extends ServiceItem {
    public String Name;
    public boolean isChecked;

    public ShortcutItem(ServiceItem item) {
        super(item);
        this.isChecked = false;
    }

    public ShortcutItem(String Name) {
        this.Name = Name;
        this.isChecked = false;
    }
}
