/*
 * Holds in-app-message campaign data. Its fields are package-private and are only read here. Each
 * campaign can test a caller's attribute and metric maps against its own targeting dimensions, and
 * a campaign matches only if every dimension passes. The inner classes are non-static, so each
 * instance belongs to an enclosing PinpointIAMCampaigns.
 */
package csdk.glumarketing;

import java.util.List;
import java.util.Map;

public class PinpointIAMCampaigns {

	List<PinpointIAMCampaign> campaigns;

	public List<PinpointIAMCampaign> getCampaigns() {
		return campaigns;
	}

	public class PinpointIAMCampaign {
		String treatmentId;
		String campaignId;
		int dailyCap;
		int totalCap;
		int sessionCap;
		String contentHash;
		int frequencyPeriod;
		long kickoffTime;
		Map<String, AttributeDimension> attributes;
		Map<String, MetricDimension> metrics;
		int priority;
		String type;
		String eventName;
		String contentUrl;

		public String getCampaignId() {
			return campaignId;
		}

		public int getDailyCap() {
			return dailyCap;
		}

		public int getTotalCap() {
			return totalCap;
		}

		public int getSessionCap() {
			return sessionCap;
		}

		public String getTreatmentId() {
			return treatmentId;
		}

		public int getPriority() {
			return priority;
		}

		public String getType() {
			return type;
		}

		public String getEventName() {
			return eventName;
		}

		public String getContentUrl() {
			return contentUrl;
		}

		public Map<String, AttributeDimension> getAttributes() {
			return attributes;
		}

		public Map<String, MetricDimension> getMetrics() {
			return metrics;
		}

		public String getContentHash() {
			return contentHash;
		}

		public int getFrequencyPeriod() {
			return frequencyPeriod;
		}

		public long getKickoffTime() {
			return kickoffTime;
		}

		/**
		 * An empty dimension map matches anything, even null. Otherwise each key must be present
		 * with a String value that is in the allowed list. For example, with "country" allowing
		 * [US, CA], {country: "CA"} matches, while {country: 5} or a missing key fails.
		 */
		public boolean matchesAttributes(Map<String, Object> attrs) {
			if (attributes.isEmpty()) {
				return true;
			}
			if (attrs == null || attrs.isEmpty()) {
				return false;
			}
			for(Map.Entry<String, AttributeDimension> entry: attributes.entrySet()) {
				if (!attrs.containsKey(entry.getKey())) {
					return false;
				}

				Object value = attrs.get(entry.getKey());
				if (!(value instanceof String)) {
					return false;
				}

				if (!entry.getValue().getValues().contains((String) value)) {
					return false;
				}
			}

			return true;
		}

		/**
		 * An empty dimension map matches anything. Otherwise each value must be a Double, a Long,
		 * or a Boolean (true as 1.0, false as 0.0). Any other type, including Integer, fails the
		 * match.
		 */
		public boolean matchesMetrics(Map<String, Object> metricsMap) {
			if (metrics.isEmpty()) {
				return true;
			}
			if (metricsMap == null || metricsMap.isEmpty()) {
				return false;
			}

			for(Map.Entry<String, MetricDimension> entry: metrics.entrySet()) {
				if (!metricsMap.containsKey(entry.getKey())) {
					return false;
				}

				Object obj = metricsMap.get(entry.getKey());
				Double val;
				if (obj instanceof  Double) {
					val = (Double) obj;
				}
				else if (obj instanceof  Long) {
					val = (double)(Long) obj;
				}
				else if (obj instanceof Boolean) {
					val = (Boolean) obj ? 1.0 : 0.0;
				}
				else {
					return false;
				}

				if (!evaluateMetric(entry.getValue(), val)) {
					return false;
				}
			}

			return true;
		}

		/**
		 * The threshold sits on the left of each comparison, so the operator describes the event
		 * value. For GREATER_THAN with threshold 10 and event 12, 10 < 12 gives true. An
		 * unrecognized operator gives false.
		 */
		private boolean evaluateMetric(MetricDimension metricDimension, Double eventVal) {
			String operator = metricDimension.getComparisonOperator();
			double value = metricDimension.getValue();
			switch(operator) {
				case "GREATER_THAN":
					return value < eventVal;
				case "GREATER_THAN_OR_EQUAL":
					return value <= eventVal;
				case "LESS_THAN":
					return value > eventVal;
				case "LESS_THAN_OR_EQUAL":
					return value >= eventVal;
				case "EQUAL":
					return value == eventVal;
			}

			return false;
		}
	}

	public class MetricDimension {
		String comparisonOperator;
		double value;

		public String getComparisonOperator() {
			return comparisonOperator;
		}

		public double getValue() {
			return value;
		}
	}

	public class AttributeDimension {
		String attributeType;
		List<String> values;

		public String getAttributeType() {
			return attributeType;
		}

		public List<String> getValues() {
			return values;
		}
	}
}
