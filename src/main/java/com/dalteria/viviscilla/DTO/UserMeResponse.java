/*
 * Carries one UserProfile under data, exposed only through its getter.
 */
package com.dalteria.viviscilla.DTO;

import com.dalteria.viviscilla.model.UserProfile;

public class UserMeResponse {

    private UserProfile data;

    public UserProfile getData() {
        return data;
    }

}
