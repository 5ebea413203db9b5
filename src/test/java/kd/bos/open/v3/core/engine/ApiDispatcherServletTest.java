/*
 * Runs the webapp in an embedded Jetty and calls the customer APIs over real HTTP, checking status
 * codes, bodies and the lines written by the trace, metrics, API-log and statistics code. A root
 * java.util.logging handler copies every message into LOG, which is cleared before each test, so
 * logged() sees only that test's lines. Limits and breakers are switched by system properties that
 * are set in the test and cleared in finally, since the server reads them on each call. The server
 * and its stored records are shared by all tests.
 */
package kd.bos.open.v3.core.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.prometheus.client.CollectorRegistry;

/**
 * Starts the webapp as web.xml joins it and calls the customer APIs over HTTP, reading the
 * server's log lines.
 */
public class ApiDispatcherServletTest {

	private static final HttpClient CLIENT = HttpClient.newHttpClient();
	/**
	 * Server threads add lines while the test thread reads and clears them, so the list must take
	 * concurrent use.
	 */
	private static final List<String> LOG = new CopyOnWriteArrayList<>();
	private static Server server;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		// Only records that reach the root logger are seen, and getMessage gives the unformatted
		// message text.
		Logger.getLogger("").addHandler(new Handler() {
			public void publish(LogRecord record) {
				LOG.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		// Port 0 lets the system pick a free port; the port actually bound is read back when base
		// is built.
		server = new Server(0);
		server.setHandler(new WebAppContext("src/main/webapp", "/ierp"));
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ierp/v3";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Before
	public void clearLog() {
		LOG.clear();
	}

	/**
	 * Every call sends tenant t1, account a1, the given app id and a JSON content type; extra
	 * headers come as name, value pairs, and a null body sends none.
	 */
	private static HttpResponse<String> call(String method, String path, String app, String body, String... headers)
			throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.header("X-Tenant-Id", "t1").header("X-Account-Id", "a1").header("X-App-Id", app)
				.header("Content-Type", "application/json");
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static boolean logged(String... parts) {
		// True only when one single line holds every part, not when the parts are spread over
		// several lines.
		return LOG.stream().anyMatch(line -> List.of(parts).stream().allMatch(line::contains));
	}

	@Test
	public void customerIsSavedReadListedPatchedAndDeleted() throws Exception {
		HttpResponse<String> saved = call("POST", "/bd/customer", "crm-sync", "{\"name\":\"Acme\",\"city\":\"Oslo\"}");
		assertEquals(200, saved.statusCode());
		String id = new ObjectMapper().readTree(saved.body()).at("/data/id").asText();
		assertTrue(call("GET", "/bd/customer/" + id, "crm-sync", null).body().contains("\"name\":\"Acme\""));
		call("POST", "/bd/customer", "crm-sync", "{\"name\":\"Beta\",\"city\":\"Bergen\"}");
		// The list filter compares each query parameter with the field as text, so city=Bergen
		// keeps Beta and drops Acme.
		String listed = call("GET", "/bd/customer?city=Bergen", "crm-sync", null).body();
		assertTrue(listed.contains("Beta") && !listed.contains("Acme"));
		// The patch merges into the stored record: city becomes Paris and name stays Acme.
		String patched = call("PATCH", "/bd/customer/" + id, "crm-sync", "{\"city\":\"Paris\"}").body();
		assertTrue(patched.contains("\"name\":\"Acme\"") && patched.contains("\"city\":\"Paris\""));
		assertEquals(200, call("DELETE", "/bd/customer/" + id, "crm-sync", null).statusCode());
		assertEquals(404, call("GET", "/bd/customer/" + id, "crm-sync", null).statusCode());
		// The trailing comma pins the exact name, so a longer bizOpNumber that starts the same
		// does not match.
		assertTrue(logged("trace v3_dispatch", "bizOpNumber=v3_dispatch_post_bd_customer,"));
		assertTrue(logged("trace v3_dispatch", "bizOpNumber=v3_dispatch_get_bd_customer_id"));
	}

	@Test
	public void unknownRoutesAndBodiesThatAreNoObjectAreRefused() throws Exception {
		assertEquals(404, call("GET", "/bd/supplier", "crm-sync", null).statusCode());
		HttpResponse<String> options = call("OPTIONS", "/bd/customer", "crm-sync", null);
		assertEquals(404, options.statusCode());
		assertTrue(options.body().contains("No API for OPTIONS /bd/customer"));
		// A missing body reads as null and "[1, 2]" reads as a list; neither is a JSON object, so
		// save refuses both with 400.
		assertEquals(400, call("POST", "/bd/customer", "crm-sync", null).statusCode());
		assertEquals(400, call("POST", "/bd/customer", "crm-sync", "[1, 2]").statusCode());
	}

	@Test
	public void onlyAuthorizedAppsReachTheApi() throws Exception {
		assertEquals(200, call("GET", "/bd/customer", "report-viewer", null).statusCode());
		assertTrue(logged("trace auth", "appId=report-viewer", "authResult=success"));
		assertEquals(403, call("POST", "/bd/customer", "report-viewer", "{\"name\":\"Gamma\"}").statusCode());
		assertTrue(logged("trace auth", "appId=report-viewer", "authResult=fail"));
	}

	@Test
	public void gatewayAnswers429PastMaxCount() throws Exception {
		// With a maximum of 1, some of five quick calls are expected to go past it.
		System.setProperty("limiter.apiGateway.maxCount", "1");
		try {
			List<Integer> statuses = new ArrayList<>();
			for (int i = 0; i < 5; i++) {
				statuses.add(call("GET", "/bd/customer", "crm-sync", null).statusCode());
			}
			assertTrue(statuses.contains(429));
			assertTrue(logged("metrics api_ratelimit", "limitType=gateway"));
		} finally {
			System.clearProperty("limiter.apiGateway.maxCount");
		}
	}

	@Test
	public void breakersRejectPastTheirLimitAndAreReleasedAfterEachCall() throws Exception {
		System.setProperty("breaker.enable", "true");
		System.setProperty("limiter.tenant.enable", "true");
		// A cap of 1 for account a1 and app crm-sync lets three calls in a row pass only if each
		// call frees its slot when it ends.
		System.setProperty("breaker.maxConcurrent.app_a1_crm-sync", "1");
		try {
			for (int i = 0; i < 3; i++) {
				assertEquals(200, call("GET", "/bd/customer", "crm-sync", null).statusCode());
			}
			// api_a1_3 is account a1 with API id 3; a cap of 0 is expected to refuse with 500.
			System.setProperty("breaker.maxConcurrent.api_a1_3", "0");
			assertEquals(500, call("GET", "/bd/customer", "crm-sync", null).statusCode());
			assertTrue(logged("metrics api_ratelimit", "limitType=api", "resName=api_a1_3"));
			// tenant_t1_a1 joins tenant t1 and account a1; it is checked here because
			// limiter.tenant.enable is true.
			System.setProperty("breaker.maxConcurrent.tenant_t1_a1", "0");
			assertEquals(500, call("GET", "/bd/customer", "crm-sync", null).statusCode());
			assertTrue(logged("metrics api_ratelimit", "limitType=tenant", "resName=tenant_t1_a1"));
		} finally {
			for (String key : new String[] {"breaker.enable", "limiter.tenant.enable", "breaker.maxConcurrent.app_a1_crm-sync",
					"breaker.maxConcurrent.api_a1_3", "breaker.maxConcurrent.tenant_t1_a1"}) {
				System.clearProperty(key);
			}
		}
		// With every setting cleared the call passes again, so no breaker is left holding a slot.
		assertEquals(200, call("GET", "/bd/customer", "crm-sync", null).statusCode());
	}

	@Test
	public void repeatedIdempotencyKeyIsRefusedOnTheSameApiOnly() throws Exception {
		String body = "{\"name\":\"Delta\"}";
		assertEquals(200, call("POST", "/bd/customer", "crm-sync", body, "Idempotency-Key", "order-1").statusCode());
		// Header names are matched without case, so the lower-case name carries the same key and
		// the second save gets 409.
		assertEquals(409, call("POST", "/bd/customer", "crm-sync", body, "idempotency-key", "order-1").statusCode());
		assertTrue(logged("metrics prevent_dup", "apiId=1"));
		// The same key on a different API passes, since keys are kept per API.
		assertEquals(200, call("GET", "/bd/customer", "crm-sync", null, "Idempotency-Key", "order-1").statusCode());
		String longKey = "k".repeat(49);
		// A key of 49 characters is refused with 400.
		assertEquals(400, call("POST", "/bd/customer", "crm-sync", body, "Idempotency-Key", longKey).statusCode());
	}

	@Test
	public void idempotencyTimeoutIsRaisedToFiveSeconds() throws Exception {
		String[] headers = {"Idempotency-Key", "order-2", "Idempotency-Timeout", "1"};
		assertEquals(200, call("POST", "/bd/customer", "crm-sync", "{}", headers).statusCode());
		Thread.sleep(1500);
		// The second call comes after the asked-for one second, yet the key still blocks it.
		assertEquals(409, call("POST", "/bd/customer", "crm-sync", "{}", headers).statusCode());
	}

	@Test
	public void callsAreLoggedByLogLevelAndCountedFailedOnesToo() throws Exception {
		// Null when the counter has no sample yet; it is read as 0 below.
		Double before = CollectorRegistry.defaultRegistry.getSampleValue("rest_api_total_cost_count");
		String id = new ObjectMapper().readTree(call("POST", "/bd/customer", "crm-sync", "{\"name\":\"Eps\"}").body())
				.at("/data/id").asText();
		call("GET", "/bd/customer/" + id + "?lang=en", "crm-sync", null);
		call("PATCH", "/bd/customer/" + id, "crm-sync", "{\"city\":\"Turku\"}");
		// Id 0 has no record, so this call fails with 404 and is still counted and logged.
		call("GET", "/bd/customer/0", "crm-sync", null);
		// save is "default", so the api_log_level parameter "summary" applies
		assertTrue(logged("api log: number=customer_save", "status=200"));
		// The summary level leaves out query, headers, body and data.
		assertFalse(logged("api log: number=customer_save", "headers="));
		assertTrue(logged("api log: number=customer_get", "status=200", "query={lang=en}", "X-App-Id=crm-sync", "data={"));
		// The update API writes no log line, yet its statistics are still logged.
		assertFalse(logged("api log: number=customer_update"));
		assertTrue(logged("api statistics: number=customer_update", "calls="));
		assertTrue(logged("trace api_invoke", "bizOpNumber=api_invoke_bd_customer_update", "status=200"));
		assertTrue(logged("api log: number=customer_get", "status=error"));
		// The status is followed at once by a comma or brace, which means it was empty because the
		// call threw.
		assertTrue(LOG.stream().anyMatch(line -> line.matches("trace api_invoke .*api_invoke_bd_customer_get.*status=[,}].*")));
		double after = CollectorRegistry.defaultRegistry.getSampleValue("rest_api_total_cost_count");
		// Four calls are counted, the failed one included.
		assertEquals(4, after - (before == null ? 0 : before), 0);
	}

	@Test
	public void errorInsideTheChainComesBackAsResponse() throws Exception {
		// The timeout "soon" is not a number, so a NumberFormatException inside the chain is
		// answered as 500 with the exception text as its message.
		HttpResponse<String> response = call("POST", "/bd/customer", "crm-sync", "{}", "Idempotency-Key", "order-3",
				"Idempotency-Timeout", "soon");
		assertEquals(500, response.statusCode());
		assertTrue(response.body().contains("\"status\":500") && response.body().contains("soon"));
		assertTrue(logged("metrics api_error", "errorType=NumberFormatException", "apiId=1"));
	}
}
