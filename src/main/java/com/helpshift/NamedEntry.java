/*
 * Holds a named label/value pair with a database row id; toString gives the label, and equals
 * compares all four fields.
 */
package com.helpshift;

public class NamedEntry {
	private long rowId;
	private String name;
	private String value;
	private String label;
	
	public NamedEntry() {
		// Constructors without a row id use -1 for rowId, which setRowId can replace later.
		rowId = -1;
		name = "";
		value = "";
		label = "";
	}
	
	public NamedEntry(long rowId, String name, String label, String value) {
		this.rowId = rowId;
		this.name = name;
		this.label = label;
		this.value = value;
	}
	
	public NamedEntry(String name, String label, String value) {
		rowId = -1;
		this.name = name;
		this.label = label;
		this.value = value;
	}
		
	public String toString() {
		return label;
	}
	
	protected String getValue(){
		return value;
	}
	protected String getLabel(){
		return label;
	}
	
	public void setRowId(long rowId) {
		this.rowId = rowId;
	}
	
	public String getName() {
		return this.name;
	}
	
	/**
	 * Uses String.equals, so this entry's label, value and name must be non-null.
	 */
	public boolean equals(Object obj) {
		NamedEntry other = (NamedEntry) obj;
		 return this.rowId == other.rowId && this.label.equals(other.label)
    		 && this.value.equals(other.value) && this.name.equals(other.name);
	}
}
