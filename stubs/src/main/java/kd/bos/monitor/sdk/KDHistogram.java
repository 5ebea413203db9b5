/*
 * Stand-in for the platform's monitoring histogram: hands on to a Prometheus histogram in the
 * default registry.
 */
package kd.bos.monitor.sdk;

import io.prometheus.client.Histogram;

public class KDHistogram {

	private final Histogram histogram;

	private KDHistogram(Histogram histogram) {
		this.histogram = histogram;
	}

	public static KDHistogram build(String name, String help, double[] buckets) {
		return new KDHistogram(Histogram.build().name(name).help(help).buckets(buckets).register());
	}

	public Timer startTimer() {
		return new Timer(histogram.startTimer());
	}

	public static class Timer {

		private final Histogram.Timer timer;

		private Timer(Histogram.Timer timer) {
			this.timer = timer;
		}

		public void observeDuration() {
			timer.observeDuration();
		}
	}
}
