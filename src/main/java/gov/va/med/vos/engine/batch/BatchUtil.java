package gov.va.med.vos.engine.batch;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.output.TeeOutputStream;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Runs a batch XML file of HTTP commands, one worker per request group, writing request and
 * response details to a shared writer.
 */
public class BatchUtil {
	
	Level configuredHeaderLoggingLevel;
	
	PrintWriter out;
	int totalRequestsProcessed = 0;
	int numThreads;
	
	//If there is an error, this variable should contain it
	Exception error = null;
	
	public BatchUtil(OutputStream os, int numThreads) {
		// Autoflush is on so output from several workers appears as each line is printed.
		out = new PrintWriter(os, true);
		this.numThreads = numThreads;
		// Captures the header logger level once, so workers can restore it after a request that
		// turned header logging on.
		configuredHeaderLoggingLevel = LogManager.getLogger("org.apache.http.headers").getEffectiveLevel();
	}
	
	/**
	 * Runs all the commands in the given input XML stream.
	 * @param is
	 * @throws Exception 
	 */
	public void runBatch(InputStream is) throws Exception {
		Document document = PositionalXMLReader.readXML(is);
		
		final Element root = document.getDocumentElement();
		
		RequestContext context = new RequestContext(root);
		
		Map<String,Element> templateNodeMap = new HashMap<String, Element>();
		List<Element> requestGroups = new ArrayList<Element>();
		List<Element> grouplessRequests = new ArrayList<Element>();
		
		// Only this parsing loop closes the writer on failure; errors from building requests later
		// propagate with the writer left open.
		try {
			//Loop through all the requests in the XML
			for (Node node : DOMUtil.iterable(root.getChildNodes())) {
				if (node.getNodeType() != Node.ELEMENT_NODE) continue;
				Element element = (Element)node;
				
				if ("bodyTemplate".equals(node.getLocalName())) {
					//add it to the map so we can easily retrieve it when a request needs it
					templateNodeMap.put(element.getAttribute("id"), element);
				}
				else if ("requestGroup".equals(node.getLocalName())) {
					requestGroups.add(element);
				}
				else {
					grouplessRequests.add(element);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace(out);
			out.close();
			throw e;
		}
		
		//Create a map to hold the named request groups
		LinkedHashMap<String, List<Request>> requestGroupMap = new LinkedHashMap<String, List<Request>>();
	
		//Group the requests
		for (Element requestGroupEl: requestGroups) {
			String groupName = requestGroupEl.getAttribute("name");
			List<Request> requestList = createRequestList(context, templateNodeMap, DOMUtil.iterable(requestGroupEl.getChildNodes()));
			// A second group with the same name replaces the earlier one, keeping its first
			// insertion position.
			requestGroupMap.put(groupName, requestList);
		}
		
		//If there are requests that are not in a group, add them now
		if (!grouplessRequests.isEmpty()) {
			List<Request> requestList = createRequestList(context, templateNodeMap, grouplessRequests);
			// Groupless requests share one group under a null key; the worker prints this as
			// "(default)". It is added last, so it is submitted after all named groups.
			requestGroupMap.put(null, requestList);
		}
		
		// Each group runs sequentially inside one task, so at most numThreads groups run at once;
		// requests within a group never overlap.
		ExecutorService executor = Executors.newFixedThreadPool(numThreads);
		
		//Execute the request groups
		for (Map.Entry<String, List<Request>> entry : requestGroupMap.entrySet()) {
			Runnable worker = new WorkerThread(this, executor, entry.getKey(), entry.getValue(), context);
			executor.execute(worker);
		}
		
		// This will make the executor accept no new threads
        // and finish all existing threads in the queue
		executor.shutdown();
	 
	    // Wait until all threads are finished
		while(!executor.isTerminated()) {
			// Polls once a second rather than blocking; a worker calling shutdownNow makes the
			// pool terminate after interrupting the running groups.
			Thread.sleep(1000);
		}
		
	}
	
	/**
	 * Creates a list of requests from the given child nodes of the light weight batch XML
	 * @param context
	 * @param templateNodeMap
	 * @param nodes
	 * @return the request list
	 * @throws Exception
	 */
	public List<Request> createRequestList(RequestContext context, Map<String,Element> templateNodeMap, Iterable<? extends Node> nodes) throws Exception {
		List<Request> requestList = new ArrayList<Request>();
		
		//Loop through all the request elements 
		for (Node n : nodes) {
			if (n.getNodeType() != Node.ELEMENT_NODE) continue;
			Element requestNode = (Element)n;
			try {

			Element overrideBodyNode = null;
			if (requestNode.hasAttribute("bodyTemplateId")) {
				overrideBodyNode = templateNodeMap.get(requestNode.getAttribute("bodyTemplateId"));
			}
			
			//Build a Request object, which will prepare the HTTP request
			Request request = Request.buildRequest(context, requestNode, overrideBodyNode);
			requestList.add(request);
			} catch (Exception e) {
				// The line number comes from user data set by PositionalXMLReader, so a node
				// parsed another way reports null here.
				throw new Exception ("There was an error processing the "+ requestNode.getNodeName() + " command on line " +					
										requestNode.getUserData("lineNumber"), e);
				
			}
		}
		
		return requestList;
		
	}

	/**
	 * Executes the given light weight batch XML file and prints out the request and response information. Has an optional number of threads parameter
	 * @param args the passed in argument list must specify an XML file, and optional, an integer number of threads
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("Usage: java " + BatchUtil.class.getName() + " <input XML file> [number of concurrent threads]");
			System.exit(0);
		}
		
		//The log file is the input XML file, with the extension changed
		String logFileName = args[0].contains(".") ? 
				args[0].substring(0, args[0].lastIndexOf(".")) + ".log" :
				args[0] + ".log";
		FileOutputStream fos = new FileOutputStream(logFileName);
		TeeOutputStream tos = new TeeOutputStream(fos, System.out);

		int numThreads=-1;
		
		try
		{
			// Ten threads when no count is given; a zero or negative count makes the fixed pool
			// constructor throw, which is reported as an unexpected error.
			numThreads= args.length > 1 ? Integer.parseInt(args[1]) : 10;
		}
		catch(NumberFormatException nfe)
		{
			System.out.println("The second argument must be an integer!");
			System.exit(1);
		}
		
		System.out.println("Executing with " + numThreads + " threads");
		
		Throwable t = null;
		
		long startMillis = System.currentTimeMillis();
		try {
			BatchUtil bu = new BatchUtil(tos, numThreads);
			bu.runBatch(new FileInputStream(args[0]));
			// Worker failures are not thrown to this thread; they are only visible through the
			// error field.
			if (bu.error != null) t = bu.error;
		}
		catch (Exception e) {
			System.err.println("There was an unexpected error:");
			e.printStackTrace(System.err);
			t = e;
		}
		long endMillis = System.currentTimeMillis();
		
	
		
		System.out.println("The above log was saved to \"" + logFileName + "\".");
		System.out.println("Time elapsed: " + DurationFormatUtils.formatDurationWords(endMillis-startMillis, true, true));
		// Exits 1 when either runBatch threw or any worker recorded an error; otherwise main
		// returns normally.
		if (t != null) {
			System.err.println("(exiting with status 1)");
			System.exit(1);
		}
	}
}
