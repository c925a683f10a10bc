/*
 * Checks GameSQLiteDatabase against a database file in the app's files directory. execSQL reports
 * success as a boolean, isTableExists looks for a table, and querySQL turns result rows into a
 * JSON array string.
 */
package com.branozo.monsters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameSQLiteDatabaseTest {
    private final String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "game.db").getPath();

    @Test
    public void createFillAndQueryAsJson() {
        // execSQL does not create the file; isTableExists does
        assertFalse(GameSQLiteDatabase.execSQL(path, "CREATE TABLE scores(id INTEGER)"));
        assertFalse(GameSQLiteDatabase.isTableExists(path, "scores"));

        // This call succeeds only because isTableExists has just created the file; the same
        // statement failed two lines earlier.
        assertTrue(GameSQLiteDatabase.execSQL(path, "CREATE TABLE scores(id INTEGER, name TEXT, note TEXT)"));
        assertTrue(GameSQLiteDatabase.execSQL(path, "INSERT INTO scores VALUES (1, 'ann', NULL), (2, 'bob', 'x')"));
        assertTrue(GameSQLiteDatabase.isTableExists(path, "scores"));
        // Each row becomes one object whose values are all strings, even the integer id, and a
        // NULL column is left out, so ann's row has no note key.
        assertEquals("[{\"id\":\"1\",\"name\":\"ann\"},{\"id\":\"2\",\"name\":\"bob\",\"note\":\"x\"}]",
                GameSQLiteDatabase.querySQL(path, "SELECT * FROM scores ORDER BY id"));
        // A query that matches no rows gives an empty string, not an empty array.
        assertEquals("", GameSQLiteDatabase.querySQL(path, "SELECT * FROM scores WHERE id > 2"));
    }

    @Test
    public void badSqlGivesFalseAndEmpty() {
        // No scores table is expected here, so this test must not see a file left by the other
        // test.
        assertFalse(GameSQLiteDatabase.isTableExists(path, "scores"));
        assertFalse(GameSQLiteDatabase.execSQL(path, "CREATE TABL scores(id)"));
        assertEquals("", GameSQLiteDatabase.querySQL(path, "SELECT * FROM missing"));
    }
}
