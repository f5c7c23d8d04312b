/*
 * Singleton that looks up a DescriptionAttachment row by id and returns the text of the file its
 * FILEPATH points to.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

// Attachments stored for descriptions.
public class AttachmentUtil {

	private static final AttachmentUtil INSTANCE = new AttachmentUtil();

	private AttachmentUtil() {
	}

	public static AttachmentUtil getInstance() {
		return INSTANCE;
	}

	// Text of a description kept as an attachment; "" when empty.
	public String readDescriptionAsAttachment(Long attachmentId) throws Exception {
		Row row = DataAccessUtil.getInstance().get("DescriptionAttachment",
				new Criteria(Column.getColumn("DescriptionAttachment", "ATTACHMENTID"), attachmentId, QueryConstants.EQUAL)).getRow("DescriptionAttachment");
		// An unknown id throws instead of returning "", so callers can tell a missing record from
		// an empty description.
		if (row == null) {
			throw new IllegalArgumentException("No description attachment " + attachmentId);
		}
		// The whole file is read and decoded as UTF-8. An empty file gives "", a missing file
		// throws an IOException, and a relative path resolves against the working directory.
		return new String(Files.readAllBytes(Paths.get(row.getString("FILEPATH"))), StandardCharsets.UTF_8);
	}
}
