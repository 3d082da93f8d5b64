/*
 * A mutable key/value pair for one profile row. Both fields are null until set, and
 * UserProfileAdapter reads them into its rows.
 */
package com.dalteria.viviscilla.utils.adapters.UserProfile;

/** Una riga del profilo: etichetta e valore. */
public class UserProfileItem {

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
