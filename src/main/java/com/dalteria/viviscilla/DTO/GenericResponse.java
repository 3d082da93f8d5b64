/*
 * Carries a reply's message and error strings; the startup check reads only its status code.
 */
package com.dalteria.viviscilla.DTO;

public class GenericResponse {

    private String message;
    private String error;

    public String getMessage() {
        return message;
    }

    public String getError() {
        return error;
    }

}
