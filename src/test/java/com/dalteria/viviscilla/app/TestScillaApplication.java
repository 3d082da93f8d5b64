package com.dalteria.viviscilla.app;

import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;

/**
 * L'applicazione dei test: quella vera, più la chiusura del database a fine test, perché il
 * singleton DatabaseManager sopravvive da un test all'altro mentre la cartella dei dati cambia.
 */
public class TestScillaApplication extends ScillaApplication {

    @Override
    public void onTerminate() {
        DatabaseManager.getInstance(this).closeDbConnections();
        super.onTerminate();
    }
}
