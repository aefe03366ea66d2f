/*
 * Holds one FAQ record; three constructors fill different subsets of its fields, toString shows
 * the title, and equals compares most fields.
 */
package com.helpshift;

import java.util.Objects;

final class FaqEntry {
	private String title;
	private String body;
	private String type;
	private String section;
	private String url;
	private int count;
	private Boolean flag;
	private long rowId;
	private String name;
	
	/**
	 * Strings start empty except name, which stays null; rowId and count are 0 and flag is false.
	 */
	public FaqEntry(){
		title = "";
		body = "";
		type = "";
		section = "";
		url = "";
		count = 0;
		flag = false;
	}
	
	/**
	 * Leaves section, url, name and flag null, and rowId and count at 0.
	 */
	public FaqEntry(String title, String body, String type) {
		this.title = title;
		this.body = body;
		this.type = type;
	}
	
	/**
	 * The type argument is stored as section while type is always "faq"; title is the fifth
	 * argument, after url.
	 */
	public FaqEntry(long rowId, String name, String body, String url, String title, String type, int count, Boolean read) {
		this.rowId = rowId;
		this.name = name;
		this.title = title;
		this.body = body;
		this.type = "faq";
		this.url = url;
		this.section = type;
		this.count = count;
		this.flag = read;
	}
			
	public String toString() {
		return this.title;
	}
	
	protected String getName()
		{return name;}
	protected String getBody()
		{return body;}
	protected String getUrl()
		{return url;}
	protected String getType()
		{return type;}
	protected String getTitle()
		{return title;}
	protected String getSection()
		{return section;}
	protected int getCount()
		{return count;}
	protected Boolean getFlag()
		{return flag;}
	
	public void setRowId(long rowId) {
		this.rowId = rowId;
	}
	
	/**
	 * The type field is not compared, and the strings are compared null-safely with
	 * Objects.equals.
	 */
	public boolean equals(Object obj) {
		FaqEntry other = (FaqEntry) obj;
		 return this.rowId == other.rowId && Objects.equals(this.name, other.name)
    		 && Objects.equals(this.title, other.title) && Objects.equals(this.section, other.section)
    		 && Objects.equals(this.body, other.body) && Objects.equals(this.url, other.url)
    		 && this.flag == other.flag && this.count == other.count;
	}
	
}
