/*
 * Exercises the real path-store database under Robolectric through its public calls. It checks
 * which rows the upload query returns as rows are inserted, acknowledged and marked incomplete. It
 * also checks when clearing the path table actually removes rows.
 */
package obvalin.tookantrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import obvalin.tookantrack.metering.TrackerDatabaseMM;
import obvalin.tookantrack.metering.datastructure.TrackerCurrentPathItem;

/**
 * The rules of the path store the upload reads from.
 */
@RunWith(RobolectricTestRunner.class)
public class PathStoreTest {

    private TrackerDatabaseMM db;

    @Before
    public void setUp() throws Exception {
        // The reset clears the database singleton, so getInstance builds a fresh one.
        TestSupport.reset();
        db = TrackerDatabaseMM.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void uploadTakesUnacknowledgedRowsUpToTheFirstIncompleteAtMost900AndClearingWaitsForThem() {
        // The sequence is: an unacknowledged complete row, an acknowledged row, an incomplete row,
        // then another complete row; only the first qualifies, since the second is acknowledged
        // and the third stops the scan.
        long first = row(0);
        db.updateCurrentPathItemAcknowledged(row(0), 1);
        long incomplete = row(1);
        long last = row(0);
        assertEquals(Arrays.asList(first), ids(db.getCurrentPathItemsToUpload()));

        db.deleteCurrentPathTable();   // one row still to send: kept
        // With the incomplete flag cleared, all three unacknowledged rows qualify; the
        // acknowledged one stays out.
        db.updateCurrentPathItemSectionIncomplete(incomplete, 0);
        assertEquals(Arrays.asList(first, incomplete, last), ids(db.getCurrentPathItemsToUpload()));

        for (int i = 0; i < 1000; i++) {
            row(0);
        }
        List<Long> upload = ids(db.getCurrentPathItemsToUpload());
        // There are 1003 unacknowledged rows, and the upload caps them at 900, oldest first.
        assertEquals(900, upload.size());
        assertEquals(first, (long) upload.get(0));

        db.deleteCurrentPathTable();   // 800 or more waiting: cleared
        assertTrue(db.getCurrentPathItemsSaved().isEmpty());
    }

    /**
     * Only the incomplete flag varies; the returned id is what the assertions compare.
     */
    private long row(int incomplete) {
        return db.insertCurrentPathItem(-1, 30.7046, 76.7179, 30.7048, 76.7179, 22, incomplete, 0,
                System.currentTimeMillis(), 0, 5, 1, 3, 300, 1, 80);
    }

    /**
     * Keeps the upload's order, so the list comparisons check order as well as membership.
     */
    private static List<Long> ids(List<TrackerCurrentPathItem> items) {
        List<Long> ids = new ArrayList<>();
        for (TrackerCurrentPathItem item : items) {
            ids.add(item.id);
        }
        return ids;
    }
}
