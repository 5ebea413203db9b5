/*
 * Writes traces (a point, its labels and the cost) and metrics (a point and its labels) as one log
 * line each.
 */
package kd.bos.openapi.common.trace;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OpenTraceHelper {

	private static Log logger = LogFactory.getLog(OpenTraceHelper.class);

	public static void record(OpenTracePoint point, Map<String, String> labels, long cost) {
		logger.info("trace " + point.getNumber() + " " + labels + " cost=" + cost + "ms");
	}

	public static void metrics(OpenTracePoint point, Map<String, String> labels) {
		logger.info("metrics " + point.getNumber() + " " + labels);
	}

	/**
	 * The trace is recorded on close, with the tags as they are then.
	 */
	public static TraceRecord startRecord(OpenTracePoint point, Map<String, String> tags) {
		return new TraceRecord(point, tags);
	}

	public static class TraceRecord implements AutoCloseable {

		private final OpenTracePoint point;
		private final Map<String, String> tags;
		private final long startTime = System.currentTimeMillis();

		private TraceRecord(OpenTracePoint point, Map<String, String> tags) {
			this.point = point;
			this.tags = tags;
		}

		@Override
		public void close() {
			record(point, tags, System.currentTimeMillis() - startTime);
		}
	}
}
