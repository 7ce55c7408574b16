/*
 * Answers and changes database structure questions through the JDBC metadata of one data source,
 * with all access going through a JdbcTemplate. Table names are matched without case by
 * findTableName and then used in the spelling the database reports, including in DDL. Index
 * lookups build a map from index name to its column set, compared without case. An index matches
 * when its set equals the wanted set, whatever the column order. Every DDL statement passes
 * through execute, which logs it first.
 */
package com.talbero.framework.persistence;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Database structure questions and changes, answered from the JDBC metadata of the server's data
 * source; also the server's index manager.
 */
public class DatabaseHelper implements IIndexManager {

    /**
     * @param inDataSource the server's data source
     */
    public DatabaseHelper(@NotNull DataSource inDataSource) {
        _jdbc = new JdbcTemplate(inDataSource);
    }

    /**
     * @return true if the table exists (names compared without case)
     */
    public boolean tableExists(@NotNull String inTable) {
        return findTableName(inTable) != null;
    }

    /**
     * @return true if the table has an index of the name (compared without case)
     */
    public boolean indexExists(@NotNull String inTable, @NotNull String inIndex) {
        // Unique and non-unique indexes are both considered; a missing table gives an empty map
        // and so false.
        return findIndexColumns(inTable, false).keySet().stream().anyMatch(inIndex::equalsIgnoreCase);
    }

    /**
     * @return true if the server's database is of the type
     */
    public boolean isDatabaseType(@NotNull DatabaseType inType) {
        String product = _jdbc.execute((ConnectionCallback<String>) c -> c.getMetaData().getDatabaseProductName());
        // Spaces are removed and the name is upper-cased before the prefix test, so a reported
        // product "H2" matches DatabaseType.H2.
        return product != null && product.replace(" ", "").toUpperCase().startsWith(inType.name());
    }

    /**
     * Drops the index of the table that covers exactly the columns, if there is one.
     */
    public void dropIndexIfExists(@NotNull String inTable, @NotNull String[] inColumns) {
        // Any index on exactly these columns qualifies, unique or not. If the table is missing, no
        // index is found and nothing is dropped.
        String index = findIndexOn(inTable, inColumns, false);
        if (index != null) {
            String table = findTableName(inTable);
            execute("DROP INDEX " + index + " ON " + table);
        }
    }

    /**
     * Drops the unique constraint of the table that covers exactly the columns, if there is one.
     */
    public void dropConstraintByColumnNames(@NotNull String inTable, @NotNull String[] inColumns) {
        // Only unique indexes are searched, since a unique constraint is backed by one.
        String index = findIndexOn(inTable, inColumns, true);
        if (index == null) {
            LOGGER.info("No unique constraint on " + inTable + Arrays.toString(inColumns));
            return;
        }
        String constraint = index;
        // On H2 the constraint is looked up by the unique index that backs it. If none is listed,
        // the index name itself is used, as it is on other databases.
        if (isDatabaseType(DatabaseType.H2)) {
            List<String> names = _jdbc.queryForList("SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.CONSTRAINTS WHERE UNIQUE_INDEX_NAME = ?",
                    String.class, index);
            constraint = names.isEmpty() ? index : names.get(0);
        }
        execute("ALTER TABLE " + findTableName(inTable) + " DROP CONSTRAINT " + constraint);
    }

    @Override
    public boolean addIndex(@NotNull String inTable, @NotNull String inIndex, @NotNull String[] inColumns) {
        // A DataAccessException is logged and reported as false rather than thrown; other
        // exceptions still propagate.
        try {
            execute("CREATE INDEX " + inIndex + " ON " + findTableName(inTable) + " (" + String.join(", ", inColumns) + ")");
            return true;
        } catch (DataAccessException e) {
            LOGGER.warn("Could not add index " + inIndex + " on " + inTable + ": " + e);
            return false;
        }
    }

    private void execute(String inSql) {
        LOGGER.info("Executing: " + inSql);
        _jdbc.execute(inSql);
    }

    @Nullable
    private String findTableName(String inTable) {
        return _jdbc.execute((ConnectionCallback<String>) c -> {
            // All tables of every catalog and schema are scanned. The first name equal without
            // case wins, and its reported spelling is returned.
            try (ResultSet rs = c.getMetaData().getTables(null, null, "%", new String[]{"TABLE"})) {
                while (rs.next()) {
                    if (rs.getString("TABLE_NAME").equalsIgnoreCase(inTable)) {
                        return rs.getString("TABLE_NAME");
                    }
                }
            }
            return null;
        });
    }

    @Nullable
    private String findIndexOn(String inTable, String[] inColumns, boolean inUniqueOnly) {
        // The case-insensitive set makes the match ignore case and order. For example, wanted {a,
        // B} equals index columns {A, b}, but an index on (A, B, C) does not match.
        Set<String> wanted = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        wanted.addAll(Arrays.asList(inColumns));
        for (Map.Entry<String, Set<String>> index : findIndexColumns(inTable, inUniqueOnly).entrySet()) {
            if (index.getValue().equals(wanted)) {
                return index.getKey();
            }
        }
        return null;
    }

    private Map<String, Set<String>> findIndexColumns(String inTable, boolean inUniqueOnly) {
        String table = findTableName(inTable);
        Map<String, Set<String>> indexes = new LinkedHashMap<>();
        // An unknown table yields an empty map, so every caller treats it as having no indexes.
        if (table == null) {
            return indexes;
        }
        return _jdbc.execute((ConnectionCallback<Map<String, Set<String>>>) c -> {
            DatabaseMetaData md = c.getMetaData();
            // Each metadata row is one column of one index, so a multi-column index is gathered
            // into one set. Rows without an index or column name are skipped.
            try (ResultSet rs = md.getIndexInfo(null, null, table, inUniqueOnly, false)) {
                while (rs.next()) {
                    String name = rs.getString("INDEX_NAME");
                    if (name != null && rs.getString("COLUMN_NAME") != null) {
                        indexes.computeIfAbsent(name, n -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)).add(rs.getString("COLUMN_NAME"));
                    }
                }
            }
            return indexes;
        });
    }

    private final JdbcTemplate _jdbc;
    private static final Logger LOGGER = Logger.getLogger(DatabaseHelper.class);
}
