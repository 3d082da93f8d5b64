/*
 * Holds one payment period: a start and end time, a description, a cost per minute and a second
 * cost per minute for after the first hour. It can optionally be linked to a zone by id.
 * NextPaymentPeriodDao stores it and rebuilds it through the full constructor, while the
 * no-argument constructor plus setters serve code that fills fields one by one.
 */
package com.dalteria.viviscilla.dao;

/** Entità e DAO greenDAO (stile generato): la stessa classe è letta anche da Gson dal JSON del server. */
public class NextPaymentPeriod {

    private Long id;
    /**
     * These dates and the two float costs are primitives, so they are zero until set. They match
     * the NOT NULL columns in NextPaymentPeriodDao.
     */
    private long startDate;
    private long endDate;
    private String description;
    private float costPerMinute;
    private float costPerMinuteAfterFirstHour;
    /**
     * Foreign key that NextPaymentPeriodDao._queryZone_NextPaymentPeriods compares with a zone id.
     * A null value equals no id in SQL, so such a period appears in no zone's list.
     */
    private Long zoneIdForNextPaymentPeriod;

    public NextPaymentPeriod() {
    }

    public NextPaymentPeriod(Long id, long startDate, long endDate, String description, float costPerMinute, float costPerMinuteAfterFirstHour, Long zoneIdForNextPaymentPeriod) {
        this.id = id;
        this.startDate = startDate;
        this.endDate = endDate;
        this.description = description;
        this.costPerMinute = costPerMinute;
        this.costPerMinuteAfterFirstHour = costPerMinuteAfterFirstHour;
        this.zoneIdForNextPaymentPeriod = zoneIdForNextPaymentPeriod;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public float getCostPerMinute() {
        return costPerMinute;
    }

    public void setCostPerMinute(float costPerMinute) {
        this.costPerMinute = costPerMinute;
    }

    public float getCostPerMinuteAfterFirstHour() {
        return costPerMinuteAfterFirstHour;
    }

    public void setCostPerMinuteAfterFirstHour(float costPerMinuteAfterFirstHour) {
        this.costPerMinuteAfterFirstHour = costPerMinuteAfterFirstHour;
    }

    public Long getZoneIdForNextPaymentPeriod() {
        return zoneIdForNextPaymentPeriod;
    }

    public void setZoneIdForNextPaymentPeriod(Long zoneIdForNextPaymentPeriod) {
        this.zoneIdForNextPaymentPeriod = zoneIdForNextPaymentPeriod;
    }

}
