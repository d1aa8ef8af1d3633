/*
 * Wraps a DbUnit dataset so that every table it hands out is an XldReplacementTable, whether
 * looked up by name or reached by iteration. Callers register object, substring and whole-column
 * replacements before the dataset is read. The same map and list instances go to each table
 * created, which rewrites values as they are read.
 */
package com.torrotro.database.anonymizer.dataset;

import com.torrotro.database.anonymizer.model.ValuesToAnonymize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.ITable;
import org.dbunit.dataset.ITableIterator;
import org.dbunit.dataset.ITableMetaData;
import org.dbunit.dataset.ReplacementDataSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XldReplacementDataSet extends ReplacementDataSet {

    private static final Logger logger = LoggerFactory.getLogger(XldReplacementDataSet.class);

    /**
     * Kept so that tables and iterators are built directly from the wrapped dataset instead of
     * through the parent's.
     */
    private final IDataSet dataSet;
    /**
     * These two maps and the list below are passed by reference to every table created, never
     * copied here.
     */
    private final Map<Object, Object> replacedItems = new HashMap<>();
    private final Map<Object, Object> replacedSubstrings = new HashMap<>();
    private final List<ValuesToAnonymize> tableValueReplacements = new ArrayList<>();

    public XldReplacementDataSet(IDataSet dataSet) {
        super(dataSet);
        this.dataSet = dataSet;
    }

    @Override
    public ITable getTable(String tableName) throws DataSetException {
        logger.debug("getTable(tableName={}) - start", tableName);
        return createXldReplacementTable(dataSet.getTable(tableName));
    }

    /**
     * A pair with either side null is ignored; repeating an original substring overwrites its
     * earlier replacement.
     */
    public void addReplacementSubstring(String originalSubstring, String replacementSubstring) {
        logger.debug("addReplacementSubstring(originalSubstring={}, replacementSubstring={}) - start", originalSubstring, replacementSubstring);
        if ((originalSubstring != null) && (replacementSubstring != null)) {
            replacedSubstrings.put(originalSubstring, replacementSubstring);
        }
    }

    /**
     * Unlike substrings, null keys or values are stored as given.
     */
    public void addReplacementObject(Object originalItem, Object replacementItem) {
        logger.debug("addReplacementObject(originalObject={}, replacementObject={}) - start", originalItem, replacementItem);
        replacedItems.put(originalItem, replacementItem);
    }

    /**
     * Rules accumulate across calls; when two rules target the same table and column, the one
     * added first wins.
     */
    public void addReplacementTablesInput(List<ValuesToAnonymize> tableInput) {
        tableValueReplacements.addAll(tableInput);
    }

    @Override
    protected ITableIterator createIterator(boolean reversed) throws DataSetException {
        logger.debug("createIterator(reversed={}) - start", reversed);
        // Iteration order, forward or reversed, comes from the wrapped dataset; only the table
        // objects are swapped.
        return new XldReplacementIterator(reversed ? dataSet.reverseIterator() : dataSet.iterator());
    }

    private XldReplacementTable createXldReplacementTable(ITable table) {
        logger.debug("createXldReplacementTable(table={}) - start", table);
        // No delimiters are given, so substrings are replaced wherever they occur.
        XldReplacementTable replacementTable = new XldReplacementTable(table, replacedItems, replacedSubstrings, null, null, tableValueReplacements);
        replacementTable.setStrictReplacement(true);
        return replacementTable;
    }

    /**
     * Movement and metadata pass straight to the wrapped iterator; each getTable call builds a
     * fresh wrapper.
     */
    private class XldReplacementIterator implements ITableIterator {

        private final ITableIterator iterator;

        public XldReplacementIterator(ITableIterator iterator) {
            this.iterator = iterator;
        }

        @Override
        public boolean next() throws DataSetException {
            return iterator.next();
        }

        @Override
        public ITableMetaData getTableMetaData() throws DataSetException {
            logger.debug("getTableMetaData() - start");
            return iterator.getTableMetaData();
        }

        @Override
        public ITable getTable() throws DataSetException {
            logger.debug("getTable() - start");
            return createXldReplacementTable(iterator.getTable());
        }
    }

}
