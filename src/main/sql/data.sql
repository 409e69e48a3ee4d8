-- Schema of src/main/assets/data.sqlite, the empty database that DbHelper copies on first use.
-- Rebuild: rm -f ../assets/data.sqlite && sqlite3 ../assets/data.sqlite < data.sql
CREATE TABLE 'comic' ('id' INTEGER PRIMARY KEY ASC, 'postid' INTEGER, 'd_order' INTEGER, 'title' TEXT, 'isbundle' INTEGER, 'content_number' INTEGER, 'date_modified' INTEGER, 'date_publish' INTEGER, 'unread' INTEGER, 'publish_status' TEXT, 'fav' INTEGER);
CREATE TABLE 'comic_image' ('id' INTEGER PRIMARY KEY ASC, 'content_id' INTEGER, 'd_order' INTEGER, 'title' TEXT, 'content' TEXT);
CREATE TABLE 'character' ('id' INTEGER PRIMARY KEY ASC, 'postid' INTEGER, 'd_order' INTEGER, 'title' TEXT, 'isbundle' INTEGER, 'content_number' INTEGER, 'date_modified' INTEGER, 'date_publish' INTEGER, 'info' TEXT, 'publish_status' TEXT);
CREATE TABLE 'character_image' ('id' INTEGER PRIMARY KEY ASC, 'content_id' INTEGER, 'd_order' INTEGER, 'title' TEXT, 'content' TEXT);
CREATE TABLE 'wallpaper' ('id' INTEGER PRIMARY KEY ASC, 'postid' INTEGER, 'd_order' INTEGER, 'title' TEXT, 'isbundle' INTEGER, 'content_number' INTEGER, 'date_modified' INTEGER, 'date_publish' INTEGER, 'publish_status' TEXT);
CREATE TABLE 'wallpaper_image' ('id' INTEGER PRIMARY KEY ASC, 'content_id' INTEGER, 'd_order' INTEGER, 'title' TEXT, 'content' TEXT);
CREATE TABLE 'book' ('id' INTEGER PRIMARY KEY ASC, 'postid' INTEGER, 'd_order' INTEGER, 'title' TEXT, 'isbundle' INTEGER, 'content_number' INTEGER, 'date_modified' REAL, 'date_publish' REAL, 'publish_status' TEXT, 'max_pagenum' INTEGER, 'outline' TEXT, 'sku_itunes' TEXT, 'sku_googleplay' TEXT, 'book_url' TEXT, 'cover_image_url' TEXT, 'sample_image_url_1' TEXT, 'sample_image_url_2' TEXT, 'sample_image_url_3' TEXT, 'local_status' INTEGER, 'filepath' TEXT, 'reading_page' INTEGER, 'fav' INTEGER);
PRAGMA user_version = 5;
