/*
 * Abstract base for items that carry a name, a label and an integer type, with subclasses
 * supplying apply(). The shorter constructors all chain into the three-argument one, defaulting
 * the label to an empty string and the type to 0.
 */
package com.pridarix.model;

public abstract class BaseDataItem {
	private String name, label;
	private int type = 0;

	public String getLabel() {
		return label;
	}

	public String getName() {
		return name;
	}
	
	public int getType() {
		return type;
	}

	public abstract void apply();
	
	public BaseDataItem(String name, String label, int type)
    {
		this.type = type;
        this.name  = name;
        this.label = label;
    }

    public BaseDataItem(String name, int type)
    {
        this(name, "", type);
    }

    public BaseDataItem(String name, String label)
    {
        this(name, label, 0);
    }
    
    public BaseDataItem(String name)
    {
        this(name, "");
    }
}
