/*
 * Carries the login token alongside a UserProfile under data; both are read-only here.
 */
package com.dalteria.viviscilla.DTO;

import com.dalteria.viviscilla.model.UserProfile;

public class LoginResponse {

    private String token;
    private UserProfile data;

    public String getToken() {
        return token;
    }

    public UserProfile getData() {
        return data;
    }

}
