package com.dalteria.viviscilla.dao;

import java.util.List;
import org.greenrobot.greendao.DaoException;

/** Entità e DAO greenDAO (stile generato): la stessa classe è letta anche da Gson dal JSON del server. */
public class Zone {

    private Long id;
    private String code;
    private String name;
    private String color;
    private List<NextPaymentPeriod> nextPaymentPeriods;
    private List<Point> points;
    private transient DaoSession daoSession;

    public Zone() {
    }

    public Zone(Long id, String code, String name, String color) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.color = color;
    }

    /** chiamato dal DAO quando l'entità viene letta o scritta */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /** Relazione to-many, risolta al primo accesso se non arriva già dal JSON. */
    public List<NextPaymentPeriod> getNextPaymentPeriods() {
        if (nextPaymentPeriods == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<NextPaymentPeriod> nextPaymentPeriodsNew = daoSession.getNextPaymentPeriodDao()._queryZone_NextPaymentPeriods(id);
            synchronized (this) {
                if (nextPaymentPeriods == null) {
                    nextPaymentPeriods = nextPaymentPeriodsNew;
                }
            }
        }
        return nextPaymentPeriods;
    }

    /** Relazione to-many, risolta al primo accesso se non arriva già dal JSON. */
    public List<Point> getPoints() {
        if (points == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<Point> pointsNew = daoSession.getPointDao()._queryZone_Points(id);
            synchronized (this) {
                if (points == null) {
                    points = pointsNew;
                }
            }
        }
        return points;
    }

}
