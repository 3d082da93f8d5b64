/*
 * Wraps a greenDAO SQLite database behind one lazily created shared instance, giving typed reads
 * and writes for poles, wallet tickets, news, categories, vehicles, zones, parkings and parking
 * subscriptions. Most query methods first call openReadableDb or openWritableDb, which rebuild the
 * DaoMaster, DaoSession and AsyncSession over the helper's database. They then run one greenDAO
 * query or raw DELETE and clear the session's identity cache. Failures are caught and printed, so
 * callers get null, an empty list or no effect rather than an exception. closeDbConnections tears
 * this state down and forgets the shared instance, so the next getInstance builds a new one.
 */
package com.dalteria.viviscilla.DatabaseManager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dalteria.viviscilla.dao.Category;
import com.dalteria.viviscilla.dao.CategoryDao;
import com.dalteria.viviscilla.dao.DaoMaster;
import com.dalteria.viviscilla.dao.DaoSession;
import com.dalteria.viviscilla.dao.News;
import com.dalteria.viviscilla.dao.NewsCategory;
import com.dalteria.viviscilla.dao.NewsCategoryDao;
import com.dalteria.viviscilla.dao.NewsDao;
import com.dalteria.viviscilla.dao.NotificationSetting;
import com.dalteria.viviscilla.dao.Parking;
import com.dalteria.viviscilla.dao.ParkingDao;
import com.dalteria.viviscilla.dao.ParkingSubscription;
import com.dalteria.viviscilla.dao.ParkingSubscriptionDao;
import com.dalteria.viviscilla.dao.ParkingSubscriptionNotification;
import com.dalteria.viviscilla.dao.ParkingSubscriptionNotificationDao;
import com.dalteria.viviscilla.dao.Pole;
import com.dalteria.viviscilla.dao.PoleDao;
import com.dalteria.viviscilla.dao.Ticket;
import com.dalteria.viviscilla.dao.Vehicles;
import com.dalteria.viviscilla.dao.VehiclesDao;
import com.dalteria.viviscilla.dao.Wallet;
import com.dalteria.viviscilla.dao.WalletDao;
import com.dalteria.viviscilla.dao.Zone;
import com.dalteria.viviscilla.dao.ZoneDao;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.greendao.async.AsyncOperation;
import org.greenrobot.greendao.async.AsyncOperationListener;
import org.greenrobot.greendao.async.AsyncSession;
import org.greenrobot.greendao.query.Query;

public class DatabaseManager implements AsyncOperationListener {

    private static final String TAG = DatabaseManager.class.getCanonicalName();

    private DaoMaster.DevOpenHelper mHelper;
    private DaoMaster daoMaster;
    /**
     * Shared instance handed out by getInstance; closeDbConnections resets it to null.
     */
    private static DatabaseManager instance = null;
    private SQLiteDatabase database;
    private DaoSession daoSession;
    private AsyncSession asyncSession;
    private Context context;
    /**
     * Filled by onAsyncOperationCompleted with each operation the async session finishes; a
     * copy-on-write list lets greenDAO's worker thread append while other threads read without
     * extra locking.
     */
    private List<AsyncOperation> completedOperations;

    public DatabaseManager(Context c){
        this.context = c;
        // greenDAO's DevOpenHelper drops and recreates all tables when the schema version rises,
        // so stored rows do not survive an upgrade.
        mHelper = new DaoMaster.DevOpenHelper(context, "sample-database", null);
        completedOperations = new CopyOnWriteArrayList<AsyncOperation>();

    }

    /**
     * Synchronized so two threads calling at once cannot build two managers; the Context from the
     * call that creates the instance is kept, and later calls ignore their argument.
     */
    public static synchronized DatabaseManager getInstance(Context c) {
        if (instance == null) {
            instance = new DatabaseManager(c);
        }
        return instance;
    }
    @Override
    public void onAsyncOperationCompleted(AsyncOperation operation) {
        // Invoked by the async session from its worker thread; operations are only appended here,
        // never removed.
        completedOperations.add(operation);
    }

