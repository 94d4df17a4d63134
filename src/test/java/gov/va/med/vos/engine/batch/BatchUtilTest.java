/*
 * Tests BatchUtil end to end against an in-process HTTP server on a free loopback port. Each test
 * checks what the server received and what BatchUtil wrote to its output. The handler records each
 * request as text in received and answers with the status mapped for its path in statuses. run
 * keeps the BatchUtil in a field so tests can read its error afterwards.
 */
package gov.va.med.vos.engine.batch;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.HttpResponseException;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs batches against a small HTTP server that records each request and answers with the
 * status set for its path (200 by default).
 */
public class BatchUtilTest {
	private HttpServer server;
	/**
	 * The list is synchronized because the handler adds entries on the server's threads while the
	 * test thread reads them.
	 */
	private List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private Map<String,Integer> statuses = new HashMap<String,Integer>();
	private BatchUtil batchUtil;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system choose a free port, which run reads back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			StringBuilder request = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n");
			for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
				// Header names are lowercased so matches don't depend on how the server
				// capitalizes them. Only each header's first value is kept, giving "name: value"
				// lines, then a blank line and the body.
				request.append(header.getKey().toLowerCase()).append(": ").append(header.getValue().get(0)).append("\n");
			}
			received.add(request.append("\n").append(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8)).toString());
			byte[] reply = ("reply to " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
			Integer status = statuses.get(exchange.getRequestURI().getPath());
			// Paths absent from statuses answer 200. The reply body is "reply to " plus the
			// request URI, sent with its exact length.
			exchange.sendResponseHeaders(status == null ? 200 : status, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String run(String rootAttributes, String commands) throws Exception {
		// The root declares a default namespace and an unused prefixed one, so a test can check
		// that the unused declaration is not forwarded.
		String batch = "<batch xmlns=\"urn:DAV\" xmlns:unused=\"urn:unused\" host=\"localhost\" port=\""
				+ server.getAddress().getPort() + "\" " + rootAttributes + ">\n" + commands + "</batch>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		batchUtil = new BatchUtil(out, 2);
		batchUtil.runBatch(new ByteArrayInputStream(batch.getBytes(StandardCharsets.UTF_8)));
		return out.toString("UTF-8");
	}

	private String received(String requestLine) {
		for (String request : received) {
			// Matches on the full request line plus a newline, so "GET /a" cannot match "GET /ab".
			// Returns null when no such request arrived.
			if (request.startsWith(requestLine + "\n")) return request;
		}
		return null;
	}

	@Test
	public void runsEachCommandOfTheBatch() throws Exception {
		String log = run("username=\"u\" password=\"p\"",
				"<bodyTemplate id=\"props\"><propfind><prop/></propfind></bodyTemplate>\n"
				+ "<requestGroup name=\"calendar\">\n"
				+ "<PROPFIND path=\"cal/x\" Depth=\"1\" bodyTemplateId=\"props\"/>\n"
				+ "<PUT path=\"/cal/y\" Overwrite=\"T\" emulateBrowserUserAgent=\"true\">\n  some text \n</PUT>\n"
				+ "</requestGroup>\n"
				+ "<REPORT path=\"cal/\"><C:calendar-query xmlns:C=\"urn:ietf:params:xml:ns:caldav\"/></REPORT>\n");

		// The Depth attribute on the command becomes a request header.
		String propfind = received("PROPFIND /cal/x");
		assertTrue(propfind, propfind.contains("depth: 1\n"));
		assertTrue(propfind, propfind.contains("authorization: Basic dTpw\n"));
		assertTrue(propfind, propfind.endsWith("\n<propfind xmlns=\"DAV:\"><prop/></propfind>"));
		String put = received("PUT /cal/y");
		assertTrue(put, put.contains("overwrite: T\n"));
		assertTrue(put, put.contains("user-agent: Mozilla/5.0"));
		// The PUT's text content arrives trimmed of the surrounding newlines and spaces.
		assertTrue(put, put.endsWith("\n\nsome text"));
		assertTrue(received("REPORT /cal/").endsWith("\n\n<C:calendar-query xmlns:C=\"urn:ietf:params:xml:ns:caldav\"/>"));
		assertFalse(received.toString().contains("urn:unused"));

		assertTrue(log, log.contains("Executing request group calendar\n"));
		assertTrue(log, log.contains("Executing request group (default)\n"));
		assertTrue(log, log.contains("Depth: 1\n"));
		// Request numbers run from 0 to 2 across both groups. If they restarted in each group,
		// number 2 would never appear.
		for (int i = 0; i < 3; i++) {
			assertTrue(log, log.contains("Request " + i + " Response: Status 200:\n"));
		}
		assertTrue(log, log.contains("reply to /cal/x\n"));
		assertNull(batchUtil.error);
	}

	@Test
	public void failedCommandStopsOnlyItsGroupUnlessFailOnErrorIsFalse() throws Exception {
		statuses.put("/missing", 404);
		String log = run("",
				"<requestGroup name=\"stops\"><GET path=\"missing\"/><GET path=\"skipped\"/></requestGroup>\n"
				+ "<requestGroup name=\"goes on\"><GET path=\"missing\" failOnError=\"false\"/><GET path=\"next\"/></requestGroup>\n");

		// The 404 on /missing stops the rest of the first group, but the second group still runs.
		// With failOnError false, its own failure does not stop it.
		assertNull(received("GET /skipped"));
		assertNotNull(received("GET /next"));
		assertTrue(batchUtil.error instanceof HttpResponseException);
		assertTrue(log, log.contains("Exception: status code: 404, reason phrase: Not Found\n"));
		assertTrue(log, log.contains("Stopping batch due to failure"));
	}

	@Test
	public void commandAttributesOverrideTheRootsLoggingDefaults() throws Exception {
		StringWriter headers = new StringWriter();
		// HttpClient logs sent request headers on this logger with ">>" prefixes, so capturing it
		// shows whether logHeaders took effect for each request.
		Logger.getLogger("org.apache.http.headers").addAppender(new WriterAppender(new SimpleLayout(), headers));
		String log = run("logBody=\"true\" logHeaders=\"true\"",
				"<PUT path=\"a\">first</PUT>\n<PUT path=\"b\" logBody=\"false\" logHeaders=\"false\">second</PUT>\n");

		assertTrue(log, log.contains("Executing request 0: PUT /a\nfirst\n"));
		assertTrue(log, log.contains("Executing request 1: PUT /b\n"));
		assertFalse(log, log.contains("second"));
		assertTrue(headers.toString(), headers.toString().contains(">> PUT /a HTTP/1.1"));
		assertFalse(headers.toString(), headers.toString().contains(">> PUT /b"));
	}

	@Test
	public void commandWithTwoChildElementsIsReportedWithItsLine() {
		Exception e = assertThrows(Exception.class, () -> run("", "<GET path=\"a\"/>\n<PROPFIND path=\"b\">\n<prop/><prop/></PROPFIND>\n"));
		assertEquals("There was an error processing the PROPFIND command on line 3", e.getMessage());
	}

	@Test
	public void unreachableServerSetsTheError() throws Exception {
		// Stopping the server first makes the connection fail, and the IOException is expected in
		// error rather than escaping run.
		server.stop(0);
		String log = run("", "<GET path=\"a\"/>\n");
		assertTrue(batchUtil.error instanceof IOException);
		assertTrue(log, log.contains("Connection refused"));
	}
}
