/*
 * Holds one category's id, names, parent link, child count and search and post support flags.
 * Callers fill it through setters and build up the child count one call at a time.
 */
package com.ebay.app.model;

public class Category {

	private String id;
	private String name;
	private String idName;
	
	private String parentCategoryName;
	private String parentId;
	/**
	 * Starts at 0 and has no setter, so it counts only the incrementChildCount calls made for this
	 * category.
	 */
	private int childCount;
	/**
	 * Both capabilities default to supported until a setter turns them off.
	 */
	private boolean searchSupported = true;
	private boolean postSupported = true;

	public final void setCategoryId(String id) {
		this.id = id;
	}
	public final String getCategoryId() {
		return this.id;
	}

	public final void setCategoryName(String name) {
		this.name = name;
	}
	public final String getCategoryName() {
		return this.name;
	}

	public final void setIdName(String value) {
		this.idName = value;
	}
	public final String getIdName()
	{
		return this.idName;
	} 

	public final void setParentCategoryName(String value) {
		this.parentCategoryName = value;
	}

	public final String getParentCategoryName()
	{
		return this.parentCategoryName;
	}

	public final void setParentId(String value) {
		this.parentId = value;
	}
    
	public final String getParentId()
	{
		return this.parentId;
	}

	public final void incrementChildCount()
	{
		this.childCount++;
	}
	
	public final int getChildCount()
	{
		return this.childCount;
	}
	
	public boolean isSearchSupported() { return searchSupported; }
	public void setSearchSupported(boolean searchSupported) { this.searchSupported = searchSupported; }

	public boolean isPostSupported() { return postSupported; }
	public void setPostSupported(boolean postSupported) { this.postSupported = postSupported; }

	/**
	 * Null fields print as "<null>"; idName and the two support flags are left out.
	 */
	public String toString() {
		return "id="+(id==null ? "<null>" : id)+"; name="+(name==null?"<null>" : name)+"; "+
				"parentCategoryName="+(parentCategoryName==null?"<null>" : parentCategoryName)+"; "+
				"parentId="+(parentId==null?"<null>" : parentId)+"; "+
				"childCount="+childCount;
	}


}