    private void assertWaitForCompletion1Sec() {
        asyncSession.waitForCompletion(1000);
        asyncSession.isCompleted();
    }


    /**
     * Each call replaces database, daoMaster, daoSession and asyncSession with new objects, so a
     * session fetched earlier through getDaoSession is no longer the one this manager uses.
     * Write-ahead logging lets reads proceed while a write is in progress.
     */
    public void openReadableDb() throws SQLiteException {
        database = mHelper.getReadableDatabase();
        database.enableWriteAheadLogging();
        daoMaster = new DaoMaster(database);
        daoSession = daoMaster.newSession();

        // Prepare async session
        asyncSession = daoSession.startAsyncSession();
        // The manager itself becomes the listener, so completions land in completedOperations.
        asyncSession.setListener(this);
    }

    /**
     * Same steps as openReadableDb but asks for a writable database; the helper creates the file
     * and tables on first use.
     */
    public void openWritableDb() throws SQLiteException {
        database = mHelper.getWritableDatabase();
        database.enableWriteAheadLogging();
        daoMaster = new DaoMaster(database);
        daoSession = daoMaster.newSession();

        // Prepare async session
        asyncSession = daoSession.startAsyncSession();
        asyncSession.setListener(this);
    }

    /**
     * The session is cleared before the database closes, then the helper is closed and dropped.
     * Afterwards this object cannot reopen, because mHelper is null and the open methods would
     * fail; callers must get a new manager through getInstance, which works because instance is
     * cleared here.
     */
    public void closeDbConnections() {
        if (daoSession != null) {
            daoSession.clear();
            daoSession = null;
        }

        if (database != null && database.isOpen()) {
            database.close();
        }

        if (mHelper != null) {
            mHelper.close();
            mHelper = null;
        }

        if (instance != null) {
            instance = null;
        }

    }

    /**
     * Returns whatever the last open call created; null before any open.
     */
    public AsyncSession getAsyncSession() {
        return asyncSession;
    }

    /**
     * Null before the first open call and after closeDbConnections.
     */
    public DaoSession getDaoSession() {
        return daoSession;
    }

