/*
 * Checks, on an in-memory dataset with schema-qualified table names, that a fixed-value rule for
 * table USERS reaches PUBLIC.USERS both through getTable and through reverse iteration, and that
 * the substring rule reaches another table.
 */
package com.torrotro.database.anonymizer.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.database.anonymizer.model.AnonymizerRules;

import org.dbunit.dataset.Column;
import org.dbunit.dataset.DefaultDataSet;
import org.dbunit.dataset.DefaultTable;
import org.dbunit.dataset.ITableIterator;
import org.dbunit.dataset.datatype.DataType;
import org.junit.jupiter.api.Test;

class XldReplacementDataSetTest {

    @Test
    void qualifiedTablesGetFixedValuesByTheirLastNamePartAlsoWhenIterated() throws Exception {
        // Jackson fills only the fixed-value list; the lists that the JSON leaves out stay empty.
        AnonymizerRules rules = new ObjectMapper().readValue(
                "{\"tableValueReplacements\": [{\"table\": \"USERS\", \"column\": \"NAME\", \"value\": \"anon\"}]}", AnonymizerRules.class);
        Column[] columns = {new Column("NAME", DataType.VARCHAR), new Column("EMAIL", DataType.VARCHAR)};
        DefaultTable users = new DefaultTable("PUBLIC.USERS", columns);
        users.addRow(new Object[] {"Ann", "ann@acme.com"});
        DefaultTable groups = new DefaultTable("PUBLIC.GROUPS", columns);
        groups.addRow(new Object[] {"Admins", "admins@acme.com"});
        XldReplacementDataSet dataSet = new XldReplacementDataSet(new DefaultDataSet(users, groups));
        dataSet.addReplacementSubstring("acme.com", "example.org");
        dataSet.addReplacementTablesInput(rules.getTableValueReplacements());

        assertEquals("anon", dataSet.getTable("PUBLIC.USERS").getValue(0, "NAME"));
        // Reverse iteration yields GROUPS, which was added last, first and then USERS.
        ITableIterator iterator = dataSet.reverseIterator();
        iterator.next();
        assertEquals("Admins", iterator.getTable().getValue(0, "NAME"));
        assertEquals("admins@example.org", iterator.getTable().getValue(0, "EMAIL"));
        iterator.next();
        assertEquals("anon", iterator.getTable().getValue(0, "NAME"));
    }
}
