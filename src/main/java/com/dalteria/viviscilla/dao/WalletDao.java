/*
 * Maps Wallet to the WALLET table. Unlike TicketDao and VehiclesDao, it keeps its DaoSession so
 * that every Wallet it attaches can load its Ticket lazily. AbstractDao calls bindValues on
 * writes, readKey and readEntity on reads, attachEntity when an entity is read or written, and
 * updateKeyAfterInsert after an insert. The twelve columns line up across the Properties ordinals,
 * bind indices one higher and cursor offsets equal to the ordinal. TICKET_ID is a plain INTEGER
 * with no constraint, so only Wallet.getTicket follows it to TICKET.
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

/** DAO per la tabella "WALLET". */
public class WalletDao extends AbstractDao<Wallet, Long> {

    public static final String TABLENAME = "WALLET";

    /**
     * The ordinal is both the cursor offset and one less than the bind index; the last argument is
     * the SQL column name.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property User_id = new Property(1, Long.class, "user_id", false, "USER_ID");
        public final static Property Status = new Property(2, String.class, "status", false, "STATUS");
        public final static Property Order_id = new Property(3, Long.class, "order_id", false, "ORDER_ID");
        public final static Property Qr_code = new Property(4, String.class, "qr_code", false, "QR_CODE");
        public final static Property Validator_udid = new Property(5, String.class, "validator_udid", false, "VALIDATOR_UDID");
        public final static Property Purchased_at = new Property(6, Long.class, "purchased_at", false, "PURCHASED_AT");
        public final static Property Validated_at = new Property(7, Long.class, "validated_at", false, "VALIDATED_AT");
        public final static Property Expired_at = new Property(8, Long.class, "expired_at", false, "EXPIRED_AT");
        public final static Property Suspended_at = new Property(9, Long.class, "suspended_at", false, "SUSPENDED_AT");
        public final static Property Revalidated_at = new Property(10, Long.class, "revalidated_at", false, "REVALIDATED_AT");
        /**
         * The only column that refers to another table; the cached Ticket object itself has no
         * column.
         */
        public final static Property TicketId = new Property(11, Long.class, "ticketId", false, "TICKET_ID");
    }

    /**
     * Kept in addition to the base class so attachEntity can pass it to each Wallet.
     */
    private DaoSession daoSession;

    public WalletDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        // Must be set here for attachEntity to have a session to hand out.
        this.daoSession = daoSession;
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Every column except _id is nullable, matching the boxed Long and String fields. _id as
        // INTEGER PRIMARY KEY aliases SQLite's rowid.
        db.execSQL("CREATE TABLE " + constraint + "\"WALLET\" (" +
                "\"_id\" INTEGER PRIMARY KEY," +
                "\"USER_ID\" INTEGER," +
                "\"STATUS\" TEXT," +
                "\"ORDER_ID\" INTEGER," +
                "\"QR_CODE\" TEXT," +
                "\"VALIDATOR_UDID\" TEXT," +
                "\"PURCHASED_AT\" INTEGER," +
                "\"VALIDATED_AT\" INTEGER," +
                "\"EXPIRED_AT\" INTEGER," +
                "\"SUSPENDED_AT\" INTEGER," +
                "\"REVALIDATED_AT\" INTEGER," +
                "\"TICKET_ID\" INTEGER);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WALLET\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Wallet entity) {
        // Clears old bindings on the reused statement, so each null field skipped below becomes
        // NULL rather than a previous row's value.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so SQLite picks the row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        Long user_id = entity.getUser_id();
        if (user_id != null) {
            stmt.bindLong(2, user_id);
        }
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(3, status);
        }
        Long order_id = entity.getOrder_id();
        if (order_id != null) {
            stmt.bindLong(4, order_id);
        }
        String qr_code = entity.getQr_code();
        if (qr_code != null) {
            stmt.bindString(5, qr_code);
        }
        String validator_udid = entity.getValidator_udid();
        if (validator_udid != null) {
            stmt.bindString(6, validator_udid);
        }
        Long purchased_at = entity.getPurchased_at();
        if (purchased_at != null) {
            stmt.bindLong(7, purchased_at);
        }
        Long validated_at = entity.getValidated_at();
        if (validated_at != null) {
            stmt.bindLong(8, validated_at);
        }
        Long expired_at = entity.getExpired_at();
        if (expired_at != null) {
            stmt.bindLong(9, expired_at);
        }
        Long suspended_at = entity.getSuspended_at();
        if (suspended_at != null) {
            stmt.bindLong(10, suspended_at);
        }
        Long revalidated_at = entity.getRevalidated_at();
        if (revalidated_at != null) {
            stmt.bindLong(11, revalidated_at);
        }
        // Bound from ticketId, not from the cached ticket object. A ticket that arrives only
        // through Gson's ticket field does not set this column; setTicket does.
        Long ticketId = entity.getTicketId();
        if (ticketId != null) {
            stmt.bindLong(12, ticketId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Wallet entity) {
        // stessi valori della versione per DatabaseStatement
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    /**
     * greenDAO calls this for entities it reads or writes, so every Wallet the DAO handles gets
     * the session that getTicket needs.
     */
    @Override
    protected final void attachEntity(Wallet entity) {
        // Runs the base step first, then gives the entity the session.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Wallet readEntity(Cursor cursor, int offset) {
        // All twelve columns are nullable, so each read goes through isNull. The Wallet built here
        // has no ticket object until getTicket loads one.
        return new Wallet(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5),
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6),
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7),
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8),
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9),
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10),
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
    }

    @Override
    public void readEntity(Cursor cursor, Wallet entity, int offset) {
        // Overwrites ticketId in place but not the cached ticket; getTicket notices the change by
        // comparing against its resolved key and reloads.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUser_id(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setStatus(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setOrder_id(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setQr_code(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setValidator_udid(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPurchased_at(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setValidated_at(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setExpired_at(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setSuspended_at(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setRevalidated_at(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setTicketId(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
    }

    @Override
    protected final Long updateKeyAfterInsert(Wallet entity, long rowId) {
        // Example: a Wallet inserted with id null and stored as row 5 gets id 5, and 5 is
        // returned.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Wallet entity) {
        // Returns null for a null entity and for an entity not yet inserted.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(Wallet entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
