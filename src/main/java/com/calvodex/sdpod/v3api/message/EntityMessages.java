/*
 * Collects the message entries of one response block, and toJSON writes them out with an overall
 * status derived from the entries. Failures come from exceptions (addFailure) or from bundle keys
 * (addLocalizedMesasge); successes come from bundle keys. All texts are resolved only at write
 * time, through the ApiInterface instance.
 */
package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Messages of one response block (one record or one operation): success / failure entries, each
 * with a status code, an optional field and a message, plus the id of the record they refer to.
 * Bundle keys are kept as given and resolved when the block is written (toJSON).
 */
public class EntityMessages {

	/**
	 * Status code of every success entry, and of any block without failures.
	 */
	private static final int SUCCESS_CODE = 2000;

	/**
	 * Code of failures not raised as SDPAPIException, and of every localized entry whose type is
	 * not SUCCESS.
	 */
	private static final int GENERIC_FAILURE_CODE = 4004;

	private final List<Message> messages = new ArrayList<>();

	private Long entityID;

	public void addFailure(Exception e) {
		if (e instanceof SDPAPIException) {
			SDPAPIException apiEx = (SDPAPIException) e;
			// The exception's message is stored as a bundle key and looked up at write time. When
			// that message is null, the text falls back to getMessageForErrorCode for its status
			// code.
			messages.add(new Message(MessageType.FAILED, apiEx.getStatusCode(), apiEx.getFieldName(), apiEx.getMessage(), null));
		} else {
			messages.add(new Message(MessageType.FAILED, GENERIC_FAILURE_CODE, null, null, null));
		}
	}

	public void addLocalizedMesasge(MessageType type, String i18nKey) {
		addLocalizedMesasge(type, i18nKey, null);
	}

	public void addLocalizedMesasge(MessageType type, String i18nKey, String[] params) {
		int code = type == MessageType.SUCCESS ? SUCCESS_CODE : GENERIC_FAILURE_CODE;
		messages.add(new Message(type, code, null, i18nKey, params));
	}

	public void addLocalizedSuccessMessage(String i18nKey) {
		addLocalizedMesasge(MessageType.SUCCESS, i18nKey, null);
	}

	public void setEntityID(Long id) {
		this.entityID = id;
	}

	public Long getEntityID() {
		return entityID;
	}

	public boolean hasFailure() {
		for (Message message : messages) {
			if (message.type == MessageType.FAILED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * {"status": "success"|"failed", "status_code": ..., "messages": [{"type", "status_code",
	 * "field"?, "message"?}], "id"?}. The block fails when any entry failed; its code is then the
	 * first failure's code.
	 */
	public JSONObject toJSON() {
		JSONObject block = new JSONObject();
		JSONArray array = new JSONArray();
		// Only the first failure sets the block code. For example, entries success (2000), generic
		// failure (4004) and then another failure give status "failed" and status_code 4004, while
		// the array keeps all three in insertion order.
		Integer firstFailureCode = null;
		for (Message message : messages) {
			if (message.type == MessageType.FAILED && firstFailureCode == null) {
				firstFailureCode = message.statusCode;
			}
			array.put(message.toJSON());
		}
		block.put("status", firstFailureCode == null ? MessageType.SUCCESS.getName() : MessageType.FAILED.getName());
		block.put("status_code", firstFailureCode == null ? SUCCESS_CODE : firstFailureCode);
		// A block with no entries gets status success, code 2000 and no "messages" key.
		if (!array.isEmpty()) {
			block.put("messages", array);
		}
		if (entityID != null) {
			block.put("id", entityID);
		}
		return block;
	}

	private static final class Message {

		private final MessageType type;

		private final int statusCode;

		private final String field;

		private final String messageKey;

		private final String[] params;

		private Message(MessageType type, int statusCode, String field, String messageKey, String[] params) {
			this.type = type;
			this.statusCode = statusCode;
			this.field = field;
			this.messageKey = messageKey;
			this.params = params;
		}

		private JSONObject toJSON() {
			JSONObject json = new JSONObject();
			json.put("type", type.getName());
			json.put("status_code", statusCode);
			if (field != null) {
				json.put("field", field);
			}
			String text;
			if (messageKey != null) {
				text = params == null ? ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(messageKey)
						: ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(messageKey, params);
			} else {
				text = ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(statusCode);
			}
			if (text != null) {
				json.put("message", text);
			}
			return json;
		}
	}
}
