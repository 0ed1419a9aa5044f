// Stand-in for the Splunk HTTP Event Collector, for local runs and tests only; it is not Splunk.
// Serves HTTPS on 127.0.0.1:8088 with a self-signed key that keytool makes at start, takes POST /services/collector,
// checks "Authorization: Splunk <token>", prints the channel and the event's JSON, one line an event.
// Run: java -cp "target/dependency/*" stubs/SplunkHec.java <token>
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SplunkHec {
	public static void main(String[] args) throws Exception {
		String token = args[0];
		char[] pass = "changeit".toCharArray();
		File store = File.createTempFile("hec", ".p12");
		store.delete();
		store.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "hec",
				"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2", "-keystore", store.getPath(), "-storepass", "changeit")
				.inheritIO().start();
		if (keytool.waitFor() != 0)
			throw new IllegalStateException("keytool failed");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(KeyStore.getInstance(store, pass), pass);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);

		ObjectMapper objectMapper = new ObjectMapper();
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8088), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/services/collector", exchange -> {
			JsonNode body = null;
			try {
				body = objectMapper.readTree(exchange.getRequestBody());
			} catch (IOException e) {
			}
			int code = 200;
			String answer = "{\"text\":\"Success\",\"code\":0}";
			// A missing Authorization header also gives 403 "Invalid token" here, while Splunk
			// answers 401 "Token is required" (code 2).
			if (!("Splunk " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				code = 403;
				answer = "{\"text\":\"Invalid token\",\"code\":4}";
			} else if (!"POST".equals(exchange.getRequestMethod()) || body == null || !body.has("event")) {
				code = 400;
				answer = "{\"text\":\"Event field is required\",\"code\":12}";
			} else {
				System.out.println(exchange.getRequestHeaders().getFirst("X-Splunk-Request-Channel") + " " + body);
			}
			byte[] bytes = answer.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(code, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		System.out.println("listening on https://127.0.0.1:8088/services/collector with token " + token);
	}
}
