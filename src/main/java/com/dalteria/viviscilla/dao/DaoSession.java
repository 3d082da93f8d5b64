/*
 * Holds one DAO per entity for the lifetime of the session, 14 in all, each built from its own
 * copy of the master's config. The constructor repeats the same four steps per entity: clone the
 * config from the map, set up its identity scope, build the DAO with this session, and register it
 * under the entity class. Callers then get DAOs through the getters, and clear() empties the
 * caches of all of them at once. The database itself is shared with DaoMaster; only the configs
 * and caches belong to this session.
 */
package com.dalteria.viviscilla.dao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/** Sessione greenDAO: un DAO per entità. */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the master configs; each holds its DAO's identity cache, which clear()
     * empties.
     */
    private final DaoConfig poleDaoConfig;
    private final DaoConfig newsDaoConfig;
    private final DaoConfig categoryDaoConfig;
    private final DaoConfig newsCategoryDaoConfig;
    private final DaoConfig notificationSettingDaoConfig;
    private final DaoConfig nextPaymentPeriodDaoConfig;
    private final DaoConfig pointDaoConfig;
    private final DaoConfig zoneDaoConfig;
    private final DaoConfig vehiclesDaoConfig;
    private final DaoConfig parkingDaoConfig;
    private final DaoConfig parkingSubscriptionDaoConfig;
    private final DaoConfig parkingSubscriptionNotificationDaoConfig;
    private final DaoConfig ticketDaoConfig;
    private final DaoConfig walletDaoConfig;

    /**
     * Created once in the constructor; the getters return these same instances every time.
     */
    private final PoleDao poleDao;
    private final NewsDao newsDao;
    private final CategoryDao categoryDao;
    private final NewsCategoryDao newsCategoryDao;
    private final NotificationSettingDao notificationSettingDao;
    private final NextPaymentPeriodDao nextPaymentPeriodDao;
    private final PointDao pointDao;
    private final ZoneDao zoneDao;
    private final VehiclesDao vehiclesDao;
    private final ParkingDao parkingDao;
    private final ParkingSubscriptionDao parkingSubscriptionDao;
    private final ParkingSubscriptionNotificationDao parkingSubscriptionNotificationDao;
    private final TicketDao ticketDao;
    private final WalletDao walletDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        // The base session keeps the shared database for the entity-level operations it offers.
        super(db);
        // Cloning keeps the identity scope set up below private to this session instead of shared
        // through the master map with other sessions.
        poleDaoConfig = daoConfigMap.get(PoleDao.class).clone();
        // The scope type comes from DaoMaster.newSession: Session enables a key-to-entity cache,
        // None disables caching.
        poleDaoConfig.initIdentityScope(type);
        poleDao = new PoleDao(poleDaoConfig, this);
        // Registering under the entity class lets session calls such as insert(entity) pick the
        // DAO from the entity's class.
        registerDao(Pole.class, poleDao);
        newsDaoConfig = daoConfigMap.get(NewsDao.class).clone();
        newsDaoConfig.initIdentityScope(type);
        newsDao = new NewsDao(newsDaoConfig, this);
        registerDao(News.class, newsDao);
        // CategoryDao follows the same clone, scope, construct and register steps as every other
        // entity here.
        categoryDaoConfig = daoConfigMap.get(CategoryDao.class).clone();
        categoryDaoConfig.initIdentityScope(type);
        categoryDao = new CategoryDao(categoryDaoConfig, this);
        registerDao(Category.class, categoryDao);
        newsCategoryDaoConfig = daoConfigMap.get(NewsCategoryDao.class).clone();
        newsCategoryDaoConfig.initIdentityScope(type);
        newsCategoryDao = new NewsCategoryDao(newsCategoryDaoConfig, this);
        registerDao(NewsCategory.class, newsCategoryDao);
        // The notification setting DAO gets its own config too; its table is the one DaoMaster
        // seeds with defaults.
        notificationSettingDaoConfig = daoConfigMap.get(NotificationSettingDao.class).clone();
        notificationSettingDaoConfig.initIdentityScope(type);
        notificationSettingDao = new NotificationSettingDao(notificationSettingDaoConfig, this);
        registerDao(NotificationSetting.class, notificationSettingDao);
        nextPaymentPeriodDaoConfig = daoConfigMap.get(NextPaymentPeriodDao.class).clone();
        nextPaymentPeriodDaoConfig.initIdentityScope(type);
        nextPaymentPeriodDao = new NextPaymentPeriodDao(nextPaymentPeriodDaoConfig, this);
        registerDao(NextPaymentPeriod.class, nextPaymentPeriodDao);
        pointDaoConfig = daoConfigMap.get(PointDao.class).clone();
        pointDaoConfig.initIdentityScope(type);
        pointDao = new PointDao(pointDaoConfig, this);
        registerDao(Point.class, pointDao);
        zoneDaoConfig = daoConfigMap.get(ZoneDao.class).clone();
        zoneDaoConfig.initIdentityScope(type);
        zoneDao = new ZoneDao(zoneDaoConfig, this);
        registerDao(Zone.class, zoneDao);
        vehiclesDaoConfig = daoConfigMap.get(VehiclesDao.class).clone();
        vehiclesDaoConfig.initIdentityScope(type);
        vehiclesDao = new VehiclesDao(vehiclesDaoConfig, this);
        registerDao(Vehicles.class, vehiclesDao);
        // Each block is independent of the others, using only its own config from the map and this
        // session.
        parkingDaoConfig = daoConfigMap.get(ParkingDao.class).clone();
        parkingDaoConfig.initIdentityScope(type);
        parkingDao = new ParkingDao(parkingDaoConfig, this);
        registerDao(Parking.class, parkingDao);
        parkingSubscriptionDaoConfig = daoConfigMap.get(ParkingSubscriptionDao.class).clone();
        parkingSubscriptionDaoConfig.initIdentityScope(type);
        parkingSubscriptionDao = new ParkingSubscriptionDao(parkingSubscriptionDaoConfig, this);
        registerDao(ParkingSubscription.class, parkingSubscriptionDao);
        parkingSubscriptionNotificationDaoConfig = daoConfigMap.get(ParkingSubscriptionNotificationDao.class).clone();
        parkingSubscriptionNotificationDaoConfig.initIdentityScope(type);
        parkingSubscriptionNotificationDao = new ParkingSubscriptionNotificationDao(parkingSubscriptionNotificationDaoConfig, this);
        registerDao(ParkingSubscriptionNotification.class, parkingSubscriptionNotificationDao);
        ticketDaoConfig = daoConfigMap.get(TicketDao.class).clone();
        ticketDaoConfig.initIdentityScope(type);
        ticketDao = new TicketDao(ticketDaoConfig, this);
        registerDao(Ticket.class, ticketDao);
        walletDaoConfig = daoConfigMap.get(WalletDao.class).clone();
        walletDaoConfig.initIdentityScope(type);
        walletDao = new WalletDao(walletDaoConfig, this);
        registerDao(Wallet.class, walletDao);
    }

    /** Svuota le cache di identità di tutti i DAO. */
    public void clear() {
        poleDaoConfig.clearIdentityScope();
        newsDaoConfig.clearIdentityScope();
        categoryDaoConfig.clearIdentityScope();
        newsCategoryDaoConfig.clearIdentityScope();
        notificationSettingDaoConfig.clearIdentityScope();
        nextPaymentPeriodDaoConfig.clearIdentityScope();
        pointDaoConfig.clearIdentityScope();
        zoneDaoConfig.clearIdentityScope();
        vehiclesDaoConfig.clearIdentityScope();
        parkingDaoConfig.clearIdentityScope();
        parkingSubscriptionDaoConfig.clearIdentityScope();
        parkingSubscriptionNotificationDaoConfig.clearIdentityScope();
        ticketDaoConfig.clearIdentityScope();
        walletDaoConfig.clearIdentityScope();
    }

    /**
     * Returns the instance built in the constructor, shared by all callers of this session.
     */
    public PoleDao getPoleDao() {
        return poleDao;
    }

    public NewsDao getNewsDao() {
        return newsDao;
    }

    /**
     * Returns the session's CategoryDao, whose identity cache is the one cleared through
     * categoryDaoConfig.
     */
    public CategoryDao getCategoryDao() {
        return categoryDao;
    }

    public NewsCategoryDao getNewsCategoryDao() {
        return newsCategoryDao;
    }

    public NotificationSettingDao getNotificationSettingDao() {
        return notificationSettingDao;
    }

    public NextPaymentPeriodDao getNextPaymentPeriodDao() {
        return nextPaymentPeriodDao;
    }

    public PointDao getPointDao() {
        return pointDao;
    }

    public ZoneDao getZoneDao() {
        return zoneDao;
    }

    public VehiclesDao getVehiclesDao() {
        return vehiclesDao;
    }

    public ParkingDao getParkingDao() {
        return parkingDao;
    }

    public ParkingSubscriptionDao getParkingSubscriptionDao() {
        return parkingSubscriptionDao;
    }

    public ParkingSubscriptionNotificationDao getParkingSubscriptionNotificationDao() {
        return parkingSubscriptionNotificationDao;
    }

    public TicketDao getTicketDao() {
        return ticketDao;
    }

    /**
     * Like every getter here, returns the same DAO instance for as long as this session exists.
     */
    public WalletDao getWalletDao() {
        return walletDao;
    }

}
