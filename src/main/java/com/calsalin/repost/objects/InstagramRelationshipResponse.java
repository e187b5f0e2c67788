package com.calsalin.repost.objects;

/** Instagram API relationship reply. */
public class InstagramRelationshipResponse {
	private Meta meta;
	private Relationship data;

	public Meta getMeta() {
		return meta;
	}

	public Relationship getData() {
		return data;
	}

	/** {@code data}: how the logged-in user relates to the other one. */
	public static class Relationship {
		private String outgoing_status;

		public String getOutgoingStatus() {
			return outgoing_status;
		}
	}
}
