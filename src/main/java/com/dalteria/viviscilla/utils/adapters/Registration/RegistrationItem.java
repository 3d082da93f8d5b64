package com.dalteria.viviscilla.utils.adapters.Registration;

/** Una riga del modulo di registrazione: l'etichetta e il testo inserito. */
public class RegistrationItem {

    private String text;
    private String editText;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getEditText() {
        return editText;
    }

    public void setEditText(String editText) {
        this.editText = editText;
    }
}
