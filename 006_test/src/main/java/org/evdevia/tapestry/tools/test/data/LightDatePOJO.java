/*
 * Bean holding a name and two dates for a test page; name starts empty, lightDate at the moment of
 * creation.
 */
package org.evdevia.tapestry.tools.test.data;

import java.util.Date;

public class LightDatePOJO {
	protected String name = "";
	protected Date lightDate = new Date();
	/**
	 * Left null until a caller sets it.
	 */
	protected Date otherDate;

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getLightDate() {
		return this.lightDate;
	}

	public void setLightDate(Date lightDate) {
		this.lightDate = lightDate;
	}

	public Date getOtherDate() {
		return otherDate;
	}

	public void setOtherDate(Date otherDate) {
		this.otherDate = otherDate;
	}
}
