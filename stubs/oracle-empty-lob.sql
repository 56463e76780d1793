-- Stand-in for Oracle's EMPTY_CLOB() and EMPTY_BLOB() on MariaDB: two stored functions that
-- return an empty value, so SQLExecutorLob's "set <column>=EMPTY_CLOB()" runs as written.
-- Load it into the database the tests use: mysql -h127.0.0.1 -uroot test < stubs/oracle-empty-lob.sql
DROP FUNCTION IF EXISTS EMPTY_CLOB;
CREATE FUNCTION EMPTY_CLOB() RETURNS LONGTEXT DETERMINISTIC RETURN '';
DROP FUNCTION IF EXISTS EMPTY_BLOB;
CREATE FUNCTION EMPTY_BLOB() RETURNS LONGBLOB DETERMINISTIC RETURN '';
