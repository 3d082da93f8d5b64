/*
 * Robolectric tests for DatabaseManager queries. Each test writes rows directly through the
 * DaoSession with insertOrReplace, then checks what the manager's methods return. They cover the
 * vehicle split by status, lookup and removal of the active parking, removal of news marked
 * deleted, per-user ticket order and removal by id list, and zone lookup by code.
 */
package com.dalteria.viviscilla.DatabaseManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalteria.viviscilla.dao.DaoSession;
import com.dalteria.viviscilla.dao.News;
import com.dalteria.viviscilla.dao.Parking;
import com.dalteria.viviscilla.dao.Vehicles;
import com.dalteria.viviscilla.dao.Wallet;
import com.dalteria.viviscilla.dao.Zone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    private DatabaseManager db;
    private DaoSession session;

    @Before
    public void setUp() {
        // l'applicazione l'ha già creato con il suo contesto
        db = DatabaseManager.getInstance(null);
        db.openWritableDb();
        session = db.getDaoSession();
    }

    /**
     * Name and plate are derived from the id, so rows differ only in id and status.
     */
    private static Vehicles vehicle(long id, String status) {
        Vehicles v = new Vehicles(id, "Auto " + id, "AB12" + id, status);
        return v;
    }

    @Test
    public void vehiclesAreSplitByStatus() {
        session.insertOrReplace(vehicle(1, "active"));
        session.insertOrReplace(vehicle(2, "deleted"));
        session.insertOrReplace(vehicle(3, "active"));

        // Two of the three rows are active. The row marked deleted is the only archived one, with
        // id 2.
        assertEquals(2, db.getActiveVehicles().size());
        List<Vehicles> archived = db.getArchivedVehicles();
        assertEquals(1, archived.size());
        assertEquals(Long.valueOf(2), archived.get(0).getId());
    }

    @Test
    public void onlyTheActiveParkingIsFound() {
        assertNull(db.getActiveParking());
        Parking done = new Parking();
        done.setId(7L);
        done.setStatus("terminated");
        Parking running = new Parking();
        running.setId(8L);
        running.setStatus("active");
        session.insertOrReplace(done);
        session.insertOrReplace(running);

        // Only status "active" counts, so the terminated parking with id 7 is not returned.
        assertEquals(Long.valueOf(8), db.getActiveParking().getId());
        // After dropParkings the lookup is null again, so the active row is removed too.
        db.dropParkings();
        assertNull(db.getActiveParking());
    }

    @Test
    public void deletedNewsAreDropped() {
        // One published and one deleted news, so only the status decides which survives.
        session.insertOrReplace(new News(1L, "u1", "Uno", 10L, "published"));
        session.insertOrReplace(new News(2L, "u2", "Due", 20L, "deleted"));

        db.dropNewsDeleted();
        // Reopens for reading and loads all news directly from the DAO, so the check does not
        // depend on a manager query that filters by status.
        db.openReadableDb();
        List<News> left = db.getDaoSession().getNewsDao().loadAll();
        assertEquals(1, left.size());
        assertEquals("Uno", left.get(0).getTitle());
    }

    @Test
    public void ticketsOfAUserNewestValidationFirstAndRemovalKeepsTheListed() {
        session.insertOrReplace(wallet(1, 100, 50L));
        session.insertOrReplace(wallet(2, 100, 90L));
        session.insertOrReplace(wallet(3, 200, 70L));

        // User 100 owns tickets 1 and 2, while ticket 3 belongs to user 200. Ticket 2, validated
        // at 90, comes before ticket 1, validated at 50.
        List<Wallet> mine = db.listTickets(100L);
        assertEquals(2, mine.size());
        assertEquals(Long.valueOf(2), mine.get(0).getId());

        List<Long> keep = new ArrayList<>();
        keep.add(1L);
        keep.add(3L);
        // The list names the ids to keep. Tickets 1 and 3 stay and 2 goes, which leaves user 100
        // with one ticket.
        db.removeTicket(keep);
        assertEquals(1, db.listTickets(100L).size());
    }

    /**
     * Only id, owner and validation time are set. Every other field keeps its default.
     */
    private static Wallet wallet(long id, long user, Long validatedAt) {
        Wallet w = new Wallet();
        w.setId(id);
        w.setUser_id(user);
        w.setValidated_at(validatedAt);
        return w;
    }

    @Test
    public void zoneByCode() {
        session.insertOrReplace(new Zone(1L, "Z1", "Centro", "#1565C0"));
        session.insertOrReplace(new Zone(2L, "Z2", "Marina", "#2E7D32"));

        assertEquals("Marina", db.getZoneByCode("Z2").getName());
        // An unknown code gives null rather than an exception.
        assertNull(db.getZoneByCode("Z9"));
    }
}
