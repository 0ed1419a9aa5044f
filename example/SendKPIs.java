// Example: sends one KPI event through SplunkSender to the collector on 127.0.0.1:8088 with the token given.
// Run: java -cp "target/classes:target/dependency/*" example/SendKPIs.java <token>
import com.skplanet.dpa.SplunkSender;

import java.util.HashMap;
import java.util.Map;

public class SendKPIs {
	public static void main(String[] args) throws Exception {
		Map<String, Object> event = new HashMap<String, Object>();
		event.put("dau", 1200);
		event.put("order_cnt", 85);
		event.put("error_rate", 0.02);
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("source", "omdlv");
		// Splunk expects event time in epoch seconds, so the milliseconds are divided by 1000.
		paramMap.put("time", System.currentTimeMillis() / 1000);
		paramMap.put("host", "kpi-host-01");
		paramMap.put("event", event);
		// Running without a token argument throws ArrayIndexOutOfBoundsException. Prints whether
		// the send succeeded.
		System.out.println(new SplunkSender().sendKPIs(paramMap, args[0]));
	}
}
