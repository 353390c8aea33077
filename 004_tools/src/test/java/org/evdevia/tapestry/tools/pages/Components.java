/*
 * Backs the tools test page: Tapestry supplies the abstract properties, dated starts at the
 * holiday's Date (25 December 2007, local midnight), and the fixed date reads 26 August 2007 while
 * its setter drops any posted value.
 */
package org.evdevia.tapestry.tools.pages;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.tapestry.annotations.InitialValue;
import org.apache.tapestry.html.BasePage;

/**
 * Test page; its package finds the tools' message bundle.
 */
public abstract class Components extends BasePage {
	public abstract String getColor();

	public abstract String getHtml();

	public abstract Date getDate();

	public abstract void setDate(Date date);

	@InitialValue("holiday.time")
	public abstract Date getDated();

	public Date getFixedDate() {
		return new GregorianCalendar(2007, Calendar.AUGUST, 26).getTime();
	}

	public void setFixedDate(Date date) {
	}

	public Calendar getHoliday() {
		return new GregorianCalendar(2007, Calendar.DECEMBER, 25);
	}
}
