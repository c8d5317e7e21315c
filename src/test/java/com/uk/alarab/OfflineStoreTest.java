/*
 * Exercises MySQLiteDBHelper directly against the app's database. It covers menu inserts, the
 * per-tab article tables, the single-article table, the person table, and the upgrade from schema
 * version 1. article() builds one ArticleCell with two categories, one tag, one related article
 * and one text paragraph, so the serialized columns can be compared as exact strings.
 */
package com.uk.alarab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.uk.alarab.database.MySQLiteDBHelper;
import com.uk.alarab.model.ArticleCell;
import com.uk.alarab.model.MenuCell;
import com.uk.alarab.model.RelatedArticleCell;
import com.uk.alarab.model.TagCell;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs without AppTest, so no server or activity is involved; each test builds the helper on the
 * application context.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The same id with different titles lets tests check which copy a table keeps.
     */
    private static ArticleCell article(String id, String title) throws Exception {
        ArticleCell cell = new ArticleCell();
        cell.id = id;
        cell.type = "news";
        cell.title = title;
        cell.categories = Arrays.asList("2", "9");
        TagCell tag = new TagCell();
        tag.id = "201";
        tag.name = "Politics";
        cell.tags = Collections.singletonList(tag);
        RelatedArticleCell related = new RelatedArticleCell();
        related.id = "7";
        related.title = "Related";
        related.image = "http://localhost/r.png";
        related.categories = Collections.singletonList("3");
        related.tags = Collections.singletonList("Economy");
        cell.relatedArticleCells = Collections.singletonList(related);
        cell.paragraphs = new JSONArray("[{\"type\":\"text\",\"text\":\"<body>x</body>\"}]");
        cell.count = 5;
        return cell;
    }

    private static String column(Cursor cursor, String name) {
        return cursor.getString(cursor.getColumnIndex(name));
    }

    @Test
    public void menusKeepTheFirstTitleOfAnIdUntilCleared() {
        MySQLiteDBHelper db = new MySQLiteDBHelper(context);
        MenuCell menu = new MenuCell();
        menu.id = "1";
        menu.title = "Home";
        db.insertMenu(menu);
        // Inserting the same id again with a new title must not replace or duplicate the row; the
        // first title "Home" stays.
        menu.title = "Changed";
        db.insertMenu(menu);
        try (Cursor menus = db.getAllMenus()) {
            assertEquals(1, menus.getCount());
            menus.moveToFirst();
            assertEquals("Home", column(menus, "title"));
        }
        // Only clearTable empties the menu table; repeated inserts never remove rows.
        db.clearTable(MySQLiteDBHelper.table_menu);
        try (Cursor menus = db.getAllMenus()) {
            assertEquals(0, menus.getCount());
        }
    }

    @Test
    public void eachTabHasItsOwnArticleTable() throws Exception {
        MySQLiteDBHelper db = new MySQLiteDBHelper(context);
        // Two of the three cells share id "1". The count of 2 and the first title "One" show that
        // a duplicate id in one load keeps the first cell.
        db.reloadArticleTable(3, Arrays.asList(article("1", "One"), article("2", "Two"), article("1", "Again")));
        try (Cursor tab = db.getAllArticles(3)) {
            assertEquals(2, tab.getCount());
            tab.moveToFirst();
            assertEquals("One", column(tab, "title"));
            // Categories ["2","9"] are joined with a trailing separator into "2;9;".
            assertEquals("2;9;", column(tab, "categories"));
            assertEquals("[{\"id\":\"201\",\"name\":\"Politics\"}]", column(tab, "tags"));
            // In the tab table the related article's JSON has no tags field, and the slashes in
            // its image URL are escaped as \/.
            assertEquals("[{\"id\":\"7\",\"title\":\"Related\",\"image\":\"http:\\/\\/localhost\\/r.png\",\"categories\":\"3\"}]",
                    column(tab, "relatedArticleCells"));
            assertEquals(5, tab.getInt(tab.getColumnIndex("count")));
        }
        // Loading tab 3 leaves tab 4's table untouched and empty.
        try (Cursor other = db.getAllArticles(4)) {
            assertEquals(0, other.getCount());
        }
        // Tab 15 has no table, so the query throws SQLiteException; close and fail run only if it
        // did not.
        try {
            db.getAllArticles(15).close();
            fail("only tabs 0 to 14 have a table");
        } catch (SQLiteException expected) {
        }
    }

    @Test
    public void aSingleArticleIsInsertedThenUpdatedInPlace() throws Exception {
        MySQLiteDBHelper db = new MySQLiteDBHelper(context);
        assertFalse(db.isArticleExisting("1"));
        // A second insert with the same id updates the row in place: one row remains, titled
        // "Second".
        db.insertArticle(article("1", "First"));
        db.insertArticle(article("1", "Second"));
        assertTrue(db.isArticleExisting("1"));
        try (Cursor cursor = db.getArticle("1")) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Second", column(cursor, "title"));
            // Unlike the tab tables, the single-article table keeps the related article's tags.
            assertTrue(column(cursor, "relatedArticleCells").contains("\"tags\":\"Economy\""));
            // The paragraphs array is stored as JSON text, with "/" escaped as "\/".
            assertEquals("[{\"type\":\"text\",\"text\":\"<body>x<\\/body>\"}]", column(cursor, "paragraphs"));
        }
    }

    @Test
    public void thePersonTableAddsChangesAndRemoves() {
        MySQLiteDBHelper db = new MySQLiteDBHelper(context);
        assertTrue(db.insertPerson("Ali", "m", 30));
        assertTrue(db.insertPerson("Mona", "f", 25));
        assertEquals(2, db.numberOfRows());
        int id;
        try (Cursor people = db.getAllPersons()) {
            people.moveToFirst();
            // The id is read back from the first row rather than assumed.
            id = people.getInt(people.getColumnIndex(MySQLiteDBHelper.PERSON_COLUMN_ID));
        }
        assertTrue(db.updatePerson(id, "Ali", "m", 31));
        try (Cursor people = db.getAllPersons()) {
            people.moveToFirst();
            assertEquals(31, people.getInt(people.getColumnIndex(MySQLiteDBHelper.PERSON_COLUMN_AGE)));
        }
        // deletePerson returns the number of rows removed: 1 for the first delete, then 0 for the
        // same id.
        assertEquals(Integer.valueOf(1), db.deletePerson(id));
        assertEquals(Integer.valueOf(0), db.deletePerson(id));
        assertEquals(1, db.numberOfRows());
    }

    @Test
    public void theUpgradeDropsMenusAndTabTablesButKeepsSavedArticles() throws Exception {
        // Opens the same file the helper uses and builds the current schema on it through
        // onCreate. It then puts a row in the menu table, in tab 2's table and in the
        // saved-article table, and marks the file as version 1. The helper's next open therefore
        // runs its upgrade.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(MySQLiteDBHelper.DATABASE_NAME), null);
        MySQLiteDBHelper db = new MySQLiteDBHelper(context);
        db.onCreate(old);
        old.execSQL("INSERT INTO table_menu (id, title) VALUES (?, ?)", new Object[]{"1", "Old menu"});
        old.execSQL("INSERT INTO table_article_by_category_2 (id, title) VALUES (?, ?)", new Object[]{"5", "Old tab row"});
        old.execSQL("INSERT INTO table_article (id, title) VALUES (?, ?)", new Object[]{"6", "Saved article"});
        old.setVersion(1);
        // The file is closed before the helper opens it, so the helper reads version 1 from disk.
        old.close();

        // After the upgrade the menu and tab tables are empty, saved article "6" is still there,
        // and the version is 2.
        try (Cursor menus = db.getAllMenus(); Cursor tab = db.getAllArticles(2)) {
            assertEquals(0, menus.getCount());
            assertEquals(0, tab.getCount());
        }
        assertTrue(db.isArticleExisting("6"));
        assertEquals(2, db.getReadableDatabase().getVersion());
    }
}
