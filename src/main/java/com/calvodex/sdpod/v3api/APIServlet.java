/*
 * Turns one HTTP call into an APIRequest and a JSON reply. service maps the method to an
 * operation, checks sign-in, and splits the path into an optional parent, the entity, an id and an
 * operation. It then reads input_data and ids, stores the request in APIContext, authorises it and
 * hands it to the entity's handler. The handler's messages decide success or failure.
 * SDPAPIException codes become 404, 403 or 400 replies, and any other exception becomes a logged
 * 500.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The v3 API: /api/v3/[<parent path>/<parent id>/]<entity path>[/<id>][/<operation>]; GET/POST/PUT/DELETE = get or list / add / update / delete.
public class APIServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(APIServlet.class.getName());

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		EntityOperation operation;
		switch (req.getMethod()) {
		case "GET":
			operation = EntityOperation.GET;
			break;
		case "POST":
			operation = EntityOperation.ADD;
			break;
		case "PUT":
			operation = EntityOperation.UPDATE;
			break;
		case "DELETE":
			operation = EntityOperation.DELETE;
			break;
		default:
			// Other methods are refused before any sign-in check or parsing.
			write(resp, HttpServletResponse.SC_METHOD_NOT_ALLOWED, error(4002, "Method not allowed"));
			return;
		}
		if (AuthUtil.getUserCredential() == null) {
			write(resp, HttpServletResponse.SC_UNAUTHORIZED, error(4002, "Sign-in required"));
			return;
		}
		try {
			// Leading and trailing slashes are stripped; an empty path leaves one empty token,
			// which fails as an invalid URL.
			String path = req.getPathInfo() == null ? "" : req.getPathInfo().replaceAll("^/+|/+$", "");
			String[] tokens = path.split("/");
			String firstToken = tokens[0];
			// /<parent path>/<parent id>/<child path>[/...]: the child entity's records under one parent record.
			Entity child = tokens.length > 2 && tokens[1].matches("\\d{1,18}") ? Entity.getByPath(tokens[2]) : null;
			Entity parent = child == null ? null : Entity.getByPath(tokens[0]);
			NavigationInfo navigation = null;
			if (child != null) {
				// The child must declare a reference to this parent; otherwise the nesting is
				// rejected.
				if (parent == null || child.getParentReference(parent) == null) {
					throw new SDPAPIException("Invalid URL", 4007);
				}
				// The parent's field referring to the child entity, if it has one.
				Field refField = null;
				for (Field f : parent.getFields()) {
					// The last matching field wins, and the result stays null when no field refers
					// to the child.
					refField = child.getName().equals(f.getRefEntityName()) ? f : refField;
				}
				navigation = new NavigationInfo(parent, refField);
				// Dropping the parent path and id lets the rest parse as a plain path:
				// "tickets/12/notes/5" becomes "notes/5" with id 5, if both are entity paths.
				tokens = Arrays.copyOfRange(tokens, 2, tokens.length);
			}
			Entity entity = tokens[0].isEmpty() ? null : Entity.getByPath(tokens[0]);
			// Nothing beyond entity, id and operation is allowed, so "notes/5/close/x" is
			// rejected.
			if (entity == null || tokens.length > 3) {
				throw new SDPAPIException("Invalid URL", 4007);
			}
			Long id = null;
			String convenienceOperation = null;
			// /<entity path>/<operation> is an operation on the entity as a whole (record ids, if any, in parameter ids).
			boolean entityOperation = tokens.length == 2 && !tokens[1].matches("-?\\d+");
			if (entityOperation) {
				convenienceOperation = tokens[1];
			} else if (tokens.length > 1) {
				try {
					id = Long.valueOf(tokens[1]);
				} catch (NumberFormatException e) {
					throw new SDPAPIException("Invalid id " + tokens[1], 4007, "id");
				}
				convenienceOperation = tokens.length > 2 ? tokens[2] : null;
			}
			// Without an id, GET lists and POST adds; PUT and DELETE need a record unless an
			// entity operation is named.
			if (id == null && !entityOperation && operation != EntityOperation.GET && operation != EntityOperation.ADD) {
				throw new SDPAPIException("The record id is missing from the URL", 4007, "id");
			}
			String inputText = req.getParameter("input_data");
			JSONObject input;
			try {
				// An absent or blank input_data reads as an empty object.
				input = inputText == null || inputText.isBlank() ? new JSONObject() : new JSONObject(inputText);
			} catch (JSONException e) {
				throw new SDPAPIException("input_data is not a JSON object", 4001, "input_data");
			}
			InputData data = new InputData(input, entity, id);
			data.setParams(req.getParameterMap());
			String ids = req.getParameter("ids");
			// ids is parsed only for entity operations: "4, 9" gives [4, 9], and an empty part as
			// in "4,,9" fails, while split drops a trailing comma.
			if (entityOperation && ids != null && !ids.isBlank()) {
				String[] parts = ids.split(",");
				Long[] entityIds = new Long[parts.length];
				for (int i = 0; i < parts.length; i++) {
					try {
						entityIds[i] = Long.valueOf(parts[i].trim());
					} catch (NumberFormatException e) {
						throw new SDPAPIException("Invalid id " + parts[i], 4001, "ids");
					}
				}
				data.setEntityIDs(entityIds);
			}
			APIRequest request = APIRequest.getInstance(data, navigation, false, operation);
			if (navigation != null) {
				// Taken from the original path because tokens no longer holds the parent id by
				// this point.
				request.entityIDMap.put(parent.getName(), Long.valueOf(path.split("/")[1]));
			}
			request.convenienceOperationName = convenienceOperation;
			request.authInfo.operationName = convenienceOperation;
			// Overwrites the path getInstance built so it includes the parent prefix; when nested,
			// firstTokenInPath becomes the parent path.
			request.reqPath = "/" + path;
			request.firstTokenInPath = firstToken;
			// Set before authorisation and handling so that they, and nested requests built with
			// getInstance, see this request; the finally block clears it.
			APIContext.setAPIRequest(request);
			ApiInterfaceUtil.getApiInterfaceImpl().authorizeOperation(request);
			DefaultEntityHandler handler = entity.getHandlerInstance();
			APIResult result = handler.handleAPICall(request);
			JSONObject answer = result.getResultJSON(operation);
			boolean failed = false;
			JSONArray messages = new JSONArray();
			for (EntityMessages m : result.er.getMessages()) {
				JSONObject block = m.toJSON();
				// One failed message block makes the whole reply failed: status_code 4000 and HTTP
				// 400 instead of 2000 and 200.
				failed |= m.hasFailure();
				messages.put(block);
			}
			JSONObject status = new JSONObject().put("status_code", failed ? 4000 : 2000).put("status", failed ? "failed" : "success");
			if (!messages.isEmpty()) {
				status.put("messages", messages);
			}
			answer.put("response_status", status);
			write(resp, failed ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_OK, answer);
		} catch (SDPAPIException e) {
			JSONObject answer = error(e.getStatusCode(), e.getMessage());
			if (e.getFieldName() != null) {
				// error always builds exactly one message entry, so index 0 exists.
				answer.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).put("field", e.getFieldName());
			}
			// 4007 maps to 404, 4002 to 403, and every other code to 400.
			write(resp, e.getStatusCode() == 4007 ? HttpServletResponse.SC_NOT_FOUND : e.getStatusCode() == 4002 ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_BAD_REQUEST, answer);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "API request failed: " + req.getRequestURI(), e);
			// No message is passed, so the reply text comes from key apicodes.4000; exception
			// details go only to the log.
			write(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error(4000, null));
		} finally {
			APIContext.setAPIRequest(null);
		}
	}

	// {"response_status": {"status_code", "status": "failed", "messages": [{"status_code", "type": "failed", "message"}]}}
	private static JSONObject error(int code, String message) {
		// A bundle key shows its text; any other message shows as it is.
		String text = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(message != null ? message : "apicodes." + code);
		JSONObject entry = new JSONObject().put("status_code", code).put("type", "failed").put("message", text);
		return new JSONObject().put("response_status",
				new JSONObject().put("status_code", code).put("status", "failed").put("messages", new JSONArray().put(entry)));
	}

	private static void write(HttpServletResponse resp, int httpStatus, JSONObject body) throws IOException {
		resp.setStatus(httpStatus);
		resp.setContentType("application/json;charset=UTF-8");
		resp.getWriter().write(body.toString());
	}
}
