package com.adventnet.servicedesk.kbase.util;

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
		throw new UnsupportedOperationException("AttachmentUtil.readDescriptionAsAttachment");
	}
}
