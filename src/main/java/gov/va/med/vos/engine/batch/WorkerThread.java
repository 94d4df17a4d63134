package gov.va.med.vos.engine.batch;

import gov.va.med.vos.common.CalDAVManager;

import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpResponseException;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;

/**
 * Runs one request group in order on a pool thread, using its own manager created from the shared
 * context.
 */
class WorkerThread implements Runnable {

	private final BatchUtil batchUtil;
	private ExecutorService parentService;
	private String groupName;
	private List<Request> requests;
	private CalDAVManager manager;
	private PrintWriter out;

	public WorkerThread(BatchUtil batchUtil, ExecutorService parentService, String groupName, List<Request> requests,
			RequestContext context) throws URISyntaxException {
		this.batchUtil = batchUtil;
		this.out = batchUtil.out;
		this.parentService = parentService;
		this.groupName = groupName;
		this.requests = requests;
		// Created per group, so groups do not share a manager.
		this.manager = context.createManager();
	}

	@Override
	public void run() {
		try {
			out.println("Executing request group " + StringUtils.defaultString(groupName, "(default)"));
			
			for (Request request : requests) {
				executeCommand(request);		
			}	
		} 
		//An HttpResponseException means a request with failOnError set to true has failed.
		//So stop this group and inform the main util.  
		catch (HttpResponseException e) {
			// Other groups keep running after this failure; only non-HTTP exceptions stop the
			// whole pool.
			out.println("Stopping batch due to failure (add failOnError=\"false\" to this command to ignore error and proceed)");
			batchUtil.error = e;
		}catch (Exception e) {
			e.printStackTrace(out);
			batchUtil.error = e;
			// Interrupts all other groups as well, not just this one.
			parentService.shutdownNow();
		}
	}

	/**
	 * Shared lock serialising request numbering, output and header logger changes across all
	 * workers.
	 */
	static Object requestSemaphore = new Object();
	
	private void executeCommand(Request request) throws Exception {
		Map<String,Object> resultMap = null;
		
		int currentRequestNum = -1;
		
		synchronized(requestSemaphore) {
			// Numbers are assigned in start order across groups, starting at 0.
			currentRequestNum = batchUtil.totalRequestsProcessed++;
			
			out.println("Executing request " + currentRequestNum + ": " + request);
			
			//Look for the depth header and ALWAYS print it out
			for (Map.Entry<String, String> entry : request.getCommand().getHeaders().entrySet()) {
				if ("depth".equalsIgnoreCase(entry.getKey())) {
					out.println("Depth: " + entry.getValue());
				}
			}

			// Header-logged requests execute while holding the lock, because the header logger
			// level is global; other requests run outside it and may overlap.
			if (request.isLogHeaders()) {
				//Since we want the header info, log everything from the header logger
				//while this request runs.
				LogManager.getLogger("org.apache.http.headers").setLevel(Level.ALL);
				try {
					resultMap= manager.executeCommand(request.getCommand());
				} finally {
					LogManager.getLogger("org.apache.http.headers").setLevel(batchUtil.configuredHeaderLoggingLevel);
				}
		}
			else {
				//Restore the configured header logging level
				LogManager.getLogger("org.apache.http.headers").setLevel(batchUtil.configuredHeaderLoggingLevel);
			}
		}
		
		if (!request.isLogHeaders()) {
			resultMap= manager.executeCommand(request.getCommand());
		}
		
		// Assumes the manager always returns a statusCode entry; a missing one fails on unboxing.
		int statusCode = (Integer)resultMap.get("statusCode");
		
		synchronized (requestSemaphore) {
			out.println("Request " + currentRequestNum + " Response: Status " + statusCode + ":");
			
			Exception e = (Exception)resultMap.get("responseException");
			if (e != null) {
				out.println("Exception: "+e.getMessage());
			}
			Object resp = resultMap.get("response");
			
			//Print the response, if there is one
			if(resp != null)
				out.println(resp);
			
			//If the failOnError boolean has a value evaluating to false then just print out the exception but still
			// process the thread. So throw the exception only if you encounter exception with the failOnError set to true
			if (request.isFailOnError() && e != null) {
				// Thrown inside the lock so its output is printed before the group stops; the lock
				// is released as the exception leaves the block.
				throw e;
			}
		}
	} 

}
