/*
 * Maps NewsCategory rows linking a news id to a category id in the NEWS_CATEGORY table. The schema
 * declares no foreign keys or uniqueness, so the same pair can be stored twice and the ids are not
 * checked against the news or category tables. Binding, reading and key handling follow the column
 * order set in Properties, with null fields written and read as SQL NULL.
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

/** DAO per la tabella "NEWS_CATEGORY". */
public class NewsCategoryDao extends AbstractDao<NewsCategory, Long> {

    public static final String TABLENAME = "NEWS_CATEGORY";

    /**
     * Ordinals 0 to 2 give the column positions used for reads, and the bind index is one higher.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property NewsId = new Property(1, Long.class, "newsId", false, "NEWS_ID");
        public final static Property CategoryId = new Property(2, Long.class, "categoryId", false, "CATEGORY_ID");
    }

    public NewsCategoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // NEWS_ID and CATEGORY_ID are plain INTEGER columns with no constraint, while "_id"
        // aliases the SQLite rowid and is generated when left unbound.
        db.execSQL("CREATE TABLE " + constraint + "\"NEWS_CATEGORY\" (" +
                "\"_id\" INTEGER PRIMARY KEY," +
                "\"NEWS_ID\" INTEGER," +
                "\"CATEGORY_ID\" INTEGER);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NEWS_CATEGORY\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, NewsCategory entity) {
        // Clearing first stops a null newsId or categoryId from reusing the value bound for the
        // previous row.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        Long newsId = entity.getNewsId();
        if (newsId != null) {
            stmt.bindLong(2, newsId);
        }
        Long categoryId = entity.getCategoryId();
        if (categoryId != null) {
            stmt.bindLong(3, categoryId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, NewsCategory entity) {
        // stessi valori della versione per DatabaseStatement
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL "_id" column gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public NewsCategory readEntity(Cursor cursor, int offset) {
        // Builds a new link object from one row; any NULL column becomes a null field.
        return new NewsCategory(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
    }

    @Override
    public void readEntity(Cursor cursor, NewsCategory entity, int offset) {
        // Refills an existing instance and overwrites all three fields, including with null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNewsId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setCategoryId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(NewsCategory entity, long rowId) {
        // Stores the generated row id in the entity, so a link inserted with null id afterwards
        // reports that id.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(NewsCategory entity) {
        // Tolerates a null entity and returns null for it.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(NewsCategory entity) {
        // True once the id is set, by the caller or after an insert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True allows existing link rows to be updated in place.
        return true;
    }

}
