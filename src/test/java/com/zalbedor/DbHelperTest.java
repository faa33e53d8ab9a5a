/*
 * Exercises DbHelper against the test application's database: the user row written by insert_user
 * and read back by query_user, query_user_active and query_user_degree_race, and the racing table
 * that query_racing creates on its first write and updates afterward. It also checks ApiUrl's md5
 * hex formatting.
 */
package com.zalbedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local store: the user row the app signs in with, and the tables made on first write. */
@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    /**
     * A new helper for each test instance, so each test starts with no user and no racing table.
     */
    private final DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());

    @Test
    public void storedUserIsReadBackOnlyWhileActive() {
        // A last argument of "2" leaves the row not active, so no active user is found and
        // query_user_degree_race gives 0; the second user, stored with "1", is the one read back,
        // column 6 as the number 1007.
        db.insert_user("7", "ali", "secret", "علی", "رضایی", "0912", "1007", "1", "a.png", "2");
        assertEquals(0, db.query_user_active().getCount());
        assertEquals(0, db.query_user_degree_race());

        db.insert_user("8", "sara", "pw", "سارا", "احمدی", "0913", "1007", "2", "b.png", "1");
        Cursor user = db.query_user();
        assertEquals("sara", user.getString(1));
        assertEquals("pw", user.getString(2));
        assertEquals(1007, user.getInt(6));
        assertEquals(1, db.query_user_degree_race());
    }

    @Test
    public void racingTableIsMadeOnFirstWriteThenUpdated() {
        assertFalse(db.check_table("racing"));
        // The first from_race write stores flag "1" even though "0" was passed; the later
        // from_race with an empty flag changes the time to 11:45 but keeps the 0 that from_setting
        // wrote.
        db.query_racing("10", "30", "0", "from_race");
        assertTrue(db.check_table("racing"));
        Cursor row = db.query_table("racing");
        assertEquals("1", row.getString(2));

        db.query_racing("", "", "0", "from_setting");
        db.query_racing("11", "45", "", "from_race");
        row = db.query_table("racing");
        assertEquals("11", row.getString(0));
        assertEquals("45", row.getString(1));
        assertEquals("0", row.getString(2));
    }

    @Test
    public void md5IsLowercaseHexWithLeadingZeros() {
        ApiUrl apiUrl = new ApiUrl();
        // The second expected digest begins with 0, so a hex conversion that drops leading zeros
        // would fail it.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", apiUrl.md5(""));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", apiUrl.md5("a"));
    }
}
