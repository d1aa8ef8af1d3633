package com.torrotro.database.anonymizer;

/**
 * The database vendors that are treated apart, each with the product name that its JDBC driver
 * reports.
 */
public enum DatabaseName {
    POSTGRES("PostgreSQL"),
    MYSQL("MySQL"),
    MARIADB("MariaDB"),
    MSSQL("Microsoft SQL Server");

    private final String name;

    DatabaseName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
