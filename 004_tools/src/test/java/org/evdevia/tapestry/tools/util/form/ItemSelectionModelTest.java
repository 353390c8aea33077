/*
 * Checks both selection models with and without a leading null option, converting each option's
 * value back to its item.
 */
package org.evdevia.tapestry.tools.util.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ItemSelectionModelTest {
	/**
	 * Every Item has a null id, so the assertions on translateValue expect a round trip that does
	 * not depend on ids.
	 */
	private static class Item implements SelectableItem {
		private final String name;

		Item(String name) {
			this.name = name;
		}

		public Long getId() {
			return null;
		}

		public String getPrettyName() {
			return name;
		}
	}

	@Test
	public void baseModelShiftsItsItemsBehindTheNullEntry() {
		Item a = new Item("A");
		Item b = new Item("B");
		List<Item> items = Arrays.asList(a, b);
		BaseItemSelectionModel<Item> plain = new BaseItemSelectionModel<Item>(items);
		assertEquals(2, plain.getOptionCount());
		assertEquals("B", plain.getLabel(1));
		assertSame(b, plain.translateValue(plain.getValue(1)));
		// With the flag set, option 0 is the null entry: its label is the text set here, and its
		// value translates to null. The items move up by one, so the count becomes 3 and B sits at
		// index 2.
		BaseItemSelectionModel<Item> withNull = new BaseItemSelectionModel<Item>(items, true);
		withNull.setNullValueText("none");
		assertEquals(3, withNull.getOptionCount());
		assertEquals("none", withNull.getLabel(0));
		assertNull(withNull.translateValue(withNull.getValue(0)));
		assertEquals("B", withNull.getLabel(2));
		assertSame(b, withNull.translateValue(withNull.getValue(2)));
	}

	@Test
	public void stringModelUsesEachStringAsLabelAndValue() {
		StringItemSelectionModel plain = new StringItemSelectionModel(Arrays.asList("x", "y"));
		assertEquals(2, plain.getOptionCount());
		assertEquals("y", plain.getValue(1));
		assertEquals("y", plain.translateValue(plain.getValue(1)));
		StringItemSelectionModel withNull = new StringItemSelectionModel(Arrays.asList("x", "y"), true);
		assertEquals(3, withNull.getOptionCount());
		// The string model's default null label is -, and its getOption(0) is null. Each real
		// option is the string itself, so x is at index 1.
		assertEquals("-", withNull.getLabel(0));
		assertNull(withNull.getOption(0));
		assertNull(withNull.translateValue(withNull.getValue(0)));
		assertEquals("x", withNull.getOption(1));
	}
}
