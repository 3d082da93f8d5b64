/*
 * Builds the schema for all 14 entity tables and the sessions that access them through greenDAO.
 * createAllTables and dropAllTables call each DAO's static create or drop method; the constructor
 * registers each DAO class so its config ends up in daoConfigMap, which DaoSession reads.
 * OpenHelper creates the tables on a fresh database and seeds two notification settings.
 * DevOpenHelper handles any version change by dropping and recreating everything.
 */
package com.dalteria.viviscilla.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/** Punto d'ingresso greenDAO: crea le tabelle e apre le sessioni. */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both AbstractDaoMaster and OpenHelper; raising it makes the helper call onUpgrade,
     * which in DevOpenHelper wipes all stored data.
     */
    public static final int SCHEMA_VERSION = 1;

    /**
     * A new entity must be added here, in dropAllTables, in the constructor's registrations and in
     * DaoSession, or its table or DAO will be missing.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        PoleDao.createTable(db, ifNotExists);
        NewsDao.createTable(db, ifNotExists);
        CategoryDao.createTable(db, ifNotExists);
        NewsCategoryDao.createTable(db, ifNotExists);
        NotificationSettingDao.createTable(db, ifNotExists);
        NextPaymentPeriodDao.createTable(db, ifNotExists);
        PointDao.createTable(db, ifNotExists);
        ZoneDao.createTable(db, ifNotExists);
        VehiclesDao.createTable(db, ifNotExists);
        ParkingDao.createTable(db, ifNotExists);
        ParkingSubscriptionDao.createTable(db, ifNotExists);
        ParkingSubscriptionNotificationDao.createTable(db, ifNotExists);
        TicketDao.createTable(db, ifNotExists);
        WalletDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        PoleDao.dropTable(db, ifExists);
        NewsDao.dropTable(db, ifExists);
        CategoryDao.dropTable(db, ifExists);
        NewsCategoryDao.dropTable(db, ifExists);
        NotificationSettingDao.dropTable(db, ifExists);
        NextPaymentPeriodDao.dropTable(db, ifExists);
        PointDao.dropTable(db, ifExists);
        ZoneDao.dropTable(db, ifExists);
        VehiclesDao.dropTable(db, ifExists);
        ParkingDao.dropTable(db, ifExists);
        ParkingSubscriptionDao.dropTable(db, ifExists);
        ParkingSubscriptionNotificationDao.dropTable(db, ifExists);
        TicketDao.dropTable(db, ifExists);
        WalletDao.dropTable(db, ifExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        // Wraps the raw Android database in greenDAO's Database interface and delegates to the
        // other constructor.
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        // Each registration stores a DaoConfig under its DAO class in daoConfigMap; DaoSession
        // looks each one up by class, so any DAO it builds must be registered here.
        super(db, SCHEMA_VERSION);
        registerDaoClass(PoleDao.class);
        registerDaoClass(NewsDao.class);
        registerDaoClass(CategoryDao.class);
        registerDaoClass(NewsCategoryDao.class);
        registerDaoClass(NotificationSettingDao.class);
        registerDaoClass(NextPaymentPeriodDao.class);
        registerDaoClass(PointDao.class);
        registerDaoClass(ZoneDao.class);
        registerDaoClass(VehiclesDao.class);
        registerDaoClass(ParkingDao.class);
        registerDaoClass(ParkingSubscriptionDao.class);
        registerDaoClass(ParkingSubscriptionNotificationDao.class);
        registerDaoClass(TicketDao.class);
        registerDaoClass(WalletDao.class);
    }

    public DaoSession newSession() {
        // Session scope gives each new session its own identity cache, so loading the same key
        // twice returns the same object within that session.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /** Crea le tabelle alla prima apertura. */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // Passing false assumes the tables do not exist yet, which holds because onCreate runs
            // only on a new database or after dropAllTables.
            createAllTables(db, false);
            // promemoria predefiniti prima della fine di una sosta
            String insert = "INSERT INTO \"" + NotificationSettingDao.TABLENAME + "\" (MISSING_MINUTES, ACTIVE, MESSAGE) VALUES (?, 1, ?)";
            // Each row binds a minutes value and a message, e.g. 15 and the matching text, in the
            // order of the two placeholders.
            db.execSQL(insert, new Object[]{15, "La tua sosta scade tra 15 minuti"});
            db.execSQL(insert, new Object[]{5, "La tua sosta scade tra 5 minuti"});
        }
    }

    /** Per lo sviluppo: a ogni cambio di schema cancella e ricrea tutte le tabelle. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // Drops every table with IF EXISTS so a partly created schema does not fail, then
            // onCreate rebuilds it and reinserts the two default reminders; all other rows are
            // lost.
            dropAllTables(db, true);
            onCreate(db);
        }
    }
}
