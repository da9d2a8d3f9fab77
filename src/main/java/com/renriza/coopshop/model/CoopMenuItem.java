/*
 * Serializable menu tree node: children and parent link nodes into a hierarchy, and allChildren
 * holds a second list of nodes.
 */
package com.renriza.coopshop.model;

import java.io.Serializable;
import java.util.List;

public class CoopMenuItem implements Serializable {
	private static final long serialVersionUID = 1L;
	public String label;
	public String urlId;
	public int res;
	public List<CoopMenuItem> children;
	public CoopMenuItem parent;
	public List<CoopMenuItem> allChildren;
	public boolean hasWideIcon;
	public boolean hasArticles;
	public int type;
}
