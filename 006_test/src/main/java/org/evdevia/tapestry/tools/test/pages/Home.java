/*
 * Home page offering a choice of locale: getLocaleModel builds a selection model listing every
 * locale the JVM reports, sorted by display name in the engine's current locale, and
 * getSubmitLabel translates the button text through the I18n from I18nHelper. The model uses each
 * locale's toString form as the option value and parses that form back into a Locale when the form
 * is submitted.
 */
package org.evdevia.tapestry.tools.test.pages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.html.BasePage;
import org.evdevia.tapestry.tools.I18nHelper;
import org.xnap.commons.i18n.I18n;

public abstract class Home extends BasePage {
	private static final class DisplayLocaleComparator implements
			Comparator<Locale> {
		private final Locale displayLocale;

		public DisplayLocaleComparator(final Locale displayLocale) {
			this.displayLocale = displayLocale;
		}

		public int compare(Locale l1, Locale l2) {
			// Unequal locales with identical display names also yield 0, so their relative order
			// is left to the stable sort.
			if (l1.equals(l2))
				return 0;
			return l1.getDisplayName(displayLocale).compareTo(
					l2.getDisplayName(displayLocale));
		}
	}

	private static final class LocaleSelectionModel implements
			IPropertySelectionModel {
		private final Locale displayLocale;
		private List<Locale> sortedLocales;

		public LocaleSelectionModel(final Locale displayLocale) {
			this.displayLocale = displayLocale;
			final Locale[] locales = Locale.getAvailableLocales();
			sortedLocales = new ArrayList<Locale>(locales.length);
			for (final Locale loc : locales)
				sortedLocales.add(loc);
			Collections.sort(sortedLocales,
					new DisplayLocaleComparator(displayLocale));
		}

		public String getLabel(int index) {
			return sortedLocales.get(index).getDisplayName(displayLocale);
		}

		public Object getOption(int index) {
			return sortedLocales.get(index);
		}

		public int getOptionCount() {
			return sortedLocales.size();
		}

		public String getValue(int index) {
			return sortedLocales.get(index).toString();
		}

		public Object translateValue(String value) {
			if (value == null)
				return Locale.getDefault();
			// Splitting on underscores reverses toString, so "de_DE" gives two parts and new
			// Locale("de", "DE"); a value with four or more parts falls back to the default
			// locale.
			final String[] parts = value.split("_");
			switch(parts.length) {
			case 1:
				return new Locale(parts[0]);
			case 2:
				return new Locale(parts[0], parts[1]);
			case 3:
				return new Locale(parts[0], parts[1], parts[2]);
			default:
				return Locale.getDefault();
			}
		}

		public boolean isDisabled(int index) {
			return false;
		}
	}

	public IPropertySelectionModel getLocaleModel() {
		// A new model per call makes labels and order follow the engine's current locale.
		return new LocaleSelectionModel(getEngine().getLocale());
	}

	public I18n getI18n() {
		return I18nHelper.getI18n(this);
	}

	public String getSubmitLabel() {
		return getI18n().tr("Change locale");
	}
}
