/*
 * Holds a parsed not2 server reply: a base request record and a not2 status block, plus an inter
 * time that the caller attaches after parsing. parse fails fast with a one-line message that names
 * the step that broke. NotificationTask reads the result through the getters.
 */
package mobi.evnevik.android.fw.not;

import mobi.evnevik.android.fw.ads.Payload;
import mobi.evnevik.android.fw.ads.json.RequestRecord;
import mobi.evnevik.android.fw.ads.json.StatusResponse;

import org.json.JSONObject;

public final class Not2Response implements Payload {
	private RequestRecord base;
	private StatusResponse not2;
	private String interTime;

	/**
	 * Both top-level objects are fetched before either is parsed, so a missing not2 is reported
	 * even when base itself is malformed. Nested errors keep the inner message inside the
	 * parentheses.
	 */
	public static Not2Response parse(String src) throws Exception {
		Not2Response response = new Not2Response();

		JSONObject json;
		try {
			json = new JSONObject(src);
		} catch (Exception e) {
			throw new Exception("Whole structure format error!");
		}

		JSONObject jBase;
		try {
			jBase = json.getJSONObject("base");
		} catch (Exception e) {
			throw new Exception("Attr base not exist!");
		}

		JSONObject jNot2;
		try {
			jNot2 = json.getJSONObject("not2");
		} catch (Exception e) {
			throw new Exception("Attr not2 not exist!");
		}

		try {
			response.base = RequestRecord.parse(jBase, false);
		} catch (Exception e) {
			throw new Exception("Attr base error(" + e.getMessage() + ")");
		}

		try {
			response.not2 = StatusResponse.parse(jNot2);
		} catch (Exception e) {
			throw new Exception("Attr not2 error(" + e.getMessage() + ")");
		}

		return response;
	}

	public final RequestRecord getBase() {
		return this.base;
	}

	public final void setInterTime(String interTime) {
		this.interTime = interTime;
	}

	public final StatusResponse getNot2() {
		return not2;
	}

	public final String getInterTime() {
		return interTime;
	}

	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("NOT");
		sb.append('\n');
		// Expects a fully parsed instance, because base and not2 are dereferenced without checks.
		sb.append('\t').append("base=").append(base.toString()).append('\n');
		sb.append('\n');
		sb.append('\t').append("not2=").append(not2.toString());

		return sb.toString();
	}
}
