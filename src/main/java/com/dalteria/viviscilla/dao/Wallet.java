/*
 * Holds one purchased-ticket record: ids, a status, a QR code string, nullable timestamps and
 * ticketId, the key of a Ticket row. The linked Ticket loads lazily. WalletDao.attachEntity hands
 * in the DaoSession, getTicket loads the row when ticketId differs from the last resolved key, and
 * setTicket updates the object, the key and the resolved key together. pickTicket returns the
 * ticket field without loading, which reaches a Ticket nested in server JSON on an instance that
 * was never attached.
 */
package com.dalteria.viviscilla.dao;

import java.io.Serializable;
import org.greenrobot.greendao.DaoException;

/** Entità e DAO greenDAO (stile generato): la stessa classe è letta anche da Gson dal JSON del server. */
public class Wallet implements Serializable {

    private Long id;
    private Long user_id;
    private String status;
    private Long order_id;
    private String qr_code;
    private String validator_udid;
    /**
     * Boxed Longs so each timestamp can be absent; WalletDao stores null as SQL NULL.
     */
    private Long purchased_at;
    private Long validated_at;
    private Long expired_at;
    private Long suspended_at;
    private Long revalidated_at;
    /**
     * The key getTicket loads by; the ticket field below caches the row it names.
     */
    private Long ticketId;
    /**
     * Not transient, so Gson fills it from nested JSON and Java serialization writes it along with
     * the Wallet.
     */
    private Ticket ticket;
    /**
     * Key the cached ticket was loaded for. Being transient, it never comes from JSON, so a parsed
     * Wallet starts unresolved.
     */
    private transient Long ticket__resolvedKey;
    /**
     * Transient, so neither Gson nor serialization touch it; only __setDaoSession sets it.
     */
    private transient DaoSession daoSession;

    public Wallet() {
    }

    /**
     * There is no Ticket parameter because rows carry only ticketId; the object is loaded later by
     * getTicket.
     */
    public Wallet(Long id, Long user_id, String status, Long order_id, String qr_code, String validator_udid, Long purchased_at, Long validated_at, Long expired_at, Long suspended_at, Long revalidated_at, Long ticketId) {
        this.id = id;
        this.user_id = user_id;
        this.status = status;
        this.order_id = order_id;
        this.qr_code = qr_code;
        this.validator_udid = validator_udid;
        this.purchased_at = purchased_at;
        this.validated_at = validated_at;
        this.expired_at = expired_at;
        this.suspended_at = suspended_at;
        this.revalidated_at = revalidated_at;
        this.ticketId = ticketId;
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

    public Long getUser_id() {
        return user_id;
    }

    public void setUser_id(Long user_id) {
        this.user_id = user_id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getOrder_id() {
        return order_id;
    }

    public void setOrder_id(Long order_id) {
        this.order_id = order_id;
    }

    public String getQr_code() {
        return qr_code;
    }

    public void setQr_code(String qr_code) {
        this.qr_code = qr_code;
    }

    public String getValidator_udid() {
        return validator_udid;
    }

    public void setValidator_udid(String validator_udid) {
        this.validator_udid = validator_udid;
    }

    public Long getPurchased_at() {
        return purchased_at;
    }

    public void setPurchased_at(Long purchased_at) {
        this.purchased_at = purchased_at;
    }

    public Long getValidated_at() {
        return validated_at;
    }

    public void setValidated_at(Long validated_at) {
        this.validated_at = validated_at;
    }

    public Long getExpired_at() {
        return expired_at;
    }

    public void setExpired_at(Long expired_at) {
        this.expired_at = expired_at;
    }

    public Long getSuspended_at() {
        return suspended_at;
    }

    public void setSuspended_at(Long suspended_at) {
        this.suspended_at = suspended_at;
    }

    public Long getRevalidated_at() {
        return revalidated_at;
    }

    public void setRevalidated_at(Long revalidated_at) {
        this.revalidated_at = revalidated_at;
    }

    public Long getTicketId() {
        return ticketId;
    }

    public void setTicketId(Long ticketId) {
        this.ticketId = ticketId;
    }

    /** Relazione to-one, risolta al primo accesso. */
    public Ticket getTicket() {
        // Read once so the comparison and the load use the same key.
        Long __key = this.ticketId;
        // Loads when nothing has been resolved yet or ticketId has changed. For example, after
        // setTicketId(7) with resolved key 5, the next call loads Ticket 7.
        if (ticket__resolvedKey == null || !ticket__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            // A Wallet built by Gson or new has no session, so this throws even when the JSON
            // carried a ticket; pickTicket reads that case.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Ticket ticketNew = daoSession.getTicketDao().load(__key);
            // The object and its key are set together under one lock, the same lock setTicket
            // uses.
            synchronized (this) {
                ticket = ticketNew;
                ticket__resolvedKey = __key;
            }
        }
        return ticket;
    }

    public void setTicket(Ticket ticket) {
        synchronized (this) {
            this.ticket = ticket;
            // Takes the key from the ticket itself, so a Ticket with no id yet leaves ticketId
            // null.
            ticketId = ticket == null ? null : ticket.getId();
            // Marks the key as resolved, so the next getTicket returns this object without a
            // database load.
            ticket__resolvedKey = ticketId;
        }
    }

    /** Il biglietto così come è arrivato dal server, senza passare dal database. */
    public Ticket pickTicket() {
        return ticket;
    }

}
