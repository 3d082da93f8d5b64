/*
 * A user's id, names, email, telephone, gender and birthdate as text, all read-only.
 */
package com.dalteria.viviscilla.model;

public class UserProfile {

    /**
     * LoginFragment builds the push tag from this id, such as user_42 for id 42; a null id gives
     * user_null.
     */
    private Long id;
    private String firstname;
    private String lastname;
    private String email;
    private String telephone;
    private String gender;
    private String birthdate;

    public Long getId() {
        return id;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getEmail() {
        return email;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getGender() {
        return gender;
    }

    public String getBirthdate() {
        return birthdate;
    }

}
