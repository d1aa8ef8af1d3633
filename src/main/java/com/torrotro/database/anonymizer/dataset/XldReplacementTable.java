/*
 * A DbUnit replacement table that first applies whole-column overrides: any value in a configured
 * table and column becomes one fixed value, whatever its row or original content. Values not
 * covered by an override fall through to the parent's object and substring replacement.
 */
package com.torrotro.database.anonymizer.dataset;

import com.torrotro.database.anonymizer.model.ValuesToAnonymize;

import java.util.List;
import java.util.Map;

import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.ITable;
import org.dbunit.dataset.ReplacementTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XldReplacementTable extends ReplacementTable {

    private static final Logger logger = LoggerFactory.getLogger(XldReplacementTable.class);

    private final ITable table;
    private final List<ValuesToAnonymize> tableValueReplacements;

    public XldReplacementTable(ITable table, Map objectMap, Map substringMap, String startDelimiter, String endDelimiter, List<ValuesToAnonymize> tableValueReplacements) {
        super(table, objectMap, substringMap, startDelimiter, endDelimiter);
        this.table = table;
        this.tableValueReplacements = tableValueReplacements;
    }

    @Override
    public Object getValue(int row, String column) throws DataSetException {
        logger.debug("getValue(row={}, columnName={}) - start", row, column);
        String tableName = table.getTableMetaData().getTableName();
        // Only the part after the last dot is compared, so APP.USERS matches a rule for USERS; the
        // comparison is case-sensitive.
        String[] tableWithSchema = tableName.split("\\.");
        for (ValuesToAnonymize replacement : tableValueReplacements) {
            if (tableWithSchema[tableWithSchema.length - 1].equals(replacement.getTable()) && column.equals(replacement.getColumn())) {
                // The first matching rule wins, and its value is returned as is, skipping
                // substring replacement.
                return replacement.getValue();
            }
        }
        return super.getValue(row, column);
    }
}
