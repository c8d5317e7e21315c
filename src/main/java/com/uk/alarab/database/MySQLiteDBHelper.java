/*
 * Caches app content in a local SQLite database with five kinds of table: a menu table, a
 * current-issue table, one article table keyed by id, fifteen article tables numbered 0 to 14 for
 * per-category lists, and a person table holding name, gender and age. SQLiteOpenHelper calls
 * onCreate the first time the database is opened and onUpgrade when DATABASE_VERSION is higher
 * than the stored version. The article writers flatten an ArticleCell into one row: categories
 * become a semicolon-joined string, tags and related articles become JSON array text, and
 * paragraphs are stored through toString. insertArticle picks insert or update on the shared
 * article table after asking isArticleExisting, while reloadArticleTable only inserts into a
 * category table; emptying any table is done separately through clearTable. The read methods
 * return raw Cursors over these tables.
 */
package com.uk.alarab.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.uk.alarab.model.ArticleCell;
import com.uk.alarab.model.MenuCell;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each method asks the helper for a database handle itself, so the database file is opened or
 * created on the first such call rather than in the constructor.
 */
public class MySQLiteDBHelper extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 2;
    // Database Name
    public static final String DATABASE_NAME = "alarab_db";

    // Table Article
    public static String table_article = "table_article";
    // Table Menu
    public static String table_menu = "table_menu";

    /**
     * Only a prefix: the category index is appended to form the real table name, so category 3
     * gives table_article_by_category_3. Only indexes 0 to 14 are created in onCreate, so any
     * other index names a table that does not exist and queries on it fail.
     */
    public static String table_article_by_category_ = "table_article_by_category_";

    // Table Current issue
    public static String table_current_issue = "table_current_issue";

    public MySQLiteDBHelper(Context context) {
        // The null argument selects the default cursor factory, so every rawQuery below returns a
        // plain SQLite cursor.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * These article column names are instance fields, not static, and are shared by table_article
     * and every per-category table. Renaming one changes both the CREATE statements and the
     * ContentValues keys, but an existing database keeps its old columns until its table is
     * dropped and recreated.
     */
    public String key_article_type = "type";
    public String key_article_id = "id";
    public String key_article_base_url = "base_url";
    public String key_article_created = "created";
    public String key_article_updated = "updated";
    public String key_article_show_date = "show_date";
    public String key_article_title = "title";
    public String key_article_titleTrim = "titleTrim";
    public String key_article_subTitle = "subTitle";
    public String key_article_summary = "summary";
    public String key_article_featuredImage = "featuredImage";
    public String key_article_scaleFeaturedImage = "scaleFeaturedImage";
    public String key_article_focusedImage = "focusedImage";
    public String key_article_imageSquare = "imageSquare";
    public String key_article_thumbnail = "thumbnail";
    public String key_article_categories = "categories";
    public String key_article_tags = "tags";
    public String key_article_writerId = "writerId";
    public String key_article_writer = "writer";
    public String key_article_writerBio = "writerBio";
    public String key_article_writerPicture = "writerPicture";
    public String key_article_paragraphs = "paragraphs";
    public String key_article_articleUrl = "articleUrl";
    public String key_article_relatedArticleCells = "relatedArticleCells";
    public String key_article_count = "count";

    /**
     * The menu and current-issue tables reuse the names id and title, which is harmless because
     * each name is only used inside its own table.
     */
    public String key_menu_id = "id";
    public String key_menu_title = "title";

    public String key_current_issue_id = "id";
    public String key_current_issue_title = "title";
    public String key_current_issue_url = "url";
    public String key_current_issue_image = "image";

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The person table's _id is INTEGER PRIMARY KEY, which SQLite treats as the rowid alias,
        // so insertPerson gets an id assigned automatically even though it never supplies one. The
        // PERSON_ constants are declared further down; using them here is legal because they are
        // static final compile-time constants.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " +
                        PERSON_TABLE_NAME + "(" +
                        PERSON_COLUMN_ID + " INTEGER PRIMARY KEY, " +
                        PERSON_COLUMN_NAME + " TEXT, " +
                        PERSON_COLUMN_GENDER + " TEXT, " +
                        PERSON_COLUMN_AGE + " INTEGER)"

        );

        // id is the primary key, so a second menu row with the same id is rejected rather than
        // added or replaced.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " + table_menu + "(" +
                        key_menu_id + " varchar(10) PRIMARY KEY, " +
                        key_menu_title + " varchar(20))"
        );

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " + table_current_issue + "(" +
                        key_current_issue_id + " varchar(10) PRIMARY KEY, " +
                        key_current_issue_title + " TEXT, " +
                        key_current_issue_url + " TEXT, " +
                        key_current_issue_image + " TEXT)"
        );

        // The single article table is keyed by the article id string, which lets insertArticle
        // tell a new article from one it should update.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " + table_article + "(" +
                        key_article_id + " varchar(10) PRIMARY KEY, " +
                        key_article_type + " varchar(20), " +
                        key_article_base_url + " TEXT, " +
                        key_article_created + " TEXT, " +
                        key_article_updated + " TEXT, " +
                        key_article_show_date + " TEXT, " +
                        key_article_title + " TEXT, " +
                        key_article_titleTrim + " TEXT, " +
                        key_article_subTitle + " TEXT, " +
                        key_article_summary + " TEXT, " +
                        key_article_featuredImage + " TEXT, " +
                        key_article_focusedImage + " TEXT, " +
                        key_article_scaleFeaturedImage + " TEXT, " +
                        key_article_imageSquare + " TEXT, " +
                        key_article_thumbnail + " TEXT, " +
                        key_article_categories + " TEXT, " +
                        key_article_tags + " TEXT, " +
                        key_article_writerId + " TEXT, " +
                        key_article_writer + " TEXT, " +
                        key_article_writerBio + " TEXT, " +
                        key_article_writerPicture + " TEXT, " +
                        key_article_paragraphs + " TEXT, " +
                        key_article_articleUrl + " TEXT, " +
                        key_article_relatedArticleCells + " TEXT, " +
                        key_article_count + " INTEGER)"
        );

        // One article table per category
        for(int i = 0; i < 15; i++) {
            // The loop bound of 15 must stay equal to the one in onUpgrade; otherwise an upgrade
            // would leave tables from an earlier schema in place or fail to drop extra ones.
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS " + table_article_by_category_ + (i) + "(" +
                            key_article_id + " varchar(10) PRIMARY KEY, " +
                            key_article_type + " varchar(20), " +
                            key_article_base_url + " TEXT, " +
                            key_article_created + " TEXT, " +
                            key_article_updated + " TEXT, " +
                            key_article_show_date + " TEXT, " +
                            key_article_title + " TEXT, " +
                            key_article_titleTrim + " TEXT, " +
                            key_article_subTitle + " TEXT, " +
                            key_article_summary + " TEXT, " +
                            key_article_featuredImage + " TEXT, " +
                            key_article_focusedImage + " TEXT, " +
                            key_article_scaleFeaturedImage + " TEXT, " +
                            key_article_imageSquare + " TEXT, " +
                            key_article_thumbnail + " TEXT, " +
                            key_article_categories + " TEXT, " +
                            key_article_tags + " TEXT, " +
                            key_article_writerId + " TEXT, " +
                            key_article_writer + " TEXT, " +
                            key_article_writerBio + " TEXT, " +
                            key_article_writerPicture + " TEXT, " +
                            key_article_paragraphs + " TEXT, " +
                            key_article_articleUrl + " TEXT, " +
                            key_article_relatedArticleCells + " TEXT, " +
                            key_article_count + " INTEGER)"
            );
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The literal name person matches PERSON_TABLE_NAME, so this drops the table that onCreate
        // creates first.
        db.execSQL("DROP TABLE IF EXISTS person");

        db.execSQL("DROP TABLE IF EXISTS " + table_menu);

        // Same 0 to 14 range as onCreate, so each per-category table is dropped and its cached
        // rows are discarded.
        for(int i = 0; i < 15; i++) {
            db.execSQL("DROP TABLE IF EXISTS " + table_article_by_category_ + i);
        }

        // Recreates the dropped tables. table_article and table_current_issue are not dropped
        // here, so the IF NOT EXISTS clauses leave them, their columns and their rows as they
        // were.
        onCreate(db);
    }

    // Column names...
    public static final String PERSON_COLUMN_ID = "_id";
    // Table name
    public static final String PERSON_TABLE_NAME = "person";
    /**
     * Person column names, also used by the person CRUD methods below.
     */
    public static final String PERSON_COLUMN_NAME = "name";
    public static final String PERSON_COLUMN_GENDER = "gender";
    public static final String PERSON_COLUMN_AGE = "age";

    public int numberOfRows() {
        SQLiteDatabase db = this.getReadableDatabase();
        // queryNumEntries counts rows as a long; the cast to int keeps only the low 32 bits, which
        // matters only past about two billion rows.
        int numRows = (int) DatabaseUtils.queryNumEntries(db, PERSON_TABLE_NAME);
        return numRows;
    }

    /**
     * Writes name, gender and age and leaves _id to SQLite. The result of insert is not examined,
     * so the method returns true in every case.
     */
    public boolean insertPerson(String name, String gender, int age) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(PERSON_COLUMN_NAME, name);
        contentValues.put(PERSON_COLUMN_GENDER, gender);
        contentValues.put(PERSON_COLUMN_AGE, age);
        db.insert(PERSON_TABLE_NAME, null, contentValues);
        return true;
    }

    /**
     * If a menu with the same id already exists, SQLiteDatabase.insert hits the primary key
     * conflict, logs it and returns -1, so the stored title stays unchanged and no exception
     * reaches the caller.
     */
    public void insertMenu(MenuCell menuCell) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(key_menu_id, menuCell.id);
        contentValues.put(key_menu_title, menuCell.title);
        db.insert(table_menu, null, contentValues);
    }

    /**
     * Converts each ArticleCell into a row of the category table chosen by the category index, in
     * list order. An empty list writes nothing, and an id already present in that table is
     * rejected by the primary key instead of being overwritten.
     */
    public void reloadArticleTable(int category, List<ArticleCell> articleCellList) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Each insert runs as its own implicit transaction, so rows written before a failing item
        // stay in the table.
        for(int i = 0; i < articleCellList.size(); i++){
            ArticleCell articleCell = articleCellList.get(i);
            ContentValues contentValues = new ContentValues();

            contentValues.put(key_article_type, articleCell.type);
            contentValues.put(key_article_id, articleCell.id);
            contentValues.put(key_article_base_url, articleCell.base_url);
            contentValues.put(key_article_created, articleCell.created);
            contentValues.put(key_article_updated, articleCell.updated);
            contentValues.put(key_article_show_date, articleCell.show_date);
            contentValues.put(key_article_title, articleCell.title);
            contentValues.put(key_article_titleTrim, articleCell.titleTrim);
            contentValues.put(key_article_subTitle, articleCell.subTitle);
            contentValues.put(key_article_summary, articleCell.summary);
            contentValues.put(key_article_featuredImage, articleCell.featuredImage);
            contentValues.put(key_article_focusedImage, articleCell.focusedImage);
            contentValues.put(key_article_scaleFeaturedImage, articleCell.scaleFeaturedImage);
            contentValues.put(key_article_imageSquare, articleCell.imageSquare);
            contentValues.put(key_article_thumbnail, articleCell.thumbnail);

            // Each category is followed by a semicolon, so ["news", "sport"] becomes "news;sport;"
            // with a trailing separator, and an empty list stores the empty string.
            String categories = "";
            for (int j = 0; j < articleCell.categories.size(); j++) {
                categories = categories + articleCell.categories.get(j) + ";";
            }
            contentValues.put(key_article_categories, categories);

            // Each tag becomes an object with id and name keys, for example [{"id":..,"name":..}];
            // if put throws for one tag, only that tag is left out and the loop goes on.
            JSONArray tagss = new JSONArray();
            for (int j = 0; j < articleCell.tags.size(); j++) {
                JSONObject t = new JSONObject();
                try {
                    t.put("id", articleCell.tags.get(j).id);
                    t.put("name", articleCell.tags.get(j).name);
                    tagss.put(t);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            contentValues.put(key_article_tags, tagss.toString());

            contentValues.put(key_article_writerId, articleCell.writerId);
            contentValues.put(key_article_writer, articleCell.writer);
            contentValues.put(key_article_writerBio, articleCell.writerBio);
            contentValues.put(key_article_writerPicture, articleCell.writerPicture);
            // paragraphs is stored as whatever its toString produces, so reading it back depends
            // on that type's string form.
            contentValues.put(key_article_paragraphs, articleCell.paragraphs.toString());
            contentValues.put(key_article_articleUrl, articleCell.articleUrl);

            // Each related article keeps only id, title, image and its first category, and the
            // categories key is omitted when it has none. Unlike insertArticle, no tags key is
            // written here.
            JSONArray relatedArticleCells = new JSONArray();
            for (int j = 0; j < articleCell.relatedArticleCells.size(); j++) {
                JSONObject relatedArticleCell = new JSONObject();
                try {
                    relatedArticleCell.put("id", articleCell.relatedArticleCells.get(j).id);
                    relatedArticleCell.put("title", articleCell.relatedArticleCells.get(j).title);
                    relatedArticleCell.put("image", articleCell.relatedArticleCells.get(j).image);
                    if(articleCell.relatedArticleCells.get(j).categories.size() > 0) {
                        relatedArticleCell.put("categories", articleCell.relatedArticleCells.get(j).categories.get(0));
                    }
                    relatedArticleCells.put(relatedArticleCell);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            contentValues.put(key_article_relatedArticleCells, relatedArticleCells.toString());
            contentValues.put(key_article_count, articleCell.count);

            // The table name is built from the index, so category 7 writes to
            // table_article_by_category_7.
            db.insert(table_article_by_category_ + category, null, contentValues);
        }
    }

    /**
     * Performs an upsert on table_article: an id not yet present is inserted, and an existing one
     * has every column overwritten with the new values.
     */
    public void insertArticle(ArticleCell articleCell) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        // The existence check opens its own readable handle and queries the same table just before
        // the write, so the two branches never both run for one call.
        if(!isArticleExisting(articleCell.id)) {
            contentValues.put(key_article_type, articleCell.type);
            contentValues.put(key_article_id, articleCell.id);
            contentValues.put(key_article_base_url, articleCell.base_url);
            contentValues.put(key_article_created, articleCell.created);
            contentValues.put(key_article_updated, articleCell.updated);
            contentValues.put(key_article_show_date, articleCell.show_date);
            contentValues.put(key_article_title, articleCell.title);
            contentValues.put(key_article_titleTrim, articleCell.titleTrim);
            contentValues.put(key_article_subTitle, articleCell.subTitle);
            contentValues.put(key_article_summary, articleCell.summary);
            contentValues.put(key_article_featuredImage, articleCell.featuredImage);
            contentValues.put(key_article_scaleFeaturedImage, articleCell.scaleFeaturedImage);
            contentValues.put(key_article_focusedImage, articleCell.focusedImage);
            contentValues.put(key_article_imageSquare, articleCell.imageSquare);
            contentValues.put(key_article_thumbnail, articleCell.thumbnail);

            String categories = "";
            for (int j = 0; j < articleCell.categories.size(); j++) {
                categories = categories + articleCell.categories.get(j) + ";";
            }
            contentValues.put(key_article_categories, categories);

            JSONArray tags = new JSONArray();
            for (int j = 0; j < articleCell.tags.size(); j++) {
                JSONObject t = new JSONObject();
                try {
                    t.put("id", articleCell.tags.get(j).id);
                    t.put("name", articleCell.tags.get(j).name);
                    tags.put(t);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            contentValues.put(key_article_tags, tags.toString());

            contentValues.put(key_article_writerId, articleCell.writerId);
            contentValues.put(key_article_writer, articleCell.writer);
            contentValues.put(key_article_writerBio, articleCell.writerBio);
            contentValues.put(key_article_writerPicture, articleCell.writerPicture);
            contentValues.put(key_article_paragraphs, articleCell.paragraphs.toString());
            contentValues.put(key_article_articleUrl, articleCell.articleUrl);

            JSONArray relatedArticleCells = new JSONArray();
            for (int j = 0; j < articleCell.relatedArticleCells.size(); j++) {
                JSONObject relatedArticleCell = new JSONObject();
                try {
                    relatedArticleCell.put("id", articleCell.relatedArticleCells.get(j).id);
                    relatedArticleCell.put("title", articleCell.relatedArticleCells.get(j).title);
                    relatedArticleCell.put("image", articleCell.relatedArticleCells.get(j).image);
                    if(articleCell.relatedArticleCells.get(j).categories.size() > 0) {
                        relatedArticleCell.put("categories", articleCell.relatedArticleCells.get(j).categories.get(0));
                    }
                    // Related articles here also keep their first tag, so rows in table_article
                    // can carry a tags key that category-table rows never have.
                    if(articleCell.relatedArticleCells.get(j).tags.size() > 0) {
                        relatedArticleCell.put("tags", articleCell.relatedArticleCells.get(j).tags.get(0));
                    }
                    relatedArticleCells.put(relatedArticleCell);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            contentValues.put(key_article_relatedArticleCells, relatedArticleCells.toString());
            contentValues.put(key_article_count, articleCell.count);
            // A failing insert returns -1 and is not checked.
            db.insert(table_article, null, contentValues);
        }
        else {
            // The update branch builds exactly the same values as the insert branch, including the
            // id itself, which is rewritten with the value it already holds.
            contentValues.put(key_article_type, articleCell.type);
            contentValues.put(key_article_id, articleCell.id);
            contentValues.put(key_article_base_url, articleCell.base_url);
            contentValues.put(key_article_created, articleCell.created);
            contentValues.put(key_article_updated, articleCell.updated);
            contentValues.put(key_article_show_date, articleCell.show_date);
            contentValues.put(key_article_title, articleCell.title);
            contentValues.put(key_article_titleTrim, articleCell.titleTrim);
            contentValues.put(key_article_subTitle, articleCell.subTitle);
            contentValues.put(key_article_summary, articleCell.summary);
            contentValues.put(key_article_featuredImage, articleCell.featuredImage);
            contentValues.put(key_article_scaleFeaturedImage, articleCell.scaleFeaturedImage);
            contentValues.put(key_article_focusedImage, articleCell.focusedImage);
            contentValues.put(key_article_imageSquare, articleCell.imageSquare);
            contentValues.put(key_article_thumbnail, articleCell.thumbnail);

            String categories = "";
            for (int j = 0; j < articleCell.categories.size(); j++) {
                categories = categories + articleCell.categories.get(j) + ";";
            }
            contentValues.put(key_article_categories, categories);

            JSONArray tags = new JSONArray();
            for (int j = 0; j < articleCell.tags.size(); j++) {
                JSONObject t = new JSONObject();
                try {
                    t.put("id", articleCell.tags.get(j).id);
                    t.put("name", articleCell.tags.get(j).name);
                    tags.put(t);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            contentValues.put(key_article_tags, tags.toString());

            contentValues.put(key_article_writerId, articleCell.writerId);
            contentValues.put(key_article_writer, articleCell.writer);
            contentValues.put(key_article_writerBio, articleCell.writerBio);
            contentValues.put(key_article_writerPicture, articleCell.writerPicture);
            contentValues.put(key_article_paragraphs, articleCell.paragraphs.toString());
            contentValues.put(key_article_articleUrl, articleCell.articleUrl);

            JSONArray relatedArticleCells = new JSONArray();
            for (int j = 0; j < articleCell.relatedArticleCells.size(); j++) {
                JSONObject relatedArticleCell = new JSONObject();
                try {
                    relatedArticleCell.put("id", articleCell.relatedArticleCells.get(j).id);
                    relatedArticleCell.put("title", articleCell.relatedArticleCells.get(j).title);
                    relatedArticleCell.put("image", articleCell.relatedArticleCells.get(j).image);
                    if(articleCell.relatedArticleCells.get(j).categories.size() > 0) {
                        relatedArticleCell.put("categories", articleCell.relatedArticleCells.get(j).categories.get(0));
                    }
                    if(articleCell.relatedArticleCells.get(j).tags.size() > 0) {
                        relatedArticleCell.put("tags", articleCell.relatedArticleCells.get(j).tags.get(0));
                    }
                    relatedArticleCells.put(relatedArticleCell);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            contentValues.put(key_article_relatedArticleCells, relatedArticleCells.toString());
            contentValues.put(key_article_count, articleCell.count);
            // Matches the row by id through a bound argument; the number of rows changed is not
            // checked.
            db.update(table_article, contentValues, key_article_id + " = ? ", new String[]{articleCell.id});
        }
    }

    /**
     * Deletes every row but keeps the table and its schema. The name is concatenated into the SQL,
     * so it has to be one of the table names above, such as table_menu or
     * table_article_by_category_ + index.
     */
    public void clearTable(String tableName) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + tableName);
    }

    /**
     * Returns true whether or not a row with that id existed. A null id throws a
     * NullPointerException when it is unboxed for Integer.toString.
     */
    public boolean updatePerson(Integer id, String name, String gender, int age) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(PERSON_COLUMN_NAME, name);
        contentValues.put(PERSON_COLUMN_GENDER, gender);
        contentValues.put(PERSON_COLUMN_AGE, age);
        db.update(PERSON_TABLE_NAME, contentValues, PERSON_COLUMN_ID + " = ? ", new String[]{Integer.toString(id)});
        return true;
    }

    /**
     * Returns the number of rows deleted, which is 0 when no row has that _id.
     */
    public Integer deletePerson(Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(PERSON_TABLE_NAME,
                PERSON_COLUMN_ID + " = ? ",
                new String[]{Integer.toString(id)});
    }

    /**
     * The cursor starts before the first row, holds zero or one row because id is the primary key,
     * and must be closed by the caller.
     */
    public Cursor getArticle(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("SELECT * FROM " + table_article + " WHERE " + key_article_id + "=?", new String[]{id});
        return res;
    }

    /**
     * moveToFirst returns true only when the query found a row, and the cursor is closed here
     * before the result is returned.
     */
    public boolean isArticleExisting(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + table_article + " WHERE " + key_article_id + "=?", new String[]{id});
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * Returns every person row in an open cursor that the caller has to close.
     */
    public Cursor getAllPersons() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("SELECT * FROM " + PERSON_TABLE_NAME, null);
        return res;
    }

    /**
     * Same table-name rule as reloadArticleTable: category must lie in 0 to 14. Rows come back in
     * whatever order SQLite chooses, since there is no ORDER BY clause.
     */
    public Cursor getAllArticles(int category) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("SELECT * FROM " + table_article_by_category_ + category, null);
        return res;
    }

    /**
     * Returns all cached menu rows with their id and title columns; the caller closes the cursor.
     */
    public Cursor getAllMenus() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("SELECT * FROM " + table_menu, null);
        return res;
    }


}
