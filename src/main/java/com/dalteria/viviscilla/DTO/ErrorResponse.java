/*
 * Holds the error text of a failed reply; SplashScreenActivity shows it in a dialog.
 */
package com.dalteria.viviscilla.DTO;

public class ErrorResponse {

    private String error;

    public String getError() {
        return error;
    }

}
