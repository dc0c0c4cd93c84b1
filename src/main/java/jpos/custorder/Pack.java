/*
 * Holds one packaging option: its id, code, name, alternative name, weight and three dimensions,
 * plus a count. The count starts at zero and, like the id and code, can only be changed by
 * subclasses or classes in the same package.
 */
package jpos.custorder;

import jpos.StringUtils;

public class Pack {
	private long id;
	private String code;
	private String name;
	private double weight;
	private double length;
	private double width;
	private double depth;
	private int count;
	private String alternativeName;
	
	public Pack(long id, String code, String name, String alternativeName, double weight, double length, double width, double depth) {
		this.id = id;
		this.code = code;
		this.name = name;
		this.alternativeName = alternativeName;
		this.weight = weight;
		this.length = length;
		this.width = width;
		this.depth = depth;
		// The count is always zero until setCount is called.
		this.count = 0;
	}

	public int getCount() {return count;}
	protected void setCount(int count) {this.count = count;}
	public String getName() {
		return name;
	}

	public double getWeight() {
		return weight;
	}

	public double getLength() {
		return length;
	}

	public double getWidth() {
		return width;
	}

	public double getDepth() {
		return depth;
	}

	public String getCode() {
		return code;
	}

	protected void setCode(String code) {
		this.code = code;
	}

	public long getId() {
		return id;
	}

	protected void setId(long id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return this.name;
	}

	/**
	 * A null or empty alternative name falls back to the fixed default text.
	 */
	public String getAlternativeName() {
		if (StringUtils.isNullOrEmpty(alternativeName)) {
			return "Satchel/Bag"; // default name
		}
		return alternativeName;
	}

	public void setAlternativeName(String alternativeName) {
		this.alternativeName = alternativeName;
	}	
}
