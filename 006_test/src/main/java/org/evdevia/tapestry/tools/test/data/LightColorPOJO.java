package org.evdevia.tapestry.tools.test.data;

/**
 * color starts empty and holds '#rrggbb' once one is picked.
 */
public class LightColorPOJO {
	protected String color;

	public String getColor() {
		return this.color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
