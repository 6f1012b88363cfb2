/*
 * A Jackson-bound holder for a Fact array that ignores unknown JSON fields and hands out and
 * stores copies of the array.
 */
package com.ca.cdd.plugins.msteams.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Facts {

	private Fact[] facts;

	public Fact[] getFacts() {
		return facts.clone();
	}

	public void setFacts(Fact[] facts) {
		this.facts = facts.clone();
	}

}
