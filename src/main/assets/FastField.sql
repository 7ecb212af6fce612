-- The database that DBAdapter copies from the assets on first run (DatabaseHelper.onCreate is
-- empty). It holds the tables that DBAdapter reads and writes without creating them; the code
-- creates GlobalList, GlobalListValues, LookupList, FormLibraryGroup, FormLibraryForms and the
-- lookup data tables itself when they are missing.
-- AccountId is already present in the four tables (DEFAULT 0, as the addAccountId... upgrades
-- would add it); those upgrades then fail with "duplicate column", which they catch and answer
-- with false.
-- Build: rm -f FastField.sqlite && sqlite3 FastField.sqlite < FastField.sql

PRAGMA page_size = 1024;
PRAGMA user_version = 1;

CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');

-- users who logged in on this device (userPersist keeps one row per UserId; the password is a
-- BCrypt hash); a user name matches in any case, as the server's does
CREATE TABLE User (
    UserId              INTEGER,
    AccountId           INTEGER DEFAULT 0,
    UserName            VARCHAR COLLATE NOCASE,
    Password            VARCHAR,
    FirstName           VARCHAR,
    LastName            VARCHAR,
    SessionToken        VARCHAR,
    SessionExpiration   VARCHAR,
    LastServerLoginDate VARCHAR,
    LastLoginDate       VARCHAR
);
CREATE INDEX user_name_index ON User (UserName);

-- forms filled in on this device; FormStatus is utility.FormStatus's status code, RefId the
-- token of an anonymous dispatch, dates are "yyyy-MM-dd HH:mm:ss" text
CREATE TABLE FormInstance (
    InstanceId            VARCHAR,
    UserId                INTEGER,
    AccountId             INTEGER DEFAULT 0,
    FormId                INTEGER,
    FormName              VARCHAR,
    RefName               VARCHAR,
    RefId                 VARCHAR,
    DispatchId            INTEGER,
    FormDef               TEXT,
    Version               INTEGER,
    FormStatus            INTEGER,
    DateCreated           VARCHAR,
    DateUpdated           VARCHAR,
    FormThumbnailFileName VARCHAR
);
CREATE INDEX forminstance_id_index ON FormInstance (InstanceId);
CREATE INDEX forminstance_user_index ON FormInstance (UserId, FormStatus);

-- form definitions of the user's library
CREATE TABLE FormLibrary (
    FormId                INTEGER,
    UserId                INTEGER,
    AccountId             INTEGER DEFAULT 0,
    FormName              VARCHAR,
    RefName               VARCHAR,
    FormDef               TEXT,
    Version               INTEGER,
    DatePublished         VARCHAR,
    FormThumbnailFileName VARCHAR
);
CREATE INDEX formlibrary_id_index ON FormLibrary (FormId, UserId);

-- forms dispatched to the user (the inbox)
CREATE TABLE FormDispatch (
    DispatchId            INTEGER,
    UserId                INTEGER,
    AccountId             INTEGER DEFAULT 0,
    FormId                INTEGER,
    FormName              VARCHAR,
    RefName               VARCHAR,
    DispatchMessage       VARCHAR,
    FormDef               TEXT,
    Version               INTEGER,
    DatePublished         VARCHAR,
    FormThumbnailFileName VARCHAR
);
CREATE INDEX formdispatch_id_index ON FormDispatch (DispatchId);
