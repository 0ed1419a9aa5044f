/*
 * Posts a JSON event map to a Splunk HTTP Event Collector endpoint over HTTPS, retrying when a
 * send fails. sendKPIs validates the map with checkParam, records the source for the channel
 * header, adds fixed index and sourcetype entries, and serializes the map with Jackson. It then
 * calls httpsSend repeatedly until it reports success or the retries run out. httpsSend reads the
 * instance fields URL_BASE, AUTH_TOKEN and SOURCE, so SOURCE must be set before each send.
 */
package com.skplanet.dpa;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SplunkSender {
	private static final Logger log = Logger.getGlobal();
	private String URL_BASE = "https://203.0.113.10:8088/services/collector";
	private String AUTH_TOKEN = "YOUR_SPLUNK_HEC_TOKEN";
	private ObjectMapper objectMapper = new ObjectMapper();
	private final int WAIT_STEP_SEC = 30;
	/**
	 * Set by sendKPIs on each call and read by httpsSend as the seed of the request channel id.
	 */
	private String SOURCE = "";
	/**
	 * send KPI metadata to splunk server. retry with exponential wait from 30 sec, 5 times (30 sec ~ 8 min).
	 * the whole request body, including "event" values, is logged.
	 *
	 * @param paramMap
	 * 			key: "event", "source", "time", "host".
	 * @throws IOException
	 *             If an I/O error occurs
	 */
	public boolean sendKPIs(Map<String, Object> paramMap, String auth_token_for_local_debug) throws IOException {
		// A non-empty debug token switches the URL and token on this instance, and the change
		// stays for every later call, even calls that pass null.
		if (auth_token_for_local_debug != null && auth_token_for_local_debug.length() > 0) {
			URL_BASE = "https://127.0.0.1:8088/services/collector";
			AUTH_TOKEN = auth_token_for_local_debug;
		}
		checkParam(paramMap);
		// String concatenation turns a null source value into the text "null" instead of failing.
		SOURCE = paramMap.get("source") + "";
		// put overwrites any index or sourcetype the caller supplied, and the caller's own map is
		// changed.
		paramMap.put("index", "i_service");
		paramMap.put("sourcetype", "dstf");

		String jsonBody = objectMapper.writeValueAsString(paramMap);
		log.info(jsonBody);
		int waitCnt = 0;
		while (true) {
			try {
				if (httpsSend(jsonBody) == true) {
					break;
				} else {
					if (waitCnt < 5) {
						// The wait doubles on each retry: 30000, 60000, 120000, 240000 and 480000
						// ms. After the fifth wait, the next failure returns false, so at most six
						// sends are made. An IOException from httpsSend is not caught here and
						// leaves the loop at once.
						int sleepMillis = WAIT_STEP_SEC * 1000 * (int) Math.pow(2, waitCnt);
						log.info("Send fail (retry after:" + sleepMillis + " ms)");
						Thread.sleep(sleepMillis);
						waitCnt++;
					} else {
						return false;
					}
				}
			} catch (InterruptedException e) {
				log.severe(e.getMessage());
				e.printStackTrace();
				// Restores the interrupt flag that sleep cleared, so callers can still see the
				// interruption.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}

	private static class SkipHostnameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String s, SSLSession sslSession) {
			return true;
		}
	}

	private static TrustManager[] getTrust() {
		return new TrustManager[] { new X509TrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs, String authType) {
			}
		} };
	}

	private boolean httpsSend(String bodyMsg) throws IOException {
		boolean result = false;

		URL url = new URL(URL_BASE);

		SSLContext context = null;
		try {

			context = SSLContext.getInstance("SSL");
			context.init(null, getTrust(), new SecureRandom());

		} catch (NoSuchAlgorithmException e) {
			log.severe(e.getMessage());
			e.printStackTrace();
		} catch (KeyManagementException e) {
			log.severe(e.getMessage());
			e.printStackTrace();
		}

		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		connection.setHostnameVerifier(new SkipHostnameVerifier());
		connection.setSSLSocketFactory(context.getSocketFactory());

		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setInstanceFollowRedirects(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		connection.setRequestProperty("Authorization", "Splunk " + AUTH_TOKEN);
		// A name-based UUID built from the source bytes, so the same source always gives the same
		// channel id; getBytes here uses the platform default charset.
		UUID uuid = UUID.nameUUIDFromBytes(SOURCE.getBytes());
		connection.setRequestProperty("X-Splunk-Request-Channel", uuid.toString().toUpperCase());
		byte[] bodyBytes = bodyMsg.getBytes("UTF-8");
		// The length is the UTF-8 byte count, which is larger than the string length when the body
		// holds non-ASCII characters.
		connection.setRequestProperty("Content-Length", String.valueOf(bodyBytes.length));
		OutputStream os = connection.getOutputStream();
		os.write(bodyBytes);
		os.flush();

		if (connection != null) {
			int responseCode = connection.getResponseCode();
			// For codes of 400 and above the body is on the error stream; a null stream is
			// replaced by an empty one, so the read loop simply ends.
			InputStream responseStream = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(responseStream != null ? responseStream : new ByteArrayInputStream(new byte[0])));
			StringBuffer responseMsg = new StringBuffer();
			String returnMsg = "";
			while ((returnMsg = br.readLine()) != null) {
				responseMsg.append(returnMsg + "\n");
			}
			log.info(responseMsg.toString());
			// Only 200 counts as success; any other code, such as 201 or 503, makes sendKPIs
			// retry.
			if (responseCode == 200)
				return true;
			else
				return false;
		}
		return result;
	}

	/**
	 * Checks the keys in the order source, time, host, event and throws IllegalArgumentException
	 * for the first one missing. A key that is present with a null value passes. Otherwise it
	 * returns true.
	 */
	private boolean checkParam(Map<String, Object> parameters) {
		if (parameters.containsKey("source") == false) {
			String errMsg = "No mandatory key : source(service id: ex:omdlv)";
			log.severe(errMsg);
			throw new IllegalArgumentException(errMsg);
		}
		if (parameters.containsKey("time") == false) {
			String errMsg = "No mandatory key : time(epoch 10-length long)";
			log.severe(errMsg);
			throw new IllegalArgumentException(errMsg);
		}
		if (parameters.containsKey("host") == false) {
			String errMsg = "No mandatory key : host";
			log.severe(errMsg);
			throw new IllegalArgumentException(errMsg);
		}
		if (parameters.containsKey("event") == false) {
			String errMsg = "No mandatory key : event";
			log.severe(errMsg);
			throw new IllegalArgumentException(errMsg);
		}
		return true;
	}
}
