/*
 * Simple holder for a name and value pair of strings, both null until set.
 */
package com.torvivio.caroo.view;

public class ObdItem {

	private String name = null;
	private String value = null;

	public ObdItem() {
	    name = null;
	    value = null;
	}
	
	public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
