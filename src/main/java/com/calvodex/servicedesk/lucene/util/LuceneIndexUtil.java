/*
 * Keeps a Lucene index in step with persisted rows. addToIndexRecord replaces each row's document
 * by its record key, and deleteFromIndexRecord removes the document by the same key. recordKey
 * builds that key from the table's primary key metadata, and rows without a usable key are skipped
 * instead of failing. One lazily created IndexWriter is shared by all callers, and every call that
 * changes the index commits before returning.
 */
package com.calvodex.servicedesk.lucene.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

// Full-text index of the records written through persistence: one document per row, keyed by
// "<table>:<primary key values>", holding the row's text values. The index lives in the directory
// named by the system property calvodex.lucene.index.dir, or in memory when it is not set.
public class LuceneIndexUtil {

	private static final Logger LOGGER = Logger.getLogger(LuceneIndexUtil.class.getName());

	public static final String INDEX_DIR_PROPERTY = "calvodex.lucene.index.dir";

	/**
	 * record is the term used for replace and delete. record and table are stored untokenized,
	 * while content is analyzed but not stored, so it can be searched but not read back.
	 */
	static final String FIELD_RECORD = "record";
	static final String FIELD_TABLE = "table";
	static final String FIELD_CONTENT = "content";

	/**
	 * Created on the first getInstance call under the class lock and never replaced afterwards.
	 */
	private static LuceneIndexUtil instance;

	private final IndexWriter writer;

	private LuceneIndexUtil(Directory directory) throws IOException {
		// StandardAnalyzer tokenizes and lowercases the text added to the content field.
		this.writer = new IndexWriter(directory, new IndexWriterConfig(new StandardAnalyzer()));
	}

	public static synchronized LuceneIndexUtil getInstance() {
		if (instance == null) {
			String dir = System.getProperty(INDEX_DIR_PROPERTY);
			try {
				// An unset or blank property gives an in-memory index that is lost when the
				// process ends; otherwise FSDirectory opens the named path.
				instance = new LuceneIndexUtil(dir == null || dir.isBlank() ? new ByteBuffersDirectory() : FSDirectory.open(Path.of(dir)));
			} catch (IOException e) {
				// Wrapped unchecked so callers need no throws clause. instance stays null after a
				// failure, so the next call tries again.
				throw new UncheckedIOException("Cannot open the search index in " + dir, e);
			}
		}
		return instance;
	}

	// Indexes every row of the DataObject, replacing the earlier document of the same record.
	public void addToIndexRecord(DataObject dObj) throws Exception {
		boolean changed = false;
		for (String tableName : dObj.getTableNames()) {
			Iterator<Row> rows = dObj.getRows(tableName);
			while (rows.hasNext()) {
				Row row = rows.next();
				String key = recordKey(row);
				// Rows without a key are skipped without an error.
				if (key != null) {
					// updateDocument deletes by the record term and then adds the new document, so
					// indexing the same row twice leaves one document.
					writer.updateDocument(new Term(FIELD_RECORD, key), toDocument(row, key));
					changed = true;
				}
			}
		}
		// One commit covers all rows of the call, and a call that indexed nothing does not commit.
		if (changed) {
			writer.commit();
		}
	}

	// Removes the document of a deleted row.
	public void deleteFromIndexRecord(Row deletedRow) throws Exception {
		String key = recordKey(deletedRow);
		if (key != null) {
			writer.deleteDocuments(new Term(FIELD_RECORD, key));
			writer.commit();
		}
	}

	private static Document toDocument(Row row, String key) throws Exception {
		Document doc = new Document();
		doc.add(new StringField(FIELD_RECORD, key, Field.Store.YES));
		// The table field and the key prefix both use getOriginalTableName, so they always agree.
		doc.add(new StringField(FIELD_TABLE, row.getOriginalTableName(), Field.Store.YES));
		for (String name : row.getColumns()) {
			Object value = row.get(name);
			// Only String values are indexed, so numbers, dates and nulls are not searchable. All
			// text columns share the one content field.
			if (value instanceof String && !isSecret(name)) {
				doc.add(new TextField(FIELD_CONTENT, (String) value, Field.Store.NO));
			}
		}
		return doc;
	}

	// Password hashes and salts are never indexed.
	private static boolean isSecret(String columnName) {
		String upper = columnName.toUpperCase(Locale.ROOT);
		// The match is a substring test on the upper-cased name, so names such as PASSWORD_HASH
		// and USERSALT are both left out.
		return upper.contains("PASSWORD") || upper.contains("SALT");
	}

	// "<table>:<pk value>[:<pk value>...]", null when the table has no primary key or a key value is missing.
	private static String recordKey(Row row) throws Exception {
		String table = row.getOriginalTableName();
		List<String> pkColumns;
		try {
			// A MetaDataException means the table has no definition; it is logged at FINE and the
			// row is skipped.
			pkColumns = MetaDataUtil.getTableDefinitionByName(table).getPrimaryKey().getColumnList();
		} catch (MetaDataException e) {
			LOGGER.log(Level.FINE, "No definition of " + table + ", not indexed", e);
			return null;
		}
		if (pkColumns == null || pkColumns.isEmpty()) {
			LOGGER.log(Level.FINE, "{0} has no primary key, not indexed", table);
			return null;
		}
		StringBuilder key = new StringBuilder(table);
		for (String column : pkColumns) {
			Object value = row.get(column);
			// Every key value is required. For example, table T with key columns (A, B) holding 5
			// and 7 gives "T:5:7", and a null in either column gives no key.
			if (value == null) {
				return null;
			}
			key.append(':').append(value);
		}
		return key.toString();
	}
}
