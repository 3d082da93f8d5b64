/*
 * Maps News objects to rows of the NEWS table through greenDAO's AbstractDao, keyed by a Long id
 * kept in the _id column. The base class calls these methods during its own operations.
 * createTable and dropTable handle the schema, and bindValues copies an entity into a prepared
 * insert or update statement. readKey and readEntity turn cursor columns back into a key or an
 * object, and updateKeyAfterInsert writes the new row id into the entity. Each method addresses
 * columns by position, so the column order must match across Properties, the CREATE TABLE text,
 * the bind indexes and the cursor offsets.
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

/** DAO per la tabella "NEWS". */
public class NewsDao extends AbstractDao<News, Long> {

    public static final String TABLENAME = "NEWS";

    /**
     * The first argument is the column position, which is also the cursor offset read below. The
     * boolean marks _id as the primary key, and the last argument is the SQL column name.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Url = new Property(1, String.class, "url", false, "URL");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Date = new Property(3, Long.class, "date", false, "DATE");
        public final static Property Status = new Property(4, String.class, "status", false, "STATUS");
    }

    public NewsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // All five columns are nullable. An INTEGER PRIMARY KEY column is SQLite's row id, so a
        // row inserted without an id gets one assigned.
        db.execSQL("CREATE TABLE " + constraint + "\"NEWS\" (" +
                "\"_id\" INTEGER PRIMARY KEY," +
                "\"URL\" TEXT," +
                "\"TITLE\" TEXT," +
                "\"DATE\" INTEGER," +
                "\"STATUS\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NEWS\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, News entity) {
        // Bind indexes are one-based, so index 1 is _id and index 5 is STATUS. The statement is
        // reused, so the clear matters: a null field is skipped, and SQLite reads a skipped
        // parameter as NULL instead of the previous entity's value.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(2, url);
        }
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
        Long date = entity.getDate();
        if (date != null) {
            stmt.bindLong(4, date);
        }
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(5, status);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, News entity) {
        // stessi valori della versione per DatabaseStatement
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public News readEntity(Cursor cursor, int offset) {
        return new News(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    public void readEntity(Cursor cursor, News entity, int offset) {
        // Refreshes an existing instance in place, using the same offsets as the constructor call
        // in the other readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDate(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setStatus(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(News entity, long rowId) {
        // The row id is the primary key value. For example, a News inserted with a null id that
        // lands in row 12 gets id 12 here.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(News entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(News entity) {
        // Unlike getKey, this expects a non-null entity. A null id counts as having no key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
