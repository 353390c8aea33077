/*
 * A bean with one Date property, read and replaced through its getter and setter.
 */
package org.evdevia.tapestry.tools.test.data;

import java.util.Date;

/**
 * date starts at construction time.
 */
public class DatePOJO {
	protected Date date = new Date();

	public Date getDate() {
		return this.date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
