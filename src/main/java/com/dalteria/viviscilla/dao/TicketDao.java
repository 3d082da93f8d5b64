/*
 * Maps Ticket objects to and from the TICKET SQLite table; greenDAO's AbstractDao calls these
 * methods. bindValues runs on writes, readKey and readEntity run on reads, and
 * updateKeyAfterInsert copies the new row id back after an insert. Column positions are fixed in
 * three places that must stay aligned: the Properties ordinals, the bind indices (ordinal plus
 * one, because SQL parameters are 1-based) and the cursor offsets in both readEntity overloads.
 * createTable and dropTable are static so schema setup can run without a DAO instance.
 */
package com.dalteria.viviscilla.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO per la tabella "TICKET". */
public class TicketDao extends AbstractDao<Ticket, Long> {

    /**
     * Must equal the quoted table name that createTable and dropTable spell out literally.
     */
    public static final String TABLENAME = "TICKET";

    /**
     * Each Property gives ordinal, Java type, field name, primary-key flag and column name. The
     * ordinal equals the cursor offset used in readEntity and is one less than the bind index.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Price = new Property(2, String.class, "price", false, "PRICE");
        public final static Property Description = new Property(3, String.class, "description", false, "DESCRIPTION");
        public final static Property Typology = new Property(4, String.class, "typology", false, "TYPOLOGY");
        public final static Property Validity_period = new Property(5, String.class, "validity_period", false, "VALIDITY_PERIOD");
        public final static Property Early_validation_flash_duration = new Property(6, int.class, "early_validation_flash_duration", false, "EARLY_VALIDATION_FLASH_DURATION");
        public final static Property Max_validation_age = new Property(7, long.class, "max_validation_age", false, "MAX_VALIDATION_AGE");
        public final static Property Duration = new Property(8, String.class, "duration", false, "DURATION");
    }

    public TicketDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * With ifNotExists true, calling this on an existing table does nothing instead of failing
     * with an SQL error.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id as INTEGER PRIMARY KEY aliases SQLite's rowid, so a row inserted with no bound id
        // gets a fresh key. The two NOT NULL columns match the primitive int and long fields.
        db.execSQL("CREATE TABLE " + constraint + "\"TICKET\" (" +
                "\"_id\" INTEGER PRIMARY KEY," +
                "\"NAME\" TEXT," +
                "\"PRICE\" TEXT," +
                "\"DESCRIPTION\" TEXT," +
                "\"TYPOLOGY\" TEXT," +
                "\"VALIDITY_PERIOD\" TEXT," +
                "\"EARLY_VALIDATION_FLASH_DURATION\" INTEGER NOT NULL," +
                "\"MAX_VALIDATION_AGE\" INTEGER NOT NULL," +
                "\"DURATION\" TEXT);");
    }

    /**
     * Without ifExists, dropping a table that is not there raises an SQL error.
     */
    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TICKET\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Ticket entity) {
        // Clears bindings first because greenDAO reuses statements across rows. A null field skips
        // its bind, and without this it would keep the previous row's value instead of becoming
        // NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so SQLite assigns the key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        String price = entity.getPrice();
        if (price != null) {
            stmt.bindString(3, price);
        }
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(4, description);
        }
        String typology = entity.getTypology();
        if (typology != null) {
            stmt.bindString(5, typology);
        }
        String validity_period = entity.getValidity_period();
        if (validity_period != null) {
            stmt.bindString(6, validity_period);
        }
        // Primitive fields are always bound, so parameters 7 and 8 never send NULL into their NOT
        // NULL columns.
        stmt.bindLong(7, entity.getEarly_validation_flash_duration());
        stmt.bindLong(8, entity.getMax_validation_age());
        String duration = entity.getDuration();
        if (duration != null) {
            stmt.bindString(9, duration);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Ticket entity) {
        // stessi valori della versione per DatabaseStatement
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, so the same code works
        // when the row has other columns before them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Ticket readEntity(Cursor cursor, int offset) {
        // Nullable columns are checked with isNull so that SQL NULL becomes Java null rather than
        // the cursor's default value. Offsets 6 and 7 skip the check because their columns are NOT
        // NULL.
        return new Ticket(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5),
            cursor.getInt(offset + 6),
            cursor.getLong(offset + 7),
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
    }

    @Override
    public void readEntity(Cursor cursor, Ticket entity, int offset) {
        // Refreshes an existing instance in place, using the same offsets as the constructor path
        // above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPrice(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDescription(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTypology(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setValidity_period(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setEarly_validation_flash_duration(cursor.getInt(offset + 6));
        entity.setMax_validation_age(cursor.getLong(offset + 7));
        entity.setDuration(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
    }

    @Override
    protected final Long updateKeyAfterInsert(Ticket entity, long rowId) {
        // Example: a Ticket inserted with id null that SQLite stores as row 12 gets id 12, and
        // hasKey then returns true.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Ticket entity) {
        // Returns null both for a null entity and for one that has no id yet.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(Ticket entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
