/*
 * Page that fills a report with fixed values. activateExternalPage takes the title from the first
 * external parameter, so a link with no parameters throws ArrayIndexOutOfBoundsException. getDay
 * and getTime build 26 August 2007 in the JVM's default zone, at midnight and at 09:05.
 */
package org.evdevia.tapestry.example.pages;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.tapestry.IExternalPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.html.BasePage;

/**
 * The report rendered into an OpenDocument file; its title comes from the render link.
 */
public abstract class Report extends BasePage implements IExternalPage {
	public abstract String getTitle();

	public abstract void setTitle(String title);

	public void activateExternalPage(Object[] parameters, IRequestCycle cycle) {
		setTitle((String) parameters[0]);
	}

	public String getName() {
		return "Apples";
	}

	public Double getAmount() {
		return Double.valueOf(1234.5);
	}

	public Double getPrice() {
		return Double.valueOf(99.9);
	}

	public Double getShare() {
		return Double.valueOf(0.125);
	}

	public Date getDay() {
		return new GregorianCalendar(2007, Calendar.AUGUST, 26).getTime();
	}

	public Date getTime() {
		return new GregorianCalendar(2007, Calendar.AUGUST, 26, 9, 5).getTime();
	}

	public Boolean getDone() {
		return Boolean.TRUE;
	}
}