    /*
     *
     *
     * POLE
     * */
    public synchronized List<Pole> getAllPoles() {
        List<Pole> arrayList = null;
        try {
            openReadableDb();
            arrayList = daoSession.getPoleDao().loadAll();
            // Clearing the identity scope makes later queries read rows again instead of handing
            // back cached objects.
            daoSession.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null if opening or loading failed; an empty list if the table has no rows.
        return arrayList;
    }

    public synchronized Pole getPoleByCode(Long code) {
        Pole singlePole = null;
        try {
            openReadableDb();
            // unique() gives null when no pole has this code and throws when several do; the throw
            // is caught below, so the caller sees null in both cases.
            singlePole = daoSession.getPoleDao().queryBuilder().where(PoleDao.Properties.Code.eq(code)).unique();
            daoSession.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return singlePole;
    }

    public synchronized List<Pole> getPolesByCode(List<Long> code){
        List<Pole> polesList = null;
        try {
            openReadableDb();
            // Matches any code in the list; the result order follows the database, not the input
            // list.
            polesList = daoSession.getPoleDao().queryBuilder().where(PoleDao.Properties.Code.in(code)).list();
            daoSession.clear();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return polesList;
    }

    /*
     *
     * WALLET
     * */
    public synchronized void insertOrUpdateWallet (Wallet data){
        try {
            // A null entity is ignored without touching the database.
            if(data!=null) {
                openWritableDb();
                // insertOrReplace writes by primary key: a new key adds a row, an existing key
                // overwrites all its columns.
                daoSession.insertOrReplace(data);
                daoSession.clear();
            }
        }catch (SQLiteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void insertOrUpdateTicket (Ticket data){
        try {
            if(data!=null) {
                openWritableDb();
                daoSession.insertOrReplace(data);
                daoSession.clear();
            }
        }catch (SQLiteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one user's Wallet rows, most recently validated first; null on failure.
     */
    public synchronized List<Wallet> listTickets(Long userID) {
        List<Wallet> arrayList = null;
        try {
            openReadableDb();
            Query<Wallet> query = daoSession.getWalletDao().queryBuilder()
                    .where(WalletDao.Properties.User_id.eq(userID))
                    .orderDesc(WalletDao.Properties.Validated_at).build();
            arrayList = query.list();
            daoSession.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayList;

    }

    /*
     *
     * NEWS
     * */
    public synchronized List<News> listNews (String keyword){
        List<News> arrayList = null;
        try {
            openReadableDb();
            // Loads every news row, newest Date first.
            Query<News> query = daoSession.getNewsDao().queryBuilder()
                    .orderDesc(NewsDao.Properties.Date).build();
            arrayList = query.list();

            daoSession.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    public synchronized void insertOrUpdateNews(News data){
        try{
            if(data!=null) {
                openWritableDb();
                daoSession.insertOrReplace(data);
                daoSession.clear();
            }
        }catch (SQLiteException e) {
                e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void dropNewsDeleted() {
        try {
            openWritableDb();
            daoSession.getNewsDao();
            // Only rows whose status is exactly the text deleted are removed.
            String query = "DELETE FROM NEWS WHERE " + NewsDao.Properties.Status.columnName + " = 'deleted'";
            Cursor cursor = daoSession.getDatabase().rawQuery(query, null);
            // rawQuery prepares the statement lazily; stepping the cursor is what makes SQLite run
            // the DELETE. The cursor is closed right after because it has no rows to read.
            cursor.moveToFirst();
            cursor.close();

            daoSession.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeTicket(List<Long> id) {
        try {
            openWritableDb();
            daoSession.getWalletDao();
            // The list's toString becomes an SQL list: [3, 8, 15] turns into (3, 8, 15), so every
            // wallet row whose Id is not 3, 8 or 15 is deleted. An empty list yields () and a null
            // list throws inside the try, which is caught and printed.
            String query = "DELETE FROM WALLET WHERE " + WalletDao.Properties.Id.columnName + " NOT IN " + id.toString().replace("[", "(").replace("]", ")");
            Cursor cursor = daoSession.getDatabase().rawQuery(query, null);
            cursor.moveToFirst();
            cursor.close();

            daoSession.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void dropWallet() {
        try {
            openWritableDb();
            daoSession.getWalletDao();
            // Removes every wallet row; the cursor is stepped and closed as in dropNewsDeleted.
            String query = "DELETE FROM WALLET";
            Cursor cursor = daoSession.getDatabase().rawQuery(query, null);
            cursor.moveToFirst();
            cursor.close();

            daoSession.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Vehicles DAO
     */
    public synchronized List<Vehicles> getActiveVehicles() {
        List<Vehicles> vehicles = null;
        try {
            openWritableDb();
            // Vehicles whose status column is exactly active.
            vehicles = daoSession.getVehiclesDao().queryBuilder().where(VehiclesDao.Properties.Status.eq("active")).list();
            daoSession.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vehicles;
    }

    /**
     * Vehicles DAO
     */
    public synchronized List<Vehicles> getArchivedVehicles() {
        List<Vehicles> vehicles = null;
        try {
            openWritableDb();
            // Archived vehicles are the ones stored with status deleted.
            vehicles = daoSession.getVehiclesDao().queryBuilder().where(VehiclesDao.Properties.Status.eq("deleted")).list();
            daoSession.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vehicles;
    }

    /**
     * Zone
     */

    public synchronized Zone getZoneByCode(String code){
        Zone z =null;
        try {
            openReadableDb();
            // Null when no zone has this code; several matches make unique() throw, which also
            // ends as null.
            z = daoSession.getZoneDao().queryBuilder().where(ZoneDao.Properties.Code.eq(code)).unique();
            daoSession.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return z;
    }

    /**
     * Parking
     */

    public Parking getActiveParking(){
        Parking activeParking = null;
        try {
            openReadableDb();
            // At most one active parking is expected: none gives null, and more than one makes
            // unique() throw, which also ends as null.
            activeParking = daoSession.getParkingDao().queryBuilder().where(ParkingDao.Properties.Status.eq("active")).unique();
            daoSession.clear();
        } catch(Exception e){
            e.printStackTrace();
        }
        return activeParking;

    }

    // utility functions

    public void dropVehicles() {
        try {
            openWritableDb();
            daoSession.getVehiclesDao();
            String query = "DELETE FROM VEHICLES";
            Cursor cursor = daoSession.getDatabase().rawQuery(query, null);
            // Stepping the cursor runs the DELETE, as in dropWallet.
            cursor.moveToFirst();

            daoSession.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dropParkings() {
        try {
            openWritableDb();
            daoSession.getParkingDao();
            String query = "DELETE FROM PARKING";
            Cursor cursor = daoSession.getDatabase().rawQuery(query, null);
            // Stepping the cursor runs the DELETE on every parking row.
            cursor.moveToFirst();

            daoSession.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dropParkingSubscription() {
        try {
            openWritableDb();
            daoSession.getParkingSubscriptionDao();
            String query = "DELETE FROM PARKING_SUBSCRIPTION";
            Cursor cursor = daoSession.getDatabase().rawQuery(query, null);
            // Stepping the cursor runs the DELETE on every subscription row.
            cursor.moveToFirst();

            daoSession.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses whatever session an earlier open call left, so it needs one to exist. It catches
     * nothing and is not synchronized. Every setting is switched to active and written back one
     * row at a time.
     */
    public void cleanNotificationSettings() {
        List<NotificationSetting> notificationSettings = getDaoSession().loadAll(NotificationSetting.class);
        for (NotificationSetting ns : notificationSettings) {
            ns.setActive(true);
            getDaoSession().update(ns);
        }
    }

    /**
     * First the link rows whose CategoryId is in filter are loaded and reduced to distinct news
     * ids, then those news are read newest first. Example: filter [2, 5] with links (news 10, cat
     * 2), (10, 5) and (11, 2) gives ids [10, 11] and returns news 10 and 11 ordered by Date. If
     * the link lookup fails, retrieveNewsIds throws and this method returns null.
     */
    public List<News> getFilteredNews(List<Integer> filter) {

        List<News> filteredNews = null;
        try {
            openReadableDb();
            // This helper reopens the database itself, so the news query below runs on the newer
            // session it leaves in daoSession.
            List<NewsCategory> newsCategoryList = getNewsCategoryByFilter(filter);
            List<Long> newsIds = retrieveNewsIds(newsCategoryList);

            Query<News> newsQuery = daoSession.getNewsDao().queryBuilder().where(NewsDao.Properties.Id.in(newsIds)).orderDesc(NewsDao.Properties.Date).build();
            filteredNews = newsQuery.list();
            if (filteredNews == null) {
                filteredNews = new ArrayList<>();
            }
            daoSession.clear();
        } catch (Exception e) {
                e.printStackTrace();
        }
        return filteredNews;
    }

    public List<Category> getAllCategories() {
        List<Category> categoryList = null;
        try {
            openReadableDb();

            // Categories in ascending Priority.
            Query<Category> categoryQuery = daoSession.getCategoryDao().queryBuilder().orderAsc(CategoryDao.Properties.Priority).build();
            categoryList = categoryQuery.list();
            daoSession.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  categoryList;
    }

    public List<Category> getMutableCategories() {
        List<Category> categoryList = null;
        try {
            openReadableDb();
            // Only categories whose CanBeMuted column equals 1, in ascending Priority.
            Query<Category> categoryQuery = daoSession.getCategoryDao().queryBuilder().where(CategoryDao.Properties.CanBeMuted.eq(1)).orderAsc(CategoryDao.Properties.Priority).build();
            categoryList = categoryQuery.list();
            daoSession.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  categoryList;
    }


    // utils

    private List<NewsCategory> getNewsCategoryByFilter(List<Integer> filter) {
        List<NewsCategory> resultsNewsCategory = null;
        try {
            openReadableDb();
            Query<NewsCategory> newsCategoryQuery = daoSession.getNewsCategoryDao().queryBuilder().where(NewsCategoryDao.Properties.CategoryId.in(filter)).build();
            resultsNewsCategory = newsCategoryQuery.list();
            daoSession.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultsNewsCategory;
    }

    /**
     * Keeps each news id once, in order of first appearance; a news linked to several filtered
     * categories counts once.
     */
    private List<Long> retrieveNewsIds(List<NewsCategory> newsCategories) {
        List<Long> newsIds = new ArrayList<Long>();
        for (NewsCategory nc : newsCategories) {
            if (!newsIds.contains(nc.getNewsId())) {
                newsIds.add(nc.getNewsId());
            }
        }
        return newsIds;
    }

    /**
     * Never returns null: on failure or when there are no links the list is empty. Otherwise it
     * holds one category id per link row.
     */
    public List<Long> getCategoriesOfNews(Long newsId) {
        List<NewsCategory> resultsNewsCategory = null;
        List<Long> idCategoryList = new ArrayList<>();
        try {
            openReadableDb();
            Query<NewsCategory> newsCategoryQuery = daoSession.getNewsCategoryDao().queryBuilder().where(NewsCategoryDao.Properties.NewsId.eq(newsId)).build();
            resultsNewsCategory = newsCategoryQuery.list();
            daoSession.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (resultsNewsCategory != null) {
            for(NewsCategory nc : resultsNewsCategory){

                idCategoryList.add(nc.getCategoryId());
            }
        }
        return idCategoryList;
    }

    public ParkingSubscription getParkingSubscriptionByEndDate(int endDate){

        ParkingSubscription parkingSubscription = null;
        try{
            openReadableDb();
            // Matches the int end date exactly; several subscriptions with that end date make
            // unique() throw, giving null.
            parkingSubscription = daoSession.getParkingSubscriptionDao().queryBuilder().where(ParkingSubscriptionDao.Properties.End_at.eq(endDate)).unique();
            daoSession.clear();
        }catch(Exception e){
            e.printStackTrace();
        }

        return parkingSubscription;
    }

    public ParkingSubscriptionNotification getParkingSubscriptionNotificationByDate(int date){

        ParkingSubscriptionNotification parkingSubscriptionNotification = null;
        try{
            openReadableDb();
            // limit(1) caps the query at one row, so unique() cannot meet duplicates and returns
            // the first match or null.
            parkingSubscriptionNotification = daoSession.getParkingSubscriptionNotificationDao().queryBuilder().where(ParkingSubscriptionNotificationDao.Properties.Date.eq(date)).limit(1).unique();
            daoSession.clear();
        }catch(Exception e){
            e.printStackTrace();
        }

        return parkingSubscriptionNotification;
    }

    public ParkingSubscription getParkingSubscriptionById(long id){
        ParkingSubscription parkingSubscription = null;
        try{
            openReadableDb();
            // Primary-key lookup; null when the row is missing or on failure.
            parkingSubscription = daoSession.getParkingSubscriptionDao().queryBuilder().where(ParkingSubscriptionDao.Properties.Id.eq(id)).unique();
            daoSession.clear();
        }catch(Exception e){
            e.printStackTrace();
        }
        return parkingSubscription;
    }
}
